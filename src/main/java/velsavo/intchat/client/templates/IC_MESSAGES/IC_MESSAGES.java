/*
 * Implements the chat message type. Construction is refused when the application owner has no
 * permission; otherwise it builds a conversation view and forwards received messages, popup-menu
 * and double-click actions to that view. Six per-user settings (two colours, the send key and
 * three flags) live in fields that start at the defaults. Their parameter keys get the message
 * type ID appended, and the current values go to the server as a parameter list. A 200 answer is
 * applied through applyNewSettings, which pushes every setting to the view. The nested dialog
 * edits the same six parameters. Sending posts the message and shows the server's stored copy as
 * if it had been received.
 */
package velsavo.intchat.client.templates.IC_MESSAGES;

import velsavo.intchat.client.api.MessageTypeHistoryTemplate;
import velsavo.intchat.client.api.MessageTypeSettingsDialog;
import velsavo.intchat.client.api.MessageTypeTemplate;
import velsavo.intchat.client.api.Platform;
import velsavo.intchat.client.api.RequestEntity;
import velsavo.intchat.client.api.Response;
import velsavo.intchat.client.api.ResponseHandler;
import velsavo.intchat.client.entities.ElementWrapperResponseEntity;
import velsavo.intchat.shared.IntChatConstants;
import velsavo.intchat.shared.xml.ElementWrapper;
import velsavo.intchat.shared.xml.IntChatMessage;
import velsavo.intchat.shared.xml.IntChatMessageType;
import velsavo.intchat.shared.xml.IntChatParameter;
import velsavo.intchat.shared.xml.IntChatParameterList;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseMotionListener;
import java.net.HttpURLConnection;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * Message type template for chat messages: one conversation tab per set of participants.
 */
public class IC_MESSAGES extends MessageTypeTemplate {

	/**
	 * Colours are packed 0xRRGGBB ints, the form new Color(int) reads in colorButton.
	 */
	public static final int DEFAULT_INCOMING_COLOR = 0x0000a0;
	public static final int DEFAULT_OUTCOMING_COLOR = 0x006000;
	public static final boolean DEFAULT_SHOW_TIMESORTED = false;
	public static final boolean DEFAULT_RECIPIENTS_COLLAPSED = true;
	static final boolean DEFAULT_SELECT_LAST_SENDER = false;

	/**
	 * The key that sends the typed text; the other combination inserts a line break.
	 */
	public enum SendCombination {
		/**
		 * Enter with no modifier held.
		 */
		ENTER(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0)),
		/**
		 * Enter only while Ctrl is held.
		 */
		CTRL_ENTER(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK));

		private final KeyStroke keyStroke;

		SendCombination(KeyStroke keyStroke) {
			this.keyStroke = keyStroke;
		}

		KeyStroke getKeyStroke() {
			return keyStroke;
		}
	}

	static final SendCombination DEFAULT_SEND_COMBINATION = SendCombination.ENTER;

	/**
	 * Resource bundle path for every localized string of this type.
	 */
	static final String BUNDLE = "velsavo/intchat/client/templates/IC_MESSAGES/i18n/IC_MESSAGES";
	/**
	 * Prefix of every bundle key, e.g. KEY + "IC_MESSAGES.popupMenuItem".
	 */
	static final String KEY = "velsavo.intchat.client.templates.IC_MESSAGES.";

	public IC_MESSAGES(Platform platform, IntChatMessageType messageType) {
		super(platform, messageType);
		// Construction stops here for users without access, as IC_FILES does.
		if (messageType.getPermission(platform.getApplicationOwner()).equals(IntChatConstants.PermissionType.IC_NONE)) {
			throw new SecurityException("Access to message type is denied");
		}
		// The view must exist before onMessageTypeChange, which calls _view.setReadOnly.
		_view = new IC_MESSAGES_ConversationView(this, platform, messageType);
		onMessageTypeChange();
		// As in IC_FILES, each key gets the message type's ID appended, before the settings are
		// requested.
		int mid = messageType.getID();
		// The keys are instance fields, so each instance appends its ID once; with ID 7 each key
		// becomes its string plus "7". This must happen before getMessageTypeSettings builds the
		// request, or the request would use the bare keys.
		MESSAGES_INCOMING_COLOR += mid;
		MESSAGES_OUTCOMING_COLOR += mid;
		MESSAGES_SEND_COMBINATION += mid;
		MESSAGES_SHOW_TIMESORTED += mid;
		MESSAGES_RECIPIENTS_COLLAPSED += mid;
		MESSAGES_SELECT_LAST_SENDER += mid;
		// The request carries the defaults; the server answers with the stored values where there are
		// any. Until then the defaults are in force.
		_platform.getParameterList(getMessageTypeSettings(), new ResponseHandler() {
			public void handleResponse(RequestEntity requestEntity, Response response) {
				// Any other code is ignored, so the defaults stay.
				if (response.getResponseCode() == HttpURLConnection.HTTP_OK) {
					applyNewSettings((IntChatParameterList)
							((ElementWrapperResponseEntity)response.getResponseEntity()).getObject());
				}
			}
		});
	}

	/**
	 * Adds the listeners to the component and to everything inside it.
	 */
	static void delegateMouseMotionListeners(Component c, MouseMotionListener[] l) {
		for (int i = 0; i < l.length; i++)
			c.addMouseMotionListener(l[i]);
		if (c instanceof Container) {
			Component[] children = ((Container)c).getComponents();
			for (int i = 0; i < children.length; i++)
				delegateMouseMotionListeners(children[i], l);
		}
	}

	@Override
	public void receiveMessage(IntChatMessage icm) {
		_view.receiveMessage(icm);
	}

	/**
	 * Posts a message to the recipients. The server answers with the stored message (ID, sender and
	 * date), which is then shown like a received one.
	 */
	void sendMessage(int[] to, String body) {
		// Fetched once and final so the response handler can use it too.
		final ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE);
		// Null or empty recipients show an error and send nothing.
		if (to == null || to.length == 0) {
			JOptionPane.showMessageDialog(this,
					bundle.getString(KEY + "IC_MESSAGES.sendMessage.JOptionPane.recipientRequiredText"),
					"Internal Chat Client", JOptionPane.ERROR_MESSAGE);
			return;
		}
		IntChatMessage icm = new IntChatMessage(false, _messageType.getID(), null, body);
		// Recipients are added in the given order, repeats included.
		for (int i = 0; i < to.length; i++)
			icm.addTo(to[i]);
		_platform.postMessage(icm, new ResponseHandler() {
			public void handleResponse(RequestEntity requestEntity, Response response) {
				// Success needs a 200, an ElementWrapperResponseEntity and a non-null object. Any
				// other outcome falls through to the error dialog.
				if (response.getResponseCode() == HttpURLConnection.HTTP_OK && response.getResponseEntity() instanceof ElementWrapperResponseEntity) {
					ElementWrapper stored = ((ElementWrapperResponseEntity)response.getResponseEntity()).getObject();
					if (stored != null) {
						receiveMessage(new IntChatMessage(stored.getElement()));
						return;
					}
				}
				// IC_MESSAGES.this is the parent, because plain this is the handler here.
				JOptionPane.showMessageDialog(IC_MESSAGES.this,
						bundle.getString(KEY + "IC_MESSAGES.sendMessage.JOptionPane.failedText") + response.getResponseMessage(),
						"Internal Chat Client", JOptionPane.ERROR_MESSAGE);
			}
		});
	}

	@Override
	protected final void onMessageTypeChange() {
		// Read access shows the conversations without the input.
		readOnly = _messageType.getPermission(_platform.getApplicationOwner()).equals(IntChatConstants.PermissionType.IC_READ);
		_view.setReadOnly(readOnly);
	}

	@Override
	public MessageTypeHistoryTemplate getHistoryTemplate() {
		// A new history template for each call.
		return new IC_MESSAGES_History(this);
	}

	@Override
	public JMenuItem getPopupMenu() {
		// Label is the type name, ": ", then the localized text; a new item is built for each
		// call.
		JMenuItem item = new JMenuItem(_messageType.getTypeName() + ": " +
				ResourceBundle.getBundle(BUNDLE).getString(KEY + "IC_MESSAGES.popupMenuItem"));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_view.createConversation();
			}
		});
		return item;
	}

	@Override
	public DoubleClickActionResult makeDoubleClickAction() {
		// Double-clicking opens (or selects) the conversation with the selected users.
		_view.createConversation();
		return DoubleClickActionResult.DONE;
	}

	@Override
	public boolean hasSettingsDialog() {
		return true;
	}

	@Override
	protected MessageTypeSettingsDialog getMessageTypeSettingsDialog(IntChatParameterList list) {
		// The dialog gets the main frame as its parent and the list it starts from.
		return new IC_MESSAGES_SettingsDialog(_platform.getFrame(), list);
	}

	private class IC_MESSAGES_SettingsDialog extends MessageTypeSettingsDialog {
		public IC_MESSAGES_SettingsDialog(java.awt.Frame parent, IntChatParameterList paramList) {
			super(parent, paramList);
		}

		@Override
		protected void createUI(JPanel container, IntChatParameterList paramList) {
			final ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE);
			final String key = KEY + "IC_MESSAGES_SettingsDialog.";
			setTitle(bundle.getString(key + "TITLE"));

			// One column with any number of rows and a 4-pixel vertical gap: two colour buttons,
			// the send-key row, then three check boxes.
			JPanel mainPanel = new JPanel(new GridLayout(0, 1, 0, 4));
			mainPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
			incomingColorButton = colorButton(bundle.getString(key + "incomingColorButton"), paramList.getParameter(MESSAGES_INCOMING_COLOR));
			outcomingColorButton = colorButton(bundle.getString(key + "outcomingColorButton"), paramList.getParameter(MESSAGES_OUTCOMING_COLOR));
			mainPanel.add(incomingColorButton);
			mainPanel.add(outcomingColorButton);

			JPanel sendPanel = new JPanel(new BorderLayout(4, 0));
			sendPanel.add(new JLabel(bundle.getString(key + "sendCombinationLabel")), BorderLayout.WEST);
			sendCombinationComboBox = new JComboBox<String>();
			// The items are in the order of the constants, so the selected index is the ordinal.
			SendCombination[] combinations = SendCombination.values();
			for (int i = 0; i < combinations.length; i++)
				sendCombinationComboBox.addItem(bundle.getString(KEY + "IC_MESSAGES.SendCombination." + combinations[i].name()));
			// The list must hold this parameter with a constant's exact name. A missing parameter
			// or an unknown name throws here, and the same holds for the colour and flag
			// parameters read below.
			sendCombinationComboBox.setSelectedIndex(SendCombination.valueOf(paramList.getParameter(MESSAGES_SEND_COMBINATION).getValue()).ordinal());
			sendPanel.add(sendCombinationComboBox, BorderLayout.CENTER);
			mainPanel.add(sendPanel);

			showTimesortedCheckBox = new JCheckBox(bundle.getString(key + "showTimesortedCheckBox"),
					Boolean.parseBoolean(paramList.getParameter(MESSAGES_SHOW_TIMESORTED).getValue()));
			recipientsCollapsedCheckBox = new JCheckBox(bundle.getString(key + "recipientsCollapsedCheckBox"),
					Boolean.parseBoolean(paramList.getParameter(MESSAGES_RECIPIENTS_COLLAPSED).getValue()));
			selectLastSenderCheckBox = new JCheckBox(bundle.getString(key + "selectLastSenderCheckBox"),
					Boolean.parseBoolean(paramList.getParameter(MESSAGES_SELECT_LAST_SENDER).getValue()));
			mainPanel.add(showTimesortedCheckBox);
			mainPanel.add(recipientsCollapsedCheckBox);
			mainPanel.add(selectLastSenderCheckBox);

			container.setLayout(new BorderLayout());
			container.add(mainPanel, BorderLayout.CENTER);
		}

		/**
		 * A button showing the colour as its background; a click lets the user choose another.
		 */
		private JButton colorButton(final String text, IntChatParameter param) {
			final JButton button = new JButton(text);
			// parseInt reads the stored decimal string. new Color(int) uses the low 24 bits and
			// makes the colour opaque.
			button.setBackground(new Color(Integer.parseInt(param.getValue())));
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Color color = JColorChooser.showDialog(button, text, button.getBackground());
					// The chooser returns null on cancel, which keeps the old colour.
					if (color != null)
						button.setBackground(color);
				}
			});
			return button;
		}

		@Override
		public IntChatParameterList getNewSettings() {
			// Returns all six parameters from the current state of the controls.
			IntChatParameterList list = new IntChatParameterList();
			// The mask drops the alpha byte: opaque white's getRGB is -1, masked to 16777215. This
			// keeps values in the positive 24-bit form that colorButton parses.
			list.addParameter(new IntChatParameter(MESSAGES_INCOMING_COLOR, Integer.toString(incomingColorButton.getBackground().getRGB() & 0xffffff)));
			list.addParameter(new IntChatParameter(MESSAGES_OUTCOMING_COLOR, Integer.toString(outcomingColorButton.getBackground().getRGB() & 0xffffff)));
			// The selected index maps back to a constant because the items were added in values()
			// order.
			list.addParameter(new IntChatParameter(MESSAGES_SEND_COMBINATION, SendCombination.values()[sendCombinationComboBox.getSelectedIndex()].name()));
			list.addParameter(new IntChatParameter(MESSAGES_SHOW_TIMESORTED, Boolean.toString(showTimesortedCheckBox.isSelected())));
			list.addParameter(new IntChatParameter(MESSAGES_RECIPIENTS_COLLAPSED, Boolean.toString(recipientsCollapsedCheckBox.isSelected())));
			list.addParameter(new IntChatParameter(MESSAGES_SELECT_LAST_SENDER, Boolean.toString(selectLastSenderCheckBox.isSelected())));
			return list;
		}

		private JButton incomingColorButton;
		private JButton outcomingColorButton;
		private JComboBox<String> sendCombinationComboBox;
		private JCheckBox showTimesortedCheckBox;
		private JCheckBox recipientsCollapsedCheckBox;
		private JCheckBox selectLastSenderCheckBox;
	}

	@Override
	protected final IntChatParameterList getMessageTypeSettings() {
		IntChatParameterList paramList = new IntChatParameterList();
		paramList.addParameter(new IntChatParameter(MESSAGES_INCOMING_COLOR, Integer.toString(incomingColor)));
		paramList.addParameter(new IntChatParameter(MESSAGES_OUTCOMING_COLOR, Integer.toString(outcomingColor)));
		paramList.addParameter(new IntChatParameter(MESSAGES_SEND_COMBINATION, sendCombination.name()));
		paramList.addParameter(new IntChatParameter(MESSAGES_SHOW_TIMESORTED, Boolean.toString(showTimesorted)));
		paramList.addParameter(new IntChatParameter(MESSAGES_RECIPIENTS_COLLAPSED, Boolean.toString(recipientsCollapsed)));
		paramList.addParameter(new IntChatParameter(MESSAGES_SELECT_LAST_SENDER, Boolean.toString(selectLastSender)));
		return paramList;
	}

	/**
	 * Takes the parameters present in the list (the settings dialog sends only the changed ones) and
	 * passes all settings on to the view.
	 */
	@Override
	protected void applyNewSettings(IntChatParameterList list) {
		// One try covers all six parses, so a bad value stops the rest. With "abc" as the outgoing
		// colour, the incoming colour is already taken, while the outgoing colour, send key and
		// flags keep their values.
		try {
			String value;
			if ((value = valueOf(list, MESSAGES_INCOMING_COLOR)) != null)
				incomingColor = Integer.parseInt(value);
			if ((value = valueOf(list, MESSAGES_OUTCOMING_COLOR)) != null)
				outcomingColor = Integer.parseInt(value);
			if ((value = valueOf(list, MESSAGES_SEND_COMBINATION)) != null)
				sendCombination = SendCombination.valueOf(value);
			if ((value = valueOf(list, MESSAGES_SHOW_TIMESORTED)) != null)
				showTimesorted = Boolean.parseBoolean(value);
			if ((value = valueOf(list, MESSAGES_RECIPIENTS_COLLAPSED)) != null)
				recipientsCollapsed = Boolean.parseBoolean(value);
			if ((value = valueOf(list, MESSAGES_SELECT_LAST_SENDER)) != null)
				selectLastSender = Boolean.parseBoolean(value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs even after a parse failure or an empty list, re-sending every current value to the
		// view.
		_view.setColors(incomingColor, outcomingColor);
		_view.setSendCombination(sendCombination);
		_view.setShowTimesorted(showTimesorted);
		_view.setRecipientsCollapsed(recipientsCollapsed);
		_view.setSelectLastSender(selectLastSender);
	}

	/**
	 * The parameter's value, or null when it is missing or empty.
	 */
	private static String valueOf(IntChatParameterList list, String name) {
		IntChatParameter param = list.getParameter(name);
		// An empty string counts as missing, so it keeps the current value instead of failing a
		// parse.
		return (param == null || param.getValue() == null || param.getValue().length() == 0) ? null : param.getValue();
	}

	public int getIncomingColor() {
		return incomingColor;
	}

	public int getOutcomingColor() {
		return outcomingColor;
	}

	public boolean isRecipientsCollapsed() {
		return recipientsCollapsed;
	}

	boolean isShowTimesorted() {
		return showTimesorted;
	}

	SendCombination getSendCombination() {
		return sendCombination;
	}

	boolean isReadOnly() {
		return readOnly;
	}

	/**
	 * Created in the constructor before any call that reaches it.
	 */
	private IC_MESSAGES_ConversationView _view;
	/**
	 * Not final: the constructor appends the message type ID to each of these keys.
	 */
	private String MESSAGES_INCOMING_COLOR = "6b4613c7-98ab-49ce-91aa-07340842a8b1";
	private String MESSAGES_OUTCOMING_COLOR = "c4759cb3-4866-4c50-9bbe-5d526068bf25";
	private String MESSAGES_SEND_COMBINATION = "a699e9c0-f00f-4c35-8829-67f0e07b5ec2";
	private String MESSAGES_SHOW_TIMESORTED = "1aba9e38-854b-4e23-b4fe-096a542e907f";
	private String MESSAGES_RECIPIENTS_COLLAPSED = "4087ecfa-47de-4116-a766-1b290ac5832b";
	private String MESSAGES_SELECT_LAST_SENDER = "e3f69230-3bea-49b1-8749-e5908ec35e85";
	/**
	 * Current settings; they hold the defaults until a server answer or the dialog replaces them.
	 */
	private int incomingColor = DEFAULT_INCOMING_COLOR;
	private int outcomingColor = DEFAULT_OUTCOMING_COLOR;
	private SendCombination sendCombination = DEFAULT_SEND_COMBINATION;
	private boolean showTimesorted = DEFAULT_SHOW_TIMESORTED;
	private boolean recipientsCollapsed = DEFAULT_RECIPIENTS_COLLAPSED;
	private boolean selectLastSender = DEFAULT_SELECT_LAST_SENDER;
	/**
	 * False until onMessageTypeChange sets it, which the constructor does right after creating the
	 * view.
	 */
	private boolean readOnly;
}
