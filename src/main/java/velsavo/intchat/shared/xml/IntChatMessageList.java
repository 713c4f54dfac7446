/*
 * Wraps a MessageList element holding Message children, with lookup by ID and insertion ordered by
 * date. getMessage scans linearly. addMessageTimeSorted keeps the list in chronological order only
 * if earlier messages were also placed in date order.
 */
package velsavo.intchat.shared.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class IntChatMessageList extends ElementWrapper
{
	public static final String MessageList = "MessageList";

	public IntChatMessageList()
	{
		super(MessageList);
	}

	public IntChatMessageList(Element e) throws IllegalArgumentException
	{
		super(e);
	}

	public List<IntChatMessage> getMessages()
	{
		NodeList list = getElementsByTagName(IntChatMessage.Message);
		ArrayList<IntChatMessage> messages = new ArrayList<IntChatMessage>();
		if (list != null)
		{
			for (int i=0; i<list.getLength(); i++)
			{
				messages.add(new IntChatMessage((Element)list.item(i)));
			}
		}
		return messages;
	}

	/**
	 * Returns the first message with a matching ID; later duplicates are never reached. Because
	 * getID yields -1 when the ID can't be read, asking for -1 can match such a message.
	 */
	public IntChatMessage getMessage(long id)
	{
		List<IntChatMessage> list = getMessages();
		if (list != null)
		{
			for (int i=0; i<list.size(); i++)
			{
				if (list.get(i).getID() == id)
					return list.get(i);
			}
		}
		return null;
	}

	public void addMessage(IntChatMessage message)
	{
		add(message.getElement());
	}

	/**
	 * Inserts before the first message whose date is strictly later, so a message with an equal
	 * date goes after the existing ones. If no message is later, next stays null and insertBefore
	 * receives null. For example, inserting 10:05 into [10:00, 10:10] places it before 10:10. Both
	 * the new message and each compared one need a date, because getDate returns null on failure
	 * and compareTo would then throw.
	 */
	public void addMessageTimeSorted(IntChatMessage message)
	{
		List<IntChatMessage> list = getMessages();
		if (list != null)
		{
			Element next = null;
			for (int i=0; i<list.size(); i++)
			{
				if (message.getDate().compareTo(list.get(i).getDate()) < 0)
				{
					next = list.get(i).getElement();
					break;
				}
			}
			insertBefore(message.getElement(), next);
		}
		else
			addMessage(message);
	}
}
