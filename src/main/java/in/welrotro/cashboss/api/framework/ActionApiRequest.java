/*
 * Base for POST requests whose endpoint each subclass gives through getActionUrl; getApiName
 * simply returns that value to PostApiRequest.
 */
package in.welrotro.cashboss.api.framework;

/**
 * A PostApiRequest to the URL from getActionUrl.
 */
public abstract class ActionApiRequest<T extends ApiResponse> extends PostApiRequest<T> {

    public ActionApiRequest(T ownerObject, ApiCallback<T> callback) {
        super(ownerObject, callback);
    }

    public abstract String getActionUrl();

    @Override
    public String getApiName() {
        return getActionUrl();
    }

    @Override
    public ActionApiRequest<T> addParam(String key, Object value) {
        // Overridden only to narrow the return type, so chained addParam calls keep this class's
        // type.
        super.addParam(key, value);
        return this;
    }
}
