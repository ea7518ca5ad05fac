/*
 * Fetches the bank and branch for one IFSC by GET. The code is joined to the URL path exactly as
 * given, without the encoding that appendPath would apply.
 */
package network;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.GetApiRequest;

public class IfscRequest extends GetApiRequest<IfscResponseModel> {

    private final String ifsc;

    public IfscRequest(String ifsc, IfscResponseModel ifscResponse, ApiCallback<IfscResponseModel> apiCallback) {
        super(ifscResponse, apiCallback);
        this.ifsc = ifsc;
    }

    @Override
    public String getApiUrl() {
        return ApiConfig.apiUrl + "ifsc/" + ifsc;
    }
}
