package velsavo.intchat.client;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import velsavo.intchat.TestServer;
import velsavo.intchat.client.api.Server;
import velsavo.intchat.client.transport.HttpClient;
import velsavo.intchat.client.transport.ServerSettings;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

/** What the client tests share: the client of a TestServer signed in, and Swing look-ups on the EDT. */
public class ClientTestSupport
{
  /** Starts the server and points the client (HttpClient is static: one per JVM) at it. */
  public static void launch(TestServer ts) throws Exception
  {
    // HttpClient is static, so every client opened in this JVM after this talks to this server.
    ts.launch();
    HttpClient.setServer(new ServerSettings("127.0.0.1", ts.getPort(), Server.Scheme.HTTP));
  }

  /** Signs in and opens the main window as IntChatMainFrame.main does after its sign-in dialog. */
  public static IntChatMainFrame open(String login, String password) throws Exception
  {
    // signIn gives null on success and the refusal text otherwise, so a refused sign-in fails
    // here.
    assertNull(IntChatMainFrame.signIn(login, password));
    return IntChatMainFrame.open();
  }

  public static void close(IntChatMainFrame f) throws Exception
  {
    // Closing goes through the frame's own window-closing handling, as a user's close would.
    edt(() -> { f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING)); return null; });
    // Disposal may finish after the event returns, so this polls until the frame is no longer
    // displayable.
    waitFor(() -> edt(() -> !f.isDisplayable()));
  }

  public static AbstractButton button(Container c, String text)
  {
    for (AbstractButton b : find(c, AbstractButton.class))
      if (text.equals(b.getText())) return b;
    throw new AssertionError("no button " + text);
  }

  /** The component and its descendants (menus included) of the type. */
  public static <T> List<T> find(Component c, Class<T> type)
  {
    List<T> list = new ArrayList<T>();
    if (type.isInstance(c)) list.add(type.cast(c));
    // A JMenu keeps its items in its popup, not among its children, so getMenuComponents is needed
    // to reach them.
    Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents()
        : c instanceof Container ? ((Container) c).getComponents() : new Component[0];
    for (Component child : children)
      list.addAll(find(child, type));
    return list;
  }

  /** The first component of the type in a showing window, once there is one. */
  public static <T> T showing(Class<T> type) throws Exception
  {
    Callable<T> lookup = () -> {
      for (Window w : Window.getWindows())
        if (w.isShowing() && !find(w, type).isEmpty()) return find(w, type).get(0);
      return null;
    };
    waitFor(() -> edt(lookup) != null);
    return edt(lookup);
  }

  /**
   * Must not be called on the EDT, where invokeAndWait refuses to run. An exception thrown by c
   * comes back from get wrapped in an ExecutionException.
   */
  public static <T> T edt(Callable<T> c) throws Exception
  {
    FutureTask<T> task = new FutureTask<T>(c);
    SwingUtilities.invokeAndWait(task);
    return task.get();
  }

  /** Checks the condition (on the calling thread) every 100 ms, for at most 30 s. */
  public static void waitFor(Callable<Boolean> condition) throws Exception
  {
    // A condition already true returns at once without sleeping; otherwise about 300 checks fit in
    // 30000 ms.
    long end = System.currentTimeMillis() + 30000;
    while (!condition.call())
    {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(100);
    }
  }
}
