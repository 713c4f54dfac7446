package velsavo.intchat.client.api;

import velsavo.intchat.shared.xml.IntChatMessage;
import velsavo.intchat.shared.xml.IntChatMessageType;

import javax.swing.JPanel;

/**
 * A template class for History Panel of a message type provider. It is a plugin element. When making new plugin, make
 * its History Panel inherit this class. After that, code will be properly used as a main part
 * of the message type's History Panel.
 * Note that receiveMessage() method should be overridden to handle messages of required MessageType.
 */
public abstract class MessageTypeHistoryTemplate extends JPanel
{
  /**
   * Not checked for null, so getMessageType() fails with a NullPointerException if a null parent
   * was passed.
   */
  protected MessageTypeTemplate _parent;

  
  /**
   * Makes new class inherited form <code>MessageTypeHistoryTemplate</code>.
   * 
   * @param parent The message type returned container for History Panel
   */
  public MessageTypeHistoryTemplate(MessageTypeTemplate parent)
  {
    _parent = parent;
  }
  
  /**
   * This is how message type history shows incoming messages from the server to its History Panel.
   * This method is only called when current message is put to History.
   * <p>
   * This method MUST always place incoming messages on History Panel during this method call.
   * It must never store incoming messages for putting them in the standard method.
   * 
   * @param m An incoming message containing data associated with new message
   */
  public abstract void receiveMessage(IntChatMessage m);
  
  /**
   * When History clean is clicked, this method is called by default reset function.
   * This method MUST reset History of the message type, clean all its stored values and components.
   * Otherwise History may not be reliable or properly working.
   */
  public abstract void reset();
  
  /**
   * Returns the message type related to this message type History Panel,
   * taken from the parent message type provider.
   * 
   * @return The message type related to this message type History Panel
   */
  public IntChatMessageType getMessageType()
  {
    // Always reflects the parent's current type, including later setMessageType() changes.
    return _parent.getMessageType();
  }
}
