package network;

import in.welrotro.cashboss.CashBoss;
import in.welrotro.cashboss.api.framework.ActionApiRequest;
import in.welrotro.cashboss.api.framework.ApiCallback;

import org.json.JSONArray;

/** Reports a batch of package names: installed (1) or removed (0), for the signed-in user. */
public class PackagesRequest extends ActionApiRequest<PackagesResponse> {

    public PackagesRequest(PackagesResponse response, ApiCallback<PackagesResponse> apiCallback) {
        super(response, apiCallback);
        addParam("uid", CashBoss.getUid());
        addParam("at", CashBoss.getAccessToken());
    }

    @Override
    public String getActionUrl() {
        return ApiConfig.apiUrl + "packages";
    }

    public PackagesRequest setParams(int installed, JSONArray packages) {
        addParam("in", installed);
        addParam("pkgs", packages);
        return this;
    }
}
