/*
 * Wraps a RecipientLists container element. getRecipientLists wraps each RecipientList child in
 * document order and returns an empty list when there are none. addRecipientList appends the given
 * list's element.
 */
package velsavo.intchat.shared.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class IntChatRecipientLists extends ElementWrapper
{
	public static final String RecipientLists = "RecipientLists";

	public IntChatRecipientLists()
	{
		super(RecipientLists);
	}

	public IntChatRecipientLists(Element e) throws IllegalArgumentException
	{
		super(e);
	}

	public List<IntChatRecipientList> getRecipientLists()
	{
		NodeList list = getElementsByTagName(IntChatRecipientList.RecipientList);
		ArrayList<IntChatRecipientList> recipientLists = new ArrayList<IntChatRecipientList>();
		if (list != null)
		{
			for (int i=0; i<list.getLength(); i++)
			{
				recipientLists.add(new IntChatRecipientList((Element)list.item(i)));
			}
		}
		return recipientLists;
	}

	public void addRecipientList(IntChatRecipientList recipientList)
	{
		add(recipientList.getElement());
	}
}
