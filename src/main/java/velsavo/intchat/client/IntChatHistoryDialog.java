/*
 * Shows a dialog for searching chat history, with one tab per message type the application owner
 * may see. The constructor builds the search controls, adds the tabs, fills the party combo box
 * and then shows itself. Pressing search checks the date range, disables the search controls and
 * sends a "History" request. The response handler fills the tabs, shows errors or closes the
 * dialog, and then re-enables the controls. The party list is rebuilt from the platform's user
 * group tree whenever the hide-disabled check box changes, and an "all users" entry with ID -1 is
 * always placed in it.
 */
package velsavo.intchat.client;

import velsavo.intchat.client.api.MessageTypeHistoryTemplate;
import velsavo.intchat.client.api.MessageTypeTemplate;
import velsavo.intchat.client.api.Platform;
import velsavo.intchat.client.api.RequestEntity;
import velsavo.intchat.client.api.Response;
import velsavo.intchat.client.api.ResponseHandler;
import velsavo.intchat.client.entities.ElementWrapperResponseEntity;
import velsavo.intchat.client.templates.IntChatHistoryTabbedPane;
import velsavo.intchat.client.transport.HttpClient;
import velsavo.intchat.client.util.SortedComboBoxModel;
import velsavo.intchat.shared.IntChatConstants;
import velsavo.intchat.shared.xml.IntChatGroup;
import velsavo.intchat.shared.xml.IntChatGroupList;
import velsavo.intchat.shared.xml.IntChatMessage;
import velsavo.intchat.shared.xml.IntChatMessageList;
import velsavo.intchat.shared.xml.IntChatUser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.HttpURLConnection;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.freixas.jcalendar.JCalendarCombo;

public class IntChatHistoryDialog
  extends javax.swing.JDialog
{
  
  private JPanel bottomPanel;
  private JCalendarCombo fromCalendarCombo;
  private JLabel fromLabel;
  private JCheckBox hideDisabledCheckBox;
  private JPanel leftBottomPanel;
  private JPanel leftTopPanel;
  private JLabel partyLabel;
  private JPanel rightBottomPanel;
  private JPanel rightTopPanel;
  private JButton searchButton;
  private JLabel searchLabel;
  private JPanel searchPanel;
  private JTextField searchTextField;
  private JCalendarCombo toCalendarCombo;
  private JLabel toLabel;
  private JPanel topPanel;
  private JComboBox usersComboBox;
  /**
   * Tabbed pane holding the results; it is cleared before each search and fed one message at a
   * time from the response.
   */
  private IntChatHistoryTabbedPane messageTabs;
  
  /**
   * Supplies the owner ID and the user group tree; it must be set before initComboModel runs.
   */
  private Platform _platform;
  
  public IntChatHistoryDialog(java.awt.Frame parent,
    boolean modal,
    Platform platform,
    MessageTypeTemplate[] templates,
    int partyUID)
    throws Exception
    {
    super(parent, modal);
    initComponents();
    _platform = platform;
    // The result tabs go in the centre of the content pane, below the search panel that
    // initComponents placed at the north.
    messageTabs = new IntChatHistoryTabbedPane();
    messageTabs.setPreferredSize(new Dimension(600, 450));
    getContentPane().add(messageTabs, BorderLayout.CENTER);
    pack();
    for(int i = 0; i < templates.length; i++)
      {
      MessageTypeTemplate template = templates[i];
      IntChatConstants.PermissionType permission = template.getMessageType().getPermission(_platform.getApplicationOwner());
      // Templates whose permission for the owner is IC_NONE get no tab, so their messages have
      // nowhere to be shown.
      if(!permission.equals(IntChatConstants.PermissionType.IC_NONE)) {
        MessageTypeHistoryTemplate c = template.getHistoryTemplate();
        messageTabs.addTab(c.getMessageType().getTypeName(), c);
        }
      }
    // Runs after _platform is assigned because addUsers reads it; the party passed in is
    // preselected when it appears in the list.
    initComboModel(partyUID);
    setLocationRelativeTo(parent);
    // For a modal dialog this call does not return until the dialog is closed, so the constructor
    // blocks until then.
    setVisible(true);
    }
  
  private void initComponents()//GEN-BEGIN:initComponents
  {
    searchPanel = new JPanel();
    topPanel = new JPanel();
    leftTopPanel = new JPanel();
    fromLabel = new JLabel();
    fromCalendarCombo = new JCalendarCombo();
    toLabel = new JLabel();
    toCalendarCombo = new JCalendarCombo();
    rightTopPanel = new JPanel();
    searchButton = new JButton();
    bottomPanel = new JPanel();
    rightBottomPanel = new JPanel();
    partyLabel = new JLabel();
    usersComboBox = new JComboBox();
    hideDisabledCheckBox = new JCheckBox();
    searchLabel = new JLabel();
    leftBottomPanel = new JPanel();
    searchTextField = new JTextField();

    // Closing the window disposes it instead of only hiding it.
    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    setTitle(ResourceBundle.getBundle("avoware/intchat/client/i18n/IntChatClientIntPack").getString("intchathistorydialog_title"));
    searchPanel.setLayout(new BorderLayout());

    searchPanel.setBorder(BorderFactory.createEmptyBorder(8, 4, 8, 4));
    topPanel.setLayout(new BorderLayout());

    leftTopPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 4, 0));

    fromLabel.setText(ResourceBundle.getBundle("avoware/intchat/client/i18n/IntChatClientIntPack").getString("intchathistorydialog_fromlabel"));
    leftTopPanel.add(fromLabel);

    leftTopPanel.add(fromCalendarCombo);

    toLabel.setText(ResourceBundle.getBundle("avoware/intchat/client/i18n/IntChatClientIntPack").getString("intchathistorydialog_tolabel"));
    leftTopPanel.add(toLabel);

    leftTopPanel.add(toCalendarCombo);

    topPanel.add(leftTopPanel, BorderLayout.WEST);

    rightTopPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 4, 0));

    searchButton.setText(ResourceBundle.getBundle("avoware/intchat/client/i18n/IntChatClientIntPack").getString("intchathistorydialog_searchbutton"));
    searchButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        searchButtonActionPerformed(evt);
      }
    });

    rightTopPanel.add(searchButton);

    topPanel.add(rightTopPanel, BorderLayout.CENTER);

    searchPanel.add(topPanel, BorderLayout.NORTH);

    bottomPanel.setLayout(new BorderLayout());

    bottomPanel.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
    rightBottomPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 4, 0));

    partyLabel.setText(ResourceBundle.getBundle("avoware/intchat/client/i18n/IntChatClientIntPack").getString("intchathistorydialog_partylabel"));
    rightBottomPanel.add(partyLabel);

    rightBottomPanel.add(usersComboBox);

    // Starts checked, so disabled users are left out of the first party list built by the
    // constructor.
    hideDisabledCheckBox.setSelected(true);
    hideDisabledCheckBox.setText(ResourceBundle.getBundle("avoware/intchat/client/i18n/IntChatClientIntPack").getString("intchathistorydialog_hidedisabledcheckbox"));
    hideDisabledCheckBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    hideDisabledCheckBox.setMargin(new java.awt.Insets(0, 0, 0, 0));
    hideDisabledCheckBox.setVerticalAlignment(SwingConstants.BOTTOM);
    hideDisabledCheckBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        hideDisabledCheckBoxActionPerformed(evt);
      }
    });

    rightBottomPanel.add(hideDisabledCheckBox);

    searchLabel.setText(ResourceBundle.getBundle("avoware/intchat/client/i18n/IntChatClientIntPack").getString("intchathistorydialog_searchlabel"));
    rightBottomPanel.add(searchLabel);

    bottomPanel.add(rightBottomPanel, BorderLayout.WEST);

    leftBottomPanel.setLayout(new GridLayout());

    leftBottomPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
    leftBottomPanel.add(searchTextField);

    bottomPanel.add(leftBottomPanel, BorderLayout.CENTER);

    searchPanel.add(bottomPanel, BorderLayout.CENTER);

    getContentPane().add(searchPanel, BorderLayout.NORTH);

  }//GEN-END:initComponents
  
  private void searchButtonActionPerformed(ActionEvent evt)
  {//GEN-FIRST:event_searchButtonActionPerformed
    // Results are cleared before the dates are checked, so even a rejected search empties the
    // tabs.
    messageTabs.reset();
    Runtime.getRuntime().gc();
    Timestamp fromTS = new Timestamp(fromCalendarCombo.getCalendar().getTimeInMillis());
    Timestamp toTS = new Timestamp(toCalendarCombo.getCalendar().getTimeInMillis());
    // Only a start date later than the end date is rejected; equal dates are accepted.
    if(fromTS.compareTo(toTS) > 0)
      {
      JOptionPane.showMessageDialog(this,
        ResourceBundle.getBundle("avoware/intchat/client/i18n/IntChatClientIntPack").getString("intchathistorydialog_wrongdates"),
        "Internal Chat Client",
        JOptionPane.ERROR_MESSAGE);
      return;
      }
    // Every control in the search panel is disabled for the request, including nested panels. The
    // early return above happens before this, so a date error never leaves the controls disabled.
    setControlsState(searchPanel, false);
    HashMap<String, String> queryParameters = new HashMap<String, String>();
    // When the "all users" entry is selected, the party ID sent is -1.
    queryParameters.put("partyid", Integer.toString(((IntChatUser)usersComboBox.getSelectedItem()).getID()));
    // Timestamp.toString yields "yyyy-mm-dd hh:mm:ss.f…", so its first ten characters are the date
    // only and the time of day is dropped.
    queryParameters.put("datefrom", fromTS.toString().substring(0, 10));
    queryParameters.put("dateto", toTS.toString().substring(0, 10));
    queryParameters.put("search", searchTextField.getText().trim());
    HttpClient.makeRequest("History",
        queryParameters,
        -1,
        null,
        new ElementWrapperResponseEntity(IntChatMessageList.class),
        new ResponseHandler()
        {
          public void handleResponse(RequestEntity requestEntity, Response response)
            {
            // Every branch except 403 falls through to re-enable the controls at the end.
            switch(response.getResponseCode())
              {
            case HttpURLConnection.HTTP_OK:
               try
                 {
                 IntChatMessageList list = (IntChatMessageList)((ElementWrapperResponseEntity)response.getResponseEntity()).getObject();
                 // A null list adds no messages but still counts as a successful search.
                 if(list != null)
                   {
                   List<IntChatMessage> messages = list.getMessages();
                   int num = messages.size();
                   for(int i = 0; i < num; i++) messageTabs.addMessage(messages.get(i));
                   }
                 }
               catch(Exception E)
                 {
                 E.printStackTrace();
                 // The message dialog uses the dialog field as its parent because "this" inside
                 // the handler is the handler object, not the dialog.
                 JOptionPane.showMessageDialog(dialog,
                    IntChatMainFrame.exceptionToString(E),
                    "Internal Chat Client",
                    JOptionPane.ERROR_MESSAGE);
                 }
              break;
              
            // On 403 the dialog closes at once, and the return skips re-enabling controls that are
            // disposed with it.
            case HttpURLConnection.HTTP_FORBIDDEN:
              setVisible(false);
              dispose();
              return;
              
            default:
              // Any other status shows the server's response message and leaves the tabs empty.
              JOptionPane.showMessageDialog(dialog,
                response.getResponseMessage(),
                "Internal Chat Client",
                JOptionPane.ERROR_MESSAGE);
              break;
            }
            setControlsState(searchPanel, true);
            }
        },
        null);
  }//GEN-LAST:event_searchButtonActionPerformed
    
  private void hideDisabledCheckBoxActionPerformed(ActionEvent evt)//GEN-FIRST:event_hideDisabledCheckBoxActionPerformed
  {//GEN-HEADEREND:event_hideDisabledCheckBoxActionPerformed
    // The list is rebuilt around the current selection, which stays selected if that user is still
    // shown. If the user is now hidden, selection falls back to "all users".
    initComboModel(((IntChatUser)usersComboBox.getSelectedItem()).getID());
  }//GEN-LAST:event_hideDisabledCheckBoxActionPerformed
  
  private void initComboModel(int partyUID)
  {
    try {
      SortedComboBoxModel comboModel = new SortedComboBoxModel();
      // The return value tells whether partyUID matched a listed user and was selected.
      boolean selected = addUsers(comboModel, _platform.getUserGroupList(), partyUID);
      // A synthetic "all users" entry with ID -1 and the offline state.
      IntChatUser icu = new IntChatUser(-1, 
        ResourceBundle.getBundle("avoware/intchat/client/i18n/IntChatClientIntPack").getString("intchathistorydialog_allusers"), 
        true, 
        -1, 
        IntChatConstants.UserStates.USER_OFFLINE);
      // With users present, the entry is inserted at index 0 ahead of them; in an empty model it
      // is added as the only element.
      if(comboModel.getSize() > 0) {
        comboModel.insertElementAt(icu, 0);
        }
      else {
        comboModel.addElement(icu);
        }
      // Without a match, for example when partyUID is -1 or refers to a hidden user, "all users"
      // becomes the selection.
      if(!selected) {
        comboModel.setSelectedItem(icu);
        }
      usersComboBox.setModel(comboModel);
      }
    catch(Exception e) {
      e.printStackTrace();
      }
    getRootPane().setDefaultButton(searchButton);
    }
  
  private boolean addUsers(SortedComboBoxModel model, IntChatGroupList groupList, int partyUID)
  {
    boolean retval = false;
    List<IntChatGroup> list = groupList.getGroups();
    // The recursive call is placed before "|| retval" so it always runs. Written the other way
    // round, the short-circuit would skip every later group once a match had been found.
    for(int i = 0; i < list.size(); i++) retval = addUsers(model, list.get(i), partyUID) || retval;
    // Only group nodes contribute users; a plain group list contributes only its subgroups.
    if(groupList instanceof IntChatGroup)
      {
      List<IntChatUser> users = ((IntChatGroup)groupList).getUsers();
      for(int i = 0; i < users.size(); i++)
        {
        IntChatUser user = users.get(i);
        // A user is listed when the box is unchecked or the user is valid, and the application
        // owner is never listed.
        if((!hideDisabledCheckBox.isSelected() || user.getValid()) && user.getID() != _platform.getApplicationOwner())
          {
          model.addElement(user);
          // When several users match, the last one added stays selected.
          if(user.getID() == partyUID)
            {
            model.setSelectedItem(user);
            retval = true;
            }
          }
        }
      }
    return retval;
    }
  
  /**
   * Walks the container tree depth first and sets the enabled flag on every component, panels
   * included. A panel inside a panel inside cont is therefore also reached.
   */
  private void setControlsState(java.awt.Container cont,boolean enabled)
  {
    for(int i = 0; i < cont.getComponentCount(); i++)
      {
      java.awt.Component comp = cont.getComponent(i);
      comp.setEnabled(enabled);
      if(comp instanceof java.awt.Container)
        {
        setControlsState((java.awt.Container)comp, enabled);
        }
      }
    }
  
  /**
   * Keeps a reference to the dialog for use as a parent component inside the anonymous response
   * handler.
   */
  private javax.swing.JDialog dialog = this;
  
}
