/*
 * Shows conversations as tabs in the parent IC_MESSAGES panel, with a centered info label in place
 * of the tabs while no ConversationPanel exists. A ConversationPanel is created either from the
 * add button, which uses the platform's selected users, or from an incoming message that no open
 * panel accepts. Container events on the tabbed pane swap the label and the tabs in and out of the
 * parent's center. Selecting a tab stops its flashing and, for a one-recipient conversation,
 * selects that user on the platform. Settings such as colors, read-only, send combination and time
 * sorting are pushed to each open panel's simple view.
 */
package velsavo.intchat.client.templates.IC_MESSAGES;

import velsavo.intchat.client.api.Platform;
import velsavo.intchat.client.util.TriangleButton;
import velsavo.intchat.shared.xml.IntChatMessage;
import velsavo.intchat.shared.xml.IntChatMessageType;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.MouseMotionListener;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Tabbed view of sent and received messages, one tab per conversation.
 */
class IC_MESSAGES_ConversationView implements IC_MESSAGES_View {

	private IntChatMessageType _messageType;
	private Platform _platform;
	private IC_MESSAGES	_parent;
	private JTabbedPane		_tabbedPane;
	
	public IC_MESSAGES_ConversationView(final IC_MESSAGES parent, final Platform platform, final IntChatMessageType messageType) {
		
		_parent = parent;
		_platform = platform;
		_messageType = messageType;
		
		_parent.setLayout(new BorderLayout());
		
		JButton addButton = new TriangleButton(TriangleButton.Orientation.RIGHT2LEFT, 1);
		_parent.add(addButton, BorderLayout.EAST);
		
		addButton.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {

				createConversation();
				
			}
			
			
		});
		
		final JLabel _infoLabel = new JLabel(
				ResourceBundle.getBundle("velsavo/intchat/client/templates/IC_MESSAGES/i18n/IC_MESSAGES")
					.getString("velsavo.intchat.client.templates.IC_MESSAGES.IC_MESSAGES_ConversationView.infoLabel"));
			_infoLabel.setVisible(true);
			_infoLabel.setHorizontalAlignment(SwingConstants.CENTER);
			_infoLabel.setVerticalAlignment(SwingConstants.CENTER);
			_parent.add(_infoLabel, BorderLayout.CENTER);
		
		ConversationView_TabbedPaneUI tpui = new ConversationView_TabbedPaneUI();
                tpui.setSelectedTabColor(new Color(255, 247, 233));
                tpui.setSelectedTabLightBorderColor(Color.orange);
		_tabbedPane = new JTabbedPane()
		{
			public void updateUI()
			{
				super.updateUI();
				// Puts the custom tab UI back after a look-and-feel update; otherwise updateUI
				// would leave the default UI installed.
				setUI(tpui);
			}

			// A click on a tab's close button must not select that tab
			public void setSelectedIndex(int index) {
				if (!tpui.isOverCloseButton())
					super.setSelectedIndex(index);
			}			
		};
		_tabbedPane.setUI(tpui);
		
		
		
		_tabbedPane.setVisible(false);
		
		_tabbedPane.addContainerListener(new ContainerListener() {
			
			public void componentAdded(ContainerEvent e) {
				
				Component c = e.getChild();
				
				MouseMotionListener[] mml = _parent.getMouseMotionListeners();
				
				// The first ConversationPanel to arrive replaces the info label with the tabbed
				// pane; later panels only get the listeners below.
				if (!_tabbedPane.isVisible() && c instanceof ConversationPanel) {
					_infoLabel.setVisible(false);
					_parent.remove(_infoLabel);
					_parent.add(_tabbedPane, BorderLayout.CENTER);
					_tabbedPane.setVisible(true);
					_parent.validate();
				}
				
				// Each new panel receives the parent's mouse motion listeners, read before the
				// swap above.
				if (c instanceof ConversationPanel)
					IC_MESSAGES.delegateMouseMotionListeners(c, mml);
				
			}
			
			public void componentRemoved(ContainerEvent e) {
				// If a ConversationPanel is still present, the first one found stops flashing and
				// the tabs stay shown; only when none is left is the label restored.
				if (_tabbedPane.isVisible()) {
					Component[] components = _tabbedPane.getComponents();
					for (int i = 0; i < components.length; i++) {
						if (components[i] instanceof ConversationPanel) {
							((ConversationPanel)components[i]).flash(false);
							return;
						}
					}
					// no conversation left: show the info label again
					_tabbedPane.setVisible(false);
					_parent.remove(_tabbedPane);
					_parent.add(_infoLabel, BorderLayout.CENTER);
					_infoLabel.setVisible(true);
					_parent.validate();
				}
			}
		});
		
		_tabbedPane.addChangeListener(new ChangeListener() {
			
			public void stateChanged(ChangeEvent e) {
				
				Component c = _tabbedPane.getSelectedComponent();
				
				if (c != null && c instanceof ConversationPanel) {
					
					ConversationPanel cp = (ConversationPanel)c;
					
					cp.flash(false);
					
					int[] recipients = cp.getRecipients();
					
					// A user is selected on the platform only when the conversation has exactly
					// one recipient; group conversations change nothing there.
					if (recipients != null && recipients.length == 1)
						_platform.selectUser(recipients[0]);
					
					cp.requestFocusInWindow();
					
				}
				
			}
		});
		
	}
	
	/**
	 * Reaches only panels that are already open.
	 */
	public void setColors(int rgbIncoming, int rgbOutcoming) {
		
		Component[] components = _tabbedPane.getComponents();
		for (int i = 0; i < components.length; i++) {
			if (components[i] instanceof ConversationPanel)
				((ConversationPanel)components[i]).getSimpleView().setColors(rgbIncoming, rgbOutcoming);
		}
		
	}

	public void setReadOnly(boolean value) {
		
		Component[] components = _tabbedPane.getComponents();
		for (int i = 0; i < components.length; i++) {
			if (components[i] instanceof ConversationPanel)
				((ConversationPanel)components[i]).getSimpleView().setReadOnly(value);
		}
		
	}
	
	public void receiveMessage(IntChatMessage icm) {
		
		ConversationPanel cp = null;
		
		Component[] components = _tabbedPane.getComponents();
		// Each panel decides for itself whether it takes the message; the first that returns true
		// keeps it and later panels are not asked.
		for (int i = 0; i < components.length; i++) {
			if (components[i] instanceof ConversationPanel) {
				if (((ConversationPanel)components[i]).receiveMessage(icm)) {
					cp = (ConversationPanel)components[i];
					break;
				}
			}
		}
		
		// No open panel took the message, so a new panel is built from it and the tabbed pane.
		if (cp == null)
			cp = new ConversationPanel(_platform, _parent, _messageType, _tabbedPane, icm);

		// Flashing, whether on a new or an existing panel, stops once its tab is selected or, for
		// one remaining panel, once another is removed.
		cp.flash(true);
		
	}

	/**
	 * Has no effect in this view.
	 */
	public void setRecipientsCollapsed(boolean value) {
	}

	public void setSendCombination(IC_MESSAGES.SendCombination sendCombination) {

		Component[] components = _tabbedPane.getComponents();
		for (int i = 0; i < components.length; i++) {
			if (components[i] instanceof ConversationPanel)
				((ConversationPanel)components[i]).getSimpleView().setSendCombination(sendCombination);
		}
		
	}
	
	/**
	 * Has no effect in this view.
	 */
	public void setSelectLastSender(boolean value) {
	}

	public void setShowTimesorted(boolean value) {
		
		Component[] components = _tabbedPane.getComponents();
		for (int i = 0; i < components.length; i++) {
			if (components[i] instanceof ConversationPanel)
				((ConversationPanel)components[i]).getSimpleView().setShowTimesorted(value);
		}
		
	}
	
	public void createConversation() {
		
		int[] recipients = _platform.getSelectedUsers();
		
		if (recipients == null || recipients.length == 0) {
			
			// With no users selected, an error dialog is shown and no panel is created.
			JOptionPane.showMessageDialog(_parent,
					ResourceBundle.getBundle("velsavo/intchat/client/templates/IC_MESSAGES/i18n/IC_MESSAGES")
					.getString("velsavo.intchat.client.templates.IC_MESSAGES.IC_MESSAGES.sendMessage.JOptionPane.recipientRequiredText"),
				"Internal Chat Client",
				JOptionPane.ERROR_MESSAGE);
				
			return;
			
		}

		// Sorting makes the selection order irrelevant: selecting users 7 then 3 gives {3, 7},
		// which matches an open panel whose recipients are {3, 7}.
		Arrays.sort(recipients);
		
		Component[] components = _tabbedPane.getComponents();
		for (int i = 0; i < components.length; i++) {
			if (components[i] instanceof ConversationPanel) {
				if (Arrays.equals(recipients, ((ConversationPanel)components[i]).getRecipients())) {
					// An existing conversation with exactly the same recipients is brought to the
					// front rather than opened twice.
					_tabbedPane.setSelectedComponent(components[i]);
					return;
				}
			}
		}
		
		ConversationPanel cp = new ConversationPanel(_platform, _parent, _messageType, _tabbedPane, recipients);
		// Selecting cp requires that its constructor has added it to _tabbedPane, since
		// JTabbedPane rejects a component it does not contain.
		_tabbedPane.setSelectedComponent(cp);
		
	}
	
	public void cleanupListeners() {
		
		// Walks the tab contents by index and removes each panel's user-state listener.
		for (int i = 0; i < _tabbedPane.getTabCount(); i++) {
			Component c = _tabbedPane.getComponentAt(i);
			if (c instanceof ConversationPanel)
				((ConversationPanel)c).removeUserStateChangedListener();
		}
		
	}
	
}
