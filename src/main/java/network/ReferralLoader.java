/*
 * GETs referral with ReferralData as the reply. forUser puts uid into the query through setUid and
 * returns this typed as ReferralLoader, so chained calls keep the subclass.
 */
package network;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.GetApiRequest;

public class ReferralLoader extends GetApiRequest<ReferralData> {

    public ReferralLoader(ReferralData referralData, ApiCallback<ReferralData> apiCallback) {
        super(referralData, apiCallback);
    }

    @Override
    public String getApiUrl() {
        return ApiConfig.apiUrl + "referral";
    }

    public ReferralLoader forUser(String uid) {
        setUid(uid);
        return this;
    }
}
