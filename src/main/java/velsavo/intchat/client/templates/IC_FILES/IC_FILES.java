/*
 * Swing panel that exchanges files under one message type. An incoming table lists files received
 * from the server, and an outgoing table holds a queue of local files to send. Downloads and
 * uploads go through the platform one file at a time. The handler of each successful transfer
 * removes that file's row and starts the next transfer. While a transfer runs, currentTask holds
 * it for the cancel button and setControlsState keeps the controls locked. The owner's permission
 * decides whether the outgoing panel shows and whether incoming rows carry a size column, and two
 * per-type settings are loaded from the platform when the panel is built.
 */
package velsavo.intchat.client.templates.IC_FILES;

import velsavo.intchat.client.IntChatBrowserDialog;
import velsavo.intchat.client.api.Cancelable;
import velsavo.intchat.client.api.MessageTypeHistoryTemplate;
import velsavo.intchat.client.api.MessageTypeSettingsDialog;
import velsavo.intchat.client.api.MessageTypeTemplate;
import velsavo.intchat.client.api.Platform;
import velsavo.intchat.client.api.RequestEntity;
import velsavo.intchat.client.api.Response;
import velsavo.intchat.client.api.ResponseHandler;
import velsavo.intchat.client.api.concurrent.ProgressEvent;
import velsavo.intchat.client.api.concurrent.ProgressEventListener;
import velsavo.intchat.client.api.concurrent.ProgressMonitor;
import velsavo.intchat.client.entities.ElementWrapperResponseEntity;
import velsavo.intchat.client.renderers.DateRenderer;
import velsavo.intchat.client.renderers.IntegerRenderer;
import velsavo.intchat.client.transport.HttpClient;
import velsavo.intchat.shared.IntChatConstants;
import velsavo.intchat.shared.xml.IntChatMessage;
import velsavo.intchat.shared.xml.IntChatMessageType;
import velsavo.intchat.shared.xml.IntChatParameter;
import velsavo.intchat.shared.xml.IntChatParameterList;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * Message type template for inbox / outbox files messaging.
 *
 */
public class IC_FILES extends MessageTypeTemplate {

    /** Creates new form IC_FILES */
    public IC_FILES(Platform platform, IntChatMessageType messageType) {
        super(platform, messageType);
        // The permission is read for the application owner. With none, the constructor throws
        // before any component is built, so no panel exists for that owner.
        IntChatConstants.PermissionType permission =
                messageType.getPermission(platform.getApplicationOwner());
        if (permission.equals(IntChatConstants.PermissionType.IC_NONE)) {
            throw new SecurityException("Access to message type is denied");
        }
        // initComponents must run first because initCustomComponents fills the scroll panes and
        // hides the progress panel it creates. onMessageTypeChange then needs both tables and the
        // outgoing panel.
        initComponents();
        initCustomComponents();
        onMessageTypeChange();
        int mid = messageType.getID();
        // Each settings key gets the message type ID appended, so every message type stores its
        // own folder settings. For ID 12 the key becomes the base string followed by "12". This
        // must come before getMessageTypeSettings, whose list is built with these keys.
        FILES_DEFAULT_INCOMING_FOLDER += mid;
        FILES_REMEMBER_LAST_FOLDER += mid;
        IntChatParameterList paramList = getMessageTypeSettings();
        // The stored values arrive asynchronously. Until the handler calls applyNewSettings,
        // lastIncomingFolder stays null and rememberLastFolder keeps DEFAULT_REMEMBER_LAST_FOLDER.
        _platform.getParameterList(paramList, new ResponseHandler() {
            public void handleResponse(RequestEntity requestEntity, Response response) {
                IntChatParameterList responseParamList = (IntChatParameterList)
                        ((ElementWrapperResponseEntity)response.getResponseEntity()).getObject();
                applyNewSettings(responseParamList);
            }
        });
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        filesSplitPane = new javax.swing.JSplitPane();
        incomingFilesPanel = new javax.swing.JPanel();
        incomingLabel = new javax.swing.JLabel();
        incomingFilesScrollPane = new javax.swing.JScrollPane();
        incomingFilesToolBar = new javax.swing.JToolBar();
        downloadButton = new javax.swing.JButton();
        deleteButton = new javax.swing.JButton();
        outcomingFilesPanel = new javax.swing.JPanel();
        outcomingLabel = new javax.swing.JLabel();
        outcomingFilesScrollPane = new javax.swing.JScrollPane();
        outcomingFilesToolBar = new javax.swing.JToolBar();
        uploadButton = new javax.swing.JButton();
        addToQueueButton = new javax.swing.JButton();
        removeFromQueueButton = new javax.swing.JButton();
        progressPanel = new javax.swing.JPanel();
        pb = new javax.swing.JProgressBar();
        cancelButton = new javax.swing.JButton();

        setLayout(new java.awt.BorderLayout());

        filesSplitPane.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
        // A weight of 0.5 splits extra height equally between the incoming and outgoing halves.
        filesSplitPane.setResizeWeight(0.5);
        incomingFilesPanel.setLayout(new java.awt.BorderLayout());

        incomingLabel.setFont(incomingLabel.getFont().deriveFont(incomingLabel.getFont().getStyle() | java.awt.Font.BOLD));
        incomingLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        ResourceBundle bundle = ResourceBundle.getBundle("avoware/intchat/client/i18n/IntChatClientIntPack");
        incomingLabel.setText(bundle.getString("filespanel_incominglabel")); // NOI18N
        incomingFilesPanel.add(incomingLabel, java.awt.BorderLayout.NORTH);

        incomingFilesPanel.add(incomingFilesScrollPane, java.awt.BorderLayout.CENTER);

        incomingFilesToolBar.setFloatable(false);
        // Rollover toolbars are switched on only when IntChatConstants.isJVMNewerThanJ2SE5 returns
        // true.
        incomingFilesToolBar.setRollover(IntChatConstants.isJVMNewerThanJ2SE5());

        downloadButton.setText(bundle.getString("filespanel_downloadbutton")); // NOI18N
        // Download, delete, upload and remove start disabled. The selection and model listeners in
        // initCustomComponents enable them once rows exist or are selected.
        downloadButton.setEnabled(false);
        downloadButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                downloadButtonActionPerformed(evt);
            }
        });

        incomingFilesToolBar.add(downloadButton);

        deleteButton.setText(bundle.getString("filespanel_deletebutton")); // NOI18N
        deleteButton.setEnabled(false);
        deleteButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                deleteButtonActionPerformed(evt);
            }
        });

        incomingFilesToolBar.add(deleteButton);

        incomingFilesPanel.add(incomingFilesToolBar, java.awt.BorderLayout.SOUTH);

        filesSplitPane.setLeftComponent(incomingFilesPanel);

        outcomingFilesPanel.setLayout(new java.awt.BorderLayout());

        outcomingLabel.setFont(outcomingLabel.getFont().deriveFont(outcomingLabel.getFont().getStyle() | java.awt.Font.BOLD));
        outcomingLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        outcomingLabel.setText(bundle.getString("filespanel_outcominglabel")); // NOI18N
        outcomingFilesPanel.add(outcomingLabel, java.awt.BorderLayout.NORTH);

        outcomingFilesPanel.add(outcomingFilesScrollPane, java.awt.BorderLayout.CENTER);

        outcomingFilesToolBar.setFloatable(false);
        outcomingFilesToolBar.setRollover(IntChatConstants.isJVMNewerThanJ2SE5());

        uploadButton.setText(bundle.getString("filespanel_uploadbutton")); // NOI18N
        uploadButton.setEnabled(false);
        uploadButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                uploadButtonActionPerformed(evt);
            }
        });

        outcomingFilesToolBar.add(uploadButton);

        addToQueueButton.setText(bundle.getString("filespanel_addtoqueuebutton")); // NOI18N
        addToQueueButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addToQueueButtonActionPerformed(evt);
            }
        });

        outcomingFilesToolBar.add(addToQueueButton);

        removeFromQueueButton.setText(bundle.getString("filespanel_removefromqueuebutton")); // NOI18N
        removeFromQueueButton.setEnabled(false);
        removeFromQueueButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                removeFromQueueButtonActionPerformed(evt);
            }
        });

        outcomingFilesToolBar.add(removeFromQueueButton);

        outcomingFilesPanel.add(outcomingFilesToolBar, java.awt.BorderLayout.SOUTH);

        filesSplitPane.setRightComponent(outcomingFilesPanel);

        add(filesSplitPane, java.awt.BorderLayout.CENTER);

        progressPanel.setLayout(new java.awt.BorderLayout());

        // setStringPainted lets the progress listeners show the file path and percentage inside
        // the bar.
        pb.setStringPainted(true);
        progressPanel.add(pb, java.awt.BorderLayout.CENTER);

        cancelButton.setText(bundle.getString("filespanel_cancelbutton")); // NOI18N
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        progressPanel.add(cancelButton, java.awt.BorderLayout.EAST);

        add(progressPanel, java.awt.BorderLayout.SOUTH);

    }

    /**
     * Downloads the first selected incoming row and, after a successful response, calls itself
     * again for the next one. Controls stay locked while the file is fetched. Every path that
     * starts no transfer ends in setControlsState(true), so the panel is never left locked. Popup
     * and button calls pass an event, and the chained call passes null, which is unused.
     */
    private void downloadButtonActionPerformed(java.awt.event.ActionEvent evt) {
        if (incomingFilesTable.getSelectedRowCount() > 0) {
            setControlsState(false);
            final int row = incomingFilesTable.getSelectedRow();
            final IC_FILES_TableModel ftm = (IC_FILES_TableModel) incomingFilesTable.getModel();
            final long id = ftm.getID(row);
            // Only rows with an ID of zero or more are downloaded; other rows only get the controls
            // back.
            if (id > -1) {
                // The file name is in column 1 in both incoming layouts, with or without the size
                // column, so this index needs no permission check.
                String filename = incomingFilesTable.getValueAt(row, 1).toString();
                // A null lastIncomingFolder makes JFileChooser open in its default directory. The
                // proposed name joins that directory with the file name from the row.
                final JFileChooser fc = new JFileChooser(lastIncomingFolder);
                fc.setAcceptAllFileFilterUsed(true);
                fc.setSelectedFile(new File(fc.getCurrentDirectory().getAbsolutePath() +
                        System.getProperty("file.separator") + filename));
                File saveAs = null;
                final ResourceBundle bundle = ResourceBundle.getBundle("avoware/intchat/client/i18n/IntChatClientIntPack");
                // The save dialog reappears when the user declines to overwrite or the old file
                // cannot be deleted. Cancelling the dialog leaves the loop and falls through to
                // restore the controls.
                while (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                    saveAs = fc.getSelectedFile();
                    if (saveAs.exists() && JOptionPane.showConfirmDialog(this,
                            bundle.getString("filetransmissiondialog_overwritequestion"),
                            "Internal Chat Client", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                        continue;
                    }
                    // An existing target is deleted before the transfer starts. If deletion fails,
                    // an error shows and the user picks again.
                    if (!saveAs.exists() || saveAs.delete()) {
                        final File f = saveAs;
                        progressPanel.setVisible(true);
                        // The returned task is kept in currentTask so cancelButtonActionPerformed
                        // can stop it, and the response handler reads it to learn whether the
                        // transfer was cancelled.
                        currentTask = _platform.getFile(f, id, new ProgressEventListener() {
                            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                                if (evt instanceof ProgressEvent) {
                                    ProgressMonitor pm = (ProgressMonitor) evt.getSource();
                                    int value = pm.getNormalizedProgress();
                                    // A normalized progress of -1 means the total is unknown, so
                                    // the bar switches to indeterminate mode. The mode is changed
                                    // only when it differs from the current one. With a known
                                    // value such as 40, the text reads "<path> - 40%".
                                    if (value == -1 && !pb.isIndeterminate()) {
                                        pb.setIndeterminate(true);
                                    } else if (value != -1 && pb.isIndeterminate()) {
                                        pb.setIndeterminate(false);
                                    }
                                    if (pb.isIndeterminate()) {
                                        pb.setString(f.getAbsolutePath());
                                    } else {
                                        pb.setString(f.getAbsolutePath() + " - " + value + '%');
                                    }
                                    pb.setValue(value);
                                }
                            }
                        }, new ResponseHandler() {
                            public void handleResponse(RequestEntity requestEntity, Response response) {
                                // isCancelled is read before currentTask is cleared, because
                                // cancel and failure both keep the row and only restore the
                                // controls.
                                boolean isCancelled = currentTask.isCancelled();
                                currentTask = null;
                                progressPanel.setVisible(false);
                                if (!isCancelled && response.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                    // Only a cancelled-free HTTP 200 removes the downloaded row.
                                    // The recursive call then fetches the next still-selected row,
                                    // if any.
                                    ftm.removeRow(row);
                                    if (rememberLastFolder) {
                                        // The folder of the saved file is stored locally and sent
                                        // to the platform under the per-type key. This happens
                                        // only when rememberLastFolder is set, and the null
                                        // handler ignores the reply.
                                        lastIncomingFolder = f.getParentFile().getAbsolutePath();
                                        _platform.setParameter(new IntChatParameter(FILES_DEFAULT_INCOMING_FOLDER, lastIncomingFolder), null);
                                    }
                                    downloadButtonActionPerformed(null);
                                } else {
                                    setControlsState(true);
                                }
                            }
                        });
                        // Returning here skips the final setControlsState(true). The controls stay
                        // disabled until the response handler runs.
                        return;
                    } else {
                        JOptionPane.showMessageDialog(this,
                                bundle.getString("filetransmissiondialog_cannotsave"),
                                "Internal Chat Client", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
            setControlsState(true);
        } else {
            setControlsState(true);
        }
    }

    /**
     * After confirmation, every selected incoming row is removed locally and its ID collected into
     * a comma-separated list. That list goes to the server in one unsubscribe message.
     */
    private void deleteButtonActionPerformed(java.awt.event.ActionEvent evt) {
        if (incomingFilesTable.getSelectedRowCount() > 0 &&
                JOptionPane.showConfirmDialog(this,
                ResourceBundle.getBundle("avoware/intchat/client/i18n/IntChatClientIntPack").getString("filespanel_deletequestion"),
                "Internal Chat Client", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            StringBuilder idString = new StringBuilder();
            IC_FILES_TableModel ftm = (IC_FILES_TableModel) incomingFilesTable.getModel();
            // removeRow shrinks the selection, so the loop ends once no selected row is left. Rows
            // with IDs 7 and 9 selected produce "7,9".
            while (incomingFilesTable.getSelectedRowCount() > 0) {
                if (idString.length() > 0) {
                    idString.append(',');
                }
                int row = incomingFilesTable.getSelectedRow();
                idString.append(Long.toString(ftm.getID(row)));
                ftm.removeRow(row);
            }
            try {
                // Posting failures are only printed. The rows are already gone from the table at
                // that point and are not restored.
                _platform.postMessage(new IntChatMessage(true,
                        IntChatConstants.CLI_SRV_UNSUBSCRIBE_FILES, null, idString.toString()), null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the whole outgoing queue to the users currently selected on the platform. With no
     * selection, an error message shows and nothing is sent.
     */
    private void uploadButtonActionPerformed(java.awt.event.ActionEvent evt) {
        int[] to = _platform.getSelectedUsers();

        if (to == null || to.length == 0) {
            JOptionPane.showMessageDialog(this,
                    ResourceBundle.getBundle("avoware/intchat/client/i18n/IntChatClientIntPack").getString("intchatmainframe_recipientrequired"),
                    "Internal Chat Client", JOptionPane.ERROR_MESSAGE);
            return;
        }
        StringBuffer idString = new StringBuffer();
        // Recipients are joined with commas, so users 3 and 5 give "3,5". The same string is
        // reused for every file in the queue.
        for (int i = 0; i < to.length; ++i) {
            if (idString.length() > 0) {
                idString.append(',');
            }
            idString.append(to[i]);
        }
        final String recipientIDs = idString.toString();
        idString = null;
        upload(recipientIDs);
    }

    /**
     * Adds the chosen files to the outgoing queue, starting in the folder of the last queued file.
     * Entries that are not regular files are skipped. Zero-length files are refused with a message
     * naming each one.
     */
    private void addToQueueButtonActionPerformed(java.awt.event.ActionEvent evt) {
        final JFileChooser fc = new JFileChooser(lastOutcomingFolder);
        fc.setAcceptAllFileFilterUsed(true);
        fc.setMultiSelectionEnabled(true);
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File[] files = fc.getSelectedFiles();
            for (int i = 0; i < files.length; ++i) {
                if (files[i].isFile()) {
                    if (files[i].length() == 0) {
                        JOptionPane.showMessageDialog(this,
                                ResourceBundle.getBundle("avoware/intchat/client/i18n/IntChatClientIntPack")
                                .getString("intchatmainframe_zerofilelength") + files[i].getName(),
                                "Internal Chat Client", JOptionPane.ERROR_MESSAGE);
                    } else {
                        ((IC_FILES_TableModel) outcomingFilesTable.getModel()).addRow(new Object[]{files[i].getAbsolutePath(), new Long(files[i].length()), new Long(0)});
                        // The parent folder is remembered only for this session and is not sent to
                        // the platform, unlike the incoming folder.
                        lastOutcomingFolder = files[i].getParentFile().getAbsolutePath();
                    }
                }
            }
        }
    }

    /**
     * Only asks for confirmation when a transfer is running. The cancel takes effect through the
     * response handler, which sees isCancelled and keeps the row.
     */
    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
        if (currentTask != null) {
            if (JOptionPane.showConfirmDialog(this,
                    ResourceBundle.getBundle("avoware/intchat/client/i18n/IntChatClientIntPack")
                    .getString("filetransmissiondialog_cancelquestion"),
                    "Internal Chat Client",
                    JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                currentTask.cancel();
            }
        }
    }

    /**
     * Removes selected rows until the selection is empty, because each removal shifts the
     * remaining indices. The table model listener then updates the upload button from the new row
     * count.
     */
    private void removeFromQueueButtonActionPerformed(java.awt.event.ActionEvent evt) {
        while (outcomingFilesTable.getSelectedRowCount() > 0) {
            ((IC_FILES_TableModel) outcomingFilesTable.getModel()).removeRow(outcomingFilesTable.getSelectedRow());
        }
        removeFromQueueButton.setEnabled(false);
    }

    /**
     * Creates both tables, their models, listeners, renderers and popup menus. The incoming column
     * set is picked from the owner's permission: read access gives four columns without size, and
     * anything else gives five with size at index 2. receiveMessage and setIncomingColumns depend
     * on the same layouts.
     */
    private void initCustomComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("avoware/intchat/client/i18n/IntChatClientIntPack");
        IC_FILES_TableModel ftm;
        incomingFilesTable = new JTable();
        if(_messageType.getPermission(_platform.getApplicationOwner()).equals(
                IntChatConstants.PermissionType.IC_READ)) {
            ftm = new IC_FILES_TableModel(new String[]{
                    bundle.getString("filespanel_sentcolumn"),
                    bundle.getString("filespanel_namecolumn"),
                    bundle.getString("filespanel_sendercolumn"),
                    bundle.getString("filespanel_recipientscolumn")});
        } else {
            ftm = new IC_FILES_TableModel(new String[]{
                    bundle.getString("filespanel_sentcolumn"),
                    bundle.getString("filespanel_namecolumn"),
                    bundle.getString("filespanel_sizecolumn"),
                    bundle.getString("filespanel_sendercolumn"),
                    bundle.getString("filespanel_recipientscolumn")});
        }
        incomingFilesTable.setModel(ftm);
        incomingFilesTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Adjusting events during a drag are ignored, so the buttons are updated once the
                // selection settles.
                if (e.getValueIsAdjusting()) {
                    return;
                }
                ListSelectionModel lsm = (ListSelectionModel) e.getSource();
                deleteButton.setEnabled(!lsm.isSelectionEmpty());
                downloadButton.setEnabled(!lsm.isSelectionEmpty());
            }
        });
        incomingFilesTable.setDefaultRenderer(Number.class, new IntegerRenderer());
        incomingFilesTable.setDefaultRenderer(Timestamp.class, new DateRenderer());
        // Removes the editor used for Object cells, so the table offers no text editing of them.
        incomingFilesTable.setDefaultEditor(Object.class, null);
        // Double clicks open the file details window through FileDetailsListener.
        incomingFilesTable.addMouseListener(new FileDetailsListener());
        incomingFilesScrollPane.setViewportView(incomingFilesTable);

        JPopupMenu popup = new JPopupMenu();
        // One listener serves both popups. Before showing, it enables every item only if the
        // invoking table has a selected row and is itself enabled. setControlsState disables the
        // tables during a transfer, so popup actions are blocked then as well.
        PopupMenuListener pml = new PopupMenuListener() {
            public void popupMenuCanceled(PopupMenuEvent e) {
                // no implementation
            }

            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                JPopupMenu popup = (JPopupMenu) e.getSource();
                JTable table = (JTable) popup.getInvoker();
                boolean rowSelected = table.getSelectedRowCount() > 0;
                for (int i = 0; i < popup.getComponentCount(); ++i) {
                    popup.getComponent(i).setEnabled(rowSelected && table.isEnabled());
                }
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                // no implementation
            }
        };
        JMenuItem menuItem = new JMenuItem(bundle.getString("filespanel_downloadmenuitem"));
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                downloadButtonActionPerformed(e);
            }
        });
        popup.add(menuItem);
        menuItem = new JMenuItem(bundle.getString("filespanel_deletemenuitem"));
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                deleteButtonActionPerformed(e);
            }
        });
        popup.add(menuItem);
        popup.add(new JPopupMenu.Separator());
        menuItem = new JMenuItem(bundle.getString("filespanel_filedetailsmenuitem"));
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                getFileDetails();
            }
        });
        popup.add(menuItem);
        popup.addPopupMenuListener(pml);
        incomingFilesTable.setComponentPopupMenu(popup);

        outcomingFilesTable = new JTable();
        outcomingFilesTable.setModel(new IC_FILES_TableModel(new String[]{
                    bundle.getString("filespanel_namecolumn"),
                    bundle.getString("filespanel_sizecolumn")}));
        outcomingFilesTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (e.getValueIsAdjusting()) {
                    return;
                }
                ListSelectionModel lsm = (ListSelectionModel) e.getSource();
                removeFromQueueButton.setEnabled(!lsm.isSelectionEmpty());
            }
        });
        // Only insertions and deletions change the row count, so updates are ignored. The upload
        // button is enabled whenever at least one file is queued.
        outcomingFilesTable.getModel().addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                if (e.getType() == TableModelEvent.INSERT || e.getType() == TableModelEvent.DELETE) {
                    uploadButton.setEnabled(outcomingFilesTable.getRowCount() > 0);
                }
            }
        });
        outcomingFilesTable.setDefaultRenderer(Number.class, new IntegerRenderer());
        outcomingFilesTable.setDefaultEditor(Object.class, null);
        outcomingFilesScrollPane.setViewportView(outcomingFilesTable);

        popup = new JPopupMenu();
        menuItem = new JMenuItem(bundle.getString("filespanel_removefromqueuemenuitem"));
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                removeFromQueueButtonActionPerformed(e);
            }
        });
        popup.add(menuItem);
        popup.addPopupMenuListener(pml);
        outcomingFilesTable.setComponentPopupMenu(popup);

        // The progress panel appears only while a transfer runs. The transfer methods show it and
        // the response handlers hide it again.
        progressPanel.setVisible(false);
    }

    @Override
    protected final void onMessageTypeChange() {
        // The permission is re-read each time this runs, so the panel and the incoming columns
        // follow the current permission.
        IntChatConstants.PermissionType permission =
                _messageType.getPermission(_platform.getApplicationOwner());
        // Read access hides the outgoing queue, and write access shows it. Any other permission
        // hides the whole template. The incoming columns follow the permission as well, because
        // receiveMessage builds its rows from the current permission.
        if (permission.equals(IntChatConstants.PermissionType.IC_READ)) {
            outcomingFilesPanel.setVisible(false);
        } else if (permission.equals(IntChatConstants.PermissionType.IC_WRITE)) {
            outcomingFilesPanel.setVisible(true);
        } else {
            setVisible(false);
        }
        setIncomingColumns(!permission.equals(IntChatConstants.PermissionType.IC_READ));
    }

    /**
     * Adds or drops the size column of the incoming table, keeping its rows. A size that was not
     * shown before stays empty.
     */
    private void setIncomingColumns(boolean sizeColumn) {
        // The table is rebuilt only when its shape differs from the request. Five columns mean the
        // size column is present, so asking for size on a five-column model does nothing.
        IC_FILES_TableModel ftm = (IC_FILES_TableModel) incomingFilesTable.getModel();
        int columns = ftm.getColumnCount();
        if ((columns == 5) == sizeColumn) {
            return;
        }
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < columns; ++i) {
            names.add(ftm.getColumnName(i));
        }
        // The size sits at column 2, between the file name and the sender.
        if (sizeColumn) {
            // Going from [Sent, Name, Sender, Recipients] with sizeColumn true gives [Sent, Name,
            // Size, Sender, Recipients]. Dropping the size removes the same index.
            names.add(2, ResourceBundle.getBundle("avoware/intchat/client/i18n/IntChatClientIntPack").getString("filespanel_sizecolumn"));
        } else {
            names.remove(2);
        }
        IC_FILES_TableModel newFtm = new IC_FILES_TableModel(names.toArray(new String[names.size()]));
        for (int row = 0; row < ftm.getRowCount(); ++row) {
            ArrayList<Object> rowData = new ArrayList<Object>();
            for (int i = 0; i < columns; ++i) {
                rowData.add(ftm.getValueAt(row, i));
            }
            if (sizeColumn) {
                // Each row is copied with null inserted or the value removed at index 2. Its ID is
                // then appended as the trailing element, so downloads and deletes still find the
                // right file after the switch.
                rowData.add(2, null);
            } else {
                rowData.remove(2);
            }
            rowData.add(new Long(ftm.getID(row)));
            newFtm.addRow(rowData.toArray());
        }
        // Setting a new model clears the current selection, and the selection listener then
        // disables download and delete.
        incomingFilesTable.setModel(newFtm);
    }

    /**
     * Disabling locks every control. Re-enabling does not turn every button on: each button is
     * restored from the current state, such as download only with a selected incoming row and
     * upload only with queued files.
     */
    private void setControlsState(boolean state) {
        incomingLabel.setEnabled(state);
        outcomingLabel.setEnabled(state);
        incomingFilesTable.setEnabled(state);
        outcomingFilesTable.setEnabled(state);
        addToQueueButton.setEnabled(state);
        if (state) {
            downloadButton.setEnabled(incomingFilesTable.getSelectedRowCount() > 0);
            deleteButton.setEnabled(incomingFilesTable.getSelectedRowCount() > 0);
            uploadButton.setEnabled(outcomingFilesTable.getRowCount() > 0);
            removeFromQueueButton.setEnabled(outcomingFilesTable.getSelectedRowCount() > 0);
        } else {
            downloadButton.setEnabled(state);
            deleteButton.setEnabled(state);
            uploadButton.setEnabled(state);
            removeFromQueueButton.setEnabled(state);
        }
    }

    /**
     * Always sends the first queued row. On a successful response it removes that row and calls
     * itself again, so the queue drains in order until it is empty. An empty queue restores the
     * controls. A cancel or a non-200 reply stops the chain and keeps the unsent files queued.
     */
    private void upload(final String recipientIDs) {
        if (outcomingFilesTable.getRowCount() > 0) {
            setControlsState(false);
            // Column 0 of the outgoing table holds the absolute path stored by
            // addToQueueButtonActionPerformed.
            final File f = new File((String) outcomingFilesTable.getModel().getValueAt(0, 0));
            progressPanel.setVisible(true);
            currentTask = _platform.postFile(f,
                    recipientIDs, new ProgressEventListener() {
                        public void propertyChange(java.beans.PropertyChangeEvent evt) {
                            if (evt instanceof ProgressEvent) {
                                ProgressMonitor pm = (ProgressMonitor) evt.getSource();
                                int value = pm.getNormalizedProgress();
                                if (value == -1 && !pb.isIndeterminate()) {
                                    pb.setIndeterminate(true);
                                } else if (value != -1 && pb.isIndeterminate()) {
                                    pb.setIndeterminate(false);
                                }
                                if (pb.isIndeterminate()) {
                                    pb.setString(f.getAbsolutePath());
                                } else {
                                    pb.setString(f.getAbsolutePath() + " - " + value + '%');
                                }
                                pb.setValue(value);
                            }
                        }
                    }, new ResponseHandler() {
                        public void handleResponse(RequestEntity requestEntity, Response response) {
                            // The cancel flag is captured before currentTask is cleared, matching
                            // the download handler.
                            boolean isCancelled = currentTask.isCancelled();
                            currentTask = null;
                            progressPanel.setVisible(false);
                            if (!isCancelled && response.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                ((IC_FILES_TableModel) outcomingFilesTable.getModel()).removeRow(0);
                                upload(recipientIDs);
                            } else {
                                setControlsState(true);
                            }
                        }
                    });
        } else {
            setControlsState(true);
        }
    }

    @Override
    public void receiveMessage(IntChatMessage icm) {
        // A row is appended for each received message, shaped to the current permission. Owners
        // without read-only access get the size, taken by parsing the body text as a number. The
        // message ID always goes last, where the table model keeps it.
        if(!_messageType.getPermission(_platform.getApplicationOwner()).equals(
                IntChatConstants.PermissionType.IC_READ)) {
            ((IC_FILES_TableModel) incomingFilesTable.getModel()).addRow(new Object[]{
                        icm.getDate(),
                        icm.getHeadText(),
                        new Long(icm.getBodyText()),
                        _platform.getUsername(icm.getFrom()),
                        _platform.getUsernames(icm.getTo()),
                        new Long(icm.getID())});
        } else {
            ((IC_FILES_TableModel) incomingFilesTable.getModel()).addRow(new Object[]{
                        icm.getDate(),
                        icm.getHeadText(),
                        _platform.getUsername(icm.getFrom()),
                        _platform.getUsernames(icm.getTo()),
                        new Long(icm.getID())});
        }
    }

    /**
     * Opens a 560 by 320 browser dialog for the first selected incoming row, with its ID passed as
     * the "id" query parameter of the FileDetails URL. The dialog is owned by the window holding
     * this panel when that window is a Dialog or a Frame. Otherwise no window opens. URL errors
     * are only printed.
     */
    private void getFileDetails() {
        if (incomingFilesTable.getSelectedRowCount() > 0) {
            try {
                HashMap<String, String> queryParameters = new HashMap<String, String>();
                queryParameters.put("id", Long.toString(((IC_FILES_TableModel)
                        incomingFilesTable.getModel()).getID(incomingFilesTable.getSelectedRow())));
                URL url = HttpClient.getURL("FileDetails", queryParameters);
                Container container;
                int width = 560, height = 320;
                container = getRootPane().getParent();
                if (container instanceof Dialog) {
                    new IntChatBrowserDialog((Dialog) container, url, width, height);
                } else if (container instanceof Frame) {
                    new IntChatBrowserDialog((Frame) container, url, width, height);
                }
                Runtime.getRuntime().gc();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    /**
     * Read once from a system property. Only the text "true", in any letter case, switches
     * remembering on, and any other value or a missing property leaves it off.
     */
    static final boolean DEFAULT_REMEMBER_LAST_FOLDER =
            Boolean.parseBoolean(System.getProperty("intchatclient.IC_FILES.DEFAULT_REMEMBER_LAST_FOLDER", "false"));

    /**
     * Attached to the incoming table so a double click on a row shows that file's details.
     */
    private class FileDetailsListener extends MouseAdapter {
        @Override
        public void mousePressed(MouseEvent e) {
            maybeShowDetails(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            maybeShowDetails(e);
        }

        private void maybeShowDetails(MouseEvent e) {
            // The details window opens only on the press that completes a double click; the release
            // of that click has the same count and would open a second one.
            if (e.getID() == MouseEvent.MOUSE_PRESSED && e.getClickCount() == 2) {
                getFileDetails();
            }
        }
    }

    @Override
    public MessageTypeHistoryTemplate getHistoryTemplate() {
        // Each call returns a new history template bound to this panel.
        return new IC_FILES_History(this);
    }

    @Override
    public boolean hasSettingsDialog() {
        return true;
    }

    @Override
    protected MessageTypeSettingsDialog getMessageTypeSettingsDialog(
            IntChatParameterList list) {
        // The dialog is owned by the platform frame, and the list passed in fills its fields.
        return new IC_FILES_SettingsDialog(_platform.getFrame(), list);
    }

    /**
     * Settings dialog with a text field for the default download folder and a check box for
     * remembering the last folder. It reads both values from the given list and returns them under
     * the same per-type keys.
     */
    private class IC_FILES_SettingsDialog extends MessageTypeSettingsDialog {
        public IC_FILES_SettingsDialog(java.awt.Frame parent, IntChatParameterList paramList) {
            super(parent, paramList);
        }

        @Override
        protected void createUI(JPanel container, IntChatParameterList paramList) {
            JPanel generalMainPanel = new JPanel();
            JPanel filesPanel = new JPanel();
            rememberCheckBox = new JCheckBox();
            JPanel folderPathPanel = new JPanel();
            folderTextField = new JTextField();
            JButton browseButton = new JButton();

            // The settings dialog reads its texts from this template's own bundle, not from the
            // client bundle used by the panel.
            ResourceBundle bundle = ResourceBundle.getBundle("velsavo/intchat/client/templates/IC_FILES/i18n/IC_FILES");
            setTitle(bundle.getString("velsavo.intchat.client.templates.IC_FILES.IC_FILES_SettingsDialog.TITLE"));

            container.setLayout(new BorderLayout());

            generalMainPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
            generalMainPanel.setLayout(new BorderLayout());

            filesPanel.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createTitledBorder(bundle.getString("velsavo.intchat.client.templates.IC_FILES.IC_FILES_SettingsDialog.filesPanel")),
                    BorderFactory.createEmptyBorder(8, 8, 8, 8)));
            filesPanel.setLayout(new BorderLayout());

            rememberCheckBox.setText(bundle.getString("velsavo.intchat.client.templates.IC_FILES.IC_FILES_SettingsDialog.rememberCheckBox"));
            rememberCheckBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
            rememberCheckBox.setMargin(new Insets(0, 0, 0, 0));
            filesPanel.add(rememberCheckBox, BorderLayout.SOUTH);

            folderPathPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 4, 0));
            folderPathPanel.setLayout(new BorderLayout());

            folderTextField.setPreferredSize(new Dimension(300, 10));
            folderPathPanel.add(folderTextField, BorderLayout.CENTER);

            browseButton.setText(bundle.getString("velsavo.intchat.client.templates.IC_FILES.IC_FILES_SettingsDialog.browseButton"));
            browseButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    // The chooser starts at the folder typed in the field and accepts directories
                    // only. Approving it replaces the field text with the chosen absolute path.
                    JFileChooser chooser = new JFileChooser(folderTextField.getText());
                    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                    if(chooser.showOpenDialog(IC_FILES.this) == JFileChooser.APPROVE_OPTION) {
                        folderTextField.setText(chooser.getSelectedFile().getAbsolutePath());
                    }
                }
            });
            folderPathPanel.add(browseButton, BorderLayout.EAST);

            filesPanel.add(folderPathPanel, BorderLayout.CENTER);

            generalMainPanel.add(filesPanel, BorderLayout.CENTER);

            container.add(generalMainPanel, BorderLayout.CENTER);
            // Both parameters are read by the per-type keys. The check box shows true only when
            // the stored value parses as true.
            folderTextField.setText(paramList.getParameter(FILES_DEFAULT_INCOMING_FOLDER).getValue());
            rememberCheckBox.setSelected(Boolean.parseBoolean(paramList.getParameter(FILES_REMEMBER_LAST_FOLDER).getValue()));
        }

        @Override
        public IntChatParameterList getNewSettings() {
            // A fresh list is built from the fields on each call. The check box becomes "true" or
            // "false".
            IntChatParameterList list = new IntChatParameterList();
            list.addParameter(new IntChatParameter(FILES_DEFAULT_INCOMING_FOLDER, folderTextField.getText()));
            list.addParameter(new IntChatParameter(FILES_REMEMBER_LAST_FOLDER, Boolean.toString(rememberCheckBox.isSelected())));
            return list;
        }

        private JTextField folderTextField;
        private JCheckBox rememberCheckBox;
    }

    /**
     * Reports the current settings under the per-type keys. A null folder is sent as an empty
     * string, and the constructor uses this list to request the stored values.
     */
    @Override
    protected final IntChatParameterList getMessageTypeSettings() {
        IntChatParameterList paramList = new IntChatParameterList();
        IntChatParameter param = new IntChatParameter(FILES_DEFAULT_INCOMING_FOLDER);
        if (lastIncomingFolder != null) {
            param.setValue(lastIncomingFolder);
        } else {
            param.setValue("");
        }
        paramList.addParameter(param);
        paramList.addParameter(new IntChatParameter(FILES_REMEMBER_LAST_FOLDER, Boolean.toString(rememberLastFolder)));
        return paramList;
    }

    @Override
    protected void applyNewSettings(IntChatParameterList list) {
        // A missing or empty parameter keeps the current value. An empty stored folder therefore
        // leaves lastIncomingFolder as it is, and remembering is changed only by a non-empty
        // value. Any exception is printed and the rest of the list is skipped.
        try {
            IntChatParameter param = list.getParameter(FILES_DEFAULT_INCOMING_FOLDER);
            if (param != null) {
                String paramValue = param.getValue();
                if (paramValue != null && paramValue.length() != 0) {
                    lastIncomingFolder = paramValue;
                }
            }
            param = list.getParameter(FILES_REMEMBER_LAST_FOLDER);
            if (param != null) {
                String paramValue = param.getValue();
                if (paramValue != null && paramValue.length() != 0) {
                    rememberLastFolder = Boolean.parseBoolean(paramValue);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public JMenuItem getPopupMenu() {
        ResourceBundle bundle = ResourceBundle.getBundle("velsavo/intchat/client/templates/IC_FILES/i18n/IC_FILES");
        // The submenu label joins the message type name and the localized text with ": ".
        JMenu item = new JMenu(_messageType.getTypeName() + ": " + bundle.getString("velsavo.intchat.client.templates.IC_FILES.popupMenuItem"));

        JMenuItem child = new JMenuItem(bundle.getString(
                "velsavo.intchat.client.templates.IC_FILES.addToQueueMenuItem"));
        child.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addToQueueButtonActionPerformed(e);
            }
        });
        item.add(child);
        child = new JMenuItem(bundle.getString(
                "velsavo.intchat.client.templates.IC_FILES.sendImmediatelyMenuItem"));
        child.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Queues files first and then starts the upload. The whole queue is sent,
                // including files queued earlier, and it is sent even if the chooser was
                // cancelled.
                addToQueueButtonActionPerformed(e);
                uploadButtonActionPerformed(e);
            }
        });
        item.add(child);
        return item;
    }

    @Override
    public DoubleClickActionResult makeDoubleClickAction() {
        // A double click only opens the chooser to queue files and always reports DONE.
        addToQueueButtonActionPerformed(null);
        return DoubleClickActionResult.DONE;
    }

    @Override
    public void updateUI() {
        // Popup menus that are not showing are outside the component tree, so a look-and-feel
        // change must reach them explicitly. The null checks cover calls made before
        // initCustomComponents has created the tables.
        super.updateUI();
        if (incomingFilesTable != null && incomingFilesTable.getComponentPopupMenu() != null) {
            SwingUtilities.updateComponentTreeUI(incomingFilesTable.getComponentPopupMenu());
        }
        if (outcomingFilesTable != null && outcomingFilesTable.getComponentPopupMenu() != null) {
            SwingUtilities.updateComponentTreeUI(outcomingFilesTable.getComponentPopupMenu());
        }
    }

    // Variables declaration
    private javax.swing.JButton addToQueueButton;
    private javax.swing.JButton cancelButton;
    private javax.swing.JButton deleteButton;
    private javax.swing.JButton downloadButton;
    private javax.swing.JSplitPane filesSplitPane;
    private javax.swing.JPanel incomingFilesPanel;
    private javax.swing.JScrollPane incomingFilesScrollPane;
    private javax.swing.JToolBar incomingFilesToolBar;
    private javax.swing.JLabel incomingLabel;
    private javax.swing.JPanel outcomingFilesPanel;
    private javax.swing.JScrollPane outcomingFilesScrollPane;
    private javax.swing.JToolBar outcomingFilesToolBar;
    private javax.swing.JLabel outcomingLabel;
    private javax.swing.JProgressBar pb;
    private javax.swing.JPanel progressPanel;
    private javax.swing.JButton removeFromQueueButton;
    private javax.swing.JButton uploadButton;
    private javax.swing.JTable incomingFilesTable;
    private javax.swing.JTable outcomingFilesTable;
    // End of variables declaration

    Cancelable currentTask = null;
    /**
     * Base parameter key for the default download folder. The constructor appends the message type
     * ID before any settings are read or written.
     */
    private String FILES_DEFAULT_INCOMING_FOLDER = "2ce39da2-063c-41d5-8ff6-047b9a974665";
    /**
     * Base parameter key for the remember-last-folder flag, suffixed with the message type ID in
     * the same way.
     */
    private String FILES_REMEMBER_LAST_FOLDER = "375d7c91-7b1b-4464-9f29-c887c920c4c8";
    /**
     * Starting folder for the save dialog. It is set by applyNewSettings and by successful
     * downloads when remembering is on.
     */
    private String lastIncomingFolder = null;
    private String lastOutcomingFolder = null;
    /**
     * Starts from the system property default until the platform's stored setting arrives through
     * applyNewSettings.
     */
    private boolean rememberLastFolder = DEFAULT_REMEMBER_LAST_FOLDER;
}
