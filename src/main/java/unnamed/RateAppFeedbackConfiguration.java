package unnamed;

import android.content.Context;

import com.zendesk.sdk.R;
import com.zendesk.sdk.feedback.BaseZendeskFeedbackConfiguration;

/**
 * Zendesk feedback configuration for Rate App feedback
 * <p>
 * Get the configuration:
 * <code>
 * RateAppFeedbackConfiguration configuration = new RateAppFeedbackConfiguration(context);
 * </code>
 */
public class RateAppFeedbackConfiguration extends BaseZendeskFeedbackConfiguration {


    private String requestSubject;

    public RateAppFeedbackConfiguration(Context context) {
        // A null context gives an empty subject instead of throwing. The resource is read once, so
        // the subject keeps the language active at construction.
        requestSubject = (context != null) ? context.getString(R.string.rate_my_app_dialog_feedback_request_subject) : "";
    }

    @Override
    public String getRequestSubject() {
        return requestSubject;
    }

}
