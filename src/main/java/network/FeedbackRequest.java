/*
 * POST request for the feedback path under ApiConfig.apiUrl, whose reply is handled by
 * StatusResponse.
 */
package network;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.PostApiRequest;

public class FeedbackRequest extends PostApiRequest<StatusResponse>  {

    public FeedbackRequest(StatusResponse feedbackResponse, ApiCallback<StatusResponse> apiCallback) {
        super(feedbackResponse, apiCallback);
    }

    @Override
    public String getApiName() {
        return ApiConfig.apiUrl + "feedback";
    }
}
