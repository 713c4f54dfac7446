package velsavo.intchat.client.templates;

import velsavo.intchat.client.api.MessageTypeHistoryTemplate;
import velsavo.intchat.shared.xml.IntChatMessage;

import java.awt.Component;

import javax.swing.JTabbedPane;

/**
 * The tabs of the history dialog, one <code>MessageTypeHistoryTemplate</code> per message type.
 */
public class IntChatHistoryTabbedPane extends JTabbedPane
{
  /** Clears every tab. */
  public void reset()
  {
    for(int i = 0; i < getTabCount(); i++)
    {
      Component c = getComponentAt(i);
      // Tabs holding any other component are skipped.
      if(c instanceof MessageTypeHistoryTemplate) ((MessageTypeHistoryTemplate)c).reset();
    }
  }
  
  /** Hands the message to the tab of its message type; a message of a type without a tab is dropped. */
  public void addMessage(IntChatMessage m)
  {
    for(int i = 0; i < getTabCount(); i++)
    {
      Component c = getComponentAt(i);
      // Only the first tab of the message's type receives it.
      if(c instanceof MessageTypeHistoryTemplate && ((MessageTypeHistoryTemplate)c).getMessageType().getID() == m.getType())
      {
        ((MessageTypeHistoryTemplate)c).receiveMessage(m);
        return;
      }
    }
  }
}
