/*
 * These tests drive the files tab of the real client, signing in as Alice, Bob or Carol, while a
 * TestServer holds their accounts. Only one window is open at a time: each test opens a window,
 * selects the tab with template, works it through file choosers, option panes and buttons found by
 * bundle text, and closes the window in finally. Other senders post straight to the File servlet
 * through send. Server-side effects are checked on the FileDetails page, in ic_parameters rows,
 * and through a MessageTypeEdit2 post that changes the tab's permission. Modal dialogs are opened
 * with invokeLater and answered through showing.
 */
package velsavo.intchat.client.templates.IC_FILES;

import static org.junit.Assert.*;
import static velsavo.intchat.client.ClientTestSupport.*;

import velsavo.intchat.TestServer;
import velsavo.intchat.client.ClientTestSupport;
import velsavo.intchat.client.IntChatMainFrame;
import velsavo.intchat.client.api.MessageTypeSettingsDialog;
import velsavo.intchat.client.transport.HttpClient;
import velsavo.intchat.shared.IntChatConstants;
import velsavo.intchat.shared.xml.IntChatMessage;

import java.awt.Container;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The files plug-in in the real client against a running server, one client at a time (HttpClient is
 * static); other senders post through the File servlet.
 */
public class FileTransferTest
{
  /**
   * The client bundle names labels and dialog messages; the server bundle supplies the FileDetails
   * wording.
   */
  private static final ResourceBundle bundle = ResourceBundle.getBundle("avoware/intchat/client/i18n/IntChatClientIntPack");
  private static final ResourceBundle serverBundle = ResourceBundle.getBundle("avoware/intchat/server/i18n/IntChatServerIntPack");
  private static TestServer server;
  /**
   * Ids from addUser, used as recipients and as the uid in ic_parameters queries.
   */
  private static int aliceId, bobId, carolId;

  @BeforeClass
  public static void start() throws Exception
  {
    server = TestServer.create("postgresql");
    aliceId = server.addUser("Alice", "alice", "pw");
    bobId = server.addUser("Bob", "bob", "pw");
    carolId = server.addUser("Carol", "carol", "pw");
    launch(server);
  }

  @AfterClass
  public static void stop()
  {
    // server is null if create threw.
    if (server != null) server.close();
  }

  /** Alice queues and uploads two files to Bob; Bob saves one (same bytes, FileDetails "saved" with the path) and deletes the other. */
  @Test
  public void transfer() throws Exception
  {
    File dir = Files.createTempDirectory("out").toFile(), a = new File(dir, "a.bin"), b = new File(dir, "b.txt");
    // 300000 random bytes, so the comparison after download checks real content.
    byte[] bytes = new byte[300000];
    new Random().nextBytes(bytes);
    Files.write(a.toPath(), bytes);
    Files.write(b.toPath(), "bye".getBytes("UTF-8"));
    IntChatMainFrame alice = open("alice", "pw");
    try
    {
      IC_FILES t = template(alice);
      // The queue is the table whose first column carries the namecolumn label.
      JTable queue = table(t, "filespanel_namecolumn");
      // Both files are chosen at once; approve uses setSelectedFiles when multi-selection is on.
      approve(chooser(t, "filespanel_addtoqueuebutton"), a, b);
      // Recipient selection and the click share one EDT call, so the selection is in place when
      // the upload starts.
      edt(() -> { alice.selectUser(bobId); button(t, "filespanel_uploadbutton").doClick(); return null; });
      // Upload counts as finished when the queue is empty and the add button is enabled again.
      waitFor(() -> edt(() -> queue.getRowCount() == 0 && button(t, "filespanel_addtoqueuebutton").isEnabled()));
    }
    finally
    {
      // Closed before Bob signs in, because the client can serve only one window at a time.
      close(alice);
    }
    IntChatMainFrame bob = open("bob", "pw");
    try
    {
      IC_FILES t = template(bob);
      JTable in = table(t, "filespanel_sentcolumn");
      waitFor(() -> edt(() -> in.getRowCount() == 2));
      // select also selects a.bin's row; idB is read without changing the selection.
      long idA = select(in, "a.bin"), idB = edt(() -> ((IC_FILES_TableModel) in.getModel()).getID(row(in, "b.txt")));
      File saved = new File(Files.createTempDirectory("in").toFile(), "a.bin");
      approve(chooser(t, "filespanel_downloadbutton"), saved);
      // The saved file leaves the incoming table, so one row remains.
      waitFor(() -> edt(() -> in.getRowCount() == 1 && button(t, "filespanel_addtoqueuebutton").isEnabled()));
      assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
      assertEquals(100, (int) edt(() -> find(t, JProgressBar.class).get(0).getValue()));
      // The details page must show the saved marker and the "to" text followed by the full target
      // path.
      waitFor(() -> details(idA).contains(serverBundle.getString("filedetails_saved"))
          && details(idA).contains(serverBundle.getString("filedetails_to") + saved.getAbsolutePath()));
      select(in, "b.txt");
      // The delete click opens a confirmation, so it is queued rather than awaited.
      SwingUtilities.invokeLater(() -> button(t, "filespanel_deletebutton").doClick());
      // answer returns the question shown and chooses Yes.
      assertEquals(bundle.getString("filespanel_deletequestion"), answer(JOptionPane.YES_OPTION));
      waitFor(() -> edt(() -> in.getRowCount() == 0));
      waitFor(() -> details(idB).contains(serverBundle.getString("filedetails_deleted")));
    }
    finally
    {
      close(bob);
    }
  }

  /** Carol's folder settings are stored; after a new sign-in the chooser opens there, and the folder used is remembered. */
  @Test
  public void settingsAreStored() throws Exception
  {
    // Canonical, because the chooser's directory is canonicalized before the comparison.
    File folder = Files.createTempDirectory("default").toFile().getCanonicalFile(), other = Files.createTempDirectory("other").toFile();
    IntChatMainFrame carol = open("carol", "pw");
    try
    {
      IC_FILES t = template(carol);
      // Queued, since the settings dialog is waited for with showing.
      SwingUtilities.invokeLater(t::showSettingsDialog);
      MessageTypeSettingsDialog d = showing(MessageTypeSettingsDialog.class);
      edt(() -> {
        find(d, JTextField.class).get(0).setText(folder.getPath());
        // The first text field takes the folder and the first checkbox is ticked; stored() must
        // then show the path and true.
        find(d, JCheckBox.class).get(0).setSelected(true);
        button(d, "messagetypesettingsdialog_okbutton").doClick();
        return null;
      });
      waitFor(() -> stored(carolId).contains(folder.getPath()) && stored(carolId).contains("true"));
    }
    finally
    {
      close(carol);
    }
    // Bob sends while Carol is signed out, so the file is waiting at her next sign-in.
    send(server.login("bob", "pw"), "report.txt", carolId);
    carol = open("carol", "pw");
    try
    {
      IC_FILES t = template(carol);
      JTable in = table(t, "filespanel_sentcolumn");
      waitFor(() -> edt(() -> row(in, "report.txt") >= 0));
      select(in, "report.txt");
      JFileChooser fc = chooser(t, "filespanel_downloadbutton");
      // The chooser must open in the stored folder.
      assertEquals(folder, edt(fc::getCurrentDirectory).getCanonicalFile());
      approve(fc, new File(other, "report.txt"));
      // Saving elsewhere should store the other folder.
      waitFor(() -> stored(carolId).contains(other.getAbsolutePath()));
    }
    finally
    {
      close(carol);
    }
  }

  /** An empty file is not queued, and nothing is uploaded without a recipient. */
  @Test
  public void uploadWithoutRecipientOrOfAnEmptyFileIsRefused() throws Exception
  {
    // empty.txt has zero length and full.txt one byte.
    File dir = Files.createTempDirectory("out").toFile(), empty = new File(dir, "empty.txt"), full = new File(dir, "full.txt");
    empty.createNewFile();
    Files.write(full.toPath(), "x".getBytes("UTF-8"));
    IntChatMainFrame alice = open("alice", "pw");
    try
    {
      IC_FILES t = template(alice);
      JTable queue = table(t, "filespanel_namecolumn");
      approve(chooser(t, "filespanel_addtoqueuebutton"), empty, full);
      // The warning names empty.txt, and only full.txt reaches the queue.
      assertEquals(bundle.getString("intchatmainframe_zerofilelength") + "empty.txt", answer(JOptionPane.OK_OPTION));
      waitFor(() -> edt(() -> queue.getRowCount() == 1));
      // An empty array clears every recipient; the click shows a message pane, hence invokeLater.
      SwingUtilities.invokeLater(() -> { alice.selectUsers(new int[0]); button(t, "filespanel_uploadbutton").doClick(); });
      assertEquals(bundle.getString("intchatmainframe_recipientrequired"), answer(JOptionPane.OK_OPTION));
      // The refused upload leaves full.txt queued.
      assertEquals(1, (int) edt(queue::getRowCount));
    }
    finally
    {
      close(alice);
    }
  }

  /** Read access hides the queue and drops the size column, write access brings both back; files arrive under either. */
  @Test
  public void permissionChangeReColumnsTheTables() throws Exception
  {
    String admin = server.login(TestServer.ADMIN_LOGIN, TestServer.ADMIN_PASSWORD), bob = server.login("bob", "pw");
    IntChatMainFrame alice = open("alice", "pw");
    try
    {
      IC_FILES t = template(alice);
      JTable in = table(t, "filespanel_sentcolumn"), queue = table(t, "filespanel_namecolumn");
      send(bob, "before.txt", aliceId);
      waitFor(() -> edt(() -> row(in, "before.txt") >= 0));
      // Read access as the type's default should hide Alice's queue.
      setPermission(admin, "IC_READ");
      waitFor(() -> edt(() -> !queue.isShowing()));
      // 4 columns under read access and 5 under write access.
      assertEquals(4, (int) edt(in::getColumnCount));
      send(bob, "read.txt", aliceId);
      waitFor(() -> edt(() -> row(in, "read.txt") >= 0));
      setPermission(admin, "IC_WRITE");
      waitFor(() -> edt(() -> queue.isShowing()));
      assertEquals(5, (int) edt(in::getColumnCount));
      send(bob, "write.txt", aliceId);
      waitFor(() -> edt(() -> row(in, "write.txt") >= 0 && row(in, "before.txt") >= 0 && row(in, "read.txt") >= 0));
      // Column 2 holds the size: send writes the name as the body, and "write.txt" is 9 UTF-8
      // bytes.
      assertEquals(9L, (long) edt(() -> (Long) in.getValueAt(row(in, "write.txt"), 2)));
    }
    finally
    {
      // Write access is restored even when an assertion fails.
      setPermission(admin, "IC_WRITE");
      close(alice);
    }
  }

  /** Download of a row whose message has no id starts nothing and leaves the controls usable. */
  @Test
  public void downloadOfARowWithoutIdKeepsTheControlsUsable() throws Exception
  {
    IntChatMainFrame alice = open("alice", "pw");
    try
    {
      IC_FILES t = template(alice);
      JTable in = table(t, "filespanel_sentcolumn");
      edt(() -> {
        // Built locally and handed straight to receiveMessage, so it never passes through the
        // server and gets no id.
        IntChatMessage m = new IntChatMessage(false, t.getMessageType().getID(), "noid.txt", "5");
        m.setFrom(bobId);
        m.addTo(aliceId);
        m.setDate(new Timestamp(System.currentTimeMillis()));
        t.receiveMessage(m);
        return null;
      });
      select(in, "noid.txt");
      // Clicked through edt, which would not return if a modal dialog opened.
      edt(() -> { button(t, "filespanel_downloadbutton").doClick(); return null; });
      assertTrue(edt(() -> in.isEnabled() && button(t, "filespanel_downloadbutton").isEnabled()
          && button(t, "filespanel_addtoqueuebutton").isEnabled()));
    }
    finally
    {
      close(alice);
    }
  }

  /** The files tab, selected. */
  private static IC_FILES template(IntChatMainFrame f) throws Exception
  {
    return edt(() -> {
      // The tab's parent must be a JTabbedPane, otherwise the cast throws.
      IC_FILES t = find(f, IC_FILES.class).get(0);
      ((JTabbedPane) t.getParent()).setSelectedComponent(t);
      return t;
    });
  }

  /** A file sent by another client through the File servlet; its bytes are its name. */
  private static void send(String session, String name, int to) throws Exception
  {
    HttpURLConnection c = (HttpURLConnection) new URL(server.url(session, "File?name=" + name)).openConnection();
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "application/octet-stream");
    // The recipients header holds one user id.
    c.setRequestProperty(IntChatConstants.HEADER_FILERECIPIENTS, Integer.toString(to));
    // The body is the name's UTF-8 bytes, so the file's size equals the name's length.
    try (OutputStream out = c.getOutputStream()) { out.write(name.getBytes("UTF-8")); }
    assertEquals(200, c.getResponseCode());
  }

  /** The admin's MessageTypeEdit2 form for the Files type; Bob keeps write access. */
  private static void setPermission(String admin, String permission) throws Exception
  {
    // The form sends every field of the Files type each time, with id 2, and expects a 302
    // response.
    assertEquals(302, server.post(admin, "MessageTypeEdit2", "id", "2", "typename", "Files", "templatename", "IC_FILES",
        "defaultpermission", permission, "user" + bobId, "IC_WRITE").status);
  }

  private static String details(long id) throws Exception
  {
    // The details are read with the client's own session.
    return server.get(HttpClient.getSessionId(), "FileDetails?id=" + id).body;
  }

  private static List<String> stored(int uid) throws Exception
  {
    List<String> values = new ArrayList<String>();
    try (Connection c = server.openConnection())
    {
      // Every parameter value of the user is collected, whatever its name.
      ResultSet rs = c.createStatement().executeQuery("SELECT paramval FROM ic_parameters WHERE uid=" + uid);
      while (rs.next()) values.add(rs.getString(1));
    }
    return values;
  }

  /** The table whose first column has the bundle's name. */
  private static JTable table(Container c, String key) throws Exception
  {
    return edt(() -> {
      for (JTable t : find(c, JTable.class))
        if (bundle.getString(key).equals(t.getColumnName(0))) return t;
      throw new AssertionError("no table " + key);
    });
  }

  private static int row(JTable t, String name)
  {
    // Column 1 holds the file name; -1 means no row matches.
    for (int i = 0; i < t.getRowCount(); i++)
      if (name.equals(t.getValueAt(i, 1))) return i;
    return -1;
  }

  /** Selects the file's row and gives its id. */
  private static long select(JTable t, String name) throws Exception
  {
    return edt(() -> {
      int r = row(t, name);
      // When the name is absent, r is -1 and this call throws.
      t.setRowSelectionInterval(r, r);
      return ((IC_FILES_TableModel) t.getModel()).getID(r);
    });
  }

  /** Clicks the button, which opens a file chooser, and gives the chooser. */
  private static JFileChooser chooser(Container c, String key) throws Exception
  {
    // Queued, since the chooser may block the EDT call that opens it.
    SwingUtilities.invokeLater(() -> button(c, key).doClick());
    return showing(JFileChooser.class);
  }

  private static void approve(JFileChooser fc, File... files) throws Exception
  {
    edt(() -> {
      // Multi-selection choosers take every file, others only the first.
      if (fc.isMultiSelectionEnabled()) fc.setSelectedFiles(files);
      else fc.setSelectedFile(files[0]);
      fc.approveSelection();
      return null;
    });
  }

  /** Answers the option pane shown and gives its message. */
  private static String answer(int option) throws Exception
  {
    JOptionPane pane = showing(JOptionPane.class);
    // The message is read before setValue answers and closes the pane.
    return edt(() -> { String message = String.valueOf(pane.getMessage()); pane.setValue(option); return message; });
  }

  private static AbstractButton button(Container c, String key)
  {
    // Looks up the button whose text is the bundle's string for the key.
    return ClientTestSupport.button(c, bundle.getString(key));
  }
}
