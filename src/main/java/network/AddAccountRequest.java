/*
 * Points an ActionApiRequest at the bankAccount endpoint, typed so its reply is held by the
 * AddNewBankAccountResponseModel passed to the constructor together with the callback.
 */
package network;

import in.welrotro.cashboss.api.framework.ActionApiRequest;
import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.model.AddNewBankAccountResponseModel;

public class AddAccountRequest extends ActionApiRequest<AddNewBankAccountResponseModel> {

    public AddAccountRequest(AddNewBankAccountResponseModel response, ApiCallback<AddNewBankAccountResponseModel> apiCallback) {
        super(response, apiCallback);
    }

    @Override
    public String getActionUrl() {
        return ApiConfig.apiUrl + "bankAccount";
    }
}
