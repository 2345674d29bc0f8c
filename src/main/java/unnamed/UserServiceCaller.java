/*
 * Issues each user request through UserService and enqueues the call the service returns, wrapping
 * the given ZendeskCallback in a RetrofitZendeskCallbackAdapter. The result therefore arrives
 * through the callback, not as a return value. The bearer token is the first argument in every
 * service call.
 */
package unnamed;

import com.zendesk.sdk.model.request.UserFieldRequest;
import com.zendesk.sdk.model.request.UserFieldResponse;
import com.zendesk.sdk.model.request.UserResponse;
import com.zendesk.sdk.model.request.UserTagRequest;
import com.zendesk.sdk.network.UserService;
import com.zendesk.service.RetrofitZendeskCallbackAdapter;
import com.zendesk.service.ZendeskCallback;

class UserServiceCaller {

    private final UserService userService;

    UserServiceCaller(UserService userService) {
        this.userService = userService;
    }

    /**
     * Nothing is built here: the caller passes the token and the request body ready-made.
     */
    void setUserFields(String sdkBearerToken, UserFieldRequest userFieldRequest, ZendeskCallback<UserResponse> callback) {
        userService.setUserFields(sdkBearerToken, userFieldRequest)
                .enqueue(new RetrofitZendeskCallbackAdapter<>(callback));
    }

    void addTags(String sdkBearerToken, UserTagRequest userTagRequest, ZendeskCallback<UserResponse> callback) {
        userService.addTags(sdkBearerToken, userTagRequest)
                .enqueue(new RetrofitZendeskCallbackAdapter<>(callback));
    }

    void getUserFields(String sdkBearerToken, ZendeskCallback<UserFieldResponse> callback) {
        userService.getUserFields(sdkBearerToken)
                .enqueue(new RetrofitZendeskCallbackAdapter<>(callback));
    }

    /**
     * The tags arrive already joined into one string by the caller.
     */
    void deleteTags(String sdkBearerToken, String tags, ZendeskCallback<UserResponse> callback) {
        userService.deleteTags(sdkBearerToken, tags)
                .enqueue(new RetrofitZendeskCallbackAdapter<>(callback));
    }

    void getUser(String sdkBearerToken, ZendeskCallback<UserResponse> callback) {
        userService.getUser(sdkBearerToken)
                .enqueue(new RetrofitZendeskCallbackAdapter<>(callback));
    }

}
