package stubs.phone;

import android.app.Activity;
import android.content.Context;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * Stand-in for the phone's credential store (KeyChain): the certificate chooser is answered as a
 * user who picks the alias in {@link #pick} (null: the user cancels), on another thread as the
 * system does; keys and chains are served from the PKCS12 key store the build made,
 * target/stubs/client.p12 (tools/make-keys.sh; aliases carol, signed by the server's client CA,
 * and mallory, which the server does not trust).
 */
@Implements(KeyChain.class)
public class ShadowKeyChain {
	/** The alias the user picks in the certificate chooser. */
	public static volatile String pick;
	private static final String STORE = "target/stubs/client.p12";
	private static final char[] PASSWORD = "changeit".toCharArray();

	/**
	 * keyTypes, issuers, host, port and alias are ignored here, whereas Android uses them to
	 * narrow the choice and preselect an alias.
	 */
	@Implementation
	protected static void choosePrivateKeyAlias(Activity activity, KeyChainAliasCallback response, String[] keyTypes,
			Principal[] issuers, String host, int port, String alias) {
		String picked = pick;
		new Thread(() -> response.alias(picked), "KeyChain chooser").start();
	}

	@Implementation
	protected static PrivateKey getPrivateKey(Context context, String alias) throws Exception {
		return (PrivateKey) store().getKey(alias, PASSWORD);
	}

	@Implementation
	protected static X509Certificate[] getCertificateChain(Context context, String alias) throws Exception {
		Certificate[] chain = store().getCertificateChain(alias);
		return chain == null ? null : Arrays.copyOf(chain, chain.length, X509Certificate[].class);
	}

	private static KeyStore store() throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(STORE)) {
			store.load(in, PASSWORD);
		}
		return store;
	}
}
