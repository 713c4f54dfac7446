package velsavo.intchat.client.api;

/**
 * A Cancelable interface is a Java interface which allows the interface implementor to be canceled somehow.
 * The easiest way is to user boolean variable and make it return <code>true</code> after cancel.
 */
public interface Cancelable
{
  /** Cancels the implementor's working */
  public void cancel();
  /**
   * Shows whether the implementor is canceled
   * @return <code>true</code> if implementor is canceled, <code>false</code> otherwise
   */
  public boolean isCancelled();
}
