package network;

import in.welrotro.cashboss.api.framework.ActionApiRequest;
import in.welrotro.cashboss.api.framework.ApiCallback;

/** The task report of TaskEventRequest (same endpoint), written as addParam..build().execute. */
public class InstallRequest extends ActionApiRequest<InstallResponse> {

    public InstallRequest(String uid, InstallResponse response, ApiCallback<InstallResponse> apiCallback) {
        super(response, apiCallback);
    }

    @Override
    public String getActionUrl() {
        return ApiConfig.apiUrl + "taskEvent";
    }
}
