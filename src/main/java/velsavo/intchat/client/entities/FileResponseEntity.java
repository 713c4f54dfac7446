/*
 * Streams a response body into a file through Pipe, which advances the given monitor by each byte
 * copied; the file is kept only when the copy ended without cancellation.
 */
package velsavo.intchat.client.entities;

import velsavo.intchat.client.api.Cancelable;
import velsavo.intchat.client.api.Pipe;
import velsavo.intchat.client.api.ResponseEntity;
import velsavo.intchat.client.api.concurrent.ProgressMonitor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes the response body into a file. A cancelled or broken transfer deletes the partial file.
 */
public class FileResponseEntity implements ResponseEntity
{
  private File file;
  
  public FileResponseEntity(File file)
  {
    this.file = file;
  }
  
  public void read(Cancelable c, InputStream in, ProgressMonitor progm) throws IOException
  {
    // Set only after the pipe returns normally, and the stream is closed before the delete so it
    // acts on a closed file.
    boolean complete = false;
    OutputStream out = new FileOutputStream(file);
    try
    {
      new Pipe().pipe(c, in, out, progm);
      complete = !c.isCancelled();
    }
    finally
    {
      out.close();
      if(!complete) file.delete();
    }
  }
}
