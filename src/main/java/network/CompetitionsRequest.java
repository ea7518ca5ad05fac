/*
 * GET request for the competitions path under ApiConfig.apiUrl, paired with the
 * CompetitionsResponse holder and callback.
 */
package network;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.GetApiRequest;

public class CompetitionsRequest extends GetApiRequest<CompetitionsResponse> {

    public CompetitionsRequest(CompetitionsResponse competitionsResponse, ApiCallback<CompetitionsResponse> apiCallback) {
        super(competitionsResponse, apiCallback);
    }

    @Override
    public String getApiUrl() {
        return ApiConfig.apiUrl + "competitions";
    }

}
