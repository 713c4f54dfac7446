/*
 * Lets a plain ArrayList of DOM nodes act as a NodeList by mapping getLength and item onto size
 * and get.
 */
package velsavo.intchat.shared.xml;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IntChatNodeList extends ArrayList<Node> implements NodeList
{
	public int getLength()
	{
		return super.size();
	}

	public Node item(int index)
	{
		return super.get(index);
	}
}
