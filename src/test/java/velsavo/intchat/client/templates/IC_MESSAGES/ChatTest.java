/*
 * Drives the chat plug-in inside a real client window against a running server, with a second user
 * working only through servlet calls. Each test opens a client as one user through the support
 * helpers, finds the plug-in's components by type or label, and acts on them on the Swing event
 * thread. The tests then wait for the expected text or state. Every client is closed in a finally
 * block before the next one is opened, so only one client is signed in at a time. The last test
 * checks the text-to-HTML conversion directly, without a server.
 */
package velsavo.intchat.client.templates.IC_MESSAGES;

import static org.junit.Assert.*;
import static velsavo.intchat.client.ClientTestSupport.*;

import velsavo.intchat.TestServer;
import velsavo.intchat.client.IntChatHistoryDialog;
import velsavo.intchat.client.IntChatMainFrame;
import velsavo.intchat.client.api.MessageTypeSettingsDialog;
import velsavo.intchat.client.util.TriangleButton;
import velsavo.intchat.shared.xml.ElementWrapper;
import velsavo.intchat.shared.xml.IntChatMessage;

import java.awt.Color;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The chat plug-in in the real client against a running server: Alice in the client, Bob through
 * the servlets (one client per JVM, since HttpClient is static), Carol signing in later.
 */
public class ChatTest
{
  /**
   * Labels of the plug-in are looked up here, so the tests find buttons and messages by whatever
   * text the current resources give.
   */
  private static final ResourceBundle bundle = ResourceBundle.getBundle(IC_MESSAGES.BUNDLE);
  /**
   * The main client's labels, used to click its menu items and dialog buttons by their shown text.
   */
  private static final ResourceBundle clientBundle = ResourceBundle.getBundle("avoware/intchat/client/i18n/IntChatClientIntPack");
  private static TestServer server;
  /**
   * Ids returned by addUser, compared with message senders and conversation recipients.
   */
  private static int aliceId, bobId, carolId;

  @BeforeClass
  public static void start() throws Exception
  {
    server = TestServer.create("postgresql");
    // All three accounts exist before launch, so Carol can receive a message while she is not
    // signed in.
    aliceId = server.addUser("Alice", "alice", "pw");
    bobId = server.addUser("Bob", "bob", "pw");
    carolId = server.addUser("Carol", "carol", "pw");
    launch(server);
  }

  @AfterClass
  public static void stop()
  {
    // The server is null when create failed, so closing is skipped.
    if (server != null) server.close();
  }

  /** Alice types to Bob; Bob's reply comes back into the same conversation tab. */
  @Test
  public void chat() throws Exception
  {
    // Bob signs in through the servlets before Alice's client opens; his session string is passed
    // to the polling and posting calls.
    String bob = server.login("bob", "pw");
    IntChatMainFrame alice = open("alice", "pw");
    try
    {
      IC_MESSAGES t = template(alice);
      ConversationPanel cp = conversation(alice, t, bobId);
      // Modifier 0 is a plain Enter, which sends under the default send combination; the "<" and
      // ")" check that the text is not turned into markup or a smiley.
      press(cp, "hello <)", 0);
      // Polls Bob's queue until a non-system message arrives, skipping any system notices.
      IntChatMessage got = receive(bob);
      assertEquals(aliceId, got.getFrom());
      assertEquals("hello <)", got.getBodyText());
      IntChatMessage reply = new IntChatMessage(false, t.getMessageType().getID(), null, "hi Alice :)");
      reply.addTo(aliceId);
      assertEquals(200, server.postXml(bob, "NewMessage", reply.toString()).status);
      // Only "hi Alice " is checked for the reply because ":)" may be shown as an image and not as
      // text in the view pane.
      waitFor(() -> edt(() -> text(cp).contains("hello <)") && text(cp).contains("hi Alice ")));
      // A single panel proves that Bob's reply joined the tab Alice opened instead of opening a
      // second one.
      assertEquals(1, (int)edt(() -> find(t, ConversationPanel.class).size()));
    }
    finally
    {
      close(alice);
    }
  }

  /** A message to Carol, offline, opens her conversation when she signs in; her history shows it. */
  @Test
  public void offlineMessageAndHistory() throws Exception
  {
    IntChatMainFrame alice = open("alice", "pw");
    try
    {
      ConversationPanel cp = conversation(alice, template(alice), carolId);
      press(cp, "are you there?", 0);
      // Carol is not signed in, but the message still appears in Alice's own pane.
      waitFor(() -> edt(() -> text(cp).contains("are you there?")));
    }
    finally
    {
      // Alice's client is closed before Carol's opens, since only one client can run in this JVM.
      close(alice);
    }
    IntChatMainFrame carol = open("carol", "pw");
    try
    {
      IC_MESSAGES t = template(carol);
      // The message sent while Carol was away must open exactly one conversation for her,
      // containing the text.
      waitFor(() -> edt(() -> find(t, ConversationPanel.class).size() == 1 && text(find(t, ConversationPanel.class).get(0)).contains("are you there?")));
      // The conversation opened on arrival has the sender, Alice, as its only recipient.
      assertArrayEquals(new int[] {aliceId}, edt(() -> find(t, ConversationPanel.class).get(0).getRecipients()));
      click(carol, clientBundle.getString("intchatmainframe_historymenuitem"));
      IntChatHistoryDialog history = showing(IntChatHistoryDialog.class);
      click(history, clientBundle.getString("intchathistorydialog_searchbutton"));
      // The search is run with the dialog's default criteria and must list the earlier message.
      waitFor(() -> edt(() -> text(find(history, IC_MESSAGES_ViewPane.class).get(0)).contains("are you there?")));
      // The history dialog is disposed so that no window is left open before Carol's client is
      // closed.
      edt(() -> { history.dispose(); return null; });
    }
    finally
    {
      close(carol);
    }
  }

  /** A new colour and Ctrl+Enter are stored and in force after the next sign-in. */
  @Test
  public void settingsAreStored() throws Exception
  {
    IntChatMainFrame alice = open("alice", "pw");
    try
    {
      IC_MESSAGES t = template(alice);
      // The dialog is opened with invokeLater and not through edt, so the test thread can go on
      // and wait for it with showing.
      SwingUtilities.invokeLater(t::showSettingsDialog);
      MessageTypeSettingsDialog d = showing(MessageTypeSettingsDialog.class);
      // Clicking the colour button opens the colour chooser, so this click is also posted with
      // invokeLater.
      SwingUtilities.invokeLater(() -> button(d, bundle.getString(IC_MESSAGES.KEY + "IC_MESSAGES_SettingsDialog.outcomingColorButton")).doClick());
      JColorChooser chooser = showing(JColorChooser.class);
      edt(() -> { chooser.setColor(new Color(0x123456)); return null; });
      // The chooser's OK button is found by the Swing look-and-feel label, not by the plug-in's
      // bundle.
      click(SwingUtilities.getWindowAncestor(chooser), javax.swing.UIManager.getString("ColorChooser.okText"));
      // The combo box index is taken from the enum ordinal, so the list order must match the
      // declaration order of SendCombination.
      edt(() -> { find(d, JComboBox.class).get(0).setSelectedIndex(IC_MESSAGES.SendCombination.CTRL_ENTER.ordinal()); return null; });
      click(d, clientBundle.getString("messagetypesettingsdialog_okbutton"));
      // Waiting for the new colour shows that OK has applied the settings before the client is
      // closed.
      waitFor(() -> edt(() -> t.getOutcomingColor() == 0x123456));
    }
    finally
    {
      close(alice);
    }
    alice = open("alice", "pw");
    try
    {
      IC_MESSAGES t = template(alice);
      // After signing in again, both values must come back from storage.
      waitFor(() -> edt(() -> t.getOutcomingColor() == 0x123456 && t.getSendCombination() == IC_MESSAGES.SendCombination.CTRL_ENTER));
      ConversationPanel cp = conversation(alice, t, bobId);
      press(cp, "line 1", 0);
      // With Ctrl+Enter as the send key, a plain Enter only adds a newline to the text area and
      // sends nothing.
      assertEquals("line 1\n", edt(() -> find(cp, JTextArea.class).get(0).getText()));
      // Ctrl+Enter sends the two-line text, whose second line then shows in the view pane.
      press(cp, "line 1\nline 2", InputEvent.CTRL_DOWN_MASK);
      waitFor(() -> edt(() -> text(cp).contains("line 2")));
      // The view pane of a conversation opened after sign-in uses the stored outgoing colour.
      assertEquals(0x123456, (int)edt(() -> find(cp, IC_MESSAGES_SimpleViewPane.class).get(0).getOutcomingColor()));
    }
    finally
    {
      close(alice);
    }
  }

  /** Without a selected user no conversation starts. */
  @Test
  public void noRecipientIsRefused() throws Exception
  {
    IntChatMainFrame alice = open("alice", "pw");
    try
    {
      IC_MESSAGES t = template(alice);
      // No user is selected in this fresh client, so the send action shows a warning instead of
      // opening a conversation.
      SwingUtilities.invokeLater(() -> t.getPopupMenu().doClick());
      JOptionPane pane = showing(JOptionPane.class);
      assertEquals(bundle.getString(IC_MESSAGES.KEY + "IC_MESSAGES.sendMessage.JOptionPane.recipientRequiredText"), pane.getMessage());
      // The warning's first button closes it.
      edt(() -> { find(pane, AbstractButton.class).get(0).doClick(); return null; });
      assertEquals(0, (int)edt(() -> find(t, ConversationPanel.class).size()));
    }
    finally
    {
      close(alice);
    }
  }

  /** The &nbsp; of a leading space followed by ")" is no wink (chat() shows "<)"); a wink before "<" stays one. */
  @Test
  public void escapesStayLiteral() throws Exception
  {
    // Trace: the input splits at "\n" into two paragraphs; " )" keeps its space as &nbsp; and
    // shows a plain ")", while ";)" becomes the wink image and "<" is escaped to &lt;.
    assertEquals("<p>&nbsp;)</p><p><img src=" + IC_MESSAGES_SimpleViewPane.class.getResource("smile/wink.gif") + ">&lt;</p>",
        new IC_MESSAGES_SimpleViewPane(null).adoptStringToHTML(" )\n;)<", "<p>", "</p>"));
  }

  private static IC_MESSAGES template(IntChatMainFrame f) throws Exception
  {
    // Returns the first IC_MESSAGES component in the frame.
    return edt(() -> find(f, IC_MESSAGES.class).get(0));
  }

  /** Selects the user and opens the conversation through the view's button. */
  private static ConversationPanel conversation(IntChatMainFrame f, IC_MESSAGES t, int uid) throws Exception
  {
    // Selection, click and lookup run in one event-thread call, so the panel is looked up after
    // the click has taken effect.
    return edt(() -> {
      f.selectUser(uid);
      find(t, TriangleButton.class).get(0).doClick();
      return find(t, ConversationPanel.class).get(0);
    });
  }

  /** Puts the text into the conversation's text area and presses Enter with the modifiers. */
  private static void press(ConversationPanel cp, String text, int modifiers) throws Exception
  {
    edt(() -> {
      JTextArea area = find(cp, JTextArea.class).get(0);
      area.setText(text);
      // processKeyBindings sends the Enter through the text area's key bindings, so the plug-in's
      // own send or newline action runs; its boolean result is not used.
      return SwingUtilities.processKeyBindings(new KeyEvent(area, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, KeyEvent.VK_ENTER, '\n'));
    });
  }

  /** Bob's next chat message from OfflineMessages. */
  private static IntChatMessage receive(String session) throws Exception
  {
    // Keeps polling until a 200 reply carries a non-system message; a 204 means nothing is queued
    // yet, and the loop simply asks again.
    while (true)
    {
      TestServer.Reply r = server.get(session, "OfflineMessages");
      // Any status other than 200 or 204 fails the test at once.
      assertTrue(r.status == 200 || r.status == 204);
      if (r.status == 200)
      {
        IntChatMessage m = new IntChatMessage(ElementWrapper.loadElementFromStream(new ByteArrayInputStream(r.bytes), "UTF-8"));
        if (!m.getSystem()) return m;
      }
    }
  }

  private static String text(JTextComponent c) throws Exception
  {
    // Reads the whole document, which is the visible text of the view pane without its markup.
    return c.getDocument().getText(0, c.getDocument().getLength());
  }

  private static String text(ConversationPanel cp) throws Exception
  {
    return text(find(cp, IC_MESSAGES_SimpleViewPane.class).get(0));
  }

  private static void click(Container c, String text) throws Exception
  {
    // Finds the button by its label and clicks it on the event thread.
    edt(() -> { button(c, text).doClick(); return null; });
  }
}
