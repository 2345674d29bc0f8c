/*
 * Carries out user requests in two asynchronous steps. baseProvider.configureSdk first yields an
 * SdkConfiguration, and only then is the matching UserServiceCaller method called with that
 * configuration's bearer authorization header. Each public method nests two ConfigureCallback
 * subclasses built around the caller's callback, and their onSuccess casts the raw Object to the
 * expected type before passing it on. The response is reduced to what the caller asked for, such
 * as the user's tags or fields, and handed to the callback when it is not null.
 */
package unnamed;

import com.zendesk.sdk.model.SdkConfiguration;
import com.zendesk.sdk.model.request.User;
import com.zendesk.sdk.model.request.UserField;
import com.zendesk.sdk.model.request.UserFieldRequest;
import com.zendesk.sdk.model.request.UserFieldResponse;
import com.zendesk.sdk.model.request.UserResponse;
import com.zendesk.sdk.model.request.UserTagRequest;
import com.zendesk.sdk.network.BaseProvider;
import com.zendesk.sdk.network.UserProvider;
import com.zendesk.service.ZendeskCallback;
import com.zendesk.util.CollectionUtils;
import com.zendesk.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class UserProviderImpl implements UserProvider {

    private final BaseProvider baseProvider;
    private final UserServiceCaller userServiceCaller;

    UserProviderImpl(BaseProvider baseProvider, UserServiceCaller userServiceCaller) {
        this.baseProvider = baseProvider;
        this.userServiceCaller = userServiceCaller;
    }

    /**
     * The outer onSuccess casts its result to SdkConfiguration and the inner one casts to
     * UserResponse, so each step must deliver exactly that type or a ClassCastException follows.
     */
    @Override
    public void addTags(final List<String> tags, final ZendeskCallback<List<String>> callback) {
        baseProvider.configureSdk(new ConfigureCallback(callback) {
            public void onConfigured(SdkConfiguration sdkConfiguration) {
                UserTagRequest userTagRequest = new UserTagRequest();
                userTagRequest.setTags(CollectionUtils.ensureEmpty(tags));

                // The request can be made only inside onConfigured, because the authorization
                // header comes from the configuration.
                userServiceCaller.addTags(sdkConfiguration.getBearerAuthorizationHeader(), userTagRequest, new ConfigureCallback(callback) {
                    public void onUserResponse(UserResponse userResponse) {

                        if (callback != null) {
                            // The callback receives the tags now on the returned user, not the
                            // list that was sent.
                            callback.onSuccess(extractTags(userResponse));
                        }
                    }

                    @Override
                    public void onSuccess(Object o) {
                        onUserResponse((UserResponse) o);
                    }
                });
            }

            @Override
            public void onSuccess(Object o) {
                onConfigured((SdkConfiguration) o);
            }
        });
    }

    @Override
    public void deleteTags(final List<String> tags, final ZendeskCallback<List<String>> callback) {
        baseProvider.configureSdk(new ConfigureCallback(callback) {
            public void onConfigured(SdkConfiguration sdkConfiguration) {
                // Unlike addTags, the tags go to the service as one string built by
                // StringUtils.toCsvString, not in a request object.
                String commaSeparatedTags = StringUtils.toCsvString(CollectionUtils.ensureEmpty(tags));

                userServiceCaller.deleteTags(sdkConfiguration.getBearerAuthorizationHeader(), commaSeparatedTags, new ConfigureCallback(callback) {
                    public void onUserResponse(UserResponse userResponse) {

                        if (callback != null) {
                            // As in addTags, the callback receives the user's tags from the
                            // response, or an empty list when the response or user is null.
                            callback.onSuccess(extractTags(userResponse));
                        }
                    }

                    @Override
                    public void onSuccess(Object o) {
                        onUserResponse((UserResponse) o);
                    }
                });
            }

            @Override
            public void onSuccess(Object o) {
                onConfigured((SdkConfiguration) o);
            }
        });
    }

    @Override
    public void getUser(final ZendeskCallback<User> callback) {

        baseProvider.configureSdk(new ConfigureCallback(callback) {
            public void onConfigured(SdkConfiguration sdkConfiguration) {
                userServiceCaller.getUser(sdkConfiguration.getBearerAuthorizationHeader(), new ConfigureCallback(callback) {
                    public void onUserResponse(UserResponse userResponse) {
                        if (callback != null) {
                            // Only the User inside the response reaches the callback.
                            callback.onSuccess(userResponse.getUser());
                        }
                    }

                    @Override
                    public void onSuccess(Object o) {
                        onUserResponse((UserResponse) o);
                    }
                });
            }

            @Override
            public void onSuccess(Object o) {
                onConfigured((SdkConfiguration) o);
            }
        });
    }

    @Override
    public void getUserFields(final ZendeskCallback<List<UserField>> callback) {

        baseProvider.configureSdk(new ConfigureCallback(callback) {
            public void onConfigured(SdkConfiguration sdkConfiguration) {

                userServiceCaller.getUserFields(sdkConfiguration.getBearerAuthorizationHeader(), new ConfigureCallback(callback) {
                    public void onUserFieldResponse(UserFieldResponse userFieldResponse) {

                        if (callback != null) {
                            // The field list from the response is passed on unchanged.
                            callback.onSuccess(userFieldResponse.getUserFields());
                        }
                    }

                    @Override
                    public void onSuccess(Object o) {
                        onUserFieldResponse((UserFieldResponse) o);
                    }
                });
            }

            @Override
            public void onSuccess(Object o) {
                onConfigured((SdkConfiguration) o);
            }
        });
    }

    @Override
    public void setUserFields(final Map<String, String> fields, final ZendeskCallback<Map<String, String>> callback) {

        baseProvider.configureSdk(new ConfigureCallback(callback) {
            public void onConfigured(SdkConfiguration sdkConfiguration) {
                // The caller's map goes into a UserFieldRequest, which becomes the request body.
                UserFieldRequest userFieldRequest = new UserFieldRequest(fields);

                userServiceCaller.setUserFields(sdkConfiguration.getBearerAuthorizationHeader(), userFieldRequest, new ConfigureCallback(callback) {
                    public void onUserResponse(UserResponse userResponse) {

                        if (callback != null) {
                            // The callback receives the fields on the returned user, or an empty
                            // map when the response or user is null.
                            callback.onSuccess(extractUserFields(userResponse));
                        }
                    }

                    @Override
                    public void onSuccess(Object o) {
                        onUserResponse((UserResponse) o);
                    }
                });
            }

            @Override
            public void onSuccess(Object o) {
                onConfigured((SdkConfiguration) o);
            }
        });
    }

    /**
     * A null response or user yields a new empty list. Otherwise the user's own list is returned
     * as is, and that is what reaches the callback.
     */
    private List<String> extractTags(UserResponse userResponse) {
        final List<String> tags;
        if (userResponse == null || userResponse.getUser() == null) {
            tags = new ArrayList<>();
        } else {
            tags = userResponse.getUser().getTags();
        }

        return tags;

    }

    /**
     * Same rule as extractTags: a new empty map for a null response or user, otherwise the user's
     * own field map as is.
     */
    private Map<String, String> extractUserFields(UserResponse userResponse) {

        final Map<String, String> map;
        if (userResponse == null || userResponse.getUser() == null) {
            map = new HashMap<>();
        } else {
            map = userResponse.getUser().getUserFields();
        }

        return map;
    }
}
