/*
 * Builds a packages action request. Its uid and at are read from CashBoss when the object is
 * constructed, so the request carries whatever those getters return at that moment. setParams then
 * adds the in flag and the pkgs array.
 */
package network;

import in.welrotro.cashboss.CashBoss;
import in.welrotro.cashboss.api.framework.ActionApiRequest;
import in.welrotro.cashboss.api.framework.ApiCallback;

import org.json.JSONArray;

/** Reports a batch of package names: installed (1) or removed (0), for the signed-in user. */
public class ApiRequest extends ActionApiRequest<ApiClient> {

    public ApiRequest(ApiClient response, ApiCallback<ApiClient> apiCallback) {
        super(response, apiCallback);
        addParam("uid", CashBoss.getUid());
        addParam("at", CashBoss.getAccessToken());
    }

    @Override
    public String getActionUrl() {
        return ApiConfig.apiUrl + "packages";
    }

    public ApiRequest setParams(int installed, JSONArray packages) {
        addParam("in", installed);
        addParam("pkgs", packages);
        return this;
    }
}
