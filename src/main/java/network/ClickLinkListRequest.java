/*
 * GET request for the clicklinkList path under ApiConfig.apiUrl, paired with the ClickLinkResponse
 * holder and callback it passes on.
 */
package network;

import in.welrotro.cashboss.api.framework.ApiCallback;
import in.welrotro.cashboss.api.framework.GetApiRequest;

public class ClickLinkListRequest extends GetApiRequest<ClickLinkResponse> {

    public ClickLinkListRequest(ClickLinkResponse clickLinkResponse, ApiCallback<ClickLinkResponse> apiCallback) {
        super(clickLinkResponse, apiCallback);
    }

    @Override
    public String getApiUrl() {
        return ApiConfig.apiUrl + "clicklinkList";
    }

}
