/*
 * Runs PGTLSSocketChannel.sendCancel against one-shot loopback servers and checks the exact ints
 * each server reads. serve starts a server thread that accepts one connection, optionally answers
 * the SSL request and switches to TLS, then returns the four ints it read. cancel ties listen,
 * serve and sendCancel together, so a test calls get() on the returned future to learn what
 * arrived. The certificate and trust store built once in makeCertificate are shared by every TLS
 * test.
 */
package com.amazon.redshift.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.redshift.client.messages.inbound.KeyData;
import com.amazon.redshift.core.IPGLogger;
import com.amazon.support.LogLevel;
import com.amazon.support.channels.IHostNameValidator;
import com.amazon.support.exceptions.ErrorException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.apache.log4j.Logger;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sends cancel requests through PGTLSSocketChannel to servers on loopback that read what arrives.
 */
public class PGTLSSocketChannelTest {
    /**
     * The secret is negative, so a match also shows the sign survives the trip through the wire.
     */
    private static final KeyData s_keyData = new KeyData(4242, -123456789);
    /**
     * Expected server reads for s_keyData: length 16, the cancel code, then the process ID and
     * secret in that order.
     */
    private static final int[] s_cancelRequest = {16, 80877102, 4242, -123456789};
    /**
     * A cached pool, so a server thread and a concurrent client cancel can each get a thread of
     * their own without waiting.
     */
    private static final ExecutorService s_threads = Executors.newCachedThreadPool();

    /**
     * Server-side TLS context holding the self-signed key; set once in makeCertificate before any
     * test runs.
     */
    private static SSLContext s_serverTls;
    /**
     * Holds only the server's certificate, so the client trusts it while its CN, other.invalid,
     * never matches localhost.
     */
    private static KeyStore s_trustStore;

    /**
     * Makes, with the JDK's keytool, a self-signed certificate for a host name other than
     * localhost, for the TLS server, and a trust store that holds it.
     */
    @BeforeClass
    public static void makeCertificate() throws Exception {
        File file = File.createTempFile("server", ".p12");
        // The temp file is only wanted for its unique name; deleting it lets keytool create the
        // keystore instead of reading an empty file as one.
        file.delete();
        file.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", "changeit", "-alias", "server",
            "-keyalg", "RSA", "-dname", "CN=other.invalid", "-validity", "2").inheritIO().start();
        // keytool inherits the test's console, and a non-zero exit stops every test before any TLS
        // context exists.
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "changeit".toCharArray());
        s_serverTls = SSLContext.getInstance("TLS");
        // Null trust managers and random source take the JDK defaults; the server presents its key
        // but needs no client certificate.
        s_serverTls.init(keyManagers.getKeyManagers(), null, null);
        s_trustStore = KeyStore.getInstance("PKCS12");
        s_trustStore.load(null, null);
        s_trustStore.setCertificateEntry("server", keyStore.getCertificate("server"));
    }

    private static IPGLogger logger(final LogLevel level) {
        return new IPGLogger() {
            public boolean isEnabled() { return true; }
            public LogLevel getLogLevel() { return level; }
            public void log(LogLevel msgLevel, String message) { System.err.println(msgLevel + ": " + message); }
        };
    }

    /**
     * Accepts one connection; with tls, reads the SSL request, answers 'S' and goes on in TLS.
     * Then reads the four ints of a cancel request and the end of the stream, so that anything
     * more fails the read.
     */
    private static Future<int[]> serve(final ServerSocket server, final boolean tls) {
        return s_threads.submit(() -> {
            // Listing the server socket as a resource closes it after the single accept, so each
            // server takes exactly one connection.
            try (ServerSocket closed = server; Socket plain = server.accept()) {
                // A stalled client makes a read throw after ten seconds instead of hanging the
                // test.
                plain.setSoTimeout(10000);
                Socket socket = plain;
                if (tls) {
                    DataInputStream request = new DataInputStream(plain.getInputStream());
                    assertArrayEquals(new int[] {8, 80877103}, new int[] {request.readInt(), request.readInt()});
                    plain.getOutputStream().write('S');
                    // Wraps the already-open socket rather than opening a new one; the final true
                    // closes the plain socket along with the TLS one.
                    SSLSocket tlsSocket = (SSLSocket) s_serverTls.getSocketFactory().createSocket(plain, null, plain.getPort(), true);
                    // The wrapped socket is made the server side of the handshake, which starts on
                    // the first read below.
                    tlsSocket.setUseClientMode(false);
                    socket = tlsSocket;
                }
                DataInputStream in = new DataInputStream(socket.getInputStream());
                int[] got = {in.readInt(), in.readInt(), in.readInt(), in.readInt()};
                // read gives -1 only once the client closes its side; an extra byte fails the
                // assert, and a lingering open connection hits the timeout.
                assertEquals(-1, in.read());
                return got;
            }
        });
    }

    private static ServerSocket listen() throws Exception {
        // Port 0 takes any free port; the backlog of 1 fits the single expected connection.
        return new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    /**
     * Sends a cancel to a new server on loopback, with host-name validation when there is a
     * validator, and hands back what the server read.
     */
    private static Future<int[]> cancel(boolean ssl, IHostNameValidator validator, LogLevel level) throws Exception {
        ServerSocket server = listen();
        Future<int[]> received = serve(server, ssl);
        // Host-name validation is requested only when a validator is given, and with TLS the
        // client trusts just the test certificate.
        PGTLSSocketChannel.sendCancel("localhost", server.getLocalPort(), validator, null != validator, ssl, s_trustStore, s_keyData, logger(level));
        return received;
    }

    @Test
    public void plainCancelSendsOneCancelRequest() throws Exception {
        // get() waits for the server thread and rethrows its failure wrapped in an
        // ExecutionException.
        assertArrayEquals(s_cancelRequest, cancel(false, null, LogLevel.ERROR).get());
        // Two cancels at once, from two threads, each send their own key.
        final ServerSocket other = listen();
        Future<int[]> otherReceived = serve(other, false);
        // This cancel runs on another thread while the next line sends one with s_keyData, so each
        // server must receive only its own key.
        Future<Object> otherCancel = s_threads.submit(() -> {
            PGTLSSocketChannel.sendCancel("localhost", other.getLocalPort(), null, false, false, null, new KeyData(7, 8), logger(LogLevel.ERROR));
            return null;
        });
        assertArrayEquals(s_cancelRequest, cancel(false, null, LogLevel.ERROR).get());
        otherCancel.get();
        assertArrayEquals(new int[] {16, 80877102, 7, 8}, otherReceived.get());
    }

    @Test
    public void tlsCancelSendsOneCancelRequestInTls() throws Exception {
        assertArrayEquals(s_cancelRequest, cancel(true, null, LogLevel.ERROR).get());
        // A validator that takes its time lets the handshake end before the cancel is written.
        assertArrayEquals(s_cancelRequest, cancel(true, (engine, log) -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }, LogLevel.ERROR).get());
    }

    @Test
    public void hostNameValidationStopsTheCancelForAnotherHostsCertificate() throws Exception {
        try {
            cancel(true, (engine, log) -> {
                SSLParameters params = engine.getSSLParameters();
                params.setEndpointIdentificationAlgorithm("HTTPS");
                engine.setSSLParameters(params);
            }, LogLevel.ERROR).get();
            fail("the certificate is for another host name");
        } catch (ExecutionException e) {
            // Here sendCancel is expected to return, and the failure shows on the server, whose
            // handshake or read ends in an SSLException.
            assertTrue(e.getCause() instanceof SSLException);
        }
    }

    @Test
    public void plainCancelAfterTlsCancelIsPlain() throws Exception {
        // The TLS result is ignored; what matters is that the next, plain cancel is not sent in
        // TLS, which a plain server reading raw ints would reject.
        cancel(true, null, LogLevel.ERROR).get();
        assertArrayEquals(s_cancelRequest, cancel(false, null, LogLevel.ERROR).get());
    }

    @Test
    public void failuresComeBackAsErrorExceptionsWithTheirText() throws Exception {
        int port;
        try (ServerSocket server = listen()) {
            // Closing the listener frees the port, so the connect below is refused.
            port = server.getLocalPort();
        }
        try {
            PGTLSSocketChannel.sendCancel("localhost", port, null, false, false, null, s_keyData, logger(LogLevel.ERROR));
            fail("nothing listens on port " + port);
        } catch (ErrorException e) {
            assertEquals("Could not send the cancel request to the server.", e.getMessage());
            assertTrue(e.getCause() instanceof ConnectException);
        }
        // A null keystore means the default trust store, here a file that is not a keystore.
        File notAKeyStore = File.createTempFile("notAKeyStore", ".txt");
        notAKeyStore.deleteOnExit();
        // With a null keystore the JDK default trust store is used, and this property points it at
        // a non-keystore file.
        System.setProperty("javax.net.ssl.trustStore", notAKeyStore.getPath());
        try {
            PGTLSSocketChannel.sendCancel("localhost", port, null, false, true, null, s_keyData, logger(LogLevel.ERROR));
            fail("the default trust store cannot be read");
        } catch (ErrorException e) {
            assertEquals("Could not initialize the trust keystore.", e.getMessage());
        } finally {
            // Cleared so the bad trust store cannot reach later tests in the same JVM.
            System.clearProperty("javax.net.ssl.trustStore");
        }
    }

    @Test
    public void debugLevelTurnsOnTheWireLog() throws Exception {
        assertArrayEquals(s_cancelRequest, cancel(false, null, LogLevel.DEBUG).get());
        // The check is only that the root log4j logger has at least one appender after a cancel at
        // DEBUG.
        assertTrue(Logger.getRootLogger().getAllAppenders().hasMoreElements());
    }
}
