package velsavo.intchat.client.templates;

import javax.swing.JTabbedPane;

/**
 * The main window's tabs, one <code>MessageTypeTemplate</code> per tab, drawn by the package's
 * <code>TabbedPaneUI</code> (its triangle opens the template's settings).
 */
public class IntChatTabbedPane extends JTabbedPane
{
  public IntChatTabbedPane()
  {
    // A later updateUI, for example after a look-and-feel change, replaces this UI with the
    // default one.
    setUI(new TabbedPaneUI());
  }
}
