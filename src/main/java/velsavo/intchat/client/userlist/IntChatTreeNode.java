package velsavo.intchat.client.userlist;

import velsavo.intchat.shared.IntChatConstants;
import velsavo.intchat.shared.xml.ElementWrapper;
import velsavo.intchat.shared.xml.IntChatMessageType;
import velsavo.intchat.shared.xml.IntChatUser;

import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of the user tree. Its user object is an <code>IntChatGroup</code> or an <code>IntChatUser</code>;
 * the root has none.
 */
public class IntChatTreeNode extends DefaultMutableTreeNode
{
  public IntChatTreeNode()
  {
    super();
  }
  
  public IntChatTreeNode(ElementWrapper userObject)
  {
    super(userObject);
  }
  
  /**
   * Marks every user below this node with whether he may use the message type (his permission is not IC_NONE).
   */
  public void applyMessageTypeACL(IntChatMessageType messageType)
  {
    // The enumeration includes this node itself; group nodes and the root are passed over.
    Enumeration<?> nodes = breadthFirstEnumeration();
    while(nodes.hasMoreElements())
    {
      Object obj = ((DefaultMutableTreeNode)nodes.nextElement()).getUserObject();
      if(obj instanceof IntChatUser)
      {
        IntChatUser user = (IntChatUser)obj;
        // IC_READ counts as access; only IC_NONE removes it. Every user's flag is overwritten, so
        // marks from an earlier message type do not remain below this node.
        user.setAccessToSelectedMessageType(
            !messageType.getPermission(user.getID()).equals(IntChatConstants.PermissionType.IC_NONE));
      }
    }
  }
}
