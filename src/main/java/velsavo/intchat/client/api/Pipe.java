package velsavo.intchat.client.api;

import velsavo.intchat.client.api.concurrent.ProgressMonitor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a stream into another until its end or until the copying is cancelled.
 */
public class Pipe
{
  private static final int BUFFER_SIZE = 8192;
  
  /**
   * Copies <code>in</code> to <code>out</code>.
   *
   * @param c A cancelable element which can stop copying; may be <code>null</code>
   * @param in The stream to read from
   * @param out The stream to write to
   * @param progm A progress monitor advanced by every copied byte; may be <code>null</code>
   */
  public void pipe(Cancelable c, InputStream in, OutputStream out, ProgressMonitor progm) throws IOException
  {
    byte[] buffer = new byte[BUFFER_SIZE];
    int n;
    // The cancel flag is checked before every read, so a cancel stops the copy after at most one
    // more buffer of 8192 bytes. A null c never cancels.
    while((c == null || !c.isCancelled()) && (n = in.read(buffer)) != -1)
    {
      out.write(buffer, 0, n);
      if(progm != null) progm.setProgress(progm.getProgress() + n);
    }
    // The output is flushed after a cancel as well, so the bytes already copied still reach out.
    out.flush();
  }
}
