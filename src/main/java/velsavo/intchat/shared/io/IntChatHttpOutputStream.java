package velsavo.intchat.shared.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

/**
 * Output stream of an HTTP entity, compressed according to its content encoding:
 * "gzip", "deflate" (raw deflate data, without zlib header), or anything else as it is.
 */
public class IntChatHttpOutputStream extends OutputStream
{
	/** The underlying stream */
	private final OutputStream raw;
	/** The compressor over the underlying stream, or null */
	private final DeflaterOutputStream compressor;
	
	public IntChatHttpOutputStream(OutputStream out, String contentEncoding) throws IOException
	{
		// raw and compressor write to the same stream; compressor is null for any other encoding.
		raw = out;
		if ("gzip".equalsIgnoreCase(contentEncoding))
			compressor = new IntChatGZIPOutputStream(out);
		else if ("deflate".equalsIgnoreCase(contentEncoding))
			compressor = new IntChatDeflaterOutputStream(out);
		else
			compressor = null;
	}
	
	@Override
	public void write(int b) throws IOException
	{
		if (compressor != null) compressor.write(b);
		else raw.write(b);
	}
	
	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		if (compressor != null) compressor.write(b, off, len);
		else raw.write(b, off, len);
	}
	
	/**
	 * Flushes; compressed data written so far becomes readable on the other side.
	 */
	@Override
	public void flush() throws IOException
	{
		if (compressor != null) compressor.flush();
		else raw.flush();
	}
	
	/**
	 * Writes the end of the compressed data and flushes the underlying stream, without closing it.
	 */
	public void finish() throws IOException
	{
		// DeflaterOutputStream.finish does not flush the stream beneath it, so raw is flushed
		// afterwards.
		if (compressor != null) compressor.finish();
		raw.flush();
	}
	
	@Override
	public void close() throws IOException
	{
		// Closing through the compressor writes its remaining data before the stream is closed.
		if (compressor != null) compressor.close();
		else raw.close();
	}
}
