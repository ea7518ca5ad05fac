/*
 * Action request for the task path under ApiConfig.apiUrl, whose reply is handled by
 * PostBackUrlResponse.
 */
package network;

import in.welrotro.cashboss.api.framework.ActionApiRequest;
import in.welrotro.cashboss.api.framework.ApiCallback;

public class TaskRequest extends ActionApiRequest<PostBackUrlResponse> {

    public TaskRequest(PostBackUrlResponse taskResponse, ApiCallback<PostBackUrlResponse> apiCallback) {
        super(taskResponse, apiCallback);
    }

    @Override
    public String getActionUrl() {
        return ApiConfig.apiUrl + "task";
    }
}
