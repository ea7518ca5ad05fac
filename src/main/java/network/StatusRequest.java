package network;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.GetApiRequest;

public class StatusRequest extends GetApiRequest<StatusResponse2> {

    public StatusRequest(StatusResponse2 statusResponse, ApiCallback<StatusResponse2> apiCallback) {
        super(statusResponse, apiCallback);
    }

    @Override
    public String getApiUrl() {
        return ApiConfig.apiUrl + "rechargeStatus";
    }
}
