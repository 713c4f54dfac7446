/*
 * Shows a table of file messages for the IC_FILES message type and opens a details page for a
 * chosen row. The constructor checks the application owner's permission before it builds the
 * scroll pane and table. receiveMessage appends one row per message, and reset empties the model.
 * A double click on the table or its popup menu item calls getFileDetails, which builds a
 * FileDetails URL from the selected row's hidden ID and opens it in a browser dialog owned by the
 * enclosing window.
 */
package velsavo.intchat.client.templates.IC_FILES;

import velsavo.intchat.client.IntChatBrowserDialog;
import velsavo.intchat.client.api.MessageTypeHistoryTemplate;
import velsavo.intchat.client.renderers.DateRenderer;
import velsavo.intchat.client.renderers.IntegerRenderer;
import velsavo.intchat.client.transport.HttpClient;
import velsavo.intchat.shared.IntChatConstants;
import velsavo.intchat.shared.xml.IntChatMessage;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class IC_FILES_History extends MessageTypeHistoryTemplate {

    /** Scroll pane */
    private JScrollPane incomingFilesScrollPane;
    /** File list table */
    private JTable incomingFilesTable;

    /**
     * Creates new IC_FILES_History instance
     * 
     * @param parent Reference to parent MessageTypeTemplate
     */
    public IC_FILES_History(IC_FILES parent) {
        super(parent);
        
        // Permission is checked before any component is built, so an IC_NONE owner gets a
        // SecurityException and no panel is created.
        IntChatConstants.PermissionType permission = parent.getMessageType().getPermission(parent.getPlatform().getApplicationOwner());
		
        if (permission.equals(IntChatConstants.PermissionType.IC_NONE))
        {
			throw new SecurityException("Access to message type is denied");
        }

        initComponents();
        initCustomComponents();
    }

    /** Initializes components */
    private void initComponents()
	{
        incomingFilesScrollPane = new JScrollPane();
        this.setLayout(new BorderLayout());
        this.add(incomingFilesScrollPane, BorderLayout.CENTER);
    }

    /** Initializes customized components */
    private void initCustomComponents()
	{
        ResourceBundle bundle = ResourceBundle.getBundle("avoware/intchat/client/i18n/IntChatClientIntPack");

        incomingFilesTable = new JTable();
        // Only four column names are passed, but addRow needs one more value per row; that extra
        // value holds the ID, which getID reads and the table does not show.
        incomingFilesTable.setModel(new IC_FILES_TableModel(new String[] { 
			bundle.getString("filespanel_sentcolumn"),
			bundle.getString("filespanel_namecolumn"),
			bundle.getString("filespanel_sendercolumn"),
			bundle.getString("filespanel_recipientscolumn") }));
       
	    // The model reports each column's class as the class of its first non-null value, so these
	    // renderers take effect only once such a value is present.
	    incomingFilesTable.setDefaultRenderer(Number.class, new IntegerRenderer());
        incomingFilesTable.setDefaultRenderer(Timestamp.class, new DateRenderer());
		incomingFilesTable.setDefaultEditor(Object.class, null);
		incomingFilesTable.addMouseListener(new FileDetailsListener());
        
        incomingFilesScrollPane.setViewportView(incomingFilesTable);
         
        JPopupMenu popup = new JPopupMenu();
        PopupMenuListener pml = new PopupMenuListener() {
            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // The invoker is the table because the popup is attached through
                // setComponentPopupMenu.
                JPopupMenu popup = (JPopupMenu) e.getSource();
                JTable table = (JTable) popup.getInvoker();
                boolean rowSelected = (table.getSelectedRowCount() > 0);

                for (int i = 0; i < popup.getComponentCount(); i++) {
                    // Items stay disabled unless at least one row is selected and the table is
                    // enabled.
                    popup.getComponent(i).setEnabled(rowSelected && table.isEnabled());
                }
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }
        };
        JMenuItem menuItem = new JMenuItem(bundle.getString("filespanel_filedetailsmenuitem"));
        menuItem.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent e) {
                getFileDetails();
            }
        });
        popup.add(menuItem);
        popup.addPopupMenuListener(pml);
        incomingFilesTable.setComponentPopupMenu(popup);
    }

    /**
     * Adds five values for the four columns: date, head text, sender name, recipient names and the
     * ID as a Long. This matches addRow's length check of column count plus one; any other length
     * throws IllegalArgumentException.
     */
    @Override
    public void receiveMessage(IntChatMessage icm) {
        ((IC_FILES_TableModel) incomingFilesTable.getModel()).addRow(new Object[] {
            icm.getDate(),
            icm.getHeadText(),
			_parent.getPlatform().getUsername(icm.getFrom()),
            _parent.getPlatform().getUsernames(icm.getTo()),
            new Long(icm.getID())});
    }

    @Override
    public void reset()
	{
        ((IC_FILES_TableModel) incomingFilesTable.getModel()).removeAll();
        Runtime.getRuntime().gc();
    }

	/**
	 * Listens to both press and release, but only the press of a double click opens details, so
	 * one double click opens one dialog.
	 */
	private class FileDetailsListener extends MouseAdapter
	{
		@Override 
		public void mousePressed(MouseEvent e)
		{
			maybeShowDetails(e);
		}
		
		@Override 
		public void mouseReleased(MouseEvent e)
		{
			maybeShowDetails(e);
		}
		
		private void maybeShowDetails(MouseEvent e)
		{
			// Only the press of a double click: its release has the same count
			if (e.getID() == MouseEvent.MOUSE_PRESSED && e.getClickCount() == 2)
			{
				getFileDetails();
			}
		}
	}
	
	private void getFileDetails()
	{	
		if (incomingFilesTable.getSelectedRowCount() > 0)
		{
			try
			{
				HashMap<String, String> queryParameters = new HashMap<String, String>();
				// getSelectedRow gives the first selected row, so with several rows selected only
				// that row's ID is sent. getID returns -1 for a row out of range.
				queryParameters.put("id", Long.toString( ((IC_FILES_TableModel) (incomingFilesTable.getModel())).getID(incomingFilesTable.getSelectedRow())) );
				
				URL url = HttpClient.getURL("FileDetails", queryParameters);
				final int width = 560;
				final int height = 320;
				// The root pane's parent is the top-level window that owns the dialog. If it is
				// neither a Dialog nor a Frame, nothing opens.
				Container container = IC_FILES_History.this.getRootPane().getParent();
				if (container instanceof Dialog) {
					new IntChatBrowserDialog((Dialog) container, url, width, height);
				} else if (container instanceof Frame) {
					new IntChatBrowserDialog((Frame) container, url, width, height);
				}

				Runtime.getRuntime().gc();
			}
			catch (IOException ioe)
			{
				// A failure to build the URL or open the dialog is only printed, and the user gets
				// no message.
				ioe.printStackTrace();
			}
		}
	}

}
