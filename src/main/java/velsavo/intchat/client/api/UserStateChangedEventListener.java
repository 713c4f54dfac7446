package velsavo.intchat.client.api;

import java.util.EventListener;

/**
 * The listener interface for receiving UserStateChanged events.
 * The class that is interested in processing a user's state change event
 * implements this interface, and the object created with that class 
 * is registered with a component using the component's
 * <code>addUserStateChangedEventListener</code> method. When
 * the user's state changed event occurs, that object's
 * <code>userStateChanged</code> method is invoked.
 * @see UserStateChangedEvent
 */
public interface UserStateChangedEventListener extends EventListener
{
  /**
   * Invoked when a user's state is changed.
   */
  void userStateChanged(UserStateChangedEvent ev);
}
