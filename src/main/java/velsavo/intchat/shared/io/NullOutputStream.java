package velsavo.intchat.shared.io;

import java.io.OutputStream;

/**
 * Output stream that discards everything written to it.
 */
public class NullOutputStream extends OutputStream
{
	@Override
	public void write(int b)
	{
	}
	
	/**
	 * Overridden so arrays are dropped whole; bounds are not checked.
	 */
	@Override
	public void write(byte[] b, int off, int len)
	{
	}
}
