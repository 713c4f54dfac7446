package velsavo.intchat.server.ldap;

/**
 * Domain Name System <=> LDAP notations converter
 */
public class DomainNotations {

	public static enum Type {
		DNS,
		LDAP
	};

	private String dnsNotation = null;
	private String ldapNotation = null;
	private Type inputNotationType;

	/**
	 * @param domain Domain as DNS or LDAP
	 * @throws Exception Wrong domain format
	 */
	public DomainNotations(String domain) throws Exception {
		// All spaces and tabs are removed and the case is lowered. For example, "DC=Example,
		// DC=Com" gives dc=example,dc=com and example.com.
		domain = domain.trim().toLowerCase().replace(" ", "").replace("\t", "");

		StringBuffer d = new StringBuffer();
		StringBuffer D = new StringBuffer();

		// This is LDAP notation
		if (domain.startsWith("dc=")) {
			inputNotationType = Type.LDAP;

			D.append(domain);

			String[] parts = domain.split(",");
			for (int i = 0; i < parts.length; i++) {
				String[] parts1 = parts[i].split("=");
				// Each part needs exactly one value after '='. The attribute name itself is not
				// checked, and "dc=" splits into one piece and fails.
				if (parts1.length != 2) {
					throw new Exception("Wrong domain format");
				}

				if (i > 0) {
					d.append(".");
				}
				d.append(parts1[1].trim());
			}
		}
		// This is DNS notation
		else {
			inputNotationType = Type.DNS;

			d.append(domain);

			// DNS input is not validated: "a..b" gives dc=a,dc=,dc=b.
			String[] parts = domain.split("\\.");
			for (int i = 0; i < parts.length; i++) {
				if (i > 0) {
					D.append(",");
				}
				D.append("dc=");
				D.append(parts[i].trim());
			}
		}

		dnsNotation = d.toString();
		ldapNotation = D.toString();
	}

	/**
	 * @return Domain in DNS notation
	 */
	public String getDnsNotation() {
		return dnsNotation;
	}

	/**
	 * @return Domain in LDAP notation
	 */
	public String getLdapNotation() {
		return ldapNotation;
	}

	/**
	 * @return Which type has the domain, given to constructor
	 */
	public Type getInputNotationType() {
		return inputNotationType;
	}

	/**
	 * @return The domain through getDnsNotation()/getLdapNotation() with the type of the real input notation
	 */
	public String getInputDomain() {
		switch (inputNotationType) {
			case DNS:
				return getDnsNotation();
			case LDAP:
				return getLdapNotation();
			default:
				return null;
		}
	}
}
