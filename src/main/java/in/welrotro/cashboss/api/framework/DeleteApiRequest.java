/*
 * Request base that reuses PostApiRequest for building the body and changes only the HTTP verb,
 * through getMethod, and the endpoint, which subclasses give through getResourceUrl.
 */
package in.welrotro.cashboss.api.framework;

/**
 * Built like PostApiRequest, but sends its JSON params as the body of a DELETE.
 */
public abstract class DeleteApiRequest<T extends ApiResponse> extends PostApiRequest<T> {

    public DeleteApiRequest(T ownerObject, ApiCallback<T> callback) {
        super(ownerObject, callback);
    }

    public abstract String getResourceUrl();

    @Override
    public String getApiName() {
        return getResourceUrl();
    }

    @Override
    protected String getMethod() {
        return "DELETE";
    }

    @Override
    public DeleteApiRequest<T> addParam(String key, Object value) {
        // Overridden only to return DeleteApiRequest, so chained calls keep this type.
        super.addParam(key, value);
        return this;
    }
}
