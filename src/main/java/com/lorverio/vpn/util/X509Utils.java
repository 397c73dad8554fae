package com.lorverio.vpn.util;

import java.security.cert.X509Certificate;

/**
 * Readable names for certificates.
 */
public class X509Utils {

	/**
	 * The subject's CN (unescaped), or the whole RFC 2253 subject DN when it has none.
	 */
	public static String getCertificateFriendlyName(X509Certificate cert) {
		// getName() gives the RFC 2253 form, in which commas inside a value are escaped with a
		// backslash.
		String dn = cert.getSubjectX500Principal().getName();
		// Split on commas that are not escaped with a backslash.
		for (String rdn : dn.split("(?<!\\\\),")) {
			// The keyword is matched case-insensitively and must start the RDN.
			if (rdn.regionMatches(true, 0, "CN=", 0, 3)) {
				// Each backslash is dropped before the character it escapes, so "Doe\, J" gives
				// "Doe, J". The first CN found wins.
				return rdn.substring(3).replaceAll("\\\\(.)", "$1");
			}
		}
		return dn;
	}
}
