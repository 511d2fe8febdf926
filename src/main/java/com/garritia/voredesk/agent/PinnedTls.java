package com.garritia.voredesk.agent;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;

/** Opens a TLS 1.3 socket that trusts only a certificate pinned by its SHA-256 hash. */
final class PinnedTls {
    private PinnedTls() {}

    static SSLSocket connect(String host, int port, String pinHex, SocketReady ready)
        throws IOException, GeneralSecurityException {
        // Only the exact leaf certificate whose SHA-256 matches the pin is trusted.
        byte[] pin = Protocol.unhex(pinHex.toLowerCase(Locale.ROOT));
        X509TrustManager trustManager = new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
                throw new CertificateException("client certificates are unsupported");
            }

            @Override public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
                // A pinned self-contained leaf is expected, so any intermediates or a missing
                // chain are rejected.
                if (chain == null || chain.length != 1) {
                    throw new CertificateException("expected exactly one pinned certificate");
                }
                try {
                    X509Certificate certificate = chain[0];
                    // MessageDigest.isEqual compares in time independent of where the bytes
                    // differ.
                    if (!MessageDigest.isEqual(
                        Protocol.sha256(certificate.getEncoded()), pin)) {
                        throw new CertificateException("server certificate pin mismatch");
                    }
                    // A matching pin still has to be within its validity period and carry the
                    // serverAuth extended key usage.
                    certificate.checkValidity();
                    List<String> extendedKeyUsage = certificate.getExtendedKeyUsage();
                    if (extendedKeyUsage == null
                        || !extendedKeyUsage.contains("1.3.6.1.5.5.7.3.1")) {
                        throw new CertificateException("certificate lacks server authentication usage");
                    }
                } catch (GeneralSecurityException e) {
                    throw new CertificateException("invalid pinned certificate", e);
                }
            }

            @Override public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLSv1.3");
        // Null key managers mean no client certificate is offered, which matches
        // checkClientTrusted refusing all.
        context.init(null, new X509TrustManager[] {trustManager}, null);
        Socket socket = new Socket();
        try {
            // The caller receives the raw socket before connecting, so it can close it to abort.
            ready.ready(socket);
            socket.connect(new InetSocketAddress(host, port), 10_000);
            // autoClose is true, so closing the TLS socket also closes the raw one.
            SSLSocket tls = (SSLSocket) context.getSocketFactory().createSocket(
                socket, host, port, true);
            tls.setEnabledProtocols(new String[] {"TLSv1.3"});
            // The 20 s limit covers only the handshake; 0 afterwards lets reads block without a
            // timeout.
            tls.setSoTimeout(20_000);
            tls.startHandshake();
            tls.setSoTimeout(0);
            return tls;
        } catch (IOException | RuntimeException e) {
            // Closing the raw socket also tears down a TLS layer that is already wrapped around
            // it.
            try { socket.close(); } catch (IOException ignored) {}
            throw e;
        }
    }

    interface SocketReady {
        void ready(Socket socket) throws IOException;
    }
}
