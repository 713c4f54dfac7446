/*
 * Builds a popup menu of Cut, Copy and Paste items, each driven by a standard DefaultEditorKit
 * text action and labelled from the client resource bundle, and installs it on text components. On
 * every mouse press inside an assigned component, the menu's items are enabled or disabled by
 * position: 0 is cut, 1 is copy and 2 is paste. The order of the add calls in the constructor must
 * therefore match those indices.
 */
package velsavo.intchat.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.JTextComponent;

public class IntChatCutCopyPastePopupMenu
  extends JPopupMenu
{
  
  /** Creates a new instance of IntChatCutCopyPastePopupMenu */
  public IntChatCutCopyPastePopupMenu() {
    
    super();
    
    ResourceBundle bundle =
     ResourceBundle.getBundle("avoware/intchat/client/i18n/IntChatClientIntPack");
    
    // The editor-kit actions work on a text component found when the item fires rather than on a
    // fixed one, so one menu instance can be shared by several components.
    JMenuItem menuItem = new JMenuItem(new DefaultEditorKit.CutAction());
    // Only the visible text is replaced; the action behind the item stays the same.
    menuItem.setText(bundle.getString("_cut"));
    this.add(menuItem);
    
    menuItem = new JMenuItem(new DefaultEditorKit.CopyAction());
    menuItem.setText(bundle.getString("_copy"));
    this.add(menuItem);
    
    menuItem = new JMenuItem(new DefaultEditorKit.PasteAction());
    menuItem.setText(bundle.getString("_paste"));
    this.add(menuItem);
    
  } // constructor IntChatCutCopyPastePopupMenu()
  
  /**
   * This method installs the PopupMenu for the
   * passed text component.
   * @param component The text component to which we want to
   * make this PopupMenu available.
   */
  public void assignToTextComponent(JTextComponent component) {
    
    component.setComponentPopupMenu(this);
    
    component.addMouseListener(new MouseAdapter() {
      
      public void mousePressed(MouseEvent evt) {
        
        // The component is read from the event rather than the method parameter, so the listener
        // works for whichever component raised the press.
        JTextComponent component = (JTextComponent)evt.getComponent();
        
        // getSelectedText returns null when nothing is selected, which is the only case treated as
        // "no selection".
        boolean isTextSelected = component.getSelectedText() != null;
        boolean isEditable     = component.isEditable();
        
        JPopupMenu popupMenu = component.getComponentPopupMenu();
        
        if(popupMenu != null) {
          
          // Cut needs both an editable component and a selection; copy needs only a selection.
          popupMenu.getComponent(0).setEnabled(isEditable && isTextSelected);
          popupMenu.getComponent(1).setEnabled(isTextSelected);
          // Paste needs an editable component and at least one data flavor on the system
          // clipboard; an empty clipboard leaves it disabled.
          popupMenu.getComponent(2).setEnabled(
              isEditable                                &&
              getToolkit()
               .getSystemClipboard()
               .getAvailableDataFlavors()
               .length > 0);
                                                      
        }
        
      } // mousePressed(...)
      
    });
    
  } // assignToTextComponent(...)
    
} // class IntChatCutCopyPastePopupMenu
