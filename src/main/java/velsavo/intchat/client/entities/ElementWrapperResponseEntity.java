package velsavo.intchat.client.entities;

import velsavo.intchat.client.api.Cancelable;
import velsavo.intchat.client.api.ResponseEntity;
import velsavo.intchat.client.api.concurrent.ProgressMonitor;
import velsavo.intchat.shared.IntChatConstants;
import velsavo.intchat.shared.xml.ElementWrapper;

import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Element;

/**
 * Reads an XML response body into a new instance of an <code>ElementWrapper</code> class, built by its
 * <code>(Element)</code> constructor.
 */
public class ElementWrapperResponseEntity implements ResponseEntity
{
  private Class<? extends ElementWrapper> wrapperClass;
  private ElementWrapper object = null;
  
  public ElementWrapperResponseEntity(Class<? extends ElementWrapper> wrapperClass)
  {
    this.wrapperClass = wrapperClass;
  }
  
  public void read(Cancelable c, InputStream in, ProgressMonitor progm) throws IOException
  {
    try
    {
      Element e = ElementWrapper.loadElementFromStream(in, IntChatConstants.ENCODING);
      // wrapperClass needs a public constructor taking one Element. Without one, getConstructor
      // throws and the caller gets that failure as an IOException.
      object = wrapperClass.getConstructor(Element.class).newInstance(e);
    }
    catch(IOException ioe)
    {
      throw ioe;
    }
    catch(Exception e)
    {
      // object is assigned only after construction succeeds, so a failed read leaves the earlier
      // value in place.
      throw new IOException(e);
    }
  }
  
  /** Returns the read object, or <code>null</code> when no body was read. */
  public ElementWrapper getObject()
  {
    return object;
  }
}
