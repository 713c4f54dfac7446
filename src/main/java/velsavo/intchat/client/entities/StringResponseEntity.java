package velsavo.intchat.client.entities;

import velsavo.intchat.client.api.Cancelable;
import velsavo.intchat.client.api.Pipe;
import velsavo.intchat.client.api.ResponseEntity;
import velsavo.intchat.client.api.concurrent.ProgressMonitor;
import velsavo.intchat.shared.IntChatConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a text response body (UTF-8), e.g. the session id that Login answers with.
 */
public class StringResponseEntity implements ResponseEntity
{
  private String string = null;
  
  public void read(Cancelable c, InputStream in, ProgressMonitor progm) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // No progress is reported for the text. After a cancel, the string holds whatever was read up
    // to that point.
    new Pipe().pipe(c, in, out, null);
    string = out.toString(IntChatConstants.ENCODING);
  }
  
  /** Returns the read text, or <code>null</code> when no body was read. */
  public String getString()
  {
    return string;
  }
}
