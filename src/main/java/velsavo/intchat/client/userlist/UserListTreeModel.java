/*
 * Swing tree model that mirrors an IntChatGroupList as nodes: an empty root, group nodes that can
 * hold children, and user nodes that are leaves. The constructor builds the whole tree from the
 * group list. The update and delete methods change the group-list objects first, then remove and
 * rebuild the affected nodes and reload the parent node. A hideOffline flag filters offline users
 * as nodes are inserted and can be toggled later. suspend and restore set each shown non-offline
 * user offline and later put the saved states back, firing a UserStateChangedEvent to the
 * registered listeners for every change.
 */
package velsavo.intchat.client.userlist;

import velsavo.intchat.client.api.UserStateChangedEvent;
import velsavo.intchat.client.api.UserStateChangedEventListener;
import velsavo.intchat.shared.IntChatConstants;
import velsavo.intchat.shared.xml.ElementWrapper;
import velsavo.intchat.shared.xml.IntChatGroup;
import velsavo.intchat.shared.xml.IntChatGroupList;
import velsavo.intchat.shared.xml.IntChatMessageType;
import velsavo.intchat.shared.xml.IntChatUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class UserListTreeModel extends DefaultTreeModel {

    /**
     * The root node has no user object; showOffline depends on this and treats a null user object
     * as userGroupList. UID is the local user's own id, and addUser never creates a node for it.
     */
    public UserListTreeModel(IntChatGroupList userGroupList, int UID) throws IllegalArgumentException {
        super(new IntChatTreeNode());

        // we've to have a userGroupList
        if (userGroupList == null)
            throw new IllegalArgumentException(ResourceBundle.getBundle("avoware/intchat/client/i18n/IntChatClientIntPack").getString("userlisttreemodel_wronggrouplist"));

        this.userGroupList = userGroupList;

        this.UID = UID;

        // Starts false, so the initial build in this constructor also inserts offline users, since
        // addUser reads this flag.
        hideOffline = false;

        // add all groups in
        List<IntChatGroup> list = userGroupList.getGroups();
        // Each top-level group is added together with all of its subgroups and users by the
        // recursive addGroup.
        for (int i=0; i<list.size(); i++) addGroup((IntChatTreeNode)root, list.get(i));
    }

    /**
     * Merges an incoming user into the stored IntChatUser through copy, so the stored instance is
     * the one that gets re-inserted. Example: stored user 5 moves from group 2 to group 3. Its
     * node is taken out of group 2's node, userOld is added to group 3, group 2 is reloaded, and
     * then a fresh node is added under group 3 and reloaded.
     */
    public void userUpdated(IntChatUser user) {
        if (user == null) return;
        int uid = user.getID();
        IntChatUser userOld = userGroupList.getUser(uid);

        int gid = user.getGID();
        IntChatTreeNode userNode = null, groupNode = null;
        IntChatGroup parent = null;

        if (userOld != null) {
            // The old group id must be read before copy overwrites the stored fields.
            int old_gid = userOld.getGID();
            userOld.copy(user);
            // The existing node is always removed and rebuilt, so addUser's filters (validity, own
            // UID, hidden offline) are applied to the new data.
            userNode = getUserNode((IntChatTreeNode) root, uid);
            if (userNode != null) {
                groupNode = (IntChatTreeNode)userNode.getParent();
                if (groupNode != null) groupNode.remove(userNode);
            }
            // check if the group has been changed
            if (gid != old_gid) {
                parent = userGroupList.getGroup(gid);
                if (parent != null) parent.addUser(userOld);
                if (groupNode != null) reload(groupNode);
            }
            // Resolves the target by the new gid; -1 resolves to the root, and a group missing
            // from the tree leaves the user without a node.
            groupNode = getGroupNode((IntChatTreeNode) root, gid);
        } else {
            // A user not yet known is only adopted when its group exists in the group list;
            // otherwise the update is ignored.
            parent = userGroupList.getGroup(gid);
            if (parent != null) {
                userOld = user;
                parent.addUser(userOld);
                groupNode = getGroupNode((IntChatTreeNode) root, gid);
            }
        }

        // addUser may still refuse the user, but the group node is reloaded either way.
        if (groupNode != null) {
            addUser(groupNode, userOld);
            reload(groupNode);
        }
    }

    /**
     * Same remove-and-rebuild pattern as userUpdated, applied to groups. A parent id of -1 means
     * top level in userGroupList. addGroup rebuilds the whole subtree, including subgroups and
     * users, from the data objects.
     */
    public void groupUpdated(IntChatGroup group) {
        if (group == null) return;
        int id = group.getID();
        IntChatGroup groupOld = userGroupList.getGroup(id);

        int pid = group.getPID();
        IntChatTreeNode node = null, parentNode = null;
        IntChatGroup parent = null;

        if (groupOld != null) {
            int old_pid = groupOld.getPID();
            groupOld.copy(group);
            node = getGroupNode((IntChatTreeNode) root, id);
            if (node != null) {
                parentNode = (IntChatTreeNode)node.getParent();
                if (parentNode != null) parentNode.remove(node);
            }
            // If the new parent id names neither a known group nor -1, the group is not attached
            // anywhere, and getGroupNode below returns null, so no node is re-added.
            if (pid != old_pid) {
                parent = userGroupList.getGroup(pid);
                if (parent != null) parent.addGroup(groupOld);
                else if (pid == -1) userGroupList.addGroup(groupOld);
                if (parentNode != null) reload(parentNode);
            }
            parentNode = getGroupNode((IntChatTreeNode) root, pid);
        } else {
            groupOld = group;
            parent = userGroupList.getGroup(pid);
            if (parent != null) parent.addGroup(groupOld);
            else if (pid == -1) userGroupList.addGroup(groupOld);
            parentNode = getGroupNode((IntChatTreeNode) root, pid);
        }

        if (parentNode != null) {
            addGroup(parentNode, groupOld);
            reload(parentNode);
        }
    }

    /**
     * The node may be absent, for example the own user or a hidden offline user; in that case only
     * detach runs.
     */
    public void userDeleted(int uid) {
        IntChatUser user = userGroupList.getUser(uid);
        if (user != null) {
            IntChatTreeNode userNode = getUserNode((IntChatTreeNode) root, uid);
            if (userNode != null) {
                IntChatTreeNode parentNode = (IntChatTreeNode)userNode.getParent();
                if (parentNode != null) {
                    parentNode.remove(userNode);
                    reload(parentNode);
                }
            }
            user.detach();
        }
    }

    /**
     * Removing the group node drops its whole subtree of subgroups and users at once.
     */
    public void groupDeleted(int gid) {
        IntChatGroup group = userGroupList.getGroup(gid);
        if (group != null) {
            IntChatTreeNode groupNode = getGroupNode((IntChatTreeNode) root, gid);
            if (groupNode != null) {
                IntChatTreeNode parentNode = (IntChatTreeNode)groupNode.getParent();
                if (parentNode != null) {
                    parentNode.remove(groupNode);
                    reload(parentNode);
                }
            }
            group.detach();
        }
    }

    /**
     * Collects the paths of expanded rows, since reload can collapse them. Only visible rows are
     * counted, and getRowCount is read again on each pass.
     */
    public static Vector<TreePath> savePaths(JTree tree) {
        Vector<TreePath> v = new Vector<TreePath>();
        for (int i=0; i<tree.getRowCount(); i++)
            if (tree.isExpanded(i)) v.add(tree.getPathForRow(i));
        return v;
    }

    /**
     * Expands each saved path in order; intended to pair with savePaths around a reload.
     */
    public static void loadPaths(Vector<TreePath> v, JTree tree) {
        for (int i=0; i<v.size(); i++)
            tree.expandPath(v.get(i));
    }

    /**
     * Depth-first search for user nodes whose name contains the trimmed pattern, ignoring case.
     * For example, " Ann " matches "joanna". An all-blank pattern matches every user node.
     */
    public ArrayList<IntChatTreeNode> getUserNodeMatched(IntChatTreeNode parent, String pattern) {
        ArrayList<IntChatTreeNode> list = new ArrayList<IntChatTreeNode>();
        if (parent != null) {
            for (int i=0; i<parent.getChildCount(); i++) {
                IntChatTreeNode node = (IntChatTreeNode)parent.getChildAt(i);
                ElementWrapper obj = (ElementWrapper)node.getUserObject();
                if ((obj != null) && (obj instanceof IntChatUser))
                    if (((IntChatUser)obj).getUserName().toLowerCase().contains(pattern.trim().toLowerCase()))
                        list.add(node);
                // Recursion runs on every child, so groups at any depth are searched; user leaves
                // just yield empty lists.
                list.addAll(getUserNodeMatched(node, pattern));
            }
        }
        return list;
    }

    public ArrayList<IntChatTreeNode> getUserNodeMatched(String pattern) {
        return getUserNodeMatched((IntChatTreeNode)root, pattern);
    }

    /**
     * Pre-order depth-first search limited to parent's subtree, where the first node with a
     * matching id wins.
     */
    private IntChatTreeNode getUserNode(IntChatTreeNode parent, int id) {
        if (parent != null) {
            for (int i=0; i<parent.getChildCount(); i++) {
                IntChatTreeNode node = (IntChatTreeNode)parent.getChildAt(i);
                ElementWrapper obj = (ElementWrapper)node.getUserObject();
                if ((obj != null) && (obj instanceof IntChatUser))
                    if (((IntChatUser)obj).getID() == id)
                        return node;
                node = getUserNode(node, id);
                if (node != null) return node;
            }
        }
        return null;
    }

    public IntChatTreeNode getUserNode(int id) {
        return getUserNode((IntChatTreeNode)root, id);
    }

    private IntChatTreeNode getGroupNode(IntChatTreeNode parent, int id) {
        // -1 stands for the root and is returned before any search, whatever parent is.
        if (id == -1) return (IntChatTreeNode)root;
        if (parent != null) {
            for (int i=0; i<parent.getChildCount(); i++) {
                IntChatTreeNode node = (IntChatTreeNode)parent.getChildAt(i);
                ElementWrapper obj = (ElementWrapper)node.getUserObject();
                if ((obj != null) && (obj instanceof IntChatGroup))
                    if (((IntChatGroup)obj).getID() == id)
                        return node;
                node = getGroupNode(node, id);
                if (node != null) return node;
            }
        }
        return null;
    }

    public IntChatTreeNode getGroupNode(int id) {
        return getGroupNode((IntChatTreeNode)root, id);
    }

    private void addUser(IntChatTreeNode parentNode, IntChatUser user) {
        int userID = user.getID();
        // Invalid users, the own UID and, while hiding is on, offline users get no node.
        if (!user.getValid() || (userID == UID) || (hideOffline && (user.getState() == IntChatConstants.UserStates.USER_OFFLINE))) return;
        IntChatTreeNode node = new IntChatTreeNode(user);
        // User nodes are leaves.
        node.setAllowsChildren(false);
        parentNode.add(node);
    }

    /**
     * The group node is attached before its children. Subgroups are added before users, so in each
     * group node the subgroups come first in child order.
     */
    private void addGroup(IntChatTreeNode parentNode, IntChatGroup group) {
        IntChatTreeNode node = new IntChatTreeNode(group);
        node.setAllowsChildren(true);
        parentNode.add(node);
        List<IntChatGroup> groupList = group.getGroups();
        for (int i=0; i<groupList.size(); i++)
            addGroup(node, groupList.get(i));
        List<IntChatUser> userList = group.getUsers();
        for (int i=0; i<userList.size(); i++)
            addUser(node, userList.get(i));
    }

    private void hideOffline(IntChatTreeNode parent) {
        if (parent != null) {
            int childCount = parent.getChildCount();
            for (int i=0; i<childCount; i++) {
                IntChatTreeNode node = (IntChatTreeNode)parent.getChildAt(i);
                ElementWrapper obj = (ElementWrapper)node.getUserObject();
                if (obj != null) {
                    if (obj instanceof IntChatUser) {
                        if (((IntChatUser)obj).getState() == IntChatConstants.UserStates.USER_OFFLINE) {
                            // After a removal the later children shift down by one, so i and
                            // childCount are decremented. Example: children [A offline, B]. At
                            // i=0, A is removed and i becomes -1, then the loop increment brings
                            // it back to 0, which is now B.
                            parent.remove(node); i--; childCount--;
                        }
                    } else if (obj instanceof IntChatGroup) hideOffline(node);
                }
            }
        }
    }

    /**
     * Walks the data model rather than the nodes, re-adding users whose nodes are missing. A new
     * node is appended after the existing children.
     */
    private void showOffline(IntChatTreeNode parent) {
        if (parent != null) {
            ElementWrapper obj = (ElementWrapper)parent.getUserObject();
            // The root has no user object, so the top-level list stands in for it.
            if (obj == null) obj = userGroupList;
            if (obj instanceof IntChatGroup) {
                List<IntChatUser> l = ((IntChatGroup)obj).getUsers();
                for (int i=0; i<l.size(); i++) {
                    IntChatUser u = l.get(i);
                    // getUserNode searches parent's whole subtree, so a user that already has a
                    // node is not added twice.
                    if (getUserNode(parent, u.getID()) == null) addUser(parent, u);
                }
            }
            if (obj instanceof IntChatGroupList) {
                List<IntChatGroup> l = ((IntChatGroupList)obj).getGroups();
                for (int i=0; i<l.size(); i++)
                    showOffline(getGroupNode(parent, l.get(i).getID()));
            }
        }
    }

    public void hideShowOffline(boolean hideOffline) {
        // The flag is set before showOffline runs, so addUser already admits offline users there.
        this.hideOffline = hideOffline;
        if (hideOffline) hideOffline((IntChatTreeNode)root);
        else showOffline((IntChatTreeNode)root);
        reload();
    }

    /**
     * Tree nodes change only while hiding is on. Going from offline to online adds a node, and
     * going from online to offline removes it. A change between two online states only fires the
     * event. The event fires whenever the state actually changes, whether or not hiding is on.
     */
    public void setUserState(int uid, int state) {
        IntChatUser user = userGroupList.getUser(uid);
        if (user != null) {
            int old_state = user.getState();
            user.setState(state);
            if (state != old_state) {
                if (hideOffline) {
                    IntChatTreeNode parent = getGroupNode(user.getGID());
                    if (parent != null) {
                        if (old_state == IntChatConstants.UserStates.USER_OFFLINE) addUser(parent, user);
                        // The own user and invalid users have no node to remove.
                        else if ((state == IntChatConstants.UserStates.USER_OFFLINE) && (getUserNode(parent, uid) != null)) parent.remove(getUserNode(parent, uid));
                        if ((old_state == IntChatConstants.UserStates.USER_OFFLINE) || (state == IntChatConstants.UserStates.USER_OFFLINE)) reload(parent);
                    }
                }
                fireUserStateChanged(new UserStateChangedEvent(user));
            }
        }
    }

    public String getUsername(int uid) {
        return userGroupList.getUserNameByUID(uid);
    }

    public String getUsernames(int[] uid) {
        // A single id returns its name directly. Several ids are sorted and joined: {7, 3} named
        // "zoe" and "adam" gives "adam, zoe". An empty array gives "".
        if (uid.length == 1) return userGroupList.getUserNameByUID(uid[0]);
        ArrayList<String> names = new ArrayList<String>();
        for (int i=0; i<uid.length; i++)
            names.add(userGroupList.getUserNameByUID(uid[i]));
        Collections.sort(names);
        StringBuffer retval = new StringBuffer();
        for (int i=0; i<names.size(); i++) {
            if (retval.length() > 0) retval.append(", ");
            retval.append(names.get(i));
        }
        return retval.toString();
    }

    public IntChatGroupList getUserGroupList() {
        return userGroupList;
    }

    /**
     * The work is done by the root node, IntChatTreeNode.applyMessageTypeACL.
     */
    public void applyMessageTypeACL(IntChatMessageType messageType) {
        ((IntChatTreeNode)root).applyMessageTypeACL(messageType);
    }

    /**
     * Repeated calls do nothing until restore runs. Only users that have nodes are recorded, and
     * the node structure is left unchanged.
     */
    public void suspend() {
        if (suspendedStates == null) {
            suspendedStates = new HashMap<IntChatUser, Integer>();
            suspend((IntChatTreeNode)root);
        }
    }

    /**
     * Writes back each saved state and fires an event for it, then drops the map so a later
     * suspend works again.
     */
    public void restore() {
        if (suspendedStates != null) {
            Iterator<Map.Entry<IntChatUser, Integer>> iter = suspendedStates.entrySet().iterator();

            while (iter.hasNext()) {
                Map.Entry<IntChatUser, Integer> entry = iter.next();
                IntChatUser user = entry.getKey();
                int state = entry.getValue().intValue();
                user.setState(state);
                fireUserStateChanged(new UserStateChangedEvent(user));
            }

            suspendedStates.clear();
            suspendedStates = null;
        }
    }

    /**
     * Every node is recursed into, so users in groups at any depth are set offline. Users already
     * offline are not recorded, so restore leaves them offline.
     */
    private void suspend(IntChatTreeNode parent) {
        if (parent != null) {
            for (int i=0; i<parent.getChildCount(); i++) {
                IntChatTreeNode node = (IntChatTreeNode)parent.getChildAt(i);
                ElementWrapper obj = (ElementWrapper)node.getUserObject();
                if ((obj != null) && (obj instanceof IntChatUser)) {
                    IntChatUser user = (IntChatUser)obj;
                    int old_state = user.getState();
                    if (old_state != IntChatConstants.UserStates.USER_OFFLINE) {
                        suspendedStates.put(user, user.getState());
                        user.setState(IntChatConstants.UserStates.USER_OFFLINE);
                        fireUserStateChanged(new UserStateChangedEvent(user));
                    }

                }
                suspend(node);
            }
        }
    }

    /**
     * Data model shared by all lookups. It is changed before nodes are rebuilt, so node searches
     * and data lookups agree.
     */
    private IntChatGroupList userGroupList;
    private int UID;
    private boolean hideOffline;
    /**
     * Holds a map only between suspend and restore, keyed by the user instances shown in the tree.
     */
    private HashMap<IntChatUser, Integer> suspendedStates;

    /** UserStateChangedEventListener management
     */
    public final void addUserStateChangedEventListener(UserStateChangedEventListener l) {
        // A null listener, or one already registered, is ignored.
        if (l == null) return;
        if (!listeners.contains(l)) listeners.add(l);
    }

    public final void removeUserStateChangedEventListener(UserStateChangedEventListener l) {
        listeners.remove(l);
    }

    private void fireUserStateChanged(UserStateChangedEvent evt) {
        UserStateChangedEventListener[] list = null;
        if (listeners != null) {
            // Iterates over a snapshot, so a listener that registers or removes listeners while
            // being notified does not disturb the ongoing loop.
            list = listeners.toArray(new UserStateChangedEventListener[0]);
            for (int i=0; i<list.length; i++) list[i].userStateChanged(evt);
        }
    }

    private ArrayList<UserStateChangedEventListener> listeners = new ArrayList<UserStateChangedEventListener>();
}
