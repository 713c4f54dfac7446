/*
 * These are end-to-end tests of the Swing client's main window against a TestServer holding one
 * extra user, Bob. They run in name order and share one window, which frame() opens lazily as the
 * admin and stop() closes before the server. Each test drives the UI on the EDT through edt and
 * polls results with waitFor. The tests read the user tree's rendered labels, the history and
 * browser dialogs, the split pane and the tree model. The helpers at the end read HTMLDocument
 * elements to find link hrefs and form inputs, and fire hyperlink events as a click would.
 */
package velsavo.intchat.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static velsavo.intchat.client.ClientTestSupport.button;
import static velsavo.intchat.client.ClientTestSupport.close;
import static velsavo.intchat.client.ClientTestSupport.edt;
import static velsavo.intchat.client.ClientTestSupport.find;
import static velsavo.intchat.client.ClientTestSupport.launch;
import static velsavo.intchat.client.ClientTestSupport.open;
import static velsavo.intchat.client.ClientTestSupport.showing;
import static velsavo.intchat.client.ClientTestSupport.waitFor;

import velsavo.intchat.TestServer;
import velsavo.intchat.client.transport.HttpClient;
import velsavo.intchat.client.userlist.UserListTreeModel;
import velsavo.intchat.shared.IntChatConstants;

import java.awt.Window;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The client against a server started as the README says; needs a display (xvfb-run). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainFrameTest
{
  /**
   * Expected texts come from this bundle for the default locale instead of being written as
   * literals.
   */
  private static final ResourceBundle bundle = ResourceBundle.getBundle("avoware/intchat/client/i18n/IntChatClientIntPack");
  private static TestServer ts;
  /**
   * Bob's id from addUser, used to find his tree node and as a file recipient.
   */
  private static int bob;
  /**
   * Null until frame() is first called, then shared by every later test.
   */
  private static IntChatMainFrame frame;

  @BeforeClass
  public static void start() throws Exception
  {
    // Bob is added and the server is launched before any test signs in, because launch also points
    // the static HttpClient at the server.
    ts = TestServer.create("postgresql");
    bob = ts.addUser("Bob", "bob", "bob");
    launch(ts);
  }

  @AfterClass
  public static void stop() throws Exception
  {
    // Still null if no test reached frame().
    if (frame != null)
      close(frame);
    // The server is closed only after the window that is signed in to it.
    ts.close();
  }

  private static IntChatMainFrame frame() throws Exception
  {
    // Because of the name ordering, test a opens the window and later tests reuse it; a test run
    // on its own still gets one.
    if (frame == null)
      frame = open(TestServer.ADMIN_LOGIN, TestServer.ADMIN_PASSWORD);
    return frame;
  }

  @Test
  public void a_signInRefusesWrongPasswordAndOpensTheWindow() throws Exception
  {
    // signIn returns null on success and a message otherwise; this failed attempt runs before
    // frame() signs in for real.
    assertEquals(bundle.getString("intchatmainframe_wrongpassword"), IntChatMainFrame.signIn("admin", "wrong"));
    assertTrue(frame().isShowing());
    // indexOfTab returns -1 when no tab has that title.
    assertTrue(edt(() -> find(frame, JTabbedPane.class).get(0).indexOfTab("Files") >= 0));
    // Bob is not signed in yet, so his label is his name followed by the state0 text.
    assertEquals("Bob" + bundle.getString("intchatmainframe_state0"), shownUser(bob));
  }

  @Test
  public void b_stateOfAnotherClientShowsInTheTree() throws Exception
  {
    frame();
    // Signing Bob in from a separate server session should drop the suffix from his label.
    String session = ts.login("bob", "bob");
    waitFor(() -> shownUser(bob).equals("Bob"));
    // After Logout succeeds, the label should go back to name plus state0.
    assertEquals(200, ts.get(session, "Logout").status);
    waitFor(() -> shownUser(bob).equals("Bob" + bundle.getString("intchatmainframe_state0")));
  }

  @Test
  public void c_historySearchFindsASentFile() throws Exception
  {
    File f = File.createTempFile("history", ".txt");
    Files.write(f.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
    // A one-element array, so the callback lambda can write it; it stays 0 until the response
    // arrives.
    int[] status = {0};
    frame();
    // postFile runs on the EDT, and its callback records the HTTP response code.
    edt(() -> frame.postFile(f, Integer.toString(bob), null, (rq, rs) -> status[0] = rs.getResponseCode()));
    waitFor(() -> edt(() -> status[0] == 200));
    // Item 0 of menu 0 is expected to open the history dialog.
    edt(() -> { frame.getJMenuBar().getMenu(0).getItem(0).doClick(); return null; });
    Window history = showing(IntChatHistoryDialog.class);
    edt(() -> { button(history, bundle.getString("intchathistorydialog_searchbutton")).doClick(); return null; });
    // Exactly one row is expected, with the temp file's name in column 1.
    waitFor(() -> edt(() -> { JTable t = find(history, JTable.class).get(0); return t.getRowCount() == 1 && f.getName().equals(t.getValueAt(0, 1)); }));
    // Disposed so later showing() lookups, which scan every showing window, cannot find this
    // dialog.
    edt(() -> { history.dispose(); return null; });
  }

  @Test
  public void d_browserShowsAPageFollowsALinkAndSavesThePage() throws Exception
  {
    frame();
    // invokeLater instead of edt: if the dialog opened is modal, invokeAndWait would not return
    // until it closed.
    SwingUtilities.invokeLater(() -> frame.getJMenuBar().getMenu(0).getItem(1).doClick());
    Window browser = showing(IntChatBrowserDialog.class);
    JEditorPane pane = edt(() -> find(browser, JEditorPane.class).get(0));
    // The page counts as loaded once Bob is listed and a showDisabled link exists.
    waitFor(() -> text(pane).contains("Bob") && link(pane, "showDisabled") != null);
    String showDisabled = link(pane, "showDisabled");
    edt(() -> { activate(pane, showDisabled); return null; });
    // Following that link should reload the list without the link.
    waitFor(() -> text(pane).contains("Bob") && link(pane, "showDisabled") == null);
    // A fresh directory, so the file exists only once the save has written it.
    File saved = new File(Files.createTempDirectory("saved").toFile(), "directory.html");
    String save = link(pane, "SAVE_DOCUMENT");
    // Activation opens a file chooser, so it is queued rather than awaited.
    SwingUtilities.invokeLater(() -> activate(pane, save));
    JFileChooser fc = showing(JFileChooser.class);
    edt(() -> { fc.setSelectedFile(saved); fc.approveSelection(); return null; });
    // The saved HTML must contain Bob as link text.
    waitFor(() -> saved.exists() && new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains(">Bob</a>"));
    edt(() -> { browser.dispose(); return null; });
  }

  @Test
  public void e_photoUploadedInTheBrowserIsShownByUserPhoto() throws Exception
  {
    frame();
    // Bytes 0 to 255 and then, after the cast wraps, 0 to 43, a pattern the later array comparison
    // can detect.
    byte[] photo = new byte[300];
    for (int i = 0; i < photo.length; i++)
      photo[i] = (byte) i;
    File f = File.createTempFile("photo", ".jpg");
    Files.write(f.toPath(), photo);
    HashMap<String, String> query = new HashMap<String, String>();
    query.put("id", "1");
    // The edit page for user id 1; the photo is later fetched with the same id.
    URL url = HttpClient.getURL("UserEdit1", query);
    SwingUtilities.invokeLater(() -> new IntChatBrowserDialog(frame, url, 640, 480));
    Window browser = showing(IntChatBrowserDialog.class);
    JEditorPane pane = edt(() -> find(browser, JEditorPane.class).get(0));
    // Waits until the form has been rendered with a file input.
    waitFor(() -> input(pane, "file") != null);
    AttributeSet file = input(pane, "file"), submit = input(pane, "submit");
    edt(() -> {
      ((Document) file.getAttribute(StyleConstants.ModelAttribute)).insertString(0, f.getAbsolutePath(), null);
      // The rendered submit button is found by the text of the input's VALUE attribute.
      button(pane, (String) submit.getAttribute(HTML.Attribute.VALUE)).doClick();
      return null;
    });
    // Polls until the photo exists, then compares every byte.
    waitFor(() -> ts.get(HttpClient.getSessionId(), "UserPhoto?id=1").status == 200);
    assertArrayEquals(photo, ts.get(HttpClient.getSessionId(), "UserPhoto?id=1").bytes);
    edt(() -> { browser.dispose(); return null; });
  }

  @Test
  public void f_treeWidenedByTheUserKeepsItsWidthWhenTheWindowIsNarrowedAndWidened() throws Exception
  {
    JSplitPane split = edt(() -> find(frame(), JSplitPane.class).get(0));
    resize(695);
    resize(800);
    // Without room for 300 at width 800 the divider would be clamped, and the final check would
    // test nothing.
    assertTrue(edt(() -> split.getMaximumDividerLocation() >= 300));
    // validate applies the user's divider position before the window is resized.
    edt(() -> { split.setDividerLocation(300); split.validate(); return null; });
    resize(695);
    resize(800);
    // After narrowing to 695 and widening to 800, the divider must still sit at exactly 300.
    assertEquals(300, (int) edt(() -> split.getDividerLocation()));
  }

  @Test
  public void g_ownUserGoingOfflineWhileOfflineUsersAreHidden() throws Exception
  {
    UserListTreeModel model = edt(() -> (UserListTreeModel) find(frame(), JTree.class).get(0).getModel());
    int own = frame.getApplicationOwner();
    try
    {
      // No assertion is made: the test fails only if this sequence throws, which edt reports
      // through task.get.
      edt(() -> { model.hideShowOffline(true); model.setUserState(own, IntChatConstants.UserStates.USER_ONLINE); model.setUserState(own, IntChatConstants.UserStates.USER_OFFLINE); return null; });
    }
    finally
    {
      // Offline users are shown again even if the sequence throws, because the model belongs to
      // the shared window.
      edt(() -> { model.hideShowOffline(false); return null; });
    }
  }

  private static void resize(int width) throws Exception
  {
    // Height stays at 600; validate lays the window out at the new width.
    edt(() -> { frame.setSize(width, 600); frame.validate(); return null; });
  }

  /** The text the tree shows for a user. */
  private static String shownUser(int id) throws Exception
  {
    return edt(() -> {
      JTree tree = find(frame, JTree.class).get(0);
      Object node = ((UserListTreeModel) tree.getModel()).getUserNode(id);
      // The renderer is asked for a collapsed, unselected, unfocused leaf in row 0, and its JLabel
      // text is what the tree shows.
      return ((JLabel) tree.getCellRenderer().getTreeCellRendererComponent(tree, node, false, false, true, 0, false)).getText();
    });
  }

  private static String text(JEditorPane pane) throws Exception
  {
    return edt(() -> pane.getDocument().getText(0, pane.getDocument().getLength()));
  }

  /** The href of the first link containing part, or null. */
  private static String link(JEditorPane pane, String part) throws Exception
  {
    return edt(() -> {
      ElementIterator it = new ElementIterator(pane.getDocument());
      for (Element e = it.next(); e != null; e = it.next())
      {
        // In HTMLDocument, an anchor's attributes are kept under the HTML.Tag.A key as a nested
        // AttributeSet.
        AttributeSet a = (AttributeSet) e.getAttributes().getAttribute(HTML.Tag.A);
        // contains, so part may match anywhere in the href.
        if (a != null && a.getAttribute(HTML.Attribute.HREF) != null && ((String) a.getAttribute(HTML.Attribute.HREF)).contains(part))
          return (String) a.getAttribute(HTML.Attribute.HREF);
      }
      return null;
    });
  }

  /** Activates a link as a click does. */
  private static void activate(JEditorPane pane, String href)
  {
    try
    {
      // The href is resolved against the document base into an absolute URL, and the raw href is
      // kept as the description.
      pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED, new URL(((HTMLDocument) pane.getDocument()).getBase(), href), href));
    }
    catch (Exception e)
    {
      // The checked exception is wrapped so the method can run inside a Runnable given to
      // invokeLater.
      throw new IllegalStateException(e);
    }
  }

  /** The attributes of the first form input of a type, or null. */
  private static AttributeSet input(JEditorPane pane, String type) throws Exception
  {
    return edt(() -> {
      ElementIterator it = new ElementIterator(pane.getDocument());
      for (Element e = it.next(); e != null; e = it.next())
        if (e.getAttributes().getAttribute(StyleConstants.NameAttribute) == HTML.Tag.INPUT && type.equals(e.getAttributes().getAttribute(HTML.Attribute.TYPE)))
          return e.getAttributes();
      return null;
    });
  }
}
