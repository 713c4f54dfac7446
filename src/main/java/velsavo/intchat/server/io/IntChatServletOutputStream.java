package velsavo.intchat.server.io;

import velsavo.intchat.shared.io.IntChatHttpOutputStream;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Output stream for any kind of Servlet response, compressed with gzip or (raw) deflate when
 * the request's Accept-Encoding allows it. The constructor sets Content-Encoding; status and
 * content type are left to the servlet.
 */
public class IntChatServletOutputStream extends IntChatHttpOutputStream {

	public IntChatServletOutputStream(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// contentEncoding runs before the superclass is constructed, so Content-Encoding is set
		// before any byte is written.
		super(response.getOutputStream(), contentEncoding(request, response));
	}

	/**
	 * Chooses gzip, then deflate, from the request's Accept-Encoding and sets it as the response's
	 * Content-Encoding
	 *
	 * @return The chosen encoding, or <code>null</code> for none
	 */
	private static String contentEncoding(HttpServletRequest request, HttpServletResponse response) {
		String accepted = request.getHeader("Accept-Encoding");
		// Without the header the body is sent uncompressed.
		if(accepted == null) return null;
		boolean gzip = false, deflate = false;
		String[] tokens = accepted.split(",");
		for(int i = 0; i < tokens.length; i++) {
			// Only the coding name is compared. Parameters after ";" are ignored, so "gzip;q=0.5"
			// counts as gzip.
			String coding = tokens[i].split(";")[0].trim();
			gzip |= coding.equalsIgnoreCase("gzip");
			deflate |= coding.equalsIgnoreCase("deflate");
		}
		// gzip is chosen whenever it is listed, whatever its position relative to deflate.
		String encoding = gzip ? "gzip" : deflate ? "deflate" : null;
		if(encoding != null) response.setHeader("Content-Encoding", encoding);
		return encoding;
	}
}
