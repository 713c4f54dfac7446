package velsavo.intchat.client.api;

import velsavo.intchat.client.api.concurrent.ProgressEventListener;
import velsavo.intchat.shared.xml.IntChatGroupList;
import velsavo.intchat.shared.xml.IntChatMessage;
import velsavo.intchat.shared.xml.IntChatParameter;
import velsavo.intchat.shared.xml.IntChatParameterList;

import java.awt.Frame;
import java.io.File;

/**
 * An interface informing plugin elements what can they use from Client environment.
 * Almost all methods of this interface require the plugin to support non-reliability of responses,
 * because all HTTP requests are not always successful.
 */
public interface Platform
{
  /**
   * Sends a prepared message to the server.
   * This message must have prepared all necessary fields before sending,
   * especially messageType and recipients set.
   * @param m The pointer for message to send to the server
   * @param responseHandler The ResponseHandler to read server's reply. If no reply processing required,
   * this parameter may be null.
   */
  void postMessage(IntChatMessage m, ResponseHandler responseHandler);
  
  /**
   * Sends the file to the server.
   * @param f The file to send
   * @param recipients The recipients' ids, comma delimited
   * @param pe A ProgressEventListener you may hook to get information about bytes sent
   * @param handler The ResponseHandler to read server's reply after finish sending process
   * @return Canceler to cancel sending process
   */
  Cancelable postFile(File f, String recipients, ProgressEventListener pe, ResponseHandler handler);
  
  /**
   * Requests the file from the server.
   * @param f The file to write received data
   * @param pe A ProgressEventListener you may hook to get information about bytes received
   * @param handler The ResponseHandler to read server's reply after finish requesting process
   * @return Canceler to cancel getting process
   */
  Cancelable getFile(File f, long from, ProgressEventListener pe, ResponseHandler handler);
  /**
   * Gets the parameter's value from the server and places it into <code>p</code> object.
   * @param p The parameter's pointer. it must have empty string value.
   * @param responseHandler The ResponseHandler implementation to read server's reply. If no reply processing required,
   * this parameter may be null.
   */
  void getParameter(IntChatParameter p, ResponseHandler responseHandler);
  /**
   * Sets the parameter's new value to the server.
   * @param p The parameter's pointer. it should have new value string set.
   * @param responseHandler The ResponseHandler to read server's reply. If no reply processing required,
   * this parameter may be null.
   */
  void setParameter(IntChatParameter p, ResponseHandler responseHandler);
  /**
   * Gets parameter values from the server and places them into <code>pl</code> object.
   * @param pl The parameter list's pointer. Its parameters should have empty string values.
   * @param responseHandler The ResponseHandler implementation to read server's reply. If no reply processing required,
   * this parameter may be null.
   */
  void getParameterList(IntChatParameterList pl, ResponseHandler responseHandler);
  /**
   * Sets parameter list to the server, with parameters' new values set.
   * @param pl The list of parameters to set on the server
   * @param responseHandler The ResponseHandler to read server's reply. If no reply processing required,
   * this parameter may be null.
   */
  void setParameterList(IntChatParameterList pl, ResponseHandler responseHandler);
  
  /**
   * Clears the select user list and adds a single user with ID <code>id</code>.
   * 
   * @param id An ID of the user to put in the select user menu
   */
  void selectUser(int id);
  /**
   * Clears the select user list and adds users with IDs defined by <code>ids</code>.
   * 
   * @param ids An array of IDs of the users to put in the select user menu
   */
  void selectUsers(int[] ids);
  
  /**
   * Returns this Platform application's owner ID.
   * @return Platform's owner ID
   */
  int getApplicationOwner();
  /**
   * Returns the platform's user name.
   * @param id the ID of the user to get his name.
   *
   * @return Name of the user.
   */
  String getUsername(int id);
  /**
   * Returns the platform's user state.
   * @param id The ID of the user to get its state
   * @return The state of the user with ID defined by <code>id</code>.
   */
  int getUserState(int id);
  /** 
   * Adds this listener to the list of UserStateChangedEventListeners. 
   * @param l The UserEventListener to be added to the list
   */
  void addUserStateChangedEventListener(UserStateChangedEventListener l);
  /** 
   * Removes this listener from the list of UserStateChangedEventListeners, if it is in the list. 
   * @param l The listener to be removed from the list
   */
  void removeUserStateChangedEventListener(UserStateChangedEventListener l);
  /**
   * Returns the platform's user names.
   * @param list An array of user IDs whose names to get
   * @return Names of the users.
   */
  String getUsernames(int[] list);
  /**
   * Gets the list of user IDs the select user menu has listed.
   * <p>
   * Plugins which do not use shared recipient list MUST work properly with
   * an empty return array.
   *  
   * @return The array of user IDs of users in the list of the select user menu
   */
  int[] getSelectedUsers();

  /**
   * Returns the client's user/group list.
   * @return <code>IntChatGroupList</code> containing server's user list
   */
  IntChatGroupList getUserGroupList();
  
  /**
   * Returns the platform's frame.
   * @return The platform's frame
   */
  public Frame getFrame();
}
