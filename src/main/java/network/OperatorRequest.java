/*
 * Fetches the operator list from operators by GET; any parameters added, such as uid through
 * setUid, travel in the query.
 */
package network;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.GetApiRequest;

public class OperatorRequest extends GetApiRequest<OperatorResponse> {

    public OperatorRequest(OperatorResponse operatorResponse, ApiCallback<OperatorResponse> apiCallback) {
        super(operatorResponse, apiCallback);
    }

    @Override
    public String getApiUrl() {
        return ApiConfig.apiUrl + "operators";
    }
}
