package velsavo.intchat.client.api.concurrent;

import velsavo.intchat.client.api.Cancelable;

import javax.swing.SwingUtilities;

/**
 * A task run on its own thread whose result is handed to {@link #done(Object)} on the Swing thread.
 * Cancelling only marks the task; the task itself checks {@link #isCancelled()} and <code>done</code>
 * is still called with whatever the task returned.
 */
public abstract class SwingWorker<T> implements Cancelable
{
  private final ProgressMonitor progressMonitor = new ProgressMonitor();
  private volatile boolean cancelled = false;
  
  /** The work, run on the worker thread. An exception gives a <code>null</code> result. */
  protected abstract T doInBackground() throws Exception;
  
  /**
   * Called on the Swing thread after {@link #doInBackground()} has ended, also after a cancel.
   * @param result What <code>doInBackground</code> returned
   */
  protected void done(T result)
  {
  }
  
  /** Starts the task on a new (daemon) thread; <code>done</code> follows later on the Swing thread. */
  public void execute()
  {
    Thread t = new Thread(getClass().getName())
    {
      @Override public void run()
      {
        T result = null;
        try
        {
          result = doInBackground();
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
        final T r = result;
        // done is queued even after an exception or a cancel, so it has to handle a null result.
        SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            done(r);
          }
        });
      }
    };
    // A daemon thread does not keep the JVM alive, so a running task ends together with the
    // application.
    t.setDaemon(true);
    t.start();
  }
  
  public void cancel()
  {
    // This only sets the flag. Nothing interrupts a read that is blocked inside doInBackground.
    cancelled = true;
  }
  
  public boolean isCancelled()
  {
    return cancelled;
  }
  
  public ProgressMonitor getProgressMonitor()
  {
    return progressMonitor;
  }
}
