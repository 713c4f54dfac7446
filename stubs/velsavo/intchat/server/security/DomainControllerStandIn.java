/*
 * STAND-IN for the Windows domain controller, a sign-in service this machine lacks.
 *
 * In Windows sign-on the domain controller gives the challenge that goes out in the NTLM Type 2
 * message and later checks the client's Type 3 answer against the account's password hash, which
 * only the domain controller holds. This stand-in gives a random challenge and, lacking the hash,
 * checks only what can be seen without it: the answer belongs to a challenge this server gave, it
 * names a user and a domain, and its NT response has the form of an NTLM (24 bytes) or NTLMv2
 * (16 byte proof followed by a blob starting 01 01 00 00) answer. It does not prove the password.
 * Finding the IntChat user for the user and domain is not its work: NTLMLogin always does that.
 */
package velsavo.intchat.server.security;

import java.security.SecureRandom;

import jcifs.ntlmssp.Type3Message;

public class DomainControllerStandIn {

	private static final SecureRandom random = new SecureRandom();

	/**
	 * @return A new 8 byte server challenge
	 */
	public static byte[] getChallenge() {
		byte[] challenge = new byte[8];
		random.nextBytes(challenge);
		return challenge;
	}

	/**
	 * @param challenge The challenge this server gave on the connection, or null if it gave none
	 * @param type3 The client's answer
	 * @return Whether the answer is accepted
	 */
	public static boolean logon(byte[] challenge, Type3Message type3) {
		byte[] nt = type3.getNTResponse();
		return challenge != null
			&& type3.getUser() != null && type3.getUser().length() > 0
			&& type3.getDomain() != null && type3.getDomain().length() > 0
			&& nt != null
			&& (nt.length == 24 || nt.length >= 44 && nt[16] == 1 && nt[17] == 1 && nt[18] == 0 && nt[19] == 0);
	}
}
