package velsavo.intchat.client.api;

import velsavo.intchat.client.api.concurrent.ProgressMonitor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Request Entity used to write data to the server.
 * It also allows to add some extra headers to the request to, for example, pass some file's name or length.
 * Further development note: this interface MUST remain as repetitive as
 * ResponseEntity to keep structural simillarity of the library.
 */
public interface RequestEntity
{
  /** Special constant used when client does not want chunked encoding */
  public static final int NO_CHUNKS = -1;
  
  /** Returns the request content type. */
  String getContentType();
  /**
   * Return extra headers which should be added to the request.
   * @return <code>HashMap</code> where key is header field and value is field value.
   */
  HashMap<String, String> getExtraHeaders();
  /**
   * Returns the length of chunks to be used in a HTTP chunked streaming connection.
   * Return value MUST be -1 when client does not want chunked streaming connection.
   */
  int getChunkLength();
  /**
   * Writes the data to the request.
   *
   * @param c A cancelable element which can stop writing data
   * @param out An output stream to write data to 
   * @param progm A progress monitor for request to update progress values
   */
  void write(Cancelable c, OutputStream out, ProgressMonitor progm) throws IOException;
}
