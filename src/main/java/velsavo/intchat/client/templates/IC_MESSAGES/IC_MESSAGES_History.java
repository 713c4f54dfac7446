/*
 * Shows the message history for IC_MESSAGES in a scrolling view pane, styled with the parent's
 * incoming and outgoing colors and recipient collapse setting. Received messages are appended to
 * the pane and reset clears it. The whole panel is hidden when the application owner has IC_NONE
 * permission for the parent's message type.
 */
package velsavo.intchat.client.templates.IC_MESSAGES;

import velsavo.intchat.client.api.MessageTypeHistoryTemplate;
import velsavo.intchat.shared.IntChatConstants;
import velsavo.intchat.shared.xml.IntChatMessage;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;

public class IC_MESSAGES_History
	extends MessageTypeHistoryTemplate {

	private IC_MESSAGES_ViewPane incomingEditorPane;
	private JScrollPane incomingScrollPane;
	

	public IC_MESSAGES_History(IC_MESSAGES parent) {

		super(parent);

		// The view pane must exist before initComponents, which puts it in the scroll pane.
		incomingEditorPane = new IC_MESSAGES_ViewPane(parent.getPlatform());
		incomingEditorPane.setColors(parent.getIncomingColor(), parent
				.getOutcomingColor());
		incomingEditorPane.setRecipientsCollapsed(parent.isRecipientsCollapsed());

		initComponents();

		IntChatConstants.PermissionType permission = parent.getMessageType().getPermission(
				parent.getPlatform().getApplicationOwner());

		// Without any permission on this message type the history stays hidden, though it is still
		// built.
		if (permission.equals(IntChatConstants.PermissionType.IC_NONE))
			this.setVisible(false);

	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents() {

		incomingScrollPane = new JScrollPane();
		incomingScrollPane.setViewportView(incomingEditorPane);

		this.setLayout(new BorderLayout());

		this.add(incomingScrollPane, BorderLayout.CENTER);
		
	}

	@Override
	public void receiveMessage(IntChatMessage icm) {
		incomingEditorPane.addMessage(icm);
	}

	@Override
	public void reset() {
		incomingEditorPane.reset();
	}

}
