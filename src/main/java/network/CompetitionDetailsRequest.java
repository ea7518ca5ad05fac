/*
 * GET request for the competitionDetails path under ApiConfig.apiUrl, paired with the
 * CompetitionDetailsResponse holder and callback given to the base class.
 */
package network;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.GetApiRequest;

public class CompetitionDetailsRequest extends GetApiRequest<CompetitionDetailsResponse> {

    public CompetitionDetailsRequest(CompetitionDetailsResponse competitionDetailsResponse, ApiCallback<CompetitionDetailsResponse> apiCallback) {
        super(competitionDetailsResponse, apiCallback);
    }

    @Override
    public String getApiUrl() {
        return ApiConfig.apiUrl + "competitionDetails";
    }
}
