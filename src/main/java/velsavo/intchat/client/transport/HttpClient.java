package velsavo.intchat.client.transport;

import velsavo.intchat.client.api.AsyncRequest;
import velsavo.intchat.client.api.Cancelable;
import velsavo.intchat.client.api.RequestEntity;
import velsavo.intchat.client.api.Response;
import velsavo.intchat.client.api.ResponseEntity;
import velsavo.intchat.client.api.ResponseHandler;
import velsavo.intchat.client.api.Server;
import velsavo.intchat.client.api.concurrent.ProgressEventListener;
import velsavo.intchat.client.api.concurrent.SwingWorker;
import velsavo.intchat.client.entities.FileRequestEntity;
import velsavo.intchat.shared.IntChatConstants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Sends the client's requests to the server: <code>&lt;scheme&gt;://host:port/&lt;servlet&gt;;jsessionid=&lt;id&gt;?k=v&amp;...</code>
 * (the server does not use cookies, so the HTTP session id travels in the URL once it is known).
 */
public class HttpClient
{
  /**
   * These fields are volatile so that a value set on one thread is seen by the others. setServer
   * must be called before the first getURL, which dereferences server.
   */
  private static volatile Server server = null;
  private static volatile String sessionId = null;
  
  public static void setServer(Server s)
  {
    server = s;
  }
  
  public static void setSessionId(String id)
  {
    sessionId = id;
  }
  
  public static String getSessionId()
  {
    return sessionId;
  }
  
  /**
   * Returns the URL of a servlet with the session id and the URL-encoded query.
   * @param query The query parameters; may be <code>null</code>
   */
  public static URL getURL(String servlet, HashMap<String, String> query) throws MalformedURLException
  {
    StringBuilder sb = new StringBuilder(server.getURIString()).append('/').append(servlet);
    if(sessionId != null) sb.append(";jsessionid=").append(sessionId);
    if(query != null) sb.append('?').append(encode(query));
    return new URL(sb.toString());
  }
  
  /**
   * Starts an asynchronous request: a GET when <code>req</code> is <code>null</code>, a POST of its body otherwise.
   * The response reaches <code>handler</code> on the Swing thread after this method has returned, also after a cancel.
   *
   * @param readTimeoutSeconds The read timeout, -1 for none
   * @param req The request body, or <code>null</code>
   * @param resp The entity reading a 200 response's body, or <code>null</code>
   * @param handler Gets the response; may be <code>null</code>
   * @param pel Gets the progress events of the request; may be <code>null</code>
   * @return The running request
   */
  public static Cancelable makeRequest(String servlet,
                                       HashMap<String, String> query,
                                       int readTimeoutSeconds,
                                       final RequestEntity req,
                                       ResponseEntity resp,
                                       final ResponseHandler handler,
                                       ProgressEventListener pel)
  {
    SwingWorker<Response> request;
    try
    {
      HttpURLConnection conn = (HttpURLConnection)getURL(servlet, query).openConnection();
      // Zero or a negative value leaves HttpURLConnection's default, which is no timeout. A value
      // of 30 becomes 30000 ms.
      if(readTimeoutSeconds > 0) conn.setReadTimeout(readTimeoutSeconds * 1000);
      // With this header, the server may send the response body compressed.
      conn.setRequestProperty("Accept-Encoding", "gzip,deflate");
      if(req != null)
      {
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", req.getContentType());
        // A fixed length (rather than chunks) makes a cancelled upload fail as a short body.
        if(req instanceof FileRequestEntity) conn.setFixedLengthStreamingMode(((FileRequestEntity)req).getLength());
        HashMap<String, String> headers = req.getExtraHeaders();
        if(headers != null)
          for(Iterator<Map.Entry<String, String>> iter = headers.entrySet().iterator(); iter.hasNext(); )
          {
            Map.Entry<String, String> e = iter.next();
            // Extra headers are set after Content-Type, so an extra header with that name replaces
            // it.
            conn.setRequestProperty(e.getKey(), e.getValue());
          }
      }
      // A cancel stops the body transfer at its next block. The connection is not dropped: after a
      // disconnect during a streamed upload, HttpURLConnection opens a new connection without
      // sending the request and waits for an answer that never comes.
      request = new AsyncRequest(conn, req, resp)
      {
        @Override protected void done(Response response)
        {
          if(handler != null) handler.handleResponse(req, response);
        }
      };
    }
    catch(final IOException e)
    {
      // The failure is told to the handler like any other local failure: later, on the Swing thread.
      request = new SwingWorker<Response>()
      {
        @Override protected Response doInBackground()
        {
          // -1 marks a local failure; no HTTP status has that value.
          Response response = new Response(null);
          response.setResponseCode(-1);
          response.setResponseMessage(e.getLocalizedMessage());
          return response;
        }
        
        @Override protected void done(Response response)
        {
          if(handler != null) handler.handleResponse(req, response);
        }
      };
    }
    // The listener is added before execute, so no early progress event is missed.
    if(pel != null) request.getProgressMonitor().addProgressEventListener(pel);
    request.execute();
    return request;
  }
  
  /** Returns the fields URL-encoded as <code>k=v&amp;...</code>, as a query or a form body. */
  public static String encode(Map<String, String> fields)
  {
    StringBuilder sb = new StringBuilder();
    try
    {
      for(Iterator<Map.Entry<String, String>> iter = fields.entrySet().iterator(); iter.hasNext(); )
      {
        Map.Entry<String, String> e = iter.next();
        // The separator goes only between pairs. An empty map gives "", and getURL then ends in a
        // bare "?". A null value becomes empty ({a=null} gives "a="), URLEncoder turns a space
        // into "+", and pair order follows the map's iteration order.
        if(sb.length() > 0) sb.append('&');
        sb.append(URLEncoder.encode(e.getKey(), IntChatConstants.ENCODING)).append('=')
          .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), IntChatConstants.ENCODING));
      }
    }
    catch(UnsupportedEncodingException e)
    {
      // The checked exception is rethrown unchecked, so callers need not handle it.
      throw new IllegalStateException(e);
    }
    return sb.toString();
  }
}
