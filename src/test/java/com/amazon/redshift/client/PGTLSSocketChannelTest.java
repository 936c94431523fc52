package com.amazon.redshift.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.redshift.client.messages.inbound.KeyData;
import com.amazon.redshift.core.IPGLogger;
import com.amazon.support.LogLevel;
import com.amazon.support.exceptions.ErrorException;

import java.io.DataInputStream;
import java.io.File;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.junit.Test;

/**
 * Sends cancel requests through PGTLSSocketChannel to servers on loopback that read what arrives.
 */
public class PGTLSSocketChannelTest {
    private static final KeyData s_keyData = new KeyData(4242, -123456789);
    private static final int[] s_cancelRequest = {16, 80877102, 4242, -123456789};
    private static final ExecutorService s_server = Executors.newCachedThreadPool();

    private static IPGLogger logger(final LogLevel level) {
        return new IPGLogger() {
            public boolean isEnabled() { return true; }
            public LogLevel getLogLevel() { return level; }
            public void log(LogLevel msgLevel, String message) { System.err.println(msgLevel + ": " + message); }
        };
    }

    /**
     * Accepts one connection and reads the four ints of a cancel request, then the end of the
     * stream, so that anything more fails the read.
     */
    private static Future<int[]> serve(final ServerSocket server) {
        return s_server.submit(() -> {
            try (ServerSocket closed = server; Socket socket = server.accept()) {
                socket.setSoTimeout(10000);
                DataInputStream in = new DataInputStream(socket.getInputStream());
                int[] got = {in.readInt(), in.readInt(), in.readInt(), in.readInt()};
                assertEquals(-1, in.read());
                return got;
            }
        });
    }

    private static ServerSocket listen() throws Exception {
        return new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    private static void cancelPlain(LogLevel level) throws Exception {
        ServerSocket server = listen();
        Future<int[]> received = serve(server);
        PGTLSSocketChannel.sendCancel("localhost", server.getLocalPort(), null, false, false, null, s_keyData, logger(level));
        assertArrayEquals(s_cancelRequest, received.get());
    }

    @Test
    public void plainCancelSendsOneCancelRequest() throws Exception {
        cancelPlain(LogLevel.ERROR);
    }

    @Test
    public void failuresComeBackAsErrorExceptionsWithTheirText() throws Exception {
        int port;
        try (ServerSocket server = listen()) {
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
        System.setProperty("javax.net.ssl.trustStore", File.createTempFile("notAKeyStore", ".txt").getPath());
        try {
            PGTLSSocketChannel.sendCancel("localhost", port, null, false, true, null, s_keyData, logger(LogLevel.ERROR));
            fail("the default trust store cannot be read");
        } catch (ErrorException e) {
            assertEquals("Could not initialize the trust keystore.", e.getMessage());
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
        }
    }

    @Test
    public void debugLevelTurnsOnTheWireLog() throws Exception {
        cancelPlain(LogLevel.DEBUG);
        assertTrue(Logger.getRootLogger().getAllAppenders().hasMoreElements());
    }
}
