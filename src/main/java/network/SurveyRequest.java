/*
 * Action request whose path is jaldevel under ApiConfig.apiUrl, with its reply handled by
 * SurveyResponse.
 */
package network;

import in.welrotro.cashboss.api.framework.ActionApiRequest;
import in.welrotro.cashboss.api.framework.ApiCallback;

public class SurveyRequest extends ActionApiRequest<SurveyResponse> {

    public SurveyRequest(SurveyResponse surveyResponse, ApiCallback<SurveyResponse> apiCallback) {
        super(surveyResponse, apiCallback);
    }

    @Override
    public String getActionUrl() {
        return ApiConfig.apiUrl + "jaldevel";
    }

}
