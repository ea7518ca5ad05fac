package network;

import in.welrotro.cashboss.api.framework.ActionApiRequest;
import in.welrotro.cashboss.api.framework.ApiCallback;

import java.util.concurrent.ExecutorService;

/** Cancels the user's offer (oi); written both as addParam..build().execute and putParam..send. */
public class OfferCancelRequest extends ActionApiRequest<OfferCancelResponse> {

    public OfferCancelRequest(String uid, OfferCancelResponse response, ApiCallback<OfferCancelResponse> apiCallback) {
        super(response, apiCallback);
    }

    @Override
    public String getActionUrl() {
        return ApiConfig.apiUrl + "offerCancel";
    }

    @Override
    public OfferCancelRequest addParam(String key, Object value) {
        super.addParam(key, value);
        return this;
    }

    public OfferCancelRequest putParam(String key, Object value) {
        return addParam(key, value);
    }

    public OfferCancelRequest build() {
        return this;
    }

    public void send(ExecutorService executorService) {
        execute(executorService);
    }
}
