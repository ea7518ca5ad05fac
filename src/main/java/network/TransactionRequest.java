/*
 * GET request for the transaction path under ApiConfig.apiUrl, paired with TransactionsResponse.
 */
package network;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.GetApiRequest;

public class TransactionRequest extends GetApiRequest<TransactionsResponse> {

    public TransactionRequest(TransactionsResponse transactionsResponse, ApiCallback<TransactionsResponse> apiCallback) {
        super(transactionsResponse, apiCallback);
    }

    @Override
    public String getApiUrl() {
        return ApiConfig.apiUrl + "transaction";
    }

}
