/*
 * Wraps an ApplicationData element that holds four child lists. It is built either from the four
 * list wrappers or from an existing element. Each getter hands back a new wrapper over the same
 * child node.
 */
package velsavo.intchat.shared.xml;

import org.w3c.dom.Element;

/**
 * This class contains an ApplicationData element that 
 * encapsulates the group list, the message type list,
 * the user settings and the recipient lists.
 */
public class IntChatApplicationData extends ElementWrapper
{
    public static final String ApplicationData	 			= "ApplicationData";
	
	public IntChatApplicationData(IntChatGroupList icgl, 
			   				   IntChatMessageTypeList icmtl, 
			   				   IntChatUserSettings icus,
			   				   IntChatRecipientLists icrls){
		super(ApplicationData);
		
		// Each child is adopted into this element's document, or copied if adoption fails, and
		// then appended in this fixed order.
		add(icgl.getElement());
		add(icmtl.getElement());
		add(icus.getElement());
		add(icrls.getElement());
	}
	
	public IntChatApplicationData(Element e) throws IllegalArgumentException
	{
		super(e);
	}
	
	public IntChatMessageTypeList getMessageTypeList()
	{
		// Each getter throws NumberFormatException when the named child element is missing.
		return new IntChatMessageTypeList (getChildElement("MessageTypeList"));
	}
	public IntChatGroupList getGroupList()
	{
		return new IntChatGroupList (getChildElement("GroupList"));
	}
	public IntChatUserSettings getUserSettings()
	{
		return new IntChatUserSettings (getChildElement("UserSettings"));
	}
	public IntChatRecipientLists getRecipientLists()
	{
		return new IntChatRecipientLists (getChildElement("RecipientLists"));
	}
}
