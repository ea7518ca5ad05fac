package network;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.GetApiRequest;

import java.util.concurrent.ExecutorService;

public class StatusRequest extends GetApiRequest<StatusResponse2> {

    public StatusRequest(StatusResponse2 statusResponse, ApiCallback<StatusResponse2> apiCallback) {
        super(statusResponse, apiCallback);
    }

    @Override
    public String getApiUrl() {
        return ApiConfig.apiUrl + "rechargeStatus";
    }

    public void request(String uid, String at, ExecutorService executorService) {
        execute(uid, at, executorService);
    }
}
