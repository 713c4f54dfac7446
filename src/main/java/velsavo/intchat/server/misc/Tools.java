package velsavo.intchat.server.misc;

import velsavo.intchat.server.io.IntChatServletOutputStream;
import velsavo.intchat.shared.IntChatConstants;
import velsavo.intchat.shared.io.IntChatHttpInputStream;
import velsavo.intchat.shared.util.Base64;
import velsavo.intchat.shared.xml.ElementWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * Helpers shared by the servlets.
 */
public final class Tools {
	
	/** Modules in the slot order of getModuleAccess: administration, user management, shared lists, journal */
	public static final String[] MODULES = {
		IntChatConstants.Modules.IC_ADMINISTRATION,
		IntChatConstants.Modules.IC_USERMANAGEMENT,
		IntChatConstants.Modules.IC_SHAREDLISTS,
		IntChatConstants.Modules.IC_JOURNAL
	};
	
	/** PBKDF2 iterations of a password hashed by hashPassword */
	private static final int PASSWORD_ITERATIONS = 100000;
	
	/** Request attribute keeping the parsed request body for a request that Jetty dispatches again */
	private static final String REQUEST_ELEMENT = Tools.class.getName() + ".requestElement";
	
	/**
	 * Not instantiable; all members are static.
	 */
	private Tools() {
	}
	
	/**
	 * Logs the exception and answers with the status and an empty body, dropping whatever was
	 * buffered for the response. A response that is already committed is left as it is.
	 */
	public static void makeErrorResponse(final HttpServletRequest request, final HttpServletResponse response, final int status, final Exception e) throws IOException, ServletException {
		System.err.println(IntChatConstants.getCurrentTimeString() + "error answering " + request.getMethod() + " " + request.getRequestURI() + " with " + status);
		// e may be null; then only the line above is logged.
		if(e != null) e.printStackTrace(System.err);
		if(!response.isCommitted()) {
			// reset also clears headers such as a Content-Encoding set earlier, so the empty error
			// body goes out plain.
			response.reset();
			response.setStatus(status);
		}
	}
	
	/**
	 * Answers with 200 and the element as UTF-8 XML, compressed as the request accepts.
	 */
	public static void makeResponseWithElement(final HttpServletRequest request, final HttpServletResponse response, final ElementWrapper element) throws Exception {
		// Buffered first so the uncompressed length is known before the header is set and the body
		// is written.
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		element.saveElementToStream(buffer, "UTF-8");
		final byte[] data = buffer.toByteArray();
		
		response.setStatus(HttpServletResponse.SC_OK);
		response.setContentType("text/xml");
		response.setCharacterEncoding("UTF-8");
		// Length before compression; the bytes actually sent may be fewer.
		response.setHeader(IntChatConstants.HEADER_UNCOMPRESSED_ENTITY_LENGTH, Integer.toString(data.length));
		
		final IntChatServletOutputStream out = new IntChatServletOutputStream(request, response);
		out.write(data);
		out.flush();
		out.finish();
	}
	
	/**
	 * Parses the XML request body, decoded as its Content-Encoding says. The element is kept in the
	 * request, because a request suspended later (waiting for a database connection) is dispatched
	 * again with its body already read.
	 */
	public static Element getRequestElement(final HttpServletRequest request) throws Exception {
		// The attribute name includes the class name, so it cannot clash with other attributes.
		Element e = (Element)request.getAttribute(REQUEST_ELEMENT);
		if(e == null) {
			// The request stream can be read only once. Without the cached element, a
			// dispatched-again request would find its body already consumed.
			e = ElementWrapper.loadElementFromStream(new IntChatHttpInputStream(request.getInputStream(), request.getHeader("Content-Encoding")), "UTF-8");
			request.setAttribute(REQUEST_ELEMENT, e);
		}
		return e;
	}
	
	/**
	 * Reads the modules the user has.
	 *
	 * @return [0] administration, [1] user management, [2] shared lists, [3] journal
	 */
	public static boolean[] getModuleAccess(final Connection conn, final int uid) throws SQLException {
		// All false for a user without rows. Module names not in MODULES are ignored.
		final boolean[] access = new boolean[MODULES.length];
		final PreparedStatement ps = conn.prepareStatement("SELECT module FROM ic_moduleaccess WHERE uid=?");
		try {
			ps.setInt(1, uid);
			final ResultSet rs = ps.executeQuery();
			while(rs.next()) {
				final String module = rs.getString("module");
				for(int i = 0; i < MODULES.length; i++) {
					if(MODULES[i].equals(module)) access[i] = true;
				}
			}
		} finally {
			ps.close();
		}
		return access;
	}
	
	/**
	 * Hashes a password for ic_auth_internal.userpassword with PBKDF2WithHmacSHA256 and a random salt.
	 *
	 * @return "iterations$salt$hash", salt and hash in Base64
	 */
	public static String hashPassword(final String password) throws GeneralSecurityException {
		final byte[] salt = new byte[16];
		// A new 16-byte salt on each call, so the same password gives a different stored value
		// each time.
		new SecureRandom().nextBytes(salt);
		// 256 is the derived key length in bits, so the hash is 32 bytes.
		final PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, PASSWORD_ITERATIONS, 256);
		// The iteration count is stored with the hash, so checkPassword can verify it after
		// PASSWORD_ITERATIONS changes.
		return PASSWORD_ITERATIONS + "$" + Base64.encode(salt) + "$" + Base64.encode(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
	}
	
	/**
	 * @param stored Value of ic_auth_internal.userpassword: one of hashPassword, or the MD5 hex that
	 * older versions and the database conversion's administrator have
	 * @return Whether the password is the one stored
	 */
	public static boolean checkPassword(final String password, final String stored) throws GeneralSecurityException {
		if(stored == null) return false;
		// "$" is a regex metacharacter, hence the escape. An MD5 hex string has no "$" and splits
		// into one part.
		final String[] parts = stored.split("\\$");
		if(parts.length != 3) {
			// %032x keeps the leading zeros that BigInteger drops: a digest starting with byte
			// 0x0f gives "0f…". Comparing ignoring case also accepts upper-case hex.
			return stored.equalsIgnoreCase(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8)))));
		}
		// The iteration count and salt come from the stored value, not from the current constants.
		final PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), Base64.decode(parts[1]), Integer.parseInt(parts[0]), 256);
		// isEqual compares whole arrays, without returning as soon as one byte differs.
		return MessageDigest.isEqual(Base64.decode(parts[2]), SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
	}
	
	/**
	 * Splits a "yyyy-mm-dd" date.
	 *
	 * @return {year, month, day}, month and day as two digits, or <code>null</code> if the date is
	 * empty or not of that form
	 */
	public static String[] dateToArray(final String date) {
		if(date == null) return null;
		// split drops trailing empty strings, so a trailing dash leaves two parts and gives null.
		// A leading minus gives four parts. Ranges are not checked: month 13 is returned as "13".
		// Year "0042" becomes "42".
		final String[] parts = date.trim().split("-");
		if(parts.length != 3) return null;
		try {
			return new String[] {
				Integer.toString(Integer.parseInt(parts[0])),
				String.format("%02d", Integer.parseInt(parts[1])),
				String.format("%02d", Integer.parseInt(parts[2]))
			};
		} catch(NumberFormatException nfe) {
			return null;
		}
	}

}
