// Stand-in for the device's TLS stack: Android's SSLCertificateSocketFactory hands back its native
// OpenSSL sockets, which the JVM lacks. This Robolectric shadow of its one method that the code
// calls returns Apache HTTP's socket factory over the JVM's TLS, which checks the server's
// certificate and host name against the JVM's trust store.
package standin;

import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SSLCertificateSocketFactory.class)
public class ShadowSSLCertificateSocketFactory {

	@Implementation
	protected static org.apache.http.conn.ssl.SSLSocketFactory getHttpSocketFactory(int handshakeTimeoutMillis, SSLSessionCache cache) {
		// Ignores both arguments, unlike Android, which applies this handshake timeout and session
		// cache.
		return org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory();
	}
}
