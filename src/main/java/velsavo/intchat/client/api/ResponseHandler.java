package velsavo.intchat.client.api;

/**
 * An interface for class with method to process HTTP conversation termination (getting respond from the server)
 */
public interface ResponseHandler
{
    /**
     * This method is called when a <code>Response</code> is got as result of
     * <code>AsyncRequest</code> execution
     * @param req The <code>RequestEntity</code> that was sent to server
     * @param resp The response from the server on <code>req</code>
     */
    void handleResponse(RequestEntity req, Response resp);
}
