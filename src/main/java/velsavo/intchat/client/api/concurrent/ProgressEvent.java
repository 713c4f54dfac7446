package velsavo.intchat.client.api.concurrent;

import java.beans.PropertyChangeEvent;

/**
 * Tells that the normalized progress of a <code>ProgressMonitor</code> (its source) has changed.
 */
public class ProgressEvent extends PropertyChangeEvent
{
  public static final String PROGRESS = "progress";
  
  public ProgressEvent(ProgressMonitor source, int oldProgress, int newProgress)
  {
    // The values are percents. The first event a monitor fires has Integer.MIN_VALUE as its old
    // value.
    super(source, PROGRESS, Integer.valueOf(oldProgress), Integer.valueOf(newProgress));
  }
}
