package com.talvitro.ssl;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Class to force Tlsv1.1 or Tlsv1.2 instead of Tlsv1.0 for HTTP Client
 */
@SuppressWarnings("deprecation")
public class FinaSSLSocketFactory extends SSLSocketFactory {

    /**
     * The context that every socket from this factory is created from; sockets are not taken from
     * the parent's own context.
     */
    protected SSLContext sslContext;

    /**
     * Create an SSLSocketFactory
     *
     * @param keystore An additional (to the system-provided truststores)
     *                 keystore to load TrustManagers from.
     * @throws NoSuchAlgorithmException
     * @throws KeyManagementException
     * @throws KeyStoreException
     * @throws UnrecoverableKeyException
     */
    public FinaSSLSocketFactory(KeyStore keystore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        // The parent's key store, trust and verifier arguments are all passed as null.
        super(null, null, null, null, null, null);
        sslContext = SSLContext.getInstance("TLS");
        TrustManager[] tms = new TrustManager[]{new AdditionalKeyStoresTrustManager(keystore)};
        // No key managers are given, and a null random source means the default one is used.
        sslContext.init(null, tms, null);
    }

    /**
     * The layered path (a tunnel through a proxy) checks the host name with the parent's verifier,
     * as connectSocket does on the direct path.
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        Socket sslSocket = enableTLSOnSocket(sslContext.getSocketFactory().createSocket(socket, host, port, autoClose));
        getHostnameVerifier().verify(host, (SSLSocket) sslSocket);
        return sslSocket;
    }

    @Override
    public Socket createSocket() throws IOException {
        return enableTLSOnSocket(sslContext.getSocketFactory().createSocket());
    }

    /**
     * Limits a TLS socket to TLSv1.1 and TLSv1.2, so TLSv1.0 and TLSv1.3 are never negotiated on
     * it. If the platform lacks either protocol, setEnabledProtocols throws
     * IllegalArgumentException. A socket that is not an SSLSocket, or null, is returned unchanged.
     */
    private Socket enableTLSOnSocket(Socket socket) {
        if (socket != null && (socket instanceof SSLSocket)) {
            ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"});
        }
        return socket;
    }

    /**
     * Trusts a server if the platform's default trust store or any of the given key stores accepts
     * its chain.
     */
    public static class AdditionalKeyStoresTrustManager implements X509TrustManager {

        protected ArrayList<X509TrustManager> x509TrustManagers = new ArrayList<>();

        /**
         * Index 0 always holds the default trust manager, and checkClientTrusted depends on that.
         * A null key store also loads the default trust store, which adds a second copy of it. Any
         * setup failure is rethrown unchecked.
         */
        protected AdditionalKeyStoresTrustManager(KeyStore... additionalkeyStores) {
            final ArrayList<TrustManagerFactory> factories = new ArrayList<>();

            try {
                // The default Trustmanager with default keystore
                final TrustManagerFactory original = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                original.init((KeyStore) null);
                factories.add(original);

                for (KeyStore keyStore : additionalkeyStores) {
                    final TrustManagerFactory additionalCerts = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    additionalCerts.init(keyStore);
                    factories.add(additionalCerts);
                }

            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            /*
             * Iterate over the returned trustmanagers, and hold on
             * to any that are X509TrustManagers
             */
            for (TrustManagerFactory tmf : factories)
                for (TrustManager tm : tmf.getTrustManagers())
                    if (tm instanceof X509TrustManager)
                        x509TrustManagers.add((X509TrustManager) tm);

            // Guarantees a non-empty list, so get(0) below cannot fail.
            if (this.x509TrustManagers.size() == 0)
                throw new RuntimeException("Couldn't find any X509TrustManagers");

        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            /*
             * Delegate to the default trust manager.
             */
            X509TrustManager defaultX509TrustManager = x509TrustManagers.get(0);
            defaultX509TrustManager.checkClientTrusted(chain, authType);
        }

        /**
         * The first manager that accepts the chain wins. Each rejection's reason is discarded, so
         * the final exception carries no message.
         */
        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            /*
             * Loop over the trustmanagers until we find one that accepts our certificate
             */
            for (X509TrustManager tm : x509TrustManagers)
                try {
                    tm.checkServerTrusted(chain, authType);
                    return;
                } catch (CertificateException ignored) {
                }
            throw new CertificateException();
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            /*
             * Create a list of all the accepted issuers
             */
            final ArrayList<X509Certificate> result = new ArrayList<>();
            // Issuers from all managers are combined without removing duplicates.
            for (X509TrustManager trustManager : x509TrustManagers)
                result.addAll(Arrays.asList(trustManager.getAcceptedIssuers()));

            return result.toArray(new X509Certificate[result.size()]);
        }
    }
}
