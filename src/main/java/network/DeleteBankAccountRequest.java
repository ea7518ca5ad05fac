package network;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.DeleteApiRequest;
import in.welrotro.cashboss.model.DeleteBankAccountResponseModel;

public class DeleteBankAccountRequest extends DeleteApiRequest<DeleteBankAccountResponseModel> {

    String accountId;

    public DeleteBankAccountRequest(String profileId,
                                    DeleteBankAccountResponseModel deleteBankAccountResponseModel,
                                    ApiCallback<DeleteBankAccountResponseModel> apiCallback) {
        super(deleteBankAccountResponseModel, apiCallback);
        // The first constructor argument is the account id placed in the URL path.
        this.accountId = profileId;
    }

    @Override
    public String getResourceUrl() {
        // String concatenation turns a null id into bankAccount/null.
        return ApiConfig.apiUrl + "bankAccount/" + this.accountId;
    }


}
