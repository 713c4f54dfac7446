package velsavo.intchat.client.api;

import velsavo.intchat.client.api.concurrent.ProgressMonitor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Response Entity used to read data from the server.
 * Further development note: this interface MUST remain as repetitive
 * as <code>RequestEntity</code> to keep structural simillarity of the library.
 */
public interface ResponseEntity
{
  /**
   * Reads the data from the server.
   *
   * @param c A cancelable element which can stop reading data
   * @param in An input stream to read data from 
   * @param progm A progress monitor for request to update progress values
   */
  void read(Cancelable c, InputStream in, ProgressMonitor progm) throws IOException;
}
