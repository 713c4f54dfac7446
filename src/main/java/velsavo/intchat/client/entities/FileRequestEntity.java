package velsavo.intchat.client.entities;

import velsavo.intchat.client.api.Cancelable;
import velsavo.intchat.client.api.Pipe;
import velsavo.intchat.client.api.RequestEntity;
import velsavo.intchat.client.api.concurrent.ProgressMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Sends the bytes of a file as the request body with the progress over the file length. <code>HttpClient</code>
 * streams it with a fixed Content-Length (of {@link #getLength()}), so a cancelled upload never reaches the
 * server as a complete body.
 */
public class FileRequestEntity implements RequestEntity
{
  private File file;
  private long length;
  private HashMap<String, String> extraHeaders;
  
  /**
   * @param extraHeaders Headers sent with the file, e.g. <code>IC_FileLength</code> and <code>IC_FileRecipients</code>
   */
  public FileRequestEntity(File file, HashMap<String, String> extraHeaders)
  {
    this.file = file;
    // The length is fixed here and sent as Content-Length. The file must keep this size until
    // write has finished.
    this.length = file.length();
    this.extraHeaders = extraHeaders;
  }
  
  public String getContentType()
  {
    return "application/octet-stream";
  }
  
  public HashMap<String, String> getExtraHeaders()
  {
    return extraHeaders;
  }
  
  public int getChunkLength()
  {
    return NO_CHUNKS;
  }
  
  /** The length of the body: the file length when this entity was made. */
  public long getLength()
  {
    return length;
  }
  
  public void write(Cancelable c, OutputStream out, ProgressMonitor progm) throws IOException
  {
    // Here progm must not be null, unlike in Pipe. The range is set before copying, so the percent
    // runs from 0 to 100 over the file.
    progm.setMinimum(0);
    progm.setMaximum(length);
    InputStream in = new FileInputStream(file);
    try
    {
      new Pipe().pipe(c, in, out, progm);
    }
    finally
    {
      // The file is closed even when the copy or the stream write throws.
      in.close();
    }
  }
}
