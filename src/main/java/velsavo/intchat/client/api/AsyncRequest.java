package velsavo.intchat.client.api;

import velsavo.intchat.client.api.concurrent.SwingWorker;
import velsavo.intchat.shared.IntChatConstants;
import velsavo.intchat.shared.io.IntChatHttpInputStream;
import velsavo.intchat.shared.io.IntChatHttpOutputStream;
import velsavo.intchat.shared.io.NullOutputStream;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * An asynchronous request sent to the server. Can be used to get information from server, download files,
 * or send files to server. Request body is encoded according to the connection's "Content-Encoding" property.
 * 
 * @see java.net.HttpURLConnection
 */
public abstract class AsyncRequest extends SwingWorker<Response>
{
  /** HTTP connection to be used to get response from the server. Can be HTTP or HTTPS. */
  private HttpURLConnection conn = null;
  /** An entity provided to write to the request. */
  private RequestEntity requestEntity = null;
  /** An entity provided to read results. */
  private ResponseEntity responseEntity = null;
  
  /**
   * Constructs a new asynchronous request and prepares it to communication.
   * @param conn The HTTP or HTTPS connection to use
   * @param requestEntity An instance of a class implementing {@link RequestEntity} for providing request contents.
   * @param responseEntity An instance of a class implementing {@link ResponseEntity} for reading result.
   * @throws IllegalArgumentException If <code>conn</code> is <code>null</code>.
   * @see velsavo.intchat.client.api.concurrent.SwingWorker
   */
  public AsyncRequest(HttpURLConnection conn, 
                      RequestEntity requestEntity, 
                      ResponseEntity responseEntity) throws IllegalArgumentException
  {
    // The connection is the only required collaborator; either entity may be null, which selects
    // the no-body or ignore-body paths below.
    if(conn == null) throw new IllegalArgumentException("connection can not be null");
    
    this.conn = conn;
    this.requestEntity = requestEntity;
    this.responseEntity = responseEntity;
  }
  
  /** {@inheritDoc}
   * @see velsavo.intchat.client.api.concurrent.SwingWorker#doInBackground()
   * @see Pipe
   */
  @Override protected Response doInBackground()
  {
    // We always need Response object to be handled by Client API
    Response response = new Response(this.responseEntity);
    
    try
    {
      if(this.requestEntity != null)
      {
        this.conn.setDoOutput(true);
        
        // NO_CHUNKS leaves the connection in its default mode, where the body is buffered before
        // sending; any other value streams it in chunks of that length.
        int chunk_length = this.requestEntity.getChunkLength();
        // Streaming mode must be set before getOutputStream() is called, or the connection rejects
        // it.
        if(chunk_length != RequestEntity.NO_CHUNKS) this.conn.setChunkedStreamingMode(chunk_length);
        
        IntChatHttpOutputStream output = new IntChatHttpOutputStream(this.conn.getOutputStream(), 
                                                                     this.conn.getRequestProperty("Content-Encoding"));
        this.requestEntity.write(this, output, getProgressMonitor());
        // flush() then finish() so the encoding stream writes its trailing data before the
        // response is read.
        output.flush();
        output.finish();
      }
      else this.conn.connect();
      
      response.setResponseCode(this.conn.getResponseCode());
      response.setResponseMessage(this.conn.getResponseMessage());
      
      // Only a 200 with a response entity is read; every other case falls to the draining branch.
      if(this.conn.getResponseCode() == HttpURLConnection.HTTP_OK && this.responseEntity != null)
      {
        try
        {
          // The uncompressed length is tried first; a missing or non-numeric header falls back to
          // IC_FileLength, and if both fail the monitor keeps its previous range.
          setMonitor(this.conn.getHeaderField(IntChatConstants.HEADER_UNCOMPRESSED_ENTITY_LENGTH));
        }
        catch(NumberFormatException nfe1)
        {
          try
          {
            setMonitor(this.conn.getHeaderField(IntChatConstants.HEADER_FILELENGTH));
          }
          catch(NumberFormatException nfe2) {}
        }
        
        // A length of 0 means an empty body, so no read is made and the entity is cleared from the
        // response; -1 (unknown length) still reads.
        if(this.conn.getContentLength() != 0)
          this.responseEntity.read(this, new IntChatHttpInputStream(this.conn.getInputStream(), 
                                                                    this.conn.getContentEncoding()), getProgressMonitor());
        else
          response.setResponseEntity(null);
      }
      else try
           {
              // Drain the streams so the connection can be released
              // An error status has no input stream (getting it throws), only the error stream
              if(this.conn.getResponseCode() < 400) new Pipe().pipe(this, this.conn.getInputStream(), new NullOutputStream(), null);
              // Error responses carry their body on the error stream; it may be null, and that
              // case is swallowed by the catch below.
              new Pipe().pipe(this, this.conn.getErrorStream(), new NullOutputStream(), null);
           }
           catch(Exception e) {}
    }
    catch(Exception e)
    {
      // If any exception occurred, it should be setted as 'Local failure' response
      response.setResponseCode(-1);
      // A response code of -1 marks a local failure, distinct from any HTTP status.
      response.setResponseMessage(e.getLocalizedMessage());
      response.setResponseEntity(null);
    }
    finally
    {
      try
      {
        // If the input stream fails to close, the output stream close is skipped.
        this.conn.getInputStream().close();
        // On a request with no body this call can throw, which the catch absorbs.
        this.conn.getOutputStream().close();
      }
      catch(IOException ioe) {}
    }
    
    return response;
  }
  
  /**
   * Attemts to resolve argument and sets progress monitor maximum and minmum values. 
   * @param s String containing length of data to operate on
   * @throws NumberFormatException If <code>s</code> is null or not a number
   */
  private void setMonitor(String s) throws NumberFormatException
  {
    if(s != null)
    {
      // Zero or negative lengths leave the monitor range unchanged but still count as parsed, so
      // no fallback header is tried.
      long l = Long.parseLong(s);
      if(l > 0)
      {
        getProgressMonitor().setMaximum(l);
        getProgressMonitor().setMinimum(0);
      }
      return;
    }
    // Null is thrown as NumberFormatException so the caller treats a missing header the same as a
    // malformed one.
    throw new NumberFormatException("string to parse can't be null");
  }
}
