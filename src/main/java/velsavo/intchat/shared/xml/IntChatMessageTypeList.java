/*
 * Wraps a MessageTypeList element holding MessageType children. getMessageTypes wraps each child
 * in document order, and getMessageTypeByID scans the children for an ID.
 */
package velsavo.intchat.shared.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class IntChatMessageTypeList extends ElementWrapper
{
	public static final String MessageTypeList = "MessageTypeList";

	public IntChatMessageTypeList()
	{
		super(MessageTypeList);
	}

	public IntChatMessageTypeList(Element e) throws IllegalArgumentException
	{
		super(e);
	}

	public List<IntChatMessageType> getMessageTypes()
	{
		NodeList list = getElementsByTagName(IntChatMessageType.MessageType);
		ArrayList<IntChatMessageType> messageTypes = new ArrayList<IntChatMessageType>();
		if (list != null)
		{
			for (int i=0; i<list.getLength(); i++)
			{
				messageTypes.add(new IntChatMessageType((Element)list.item(i)));
			}
		}
		return messageTypes;
	}

	/**
	 * Walks the node list directly instead of building the full list, and stops at the first type
	 * with the ID. A type whose ID can't be read reports -1, so asking for id -1 can match it.
	 */
	public IntChatMessageType getMessageTypeByID(int id)
	{
		NodeList list = getElementsByTagName(IntChatMessageType.MessageType);
		if (list != null)
		{
			for (int i=0; i<list.getLength(); i++)
			{
				IntChatMessageType mt = new IntChatMessageType((Element)list.item(i));
				if (mt.getID() == id)
					return mt;
			}
		}
		return null;
	}

	/**
	 * Appends without checking IDs. If an ID repeats, getMessageTypeByID returns the earlier type.
	 */
	public void addMessageType(IntChatMessageType messageType)
	{
		add(messageType.getElement());
	}
}
