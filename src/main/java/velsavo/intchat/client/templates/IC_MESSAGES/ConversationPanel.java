package velsavo.intchat.client.templates.IC_MESSAGES;

import velsavo.intchat.client.IntChatCutCopyPastePopupMenu;
import velsavo.intchat.client.api.Platform;
import velsavo.intchat.client.api.UserStateChangedEvent;
import velsavo.intchat.client.api.UserStateChangedEventListener;
import velsavo.intchat.shared.IntChatConstants;
import velsavo.intchat.shared.xml.IntChatMessage;
import velsavo.intchat.shared.xml.IntChatMessageType;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.text.DefaultEditorKit;

/**
 * One tab of the conversation view: the messages exchanged with one set of participants, and a
 * text area whose send combination posts the typed text to them.
 */
class ConversationPanel extends JPanel {

	private static final Color FLASH_COLOR = Color.orange;
	private static final String SEND_ACTION = "send";

	private Platform _platform;
	private IC_MESSAGES _parent;
	private JTabbedPane _tabbedPane;
	private int[] _recipients;
	private IC_MESSAGES_SimpleViewPane _viewPane;
	private JTextArea _inputArea;
	private JButton _sendButton;
	private IC_MESSAGES_View _simpleView;
	private UserStateChangedEventListener _userStateListener;

	/**
	 * A conversation opened by an incoming (or sent) message: its participants are the sender and
	 * the recipients, and the message is shown.
	 */
	public ConversationPanel(Platform platform, IC_MESSAGES parent, IntChatMessageType messageType, JTabbedPane tabbedPane, IntChatMessage icm) {
		// The participants are worked out just as receiveMessage works them out, so later messages
		// of this exchange match this tab.
		this(platform, parent, messageType, tabbedPane, participants(platform.getApplicationOwner(), icm));
		_viewPane.addMessage(icm);
	}

	/**
	 * A conversation with the given users; the panel adds itself to the tabbed pane.
	 */
	public ConversationPanel(Platform platform, IC_MESSAGES parent, IntChatMessageType messageType, JTabbedPane tabbedPane, int[] recipients) {
		_platform = platform;
		_parent = parent;
		_tabbedPane = tabbedPane;
		// The TreeSet drops duplicates and sorts. binarySearch and Arrays.equals depend on
		// _recipients being sorted ascending.
		TreeSet<Integer> set = new TreeSet<Integer>();
		for (int i = 0; i < recipients.length; i++)
			set.add(recipients[i]);
		_recipients = toArray(set, platform.getApplicationOwner());

		// The components have to exist before the view settings below, which write to _viewPane,
		// _inputArea and _sendButton.
		initComponents();

		// New panels take the template's current settings; later changes reach them through the view.
		_simpleView = new SimpleView();
		_simpleView.setColors(parent.getIncomingColor(), parent.getOutcomingColor());
		_simpleView.setShowTimesorted(parent.isShowTimesorted());
		_simpleView.setSendCombination(parent.getSendCombination());
		_simpleView.setReadOnly(parent.isReadOnly());

		_userStateListener = new UserStateChangedEventListener() {
			public void userStateChanged(UserStateChangedEvent ev) {
				if (Arrays.binarySearch(_recipients, ev.getUser().getID()) >= 0)
					showUserState();
			}
		};
		// The listener stays registered until removeUserStateChangedListener is called. The tab UI
		// calls it before its close button removes the tab.
		_platform.addUserStateChangedEventListener(_userStateListener);

		// The tab is added first because showUserState does nothing while the panel is not in the
		// tabbed pane.
		_tabbedPane.addTab(_platform.getUsernames(_recipients), this);
		showUserState();
	}

	private void initComponents() {
		setLayout(new BorderLayout());
		_viewPane = new IC_MESSAGES_SimpleViewPane(_platform);

		_inputArea = new JTextArea(3, 20);
		_inputArea.setLineWrap(true);
		_inputArea.setWrapStyleWord(true);
		new IntChatCutCopyPastePopupMenu().assignToTextComponent(_inputArea);
		Action sendAction = new AbstractAction(ResourceBundle.getBundle(IC_MESSAGES.BUNDLE).getString(IC_MESSAGES.KEY + "ConversationPanel.sendButton")) {
			public void actionPerformed(ActionEvent e) {
				send();
			}
		};
		// The action is registered under SEND_ACTION so that the keystroke chosen in
		// setSendCombination can point at it.
		_inputArea.getActionMap().put(SEND_ACTION, sendAction);
		_sendButton = new JButton(sendAction);

		JPanel inputPanel = new JPanel(new BorderLayout());
		inputPanel.add(new JScrollPane(_inputArea), BorderLayout.CENTER);
		inputPanel.add(_sendButton, BorderLayout.EAST);

		JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(_viewPane), inputPanel);
		// All extra height goes to the message view, and the input area keeps its size.
		splitPane.setResizeWeight(1.0);
		add(splitPane, BorderLayout.CENTER);
	}

	/**
	 * The sender and the recipients without the owner (unless the owner is the only one), sorted.
	 */
	private static int[] participants(int owner, IntChatMessage icm) {
		TreeSet<Integer> set = new TreeSet<Integer>();
		set.add(icm.getFrom());
		int[] to = icm.getTo();
		if (to != null)
			for (int i = 0; i < to.length; i++)
				set.add(to[i]);
		return toArray(set, owner);
	}

	private static int[] toArray(TreeSet<Integer> set, int owner) {
		// The owner is dropped only when someone else is present, so a conversation with oneself
		// keeps the owner. An empty set gives an empty array.
		if (set.size() > 1)
			set.remove(owner);
		int[] array = new int[set.size()];
		Iterator<Integer> iter = set.iterator();
		for (int i = 0; i < array.length; i++)
			array[i] = iter.next();
		return array;
	}

	private void send() {
		String text = _inputArea.getText();
		// Nothing is sent while the area is read-only or holds only whitespace. The text is sent
		// untrimmed.
		if (!_inputArea.isEditable() || text.trim().length() == 0)
			return;
		_parent.sendMessage(_recipients, text);
		_inputArea.setText("");
	}

	/**
	 * The tab title turns grey while none of the participants is online.
	 */
	private void showUserState() {
		int index = _tabbedPane.indexOfComponent(this);
		if (index < 0)
			return;
		boolean online = false;
		for (int i = 0; i < _recipients.length; i++)
			online |= _platform.getUserState(_recipients[i]) != IntChatConstants.UserStates.USER_OFFLINE;
		// null restores the look and feel's default colour.
		_tabbedPane.setForegroundAt(index, online ? null : Color.gray);
	}

	/**
	 * Marks the tab as unread, or clears the mark; the selected tab is never marked.
	 */
	public void flash(boolean value) {
		int index = _tabbedPane.indexOfComponent(this);
		if (index >= 0)
			_tabbedPane.setBackgroundAt(index, (value && _tabbedPane.getSelectedIndex() != index) ? FLASH_COLOR : null);
	}

	/**
	 * The other participants' IDs, sorted ascending.
	 */
	public int[] getRecipients() {
		return _recipients;
	}

	public IC_MESSAGES_View getSimpleView() {
		return _simpleView;
	}

	/**
	 * Shows the message when it belongs to this conversation.
	 * 
	 * @return true when the message belongs to this conversation
	 */
	public boolean receiveMessage(IntChatMessage icm) {
		// Both arrays are built by toArray, sorted and with the owner removed, so equal contents
		// mean the same conversation.
		if (!Arrays.equals(_recipients, participants(_platform.getApplicationOwner(), icm)))
			return false;
		_viewPane.addMessage(icm);
		return true;
	}

	public void removeUserStateChangedListener() {
		_platform.removeUserStateChangedEventListener(_userStateListener);
	}

	@Override
	public boolean requestFocusInWindow() {
		return _inputArea.requestFocusInWindow();
	}

	/**
	 * The settings of this conversation's pane and text area.
	 */
	private class SimpleView implements IC_MESSAGES_View {
		public void setColors(int rgbIncoming, int rgbOutcoming) {
			_viewPane.setColors(rgbIncoming, rgbOutcoming);
		}

		public void setShowTimesorted(boolean showTimesorted) {
			_viewPane.setShowTimesorted(showTimesorted);
		}

		// A conversation shows no recipients row and selects its partner itself.
		public void setRecipientsCollapsed(boolean recipientsCollapsed) {
		}

		public void setSelectLastSender(boolean selectLastSender) {
		}

		public void receiveMessage(IntChatMessage icm) {
			_viewPane.addMessage(icm);
		}

		public void setSendCombination(IC_MESSAGES.SendCombination sendCombination) {
			// The chosen combination sends, the others insert a line break.
			IC_MESSAGES.SendCombination[] all = IC_MESSAGES.SendCombination.values();
			// Every combination is rebound on each call, so a combination chosen earlier stops
			// sending.
			for (int i = 0; i < all.length; i++)
				_inputArea.getInputMap().put(all[i].getKeyStroke(),
						all[i] == sendCombination ? SEND_ACTION : DefaultEditorKit.insertBreakAction);
		}

		public void setReadOnly(boolean readOnly) {
			// send() also checks editability, so the key binding cannot send while the area is
			// read-only.
			_inputArea.setEditable(!readOnly);
			_sendButton.setEnabled(!readOnly);
		}
	}
}
