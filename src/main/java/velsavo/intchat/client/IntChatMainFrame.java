/*
 * Starts the chat client and runs its main window. main reads the server settings and signs in by
 * NTLM or through a login dialog, then open loads the user's system and application data and
 * builds the frame on the Swing thread; these steps block, so they run off that thread. The frame
 * keeps one long-poll loop on OfflineMessages. It hands ordinary messages to the tab of their
 * message type and applies system messages to the user tree, tabs, settings and recipients menu.
 * An idle timer and a global input listener report the user's own presence, and the Platform
 * methods give the templates their server requests and access to the tree's selection.
 */
package velsavo.intchat.client;

import velsavo.intchat.client.api.Cancelable;
import velsavo.intchat.client.api.MessageTypeTemplate;
import velsavo.intchat.client.api.Platform;
import velsavo.intchat.client.api.RequestEntity;
import velsavo.intchat.client.api.Response;
import velsavo.intchat.client.api.ResponseEntity;
import velsavo.intchat.client.api.ResponseHandler;
import velsavo.intchat.client.api.Server;
import velsavo.intchat.client.api.UserStateChangedEventListener;
import velsavo.intchat.client.api.concurrent.ProgressEventListener;
import velsavo.intchat.client.entities.ElementWrapperRequestEntity;
import velsavo.intchat.client.entities.ElementWrapperResponseEntity;
import velsavo.intchat.client.entities.FileRequestEntity;
import velsavo.intchat.client.entities.FileResponseEntity;
import velsavo.intchat.client.entities.FormRequestEntity;
import velsavo.intchat.client.entities.StringResponseEntity;
import velsavo.intchat.client.templates.IntChatTabbedPane;
import velsavo.intchat.client.transport.HttpClient;
import velsavo.intchat.client.transport.ServerSettings;
import velsavo.intchat.client.userlist.IntChatTreeNode;
import velsavo.intchat.client.userlist.UserListTreeModel;
import velsavo.intchat.shared.IntChatConstants;
import velsavo.intchat.shared.xml.IntChatApplicationData;
import velsavo.intchat.shared.xml.IntChatGroup;
import velsavo.intchat.shared.xml.IntChatGroupList;
import velsavo.intchat.shared.xml.IntChatMessage;
import velsavo.intchat.shared.xml.IntChatMessageType;
import velsavo.intchat.shared.xml.IntChatParameter;
import velsavo.intchat.shared.xml.IntChatParameterList;
import velsavo.intchat.shared.xml.IntChatRecipientList;
import velsavo.intchat.shared.xml.IntChatRecipientLists;
import velsavo.intchat.shared.xml.IntChatSystemData;
import velsavo.intchat.shared.xml.IntChatUser;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * The client's start and main window: signs in, shows the user tree and one tab per message type,
 * receives the messages through OfflineMessages, and is the <code>Platform</code> of the templates.
 */
public class IntChatMainFrame extends JFrame implements Platform
{
  /**
   * Sent with every sign-in as the IC_CLIENTVERSION field.
   */
  private static final String CLIENT_VERSION = "5.7";
  /**
   * Supplies every visible label; a missing key throws MissingResourceException when that text is
   * built.
   */
  private static final ResourceBundle bundle = ResourceBundle.getBundle("avoware/intchat/client/i18n/IntChatClientIntPack");
  
  /**
   * The signed-in user's id, from SystemData; it is also the head of each own state change sent.
   */
  private final int uid;
  /**
   * Not final: replaced when SYSTEMSETTINGS_UPDATED arrives and read afresh by the idle timer and
   * by each poll, so new periods and a new session lifetime apply without a restart.
   */
  private IntChatSystemData systemData;
  private final UserListTreeModel model;
  private final JTree tree;
  /**
   * Holds only MessageTypeTemplate components, all added by addTemplate; templates() casts every
   * tab on that rule.
   */
  private final IntChatTabbedPane tabs = new IntChatTabbedPane();
  /**
   * Rebuilt by setRecipientLists whenever the lists change.
   */
  private final JMenu recipientsMenu = new JMenu(bundle.getString("intchatmainframe_recipientsmenu"));
  private final Timer idleTimer;
  private final AWTEventListener activityListener;
  /**
   * Cleared once by stop and never set again; volatile so a response handler on any thread sees
   * the change, which ends polling and state reports.
   */
  private volatile boolean running = true;
  /**
   * Time of the last mouse or key input in any window of the client, in milliseconds.
   */
  private long lastActivity = System.currentTimeMillis();
  /**
   * The presence last sent to the server; it starts online, matching a fresh sign-in.
   */
  private int ownState = IntChatConstants.UserStates.USER_ONLINE;
  
  /**
   * Reads the server's address from the properties that <code>jnlp.intchatclient.properties</code> names,
   * signs in (through NTLMLogin when <code>ntlm=true</code>, otherwise or when that fails in the sign-in
   * dialog) and opens the main window.
   */
  public static void main(String[] args)
  {
    try
    {
      // The properties are read from a URL, so the launch can point at a local file or a server
      // address.
      Properties p = new Properties();
      InputStream in = new URL(System.getProperty(IntChatConstants.JNLP_APP_PROPS_PROPERTY)).openStream();
      p.load(in);
      in.close();
      // server.port defaults to the shared default port and server.scheme to http; the scheme is
      // upper-cased to match the Server.Scheme constant, so an unknown scheme throws and ends in
      // the error dialog below.
      HttpClient.setServer(new ServerSettings(p.getProperty("server.host"),
          Integer.parseInt(p.getProperty("server.port", Integer.toString(IntChatConstants.DEFAULT_SERVER_PORT))),
          Server.Scheme.valueOf(p.getProperty("server.scheme", "http").toUpperCase())));
      // A missing key or any value other than true means no NTLM.
      boolean ntlm = Boolean.parseBoolean(p.getProperty("ntlm"));
      // HttpURLConnection answers an NTLM challenge with the Windows logon only when allowed to.
      if(ntlm && System.getProperty("jdk.http.ntlm.transparentAuth") == null)
        System.setProperty("jdk.http.ntlm.transparentAuth", "allHosts");
      // Without NTLM, or when it is refused, the sign-in dialog asks.
      String error = ntlm && signIn(null, null) == null ? null : "";
      // The fields are created once and reused by every round of the dialog, so after a wrong
      // password the login stays typed in for the next try.
      final JTextField login = new JTextField(16);
      final JPasswordField password = new JPasswordField(16);
      new IntChatCutCopyPastePopupMenu().assignToTextComponent(login);
      // A null error means signed in; the empty string shows the dialog with no message above the
      // fields, and a later signIn text shows why the last try failed.
      while(error != null)
      {
        final Object[] message = {error, bundle.getString("intchatmainframe_loginlabel"), login,
                                  bundle.getString("intchatmainframe_passwordlabel"), password};
        final int[] choice = new int[1];
        // main runs off the Swing thread, so the dialog is shown on it and waited for; the array
        // carries the choice back out.
        SwingUtilities.invokeAndWait(new Runnable()
        {
          @Override public void run()
          {
            choice[0] = JOptionPane.showConfirmDialog(null, message,
                "Internal Chat Client", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
          }
        });
        // Cancel, or closing the dialog, ends the program before any window opens.
        if(choice[0] != JOptionPane.OK_OPTION) System.exit(0);
        error = signIn(login.getText(), new String(password.getPassword()));
      }
      // The frame is disposed only after Logout answers, so this exit comes after the logout.
      open().addWindowListener(new WindowAdapter()
      {
        @Override public void windowClosed(WindowEvent e)
        {
          System.exit(0);
        }
      });
    }
    catch(Exception e)
    {
      // Any failure while starting, such as a bad properties URL or port number, is shown as a
      // stack trace and ends with exit code 1.
      e.printStackTrace();
      JOptionPane.showMessageDialog(null, exceptionToString(e), "Internal Chat Client", JOptionPane.ERROR_MESSAGE);
      System.exit(1);
    }
  }
  
  /** Returns the stack trace of <code>e</code> as text to show. */
  public static String exceptionToString(Exception e)
  {
    // The writer collects the whole trace, causes included, as printStackTrace prints it.
    StringWriter sw = new StringWriter();
    e.printStackTrace(new PrintWriter(sw));
    return sw.toString();
  }
  
  /**
   * Signs in through Login (or NTLMLogin when <code>login</code> is <code>null</code>) and keeps the
   * session id for the following requests. Waits for the answer, so never call it on the Swing thread.
   * @return <code>null</code> when signed in, otherwise the text telling why not
   */
  static String signIn(String login, String password) throws Exception
  {
    // Any earlier session id is dropped before the new sign-in.
    HttpClient.setSessionId(null);
    // The local host's address and names are sent with either kind of sign-in.
    InetAddress host = InetAddress.getLocalHost();
    HashMap<String, String> fields = new HashMap<String, String>();
    fields.put(IntChatConstants.AuthFields.IC_HOSTADDRESS, host.getHostAddress());
    fields.put(IntChatConstants.AuthFields.IC_HOSTNAME, host.getHostName());
    fields.put(IntChatConstants.AuthFields.IC_DNSNAME, host.getCanonicalHostName());
    fields.put(IntChatConstants.AuthFields.IC_CLIENTVERSION, CLIENT_VERSION);
    StringResponseEntity id = new StringResponseEntity();
    Response r;
    // NTLMLogin gets the fields in the query string and relies on the transport answering the NTLM
    // challenge; Login posts them as a form together with login and password.
    if(login == null) r = call("NTLMLogin", fields, null, id);
    else
    {
      fields.put(IntChatConstants.AuthFields.LOGIN, login);
      fields.put(IntChatConstants.AuthFields.PASSWORD, password);
      r = call("Login", null, new FormRequestEntity(fields), id);
    }
    // Only 200 yields a session, and its trimmed body is the id. 401 and 403 map to their own
    // texts; any other code, e.g. 500, gives the connection error text followed by 500 and the
    // server's reason phrase.
    switch(r.getResponseCode())
    {
      case HttpURLConnection.HTTP_OK:
        HttpClient.setSessionId(id.getString().trim());
        return null;
      case HttpURLConnection.HTTP_UNAUTHORIZED:
        return bundle.getString("intchatmainframe_wrongpassword");
      case HttpURLConnection.HTTP_FORBIDDEN:
        return bundle.getString("intchatmainframe_invaliduser");
      default:
        return bundle.getString("intchatmainframe_connectionerror") + r.getResponseCode() + " " + r.getResponseMessage();
    }
  }
  
  /** Loads SystemData and ApplicationData of the signed-in user and shows the main window. Not on the Swing thread. */
  static IntChatMainFrame open() throws Exception
  {
    // Both answers are parsed into their XML types; the two requests run one after the other, and
    // each one blocks.
    final ElementWrapperResponseEntity sd = new ElementWrapperResponseEntity(IntChatSystemData.class);
    final ElementWrapperResponseEntity ad = new ElementWrapperResponseEntity(IntChatApplicationData.class);
    call("SystemData", null, null, sd);
    call("ApplicationData", null, null, ad);
    final IntChatMainFrame[] frame = new IntChatMainFrame[1];
    // Swing components must be built on the Swing thread; the array brings the frame back to the
    // calling thread.
    SwingUtilities.invokeAndWait(new Runnable()
    {
      @Override public void run()
      {
        frame[0] = new IntChatMainFrame((IntChatSystemData)sd.getObject(), (IntChatApplicationData)ad.getObject());
      }
    });
    return frame[0];
  }
  
  /** Makes a request and waits for its response. */
  private static Response call(String servlet, HashMap<String, String> query, RequestEntity req, ResponseEntity resp) throws InterruptedException
  {
    // makeRequest answers through a handler; the latch turns that into a blocking call that
    // returns once the handler has stored the response.
    final Response[] r = new Response[1];
    final CountDownLatch latch = new CountDownLatch(1);
    HttpClient.makeRequest(servlet, query, -1, req, resp, new ResponseHandler()
    {
      @Override public void handleResponse(RequestEntity rq, Response rs)
      {
        r[0] = rs;
        latch.countDown();
      }
    }, null);
    // Waits with no time limit, so the call returns only after the handler has run.
    latch.await();
    return r[0];
  }
  
  private IntChatMainFrame(IntChatSystemData systemData, IntChatApplicationData applicationData)
  {
    this.systemData = systemData;
    // uid is set before the model is built, since the model takes it to know the own user.
    uid = systemData.getUID();
    model = new UserListTreeModel(applicationData.getGroupList(), uid);
    setTitle("Internal Chat Client - " + model.getUsername(uid));
    
    tree = new JTree(model);
    tree.setRootVisible(false);
    tree.setShowsRootHandles(true);
    // The state suffix comes from the bundle key intchatmainframe_state plus the state number;
    // state 2, for example, reads intchatmainframe_state2. Group nodes keep the default look.
    tree.setCellRenderer(new DefaultTreeCellRenderer()
    {
      @Override public Component getTreeCellRendererComponent(JTree t, Object value, boolean sel, boolean exp, boolean leaf, int row, boolean focus)
      {
        super.getTreeCellRendererComponent(t, value, sel, exp, leaf, row, focus);
        Object o = ((IntChatTreeNode)value).getUserObject();
        if(o instanceof IntChatUser)
        {
          IntChatUser user = (IntChatUser)o;
          setText(user.getUserName() + bundle.getString("intchatmainframe_state" + user.getState()));
          // Greyed: the user may not use the selected tab's message type.
          setEnabled(user.getAccessToSelectedMessageType());
        }
        return this;
      }
    });
    // getRowCount grows as rows expand, so the loop also opens groups nested inside other groups.
    for(int i = 0; i < tree.getRowCount(); i++) tree.expandRow(i);
    tree.addMouseListener(new MouseAdapter()
    {
      // Both pressed and released are checked because platforms differ in which of the two is the
      // popup trigger.
      @Override public void mousePressed(MouseEvent e)
      {
        popup(e);
      }
      
      @Override public void mouseReleased(MouseEvent e)
      {
        popup(e);
      }
      
      @Override public void mouseClicked(MouseEvent e)
      {
        // The action runs only for a double click on a user node while a template tab is selected;
        // a double click on a group is left to the tree.
        TreePath path = tree.getPathForLocation(e.getX(), e.getY());
        Component c = tabs.getSelectedComponent();
        // ABSENT needs nothing more: the double-clicked user is already the selected recipient.
        if(e.getClickCount() == 2 && path != null && c instanceof MessageTypeTemplate
           && ((IntChatTreeNode)path.getLastPathComponent()).getUserObject() instanceof IntChatUser)
          ((MessageTypeTemplate)c).makeDoubleClickAction();
      }
      
      private void popup(MouseEvent e)
      {
        if(!e.isPopupTrigger()) return;
        TreePath path = tree.getPathForLocation(e.getX(), e.getY());
        // A right click on an unselected user selects only that user; on a row already selected
        // the multiple selection stays, so the menus act on every selected user.
        if(path != null && !tree.isPathSelected(path)) tree.setSelectionPath(path);
        JPopupMenu menu = new JPopupMenu();
        ArrayList<MessageTypeTemplate> templates = templates();
        // Each tab adds its own submenu, in tab order.
        for(int i = 0; i < templates.size(); i++) menu.add(templates.get(i).getPopupMenu());
        menu.show(tree, e.getX(), e.getY());
      }
    });
    
    // A type gets a tab only when the user's permission for it is anything but IC_NONE;
    // MESSAGETYPE_UPDATED keeps to the same rule later.
    List<IntChatMessageType> types = applicationData.getMessageTypeList().getMessageTypes();
    for(int i = 0; i < types.size(); i++)
      if(types.get(i).getPermission(uid) != IntChatConstants.PermissionType.IC_NONE) addTemplate(types.get(i));
    // Switching tabs greys the tree again for the new type; the call after this does it once for
    // the first tab.
    tabs.addChangeListener(new ChangeListener()
    {
      @Override public void stateChanged(ChangeEvent e)
      {
        applyACL();
      }
    });
    applyACL();
    JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), tabs);
    // The tree is near empty when the window opens, so its width is set rather than taken from it.
    split.setDividerLocation(200);
    // The tabs ask for more width than the window may have; the tree keeps what the user gives it.
    tabs.setMinimumSize(new Dimension());
    getContentPane().add(split);
    
    JMenuBar bar = new JMenuBar();
    JMenu menu = new JMenu(bundle.getString("intchatmainframe_filemenu"));
    menu.add(menuItem("intchatmainframe_historymenuitem", new ActionListener()
    {
      @Override public void actionPerformed(ActionEvent e)
      {
        showHistory();
      }
    }));
    menu.add(menuItem("intchatmainframe_directorymenuitem", new ActionListener()
    {
      @Override public void actionPerformed(ActionEvent e)
      {
        browse("DirectoryView", null);
      }
    }));
    menu.add(menuItem("intchatmainframe_profilemenuitem", new ActionListener()
    {
      @Override public void actionPerformed(ActionEvent e)
      {
        // The profile page is the own user's, passed as the id.
        browse("UserView", Integer.toString(uid));
      }
    }));
    menu.add(menuItem("intchatmainframe_recipientlistsmenuitem", new ActionListener()
    {
      @Override public void actionPerformed(ActionEvent e)
      {
        browse("RecipientListsView", null);
      }
    }));
    // The journal and administration entries depend on module access in the user settings at
    // sign-in; nothing adds or removes them afterwards.
    if(applicationData.getUserSettings().getModuleAccess(IntChatConstants.Modules.IC_JOURNAL))
      menu.add(menuItem("intchatmainframe_journalmenuitem", new ActionListener()
      {
        @Override public void actionPerformed(ActionEvent e)
        {
          browse("JournalEdit", null);
        }
      }));
    if(applicationData.getUserSettings().getModuleAccess(IntChatConstants.Modules.IC_ADMINISTRATION))
      menu.add(menuItem("intchatmainframe_administrationmenuitem", new ActionListener()
      {
        @Override public void actionPerformed(ActionEvent e)
        {
          browse("AdminTasks", null);
        }
      }));
    menu.addSeparator();
    menu.add(menuItem("intchatmainframe_exitmenuitem", new ActionListener()
    {
      @Override public void actionPerformed(ActionEvent e)
      {
        // Exit takes the same closing path as the window's close button, so it also stops polling
        // and logs out.
        dispatchEvent(new WindowEvent(IntChatMainFrame.this, WindowEvent.WINDOW_CLOSING));
      }
    }));
    bar.add(menu);
    bar.add(recipientsMenu);
    setJMenuBar(bar);
    setRecipientLists(applicationData.getRecipientLists());
    
    // Closing does not dispose at once: windowClosing stops and logs out, and dispose follows the
    // answer to Logout, whatever its code.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter()
    {
      @Override public void windowClosing(WindowEvent e)
      {
        stop();
        HttpClient.makeRequest("Logout", null, -1, null, null, new ResponseHandler()
        {
          @Override public void handleResponse(RequestEntity rq, Response rs)
          {
            dispose();
          }
        }, null);
      }
    });
    // Any input in any of the client's windows counts as presence.
    activityListener = new AWTEventListener()
    {
      @Override public void eventDispatched(AWTEvent e)
      {
        // Any input returns the user to online; setOwnState sends nothing when already online or
        // after stop.
        lastActivity = System.currentTimeMillis();
        if(ownState != IntChatConstants.UserStates.USER_ONLINE) setOwnState(IntChatConstants.UserStates.USER_ONLINE);
      }
    };
    // Only mouse, mouse motion and key events count; focus or window events, for example, do not.
    Toolkit.getDefaultToolkit().addAWTEventListener(activityListener,
        AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.KEY_EVENT_MASK);
    // Fires every 10 seconds. Idle time is taken in whole minutes: 7.5 minutes gives 7, which with
    // an away period of 5 and an NA period of 10 sets away. NA is tested first, so the longer
    // period wins; below both periods nothing is sent, since only input restores online.
    idleTimer = new Timer(10000, new ActionListener()
    {
      @Override public void actionPerformed(ActionEvent e)
      {
        long idle = (System.currentTimeMillis() - lastActivity) / 60000;
        if(idle >= IntChatMainFrame.this.systemData.getNATimePeriod()) setOwnState(IntChatConstants.UserStates.USER_NA);
        else if(idle >= IntChatMainFrame.this.systemData.getAwayTimePeriod()) setOwnState(IntChatConstants.UserStates.USER_AWAY);
      }
    });
    idleTimer.start();
    setSize(800, 600);
    setLocationRelativeTo(null);
    setVisible(true);
    // Polling starts last, once the frame is shown, so messages received find the tabs and tree in
    // place.
    poll();
  }
  
  private JMenuItem menuItem(String key, ActionListener l)
  {
    JMenuItem item = new JMenuItem(bundle.getString(key));
    item.addActionListener(l);
    return item;
  }
  
  /** Adds the tab of a message type; a template class that is missing or fails is skipped. */
  private void addTemplate(IntChatMessageType mt)
  {
    // The template name gives both package and class: a name X loads
    // velsavo.intchat.client.templates.X.X, which must be a MessageTypeTemplate with a public
    // constructor taking the Platform and the message type.
    String name = mt.getTemplate();
    try
    {
      MessageTypeTemplate t = Class.forName("velsavo.intchat.client.templates." + name + "." + name)
          .asSubclass(MessageTypeTemplate.class).getConstructor(Platform.class, IntChatMessageType.class).newInstance(this, mt);
      tabs.addTab(mt.getTypeName(), t);
    }
    catch(Exception e)
    {
      // The type then has no tab, so receive drops its messages.
      System.err.println("message type " + mt.getTypeName() + ": template " + name + " not loaded: " + e);
    }
  }
  
  private ArrayList<MessageTypeTemplate> templates()
  {
    ArrayList<MessageTypeTemplate> list = new ArrayList<MessageTypeTemplate>();
    // In tab order; the cast holds because only addTemplate adds tabs.
    for(int i = 0; i < tabs.getTabCount(); i++) list.add((MessageTypeTemplate)tabs.getComponentAt(i));
    return list;
  }
  
  private MessageTypeTemplate getTemplate(int messageTypeId)
  {
    ArrayList<MessageTypeTemplate> templates = templates();
    for(int i = 0; i < templates.size(); i++)
      if(templates.get(i).getMessageType().getID() == messageTypeId) return templates.get(i);
    return null;
  }
  
  /** Greys the users who may not use the selected tab's message type. */
  private void applyACL()
  {
    Component c = tabs.getSelectedComponent();
    // With no template tab selected, the tree keeps its last greying but is still repainted.
    if(c instanceof MessageTypeTemplate) model.applyMessageTypeACL(((MessageTypeTemplate)c).getMessageType());
    tree.repaint();
  }
  
  private void setOwnState(int state)
  {
    // Ignored after stop and when nothing changes, so the idle timer, firing every 10 seconds,
    // sends a state only once per change.
    if(!running || state == ownState) return;
    ownState = state;
    // Sent as a system message with the own id as head and the new state as body, the same form
    // receive reads for other users.
    postMessage(new IntChatMessage(true, IntChatConstants.CLIENT_STATE_CHANGED, Integer.toString(uid), Integer.toString(state)), null);
  }
  
  /** Stops receiving and the idle timer; the tree shows everybody offline. */
  private void stop()
  {
    // running is cleared first, so pending poll answers and state changes stop at once.
    running = false;
    idleTimer.stop();
    Toolkit.getDefaultToolkit().removeAWTEventListener(activityListener);
    model.suspend();
    tree.repaint();
  }
  
  /** Waits for the next message; at once again after each answer, a little later after a failure. */
  private void poll()
  {
    if(!running) return;
    // A new entity per request, so each answer is parsed on its own.
    final ElementWrapperResponseEntity entity = new ElementWrapperResponseEntity(IntChatMessage.class);
    // The session lifetime goes where the other requests pass -1.
    HttpClient.makeRequest("OfflineMessages", null, systemData.getSessionLifetime(), null, entity, new ResponseHandler()
    {
      @Override public void handleResponse(RequestEntity rq, Response rs)
      {
        // An answer that arrives after stop is ignored and starts no new poll.
        if(!running) return;
        switch(rs.getResponseCode())
        {
          case HttpURLConnection.HTTP_OK:
            try
            {
              // A 200 with an empty body leaves the object null and only polls again; a failure
              // while handling one message is printed and does not end the loop.
              if(entity.getObject() != null) receive((IntChatMessage)entity.getObject());
            }
            catch(Exception e)
            {
              e.printStackTrace();
            }
            // falls through: poll again at once
          case HttpURLConnection.HTTP_NO_CONTENT:
            poll();
            break;
          // A 403 ends the session: polling stops for good and the user is told.
          case HttpURLConnection.HTTP_FORBIDDEN:
            stop();
            JOptionPane.showMessageDialog(IntChatMainFrame.this, bundle.getString("intchatmainframe_sessionended"), "Internal Chat Client", JOptionPane.WARNING_MESSAGE);
            break;
          default:
            // Any other code waits 5 seconds once, then polls again.
            Timer retry = new Timer(5000, new ActionListener()
            {
              @Override public void actionPerformed(ActionEvent e)
              {
                poll();
              }
            });
            retry.setRepeats(false);
            retry.start();
        }
      }
    }, null);
  }
  
  private void receive(IntChatMessage m)
  {
    // Ordinary messages go to the tab of their type; a type with no tab drops the message.
    if(!m.getSystem())
    {
      MessageTypeTemplate t = getTemplate(m.getType());
      if(t == null) return;
      t.receiveMessage(m);
      // A chat message is kept on the server until acknowledged; files are acknowledged by getFile.
      if(IntChatConstants.MessageTemplates.IC_MESSAGES.equals(t.getMessageType().getTemplate()))
        postMessage(new IntChatMessage(true, IntChatConstants.MSG_OK, Long.toString(m.getID()), null), null);
      return;
    }
    // Saved before the change because the model rebuilds its nodes; restored after the switch for
    // the cases that break out of it.
    Vector<TreePath> expanded = UserListTreeModel.savePaths(tree);
    switch(m.getType())
    {
      // The head is the user id and the body the new state; only that node is redrawn, so the
      // paths need no restoring.
      case IntChatConstants.CLIENT_STATE_CHANGED:
        int id = Integer.parseInt(m.getHeadText());
        model.setUserState(id, Integer.parseInt(m.getBodyText()));
        IntChatTreeNode node = model.getUserNode(id);
        if(node != null) model.nodeChanged(node);
        return;
      // Another sign-in of the same user ends this one, as a 403 on polling does.
      case IntChatConstants.ANOTHER_CONNECTED:
        stop();
        JOptionPane.showMessageDialog(this, bundle.getString("intchatmainframe_anotherconnected"), "Internal Chat Client", JOptionPane.WARNING_MESSAGE);
        return;
      case IntChatConstants.USER_UPDATED:
        model.userUpdated(new IntChatUser(m.getBodyElement()));
        break;
      case IntChatConstants.GROUP_UPDATED:
        model.groupUpdated(new IntChatGroup(m.getBodyElement()));
        break;
      case IntChatConstants.MESSAGETYPE_UPDATED:
        // Three outcomes: a tab that lost permission is removed, a tab still allowed gets the new
        // type, and a new allowed type gets a tab; a new type without permission is ignored.
        IntChatMessageType mt = new IntChatMessageType(m.getBodyElement());
        MessageTypeTemplate t = getTemplate(mt.getID());
        boolean none = mt.getPermission(uid) == IntChatConstants.PermissionType.IC_NONE;
        if(t != null && none) tabs.remove(t);
        else if(t != null) t.setMessageType(mt);
        else if(!none) addTemplate(mt);
        break;
      // The head names the table and the body the id; a deleted recipient list reloads the menu.
      // Any other table changes nothing but still restores the paths.
      case IntChatConstants.OBJECT_DELETED:
        if("ic_users".equals(m.getHeadText())) model.userDeleted(Integer.parseInt(m.getBodyText()));
        else if("ic_groups".equals(m.getHeadText())) model.groupDeleted(Integer.parseInt(m.getBodyText()));
        else if("ic_recipientlists".equals(m.getHeadText())) loadRecipientLists();
        break;
      case IntChatConstants.SYSTEMSETTINGS_UPDATED:
        // The idle timer and the next poll read the new settings.
        systemData = new IntChatSystemData(m.getBodyElement());
        return;
      // The tree is untouched, so this returns before the paths are restored.
      case IntChatConstants.RECIPIENTLIST_UPDATED:
        loadRecipientLists();
        return;
    }
    // The nodes were rebuilt: fresh user wrappers and collapsed groups.
    UserListTreeModel.loadPaths(expanded, tree);
    // The rebuilt user nodes carry no greying yet, so the ACL is applied again.
    applyACL();
  }
  
  private void loadRecipientLists()
  {
    final ElementWrapperResponseEntity entity = new ElementWrapperResponseEntity(IntChatRecipientLists.class);
    // Runs without waiting; the menu changes when the answer arrives.
    HttpClient.makeRequest("RecipientLists", null, -1, null, entity, new ResponseHandler()
    {
      @Override public void handleResponse(RequestEntity rq, Response rs)
      {
        // A failed request leaves the object null and the menu as it was.
        if(entity.getObject() != null) setRecipientLists((IntChatRecipientLists)entity.getObject());
      }
    }, null);
  }
  
  /** The recipients menu: each list selects its members. */
  private void setRecipientLists(IntChatRecipientLists lists)
  {
    // Cleared and rebuilt, so repeated updates never duplicate entries.
    recipientsMenu.removeAll();
    List<IntChatRecipientList> all = lists.getRecipientLists();
    for(int i = 0; i < all.size(); i++)
    {
      final IntChatRecipientList list = all.get(i);
      recipientsMenu.add(new JMenuItem(list.toString())).addActionListener(new ActionListener()
      {
        @Override public void actionPerformed(ActionEvent e)
        {
          // Each item holds its own list; choosing it replaces the tree selection with the list's
          // members.
          selectUsers(list.getMembers());
        }
      });
    }
  }
  
  private void showHistory()
  {
    int[] selected = getSelectedUsers();
    try
    {
      // The history opens on the one selected user, or with -1 when none or several are selected.
      new IntChatHistoryDialog(this, false, this, templates().toArray(new MessageTypeTemplate[0]), selected.length == 1 ? selected[0] : -1);
    }
    catch(Exception e)
    {
      JOptionPane.showMessageDialog(this, exceptionToString(e), "Internal Chat Client", JOptionPane.ERROR_MESSAGE);
    }
  }
  
  /** Shows a server page in a browser dialog. */
  private void browse(String servlet, String id)
  {
    HashMap<String, String> query = null;
    // Only pages about one object get an id parameter.
    if(id != null)
    {
      query = new HashMap<String, String>();
      query.put("id", id);
    }
    try
    {
      // The dialog is modal and its constructor returns once it is closed, so this menu action
      // waits for it.
      new IntChatBrowserDialog(this, HttpClient.getURL(servlet, query), 640, 480);
    }
    catch(MalformedURLException e)
    {
      // A bad URL is only printed, and no dialog opens.
      e.printStackTrace();
    }
  }
  
  // Platform
  
  public void postMessage(IntChatMessage m, ResponseHandler responseHandler)
  {
    // The handler may be null, as setOwnState and the acknowledgements pass it; the answer is
    // parsed as a message.
    HttpClient.makeRequest("NewMessage", null, -1, new ElementWrapperRequestEntity(m),
        new ElementWrapperResponseEntity(IntChatMessage.class), responseHandler, null);
  }
  
  /** @param recipients The recipients, comma delimited ("3,8"), as IC_FILES passes them */
  public Cancelable postFile(File f, String recipients, ProgressEventListener pe, ResponseHandler handler)
  {
    HashMap<String, String> query = new HashMap<String, String>(), headers = new HashMap<String, String>();
    // The file's name goes in the query, and its length and recipients go in headers; the length
    // is read when the request is built.
    query.put("name", f.getName());
    headers.put(IntChatConstants.HEADER_FILELENGTH, Long.toString(f.length()));
    headers.put(IntChatConstants.HEADER_FILERECIPIENTS, recipients);
    return HttpClient.makeRequest("File", query, -1, new FileRequestEntity(f, headers),
        new ElementWrapperResponseEntity(IntChatMessage.class), handler, pe);
  }
  
  /** @param from The id of the file's message. A saved file is acknowledged with FILE_OK and its path. */
  public Cancelable getFile(final File f, final long from, ProgressEventListener pe, final ResponseHandler handler)
  {
    HashMap<String, String> query = new HashMap<String, String>();
    query.put("id", Long.toString(from));
    // The array lets the handler check whether this same request was cancelled.
    final Cancelable[] task = new Cancelable[1];
    task[0] = HttpClient.makeRequest("File", query, -1, null, new FileResponseEntity(f), new ResponseHandler()
    {
      @Override public void handleResponse(RequestEntity rq, Response rs)
      {
        // Only a complete, uncancelled download is acknowledged with FILE_OK, the message id and
        // the path saved to; the caller's handler is told in every case.
        if(rs.getResponseCode() == HttpURLConnection.HTTP_OK && !task[0].isCancelled())
          postMessage(new IntChatMessage(true, IntChatConstants.FILE_OK, Long.toString(from), f.getAbsolutePath()), null);
        if(handler != null) handler.handleResponse(rq, rs);
      }
    }, pe);
    return task[0];
  }
  
  public void getParameter(final IntChatParameter p, final ResponseHandler responseHandler)
  {
    final ElementWrapperResponseEntity entity = new ElementWrapperResponseEntity(IntChatParameter.class);
    HttpClient.makeRequest("ParameterView", null, -1, new ElementWrapperRequestEntity(p), entity, new ResponseHandler()
    {
      @Override public void handleResponse(RequestEntity rq, Response rs)
      {
        // The server's value is copied into the caller's parameter before the caller's handler
        // runs, so the handler can read it from p.
        if(entity.getObject() != null) p.setValue(((IntChatParameter)entity.getObject()).getValue());
        if(responseHandler != null) responseHandler.handleResponse(rq, rs);
      }
    }, null);
  }
  
  public void setParameter(IntChatParameter p, ResponseHandler responseHandler)
  {
    // No answer body is parsed; the handler sees only the response.
    HttpClient.makeRequest("ParameterEdit", null, -1, new ElementWrapperRequestEntity(p), null, responseHandler, null);
  }
  
  public void getParameterList(final IntChatParameterList pl, final ResponseHandler responseHandler)
  {
    final ElementWrapperResponseEntity entity = new ElementWrapperResponseEntity(IntChatParameterList.class);
    HttpClient.makeRequest("ParameterListView", null, -1, new ElementWrapperRequestEntity(pl), entity, new ResponseHandler()
    {
      @Override public void handleResponse(RequestEntity rq, Response rs)
      {
        if(entity.getObject() != null)
        {
          // Values are matched by name into the caller's list; names that list lacks are skipped.
          List<IntChatParameter> read = ((IntChatParameterList)entity.getObject()).getParameters();
          for(int i = 0; i < read.size(); i++)
          {
            IntChatParameter p = pl.getParameter(read.get(i).getName());
            if(p != null) p.setValue(read.get(i).getValue());
          }
        }
        if(responseHandler != null) responseHandler.handleResponse(rq, rs);
      }
    }, null);
  }
  
  public void setParameterList(IntChatParameterList pl, ResponseHandler responseHandler)
  {
    HttpClient.makeRequest("ParameterListEdit", null, -1, new ElementWrapperRequestEntity(pl), null, responseHandler, null);
  }
  
  public void selectUser(int id)
  {
    selectUsers(new int[] {id});
  }
  
  /** The recipients are the users selected in the tree. */
  public void selectUsers(int[] ids)
  {
    // Cleared first, so an empty array deselects everyone; ids with no node in the tree are
    // skipped.
    tree.clearSelection();
    for(int i = 0; i < ids.length; i++)
    {
      IntChatTreeNode node = model.getUserNode(ids[i]);
      if(node != null) tree.addSelectionPath(new TreePath(node.getPath()));
    }
  }
  
  public int getApplicationOwner()
  {
    return uid;
  }
  
  public String getUsername(int id)
  {
    return model.getUsername(id);
  }
  
  public int getUserState(int id)
  {
    IntChatUser user = model.getUserGroupList().getUser(id);
    // A user missing from the list reads as offline.
    return user == null ? IntChatConstants.UserStates.USER_OFFLINE : user.getState();
  }
  
  public void addUserStateChangedEventListener(UserStateChangedEventListener l)
  {
    model.addUserStateChangedEventListener(l);
  }
  
  public void removeUserStateChangedEventListener(UserStateChangedEventListener l)
  {
    model.removeUserStateChangedEventListener(l);
  }
  
  public String getUsernames(int[] list)
  {
    return model.getUsernames(list);
  }
  
  public int[] getSelectedUsers()
  {
    ArrayList<Integer> ids = new ArrayList<Integer>();
    // getSelectionPaths is null when nothing is selected, which gives an empty array; group nodes
    // are left out.
    TreePath[] paths = tree.getSelectionPaths();
    if(paths != null)
      for(int i = 0; i < paths.length; i++)
      {
        Object o = ((IntChatTreeNode)paths[i].getLastPathComponent()).getUserObject();
        if(o instanceof IntChatUser) ids.add(((IntChatUser)o).getID());
      }
    int[] selected = new int[ids.size()];
    for(int i = 0; i < selected.length; i++) selected[i] = ids.get(i);
    return selected;
  }
  
  public IntChatGroupList getUserGroupList()
  {
    return model.getUserGroupList();
  }
  
  public Frame getFrame()
  {
    return this;
  }
}
