/*
 * Builds the action request for a wallet transfer; its reply fills the TransferResponse passed in,
 * which the callback then reads for status and balance.
 */
package network;

import in.welrotro.cashboss.api.framework.ActionApiRequest;
import in.welrotro.cashboss.api.framework.ApiCallback;

public class TransferRequest extends ActionApiRequest<TransferResponse> {

    public TransferRequest(TransferResponse transferResponse, ApiCallback<TransferResponse> apiCallback) {
        super(transferResponse, apiCallback);
    }

    @Override
    public String getActionUrl() {
        return ApiConfig.apiUrl + "walletTransfer";
    }
}
