/*
 * Describes an XML request body and writes it: the content type names the shared encoding, no
 * extra headers are added, chunking is off, and write serializes the wrapped element straight into
 * the request stream.
 */
package velsavo.intchat.client.entities;

import velsavo.intchat.client.api.Cancelable;
import velsavo.intchat.client.api.RequestEntity;
import velsavo.intchat.client.api.concurrent.ProgressMonitor;
import velsavo.intchat.shared.IntChatConstants;
import velsavo.intchat.shared.xml.ElementWrapper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Sends an <code>ElementWrapper</code> as the XML request body.
 */
public class ElementWrapperRequestEntity implements RequestEntity
{
  private ElementWrapper object;
  
  public ElementWrapperRequestEntity(ElementWrapper object)
  {
    this.object = object;
  }
  
  public String getContentType()
  {
    return "text/xml; charset=" + IntChatConstants.ENCODING;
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
    try
    {
      // The cancelable and progress monitor go unused; the element is written in one call with the
      // same encoding the content type declares.
      object.saveElementToStream(out, IntChatConstants.ENCODING);
    }
    catch(IOException ioe)
    {
      throw ioe;
    }
    catch(Exception e)
    {
      throw new IOException(e);
    }
  }
}
