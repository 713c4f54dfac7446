/*
 * Formats each table cell as it is set: numbers through the locale's integer format, other values
 * through toString.
 */
package velsavo.intchat.client.renderers;

import java.text.NumberFormat;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a number cell right-aligned with the locale's digit grouping.
 */
public class IntegerRenderer extends DefaultTableCellRenderer
{
  private final NumberFormat format = NumberFormat.getIntegerInstance();
  
  public IntegerRenderer()
  {
    setHorizontalAlignment(SwingConstants.RIGHT);
  }
  
  @Override protected void setValue(Object value)
  {
    // Null shows as empty text; fractional numbers are rounded by the integer format, so in an
    // English locale 1234567.6 shows as 1,234,568.
    setText(value instanceof Number ? format.format(value) : (value == null ? "" : value.toString()));
  }
}
