package velsavo.intchat.server.io;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Writer for any kind of Servlet response
 */
public class IntChatServletWriter {
	private IntChatServletOutputStream out;
	private String charsetName;

	/**
	 * Sets Writer up, creating the output stream and setting the response character encoding
	 *
	 * @param request Servlet request
	 * @param response Servlet response
	 * @param charsetName Character encoding
	 * @throws IOException
	 */
	public IntChatServletWriter(HttpServletRequest request, HttpServletResponse response, String charsetName) throws IOException {
		out = new IntChatServletOutputStream(request, response);
		this.charsetName = charsetName;
		// The same charset names the response encoding and encodes every string, so header and
		// bytes agree.
		response.setCharacterEncoding(charsetName);
	}

	/**
	 * Writes string to output
	 *
	 * @param str String to write
	 * @throws IOException
	 */
	public void write(String str) throws IOException {
		// Each call encodes its string on its own; nothing is flushed here.
		out.write(str.getBytes(charsetName));
	}

	/**
	 * Writes string to output, then flushes and finishes the stream
	 *
	 * @param str String to write
	 * @throws IOException
	 */
	public void writeFinalizing(String str) throws IOException {
		out.write(str.getBytes(charsetName));
		// Flushed before finish so buffered bytes go out first.
		out.flush();
		out.finish();
	}
}
