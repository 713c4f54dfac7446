package velsavo.intchat.client.api;

import velsavo.intchat.shared.xml.IntChatMessage;
import velsavo.intchat.shared.xml.IntChatMessageType;
import velsavo.intchat.shared.xml.IntChatParameter;
import velsavo.intchat.shared.xml.IntChatParameterList;

import java.net.HttpURLConnection;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPanel;

/**
 * A template for a message type provider. A message type is a kind of plugin elements which handle particular message types.
 * It should be inherited from JPanel. After processing, this panel is then used by Client to place on the screen.
 * <p>
 * A message type has a protected field <code>velsavo.intchat.shared.xml.IntChatMessageType _messageType</code> 
 * storing a current message type.
 * Input argument of type <code>velsavo.intchat.shared.xml.IntChatMessage</code> passed to <code>receiveMessage()</code> 
 * method has its type which you may check by yourself.
 * 
 * @see javax.swing.JPanel
 * @see velsavo.intchat.client.api.MessageTypeHistoryTemplate
 * @see velsavo.intchat.shared.xml.IntChatMessage
 * @see velsavo.intchat.shared.xml.IntChatMessageType
 */
public abstract class MessageTypeTemplate extends JPanel
{
  /**
   * Returned by makeDoubleClickAction: DONE stops the Client's own handling, ABSENT lets it add
   * recipients.
   */
  public enum DoubleClickActionResult {DONE, ABSENT};
  
  /** A message type associated with this message type provider */
  protected IntChatMessageType _messageType;
  
  /** Platform associated with this message type provider */
  protected Platform _platform;
  
  
  /**
   * Makes new class inherited from MessageTypeTemplate panel.
   *
   * @param platform An instance of the Client application
   * @param message_type A message type associated with this message type provider
   *
   * @throws IllegalArgumentException when any of arguments is <code>null</code>
   */
  public MessageTypeTemplate(Platform platform, IntChatMessageType message_type) throws IllegalArgumentException
  {
    // Both arguments are required because getPlatform() and showSettingsDialog() use them without
    // checks.
    if(platform == null || message_type == null)
      throw new IllegalArgumentException("Input argument can not be null");
    
    _platform = platform;
    _messageType = message_type;
  }
  
  /**
   * This is how message type shows incoming messages from the server.
   * This method is only called when current message is put on the screen.
   * 
   * @param m An incoming message containing data associated with new message
   */
  public abstract void receiveMessage(IntChatMessage m);
  
  /**
   * Sets the message type for this message type provider.
   * Implicitly calls onMessageTypeChange() method when the
   * message type passed as a parameter is not <code>null</code>.
   * 
   * @param message_type New message type associated with this object
   */
  public void setMessageType(IntChatMessageType message_type)
  {
    // Here you can change message type used
    if(message_type != null)
    {
      // A null argument is ignored, so onMessageTypeChange() only runs for a real type.
      _messageType = message_type;
      onMessageTypeChange();
    }
  }
  
  /**
   * When message type related to this object changes due to admin or self actions,
   * provider should implement new &quot;upgrading&quot; to handle new message type 
   * properly without requiring reopening the tab.
   * <p>
   * Note this method should always be implemented to ensure a message type provider displays
   * proper data for current message type. All the actions applied for this proper
   * display are provider-dependent and should be implemented inside onMessageTypeChange() itself.
   * <p>
   * A simplest way to point a provider to display proper data is to compare stored and new message types.
   * Be sure to implement basic comparison to ensure the provider should be changed.
   */
  protected abstract void onMessageTypeChange();
  
  /**
   * Returns message type associated with this message type provider.
   * 
   * @return A message type associated with this object.
   * @see velsavo.intchat.shared.xml.IntChatMessageType
   */
  public IntChatMessageType getMessageType()
  {
    return this._messageType;
  }

  /**
   * Returns the reference to the platform associated with this message type provider 
   *
   * @return The platform associated with this message type provider
   */
  public Platform getPlatform()
  {
    return _platform;
  }
  
  /**
   * Creates new instance of configuration dialog to manage message type settings.
   * 
   * @param paramList Current configuration to display
   * @return New instance of configuration dialog
   * 
   * @see velsavo.intchat.client.api.MessageTypeTemplate
   */
  protected abstract MessageTypeSettingsDialog getMessageTypeSettingsDialog(IntChatParameterList paramList);
  
  /**
   * If this message type has configuration dialog, this method MUST return <code>true</code>.
   * 
   * @return <code>true</code> if message type has configuration dialog, <code>false</code> otherwise
   */
  public abstract boolean hasSettingsDialog();
  /**
   * Returns the built-in History Panel of this message type to show history data when user clicks the 
   * "show history" link.
   */
  public abstract MessageTypeHistoryTemplate getHistoryTemplate();
  /** Returns a menu item in message type-related right-click menu. */
  public abstract JMenuItem getPopupMenu();
  /**
   *  Return value must tell the Client whether a message type has done appropriate double-click action. If
   *  <code>ABSENT</code> returned, Client will continue its recipients adding. If <code>DONE</code> returned, Client
   *  stops its logic and it will be particular message type to continue double-click handling.
   */
  public abstract DoubleClickActionResult makeDoubleClickAction();
  
  /**
   * Shows configuration dialog and attempts to save its settings to the server. It is implemented within the
   * message type template, so it it not supposed to be overridden. Instead, you should override protected
   * <code>getMessageTypeSettingsDialog</code> method.
   * 
   * @see velsavo.intchat.client.api.MessageTypeTemplate#getMessageTypeSettingsDialog
   */
  public void showSettingsDialog()
  {
    if(! hasSettingsDialog()) return;
    final IntChatParameterList list = getMessageTypeSettings();
    // The dialog is modal and shown from its constructor, so it has already closed by the time
    // this returns.
    MessageTypeSettingsDialog mtsd = getMessageTypeSettingsDialog(list);
    
    if(mtsd.getReturnStatus() == MessageTypeSettingsDialog.RET_OK) 
    {
      final IntChatParameterList newList = mtsd.getNewSettings();
      if(newList == null) return;
      
      // First remove unnecessary parameters
      List<IntChatParameter> params = newList.getParameters();
      // Keeps only the parameters whose values differ from the current settings, so the server
      // receives just the changes.
      for(int i = 0; i < params.size(); i++)
      {
        IntChatParameter param = params.get(i);
        // Throws NullPointerException if the new list has a parameter name missing from the
        // current list, or a null value.
        if(param.getValue().equals(list.getParameter(param.getName()).getValue()))
        {
          params.remove(i);
          // The parameter is also detached from its parent element, so the list sent matches the
          // trimmed List.
          param.detach();
          // Step back so the element that shifted into this slot is not skipped.
          i--;
        }
      }
      
      // Nothing is sent, and applyNewSettings() is not called, when every value is unchanged.
      if(params.size() > 0)
      {
        _platform.setParameterList(newList, new ResponseHandler()
                                       {
                                         @Override public void handleResponse(RequestEntity req, Response resp)
                                         {
                                           // Settings are applied locally only after the server
                                           // accepts them with a 200.
                                           if(resp.getResponseCode() == HttpURLConnection.HTTP_OK) applyNewSettings(newList);
                                         }
                                       });
      }
    }
  }
  
  /**
   * The method to return message type settings. Client will always pass current setting to a configuration dialog
   * and will apply new dialog settings to the message type.
   * 
   * @return Current settings
   */
  protected abstract IntChatParameterList getMessageTypeSettings();
  
  /**
   * The method to set new settings. In particular, you need to get input parameters and apply them somehow.
   * Note that this method should be implemented in provider and there you should change the settings you
   * need to change.
   * 
   * @param paramList New settings returned from configuration dialog
   */
  protected abstract void applyNewSettings(IntChatParameterList paramList);
}
