package velsavo.intchat.client.api;

import velsavo.intchat.shared.xml.IntChatUser;

import java.util.EventObject;

/**
 * An event which indicates that the user's state
 * has been changed due to this user's only or another sessions
 * <p>
 * The event instance contains the user whose 
 * state was changed.
 * 
 */
public class UserStateChangedEvent extends EventObject
{
  /**
   * Constructs an UserStateChangedEvent object.
   * @param user The user which state was changed
   */
  public UserStateChangedEvent(IntChatUser user)
  {
    // The user becomes the event source; EventObject throws IllegalArgumentException for null.
    super(user);
  }
  
  /** 
   * Returns the user in the event.
   * @return User which was changed
   */
  public IntChatUser getUser()
  {
    // The cast holds because the constructor only accepts an IntChatUser as source.
    return (IntChatUser)getSource();
  }
}
