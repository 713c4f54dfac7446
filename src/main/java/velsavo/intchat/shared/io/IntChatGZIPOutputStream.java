package velsavo.intchat.shared.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

/**
 * GZIPOutputStream whose flush sends all data written so far, so the peer can decode it before the
 * stream ends.
 */
public class IntChatGZIPOutputStream extends GZIPOutputStream
{
	
	private static final byte[] EMPTYBYTEARRAY = new byte[0];
	
	  /**
	   * Creates a new output stream with a default buffer size.
	   * @param out the output stream
	   * @exception IOException If an I/O error has occurred.
	   */
	  public IntChatGZIPOutputStream(OutputStream out) throws IOException {
	    super(out);
	  }

	  /**
	   * Creates a new output stream with the specified buffer size.
	   * @param out the output stream
	   * @param size the output buffer size
	   * @exception IOException If an I/O error has occurred.
	   * @exception IllegalArgumentException if size <= 0
	   */
	  public IntChatGZIPOutputStream(OutputStream out, int size) throws IOException {
	    super(out, size);
	  }

	@Override
	public void flush() throws IOException
	{
		// After finish() the trailer is already written and nothing is left to push.
		if(def.finished())
			return;
		def.setInput(EMPTYBYTEARRAY,0,0);
		// Changing the level with empty input makes the next deflate() close the current block and
		// emit buffered output; the second call restores the normal level.
		def.setLevel(Deflater.NO_COMPRESSION);
		deflate();
		def.setLevel(Deflater.DEFAULT_COMPRESSION);
		deflate();
		super.flush();
	}
}
