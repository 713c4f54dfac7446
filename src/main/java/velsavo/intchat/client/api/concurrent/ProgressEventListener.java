package velsavo.intchat.client.api.concurrent;

import java.beans.PropertyChangeListener;

/**
 * A listener for <code>ProgressEvent</code>s of a <code>ProgressMonitor</code>, called on the Swing thread.
 */
public interface ProgressEventListener extends PropertyChangeListener
{
}
