package velsavo.intchat.client.api.concurrent;

import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

/**
 * Keeps the range and the progress of a task in bytes. Its listeners get a <code>ProgressEvent</code>
 * on the Swing thread whenever the normalized progress changes.
 */
public class ProgressMonitor
{
  private volatile long minimum = 0;
  private volatile long maximum = 0;
  private volatile long progress = 0;
  /** The normalized progress last told to the listeners; none yet at first. */
  private int lastNormalizedProgress = Integer.MIN_VALUE;
  private final CopyOnWriteArrayList<ProgressEventListener> listeners = new CopyOnWriteArrayList<ProgressEventListener>();
  
  public void addProgressEventListener(ProgressEventListener l)
  {
    listeners.add(l);
  }
  
  public void setMinimum(long minimum)
  {
    this.minimum = minimum;
    fireIfChanged();
  }
  
  public void setMaximum(long maximum)
  {
    this.maximum = maximum;
    fireIfChanged();
  }
  
  public long getProgress()
  {
    return progress;
  }
  
  public void setProgress(long progress)
  {
    this.progress = progress;
    fireIfChanged();
  }
  
  /**
   * Returns the progress in percent (0..100), or -1 while the range is unknown (maximum not above minimum).
   */
  public int getNormalizedProgress()
  {
    // Each field is read once into a local, so a setter on another thread cannot change a value
    // between the checks. Example: min 0, max 8192, progress 2048 gives 25.
    long min = minimum, max = maximum, p = progress;
    if(max <= min) return -1;
    if(p <= min) return 0;
    if(p >= max) return 100;
    // Integer division rounds down, so 8191 of 8192 gives 99. Only p >= max reaches 100.
    return (int)((p - min) * 100 / (max - min));
  }
  
  private void fireIfChanged()
  {
    final int oldValue, newValue;
    // The compare and the update happen under one lock, so two threads reaching the same percent
    // fire it only once, and each old/new pair follows the last one.
    synchronized(this)
    {
      newValue = getNormalizedProgress();
      if(newValue == lastNormalizedProgress) return;
      oldValue = lastNormalizedProgress;
      lastNormalizedProgress = newValue;
    }
    if(listeners.isEmpty()) return;
    Runnable r = new Runnable()
    {
      public void run()
      {
        ProgressEvent evt = new ProgressEvent(ProgressMonitor.this, oldValue, newValue);
        // The list is read when the runnable runs, so a listener added after the event was queued
        // still gets it.
        for(int i = 0; i < listeners.size(); i++) listeners.get(i).propertyChange(evt);
      }
    };
    // On the Swing thread the listeners are called at once. From any other thread the call is
    // queued for the Swing thread.
    if(SwingUtilities.isEventDispatchThread()) r.run();
    else SwingUtilities.invokeLater(r);
  }
}
