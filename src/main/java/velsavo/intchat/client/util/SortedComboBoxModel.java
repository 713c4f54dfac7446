package velsavo.intchat.client.util;

import javax.swing.DefaultComboBoxModel;

/**
 * A combo box model whose <code>addElement</code> keeps the elements sorted by <code>toString()</code>
 * (case-insensitively); <code>insertElementAt</code> still places an element where it is told.
 */
public class SortedComboBoxModel extends DefaultComboBoxModel<Object>
{
  @Override public void addElement(Object element)
  {
    String s = String.valueOf(element);
    int i = 0, size = getSize();
    while(i < size && String.valueOf(getElementAt(i)).compareToIgnoreCase(s) <= 0) i++;
    insertElementAt(element, i);
  }
}
