/*
 * DELETE request that removes one bank account, addressed by the id given at construction and
 * paired with a DeleteBankAccountResponseModel holder.
 */
package network;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.DeleteApiRequest;
import in.welrotro.cashboss.model.DeleteBankAccountResponseModel;

public class DeleteBankAccountRequest extends DeleteApiRequest<DeleteBankAccountResponseModel> {

    String accountId;

    public DeleteBankAccountRequest(String accountId,
                                    DeleteBankAccountResponseModel deleteBankAccountResponseModel,
                                    ApiCallback<DeleteBankAccountResponseModel> apiCallback) {
        super(deleteBankAccountResponseModel, apiCallback);
        this.accountId = accountId;
    }

    @Override
    public String getResourceUrl() {
        // accountId is appended exactly as given; a null id becomes the text null through string
        // concatenation.
        return ApiConfig.apiUrl + "bankAccount/" + this.accountId;
    }


}
