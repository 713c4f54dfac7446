package velsavo.intchat.shared.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Input stream of an HTTP entity, decompressed according to its content encoding:
 * "gzip", "deflate" (raw deflate data as IntChatDeflaterOutputStream writes it), or anything
 * else as it is.
 */
public class IntChatHttpInputStream extends FilterInputStream
{
	public IntChatHttpInputStream(InputStream in, String contentEncoding) throws IOException
	{
		// The decoder is chosen before super, which must come first in the constructor.
		super(decoder(in, contentEncoding));
	}
	
	private static InputStream decoder(InputStream in, String contentEncoding) throws IOException
	{
		if ("gzip".equalsIgnoreCase(contentEncoding))
			return new GZIPInputStream(in);
		if ("deflate".equalsIgnoreCase(contentEncoding))
			return new InflaterInputStream(in, new Inflater(true));
		return in;
	}
}
