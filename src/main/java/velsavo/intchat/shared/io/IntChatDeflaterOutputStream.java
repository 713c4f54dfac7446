/*
 * Writes raw deflate data with no zlib header or checksum, since nowrap is true, and makes flush
 * push out the compressed bytes held so far.
 */
package velsavo.intchat.shared.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class IntChatDeflaterOutputStream extends DeflaterOutputStream{
	
	private static final byte[] EMPTYBYTEARRAY = new byte[0];

	public IntChatDeflaterOutputStream(OutputStream out)
			throws IOException
	{
		super(out,
			new Deflater(Deflater.DEFAULT_COMPRESSION,true));
	}

	public IntChatDeflaterOutputStream(OutputStream out, int size)
			throws IOException
	{
		super(out, new Deflater(Deflater.DEFAULT_COMPRESSION,true),size);
	}

	@Override
	public void flush() throws IOException
	{
		// Once the deflater has finished it takes no more input, so flush returns without doing
		// anything.
		if(def.finished())
			return;
		def.setInput(EMPTYBYTEARRAY,0,0);
		def.setLevel(Deflater.NO_COMPRESSION);
		deflate();
		def.setLevel(Deflater.DEFAULT_COMPRESSION);
		deflate();
		super.flush();
	}

}
