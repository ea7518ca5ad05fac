/*
 * Builds the action request that subscribes the user to a competition; the reply fills the
 * SubscribeCompetitionResponse passed in, whose participation id and end date the callback then
 * reads.
 */
package network;

import in.welrotro.cashboss.api.framework.ActionApiRequest;
import in.welrotro.cashboss.api.framework.ApiCallback;

public class SubscribeCompetitionRequest extends ActionApiRequest<SubscribeCompetitionResponse> {

    public SubscribeCompetitionRequest(SubscribeCompetitionResponse response,
                                       ApiCallback<SubscribeCompetitionResponse> apiCallback) {
        super(response, apiCallback);
    }

    @Override
    public String getActionUrl() {
        return ApiConfig.apiUrl + "subscribeCompetition";
    }
}
