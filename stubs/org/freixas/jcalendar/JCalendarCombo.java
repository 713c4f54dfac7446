/*
 * STAND-IN for JCalendarCombo of the JCalendar library (org.freixas.jcalendar, by Antonio Freixas).
 * No Maven registry serves that library, so this small class takes its place with only what
 * IntChatHistoryDialog uses: the no-arg constructor and getCalendar(). The date is picked with a
 * spinner in yyyy-MM-dd form instead of a drop-down calendar.
 */
package org.freixas.jcalendar;

import java.awt.BorderLayout;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

public class JCalendarCombo extends JPanel
{
  private final SpinnerDateModel model;
  
  /** Shows today's date. */
  public JCalendarCombo()
  {
    super(new BorderLayout());
    model = new SpinnerDateModel(startOfDay(new Date()), null, null, Calendar.DAY_OF_MONTH);
    JSpinner spinner = new JSpinner(model);
    spinner.setEditor(new JSpinner.DateEditor(spinner, "yyyy-MM-dd"));
    add(spinner, BorderLayout.CENTER);
  }
  
  /** Returns the picked date at 00:00 of that day. */
  public Calendar getCalendar()
  {
    Calendar c = Calendar.getInstance();
    c.setTime(startOfDay(model.getDate()));
    return c;
  }
  
  private static Date startOfDay(Date d)
  {
    Calendar c = Calendar.getInstance();
    c.setTime(d);
    c.set(Calendar.HOUR_OF_DAY, 0);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    return c.getTime();
  }
}
