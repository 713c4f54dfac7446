package velsavo.intchat.client.renderers;

import java.text.DateFormat;
import java.util.Date;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a date cell as the locale's short date and time.
 */
public class DateRenderer extends DefaultTableCellRenderer
{
  private final DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
  
  @Override protected void setValue(Object value)
  {
    // A value that is not a Date falls back to toString, and null shows an empty cell, so a mixed
    // column does not throw.
    setText(value instanceof Date ? format.format((Date)value) : (value == null ? "" : value.toString()));
  }
}
