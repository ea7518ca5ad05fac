/*
 * Loads one offer by GET from offerDetails, with setOfferId putting the id into the query as oi.
 * fetch runs the inherited execute with the credentials and then mirrors the inherited task field
 * into runningTask.
 */
package network;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.ApiTask;
import in.welrotro.cashboss.api.framework.GetApiRequest;

import java.util.concurrent.ExecutorService;

public class OfferDetailsRequest extends GetApiRequest<OfferDetailsResponse> {

    /**
     * Null until fetch returns; after that it is the same task object as task.
     */
    public ApiTask<Void, Void, Void> runningTask;

    public OfferDetailsRequest(OfferDetailsResponse response, ApiCallback<OfferDetailsResponse> apiCallback) {
        super(response, apiCallback);
    }

    @Override
    public String getApiUrl() {
        return ApiConfig.apiUrl + "offerDetails";
    }

    public OfferDetailsRequest setOfferId(String offerId) {
        addParam("oi", offerId);
        return this;
    }

    public void fetch(String uid, String at, ExecutorService executorService) {
        execute(uid, at, executorService);
        runningTask = task;
    }
}
