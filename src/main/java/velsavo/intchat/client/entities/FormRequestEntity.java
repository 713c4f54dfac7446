/*
 * Describes a form-encoded request body: the content type carries the shared encoding, no extra
 * headers are added, chunking is off, and write sends the fields as encoded by HttpClient.encode,
 * as bytes in that same encoding.
 */
package velsavo.intchat.client.entities;

import velsavo.intchat.client.api.Cancelable;
import velsavo.intchat.client.api.RequestEntity;
import velsavo.intchat.client.api.concurrent.ProgressMonitor;
import velsavo.intchat.client.transport.HttpClient;
import velsavo.intchat.shared.IntChatConstants;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends form fields as an <code>application/x-www-form-urlencoded</code> request body.
 */
public class FormRequestEntity implements RequestEntity
{
  private Map<String, String> fields;
  
  public FormRequestEntity(Map<String, String> fields)
  {
    this.fields = fields;
  }
  
  public String getContentType()
  {
    return "application/x-www-form-urlencoded; charset=" + IntChatConstants.ENCODING;
  }
  
  public HashMap<String, String> getExtraHeaders()
  {
    return null;
  }
  
  public int getChunkLength()
  {
    return NO_CHUNKS;
  }
  
  public void write(Cancelable c, OutputStream out, ProgressMonitor progm) throws IOException
  {
    // The whole body is written at once; the cancelable and progress monitor are ignored and the
    // stream is not flushed here.
    out.write(HttpClient.encode(fields).getBytes(IntChatConstants.ENCODING));
  }
}
