package velsavo.intchat.client.api;

import velsavo.intchat.shared.xml.IntChatParameterList;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * A template for a message type settings dialog. Usually this dialog is required for a message type configuration.
 * <p>
 * Note that to make a part of this settings dialog you should always override <code>createUI</code> method and you should always
 * update settings using this method. 
 * 
 * @see JDialog
 */
public abstract class MessageTypeSettingsDialog extends JDialog
{
  /** Constant signalizing the Settings Dialog is exitted by Cancel */
  public static final int RET_CANCEL = 0;
  /** Constant signalizing the Settings Dialog is exitted by OK */
  public static final int RET_OK = 1;

  /**
   * Constructs a new Message Type Settings Dialog and displays it at the center of the message type dialog.
   * Be sure that <b>you always override</b> <code>createUI</code> method to display some useful information to user.
   * <p>
   * Additionally, this class automatically realizes getting configuration from user and passing it the message type.
   * So overriding it can't be told as <b>overriding</b>, but <b>realizing</b> template. The most important methods to override is
   * (listed in approximate order of overriding necessity):
   * <ul>
   * <li><code>createUI</code>
   * <li><code>getNewSettings</code>
   * <li><code>getMessageTypeSettingsDialog</code>
   * <li><code>applyNewSettings</code>
   * </ul>
   * 
   * To note, Settings Dialog has public <code>getReturnStatus</code> to signalize if returning
   * was through OK or Cancel buttons.
   * 
   * @param parent The message type dialog to set the settings
   * @param paramList The <code>IntChatParameterList</code> to show current settings on the dialog panel
   */
  public MessageTypeSettingsDialog(Frame parent, IntChatParameterList paramList)
  {
    // Modal, so setVisible(true) at the end of this constructor blocks until OK or Cancel closes
    // the dialog.
    super(parent, true);
    
    // Without layout one cannot set the panel...
    getContentPane().setLayout(new BorderLayout());
    
    // Currently we want to have non-resizable dialog window
    setResizable(false);
    
    // Both button labels come from this bundle; a missing key throws MissingResourceException
    // during construction.
    ResourceBundle bundle = ResourceBundle.getBundle("avoware/intchat/client/i18n/IntChatClientIntPack");
    
    JPanel buttonsPanel = new JPanel();
    buttonsPanel.setBorder(BorderFactory.createEmptyBorder(4, 8, 8, 8));
    buttonsPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));
    
    
    JPanel buttonsSubPanel = new JPanel();
    buttonsSubPanel.setLayout(new BorderLayout(4, 0));
    
    JButton cancelButton = new JButton();
    cancelButton.setText(bundle.getString("messagetypesettingsdialog_cancelbutton"));
    cancelButton.addActionListener(new ActionListener()
    {
      @Override public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        // returnStatus is assigned before the dialog is hidden, so the blocked constructor sees
        // the final value once it returns.
        returnStatus = RET_CANCEL;
        setVisible(false);
        dispose();
      }
    });
    // OK is placed WEST and Cancel EAST, so OK sits to the left.
    buttonsSubPanel.add(cancelButton, BorderLayout.EAST);
    
    JButton okButton = new JButton();
    okButton.setText(bundle.getString("messagetypesettingsdialog_okbutton"));
    okButton.addActionListener(new ActionListener()
    {
      @Override public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        returnStatus = RET_OK;
        setVisible(false);
        dispose();
      }
    });
    buttonsSubPanel.add(okButton, BorderLayout.WEST);
    
    buttonsPanel.add(buttonsSubPanel);
    
    getContentPane().add(buttonsPanel, BorderLayout.SOUTH);
    
    JPanel containerPanel = new JPanel();
    getContentPane().add(containerPanel, BorderLayout.CENTER);
    
    // createUI runs inside the superclass constructor, before subclass field initializers have
    // run, so it must not rely on subclass fields.
    createUI(containerPanel, paramList);

    // Pack after createUI so the size fits the plugin's components.
    pack();
    setLocationRelativeTo(parent);
    // Blocks here until the dialog is closed; when the constructor returns, the user has already
    // answered.
    setVisible(true);
  }

  /** 
   * Returns value signalizing settings have been edited and OK was click to apply new settings. 
   *  
   * @return <code>RET_OK</code> if OK was clicked to apply new settings, <code>RET_CANCEL</code> otherwise
   */
  public int getReturnStatus()
  {
    // Stays RET_CANCEL if the window is closed other than through the two buttons.
    return returnStatus;
  }
  
  /**
   * The method to get new settings from configuration dialog.
   * See <code>getMessageTypeSettings</code> in <code>MessageTypeTemplate</code> for more additional explanation.
   * 
   * @return New configuration displayed in configuration dialog
   *
   * @see velsavo.intchat.client.api.MessageTypeTemplate
   */
  public abstract IntChatParameterList getNewSettings();
  
  /**
   * Your plugin settings dialog should override this method. It is invoked INSIDE the constructor.
   * 
   * @param c The container to place UI components on
   * @param paramList The current settings to show them for user
   */
  protected abstract void createUI(JPanel c, IntChatParameterList paramList);
  
  /** A flag which stores status after closing the dialog window - RET_OK when user approved settings. */
  private int returnStatus = RET_CANCEL;
}
