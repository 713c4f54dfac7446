package velsavo.intchat.shared.util;

/**
 * Base64 with the standard alphabet.
 */
public class Base64
{
	public static String encode(byte[] data)
	{
		// The output has no line breaks and is padded with '='.
		return java.util.Base64.getEncoder().encodeToString(data);
	}
	
	/**
	 * Decodes; line breaks and other characters outside the alphabet are skipped.
	 */
	public static byte[] decode(String data)
	{
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
