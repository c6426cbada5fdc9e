package tv.belsario.utils.Async;

/**
 * Receives an XML response: the body is parsed into the model before onSuccess runs, and a parse
 * error is a failure.
 */
public abstract class AsyncXMLHttpResponseHandler<T extends XmlModel> {

    private final T xmlModel;

    public AsyncXMLHttpResponseHandler(T xmlModel) {
        this.xmlModel = xmlModel;
    }

    public T getModel() {
        return xmlModel;
    }

    public abstract void onSuccess(int statusCode, Header[] headers);

    public abstract void onFailure(int statusCode, Header[] headers, Throwable error);

    void handle(int statusCode, Header[] headers, String body) {
        try {
            xmlModel.parse(body);
        } catch (Exception e) {
            onFailure(statusCode, headers, e);
            return;
        }
        onSuccess(statusCode, headers);
    }
}
