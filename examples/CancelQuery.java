import com.amazon.redshift.client.PGTLSSocketChannel;
import com.amazon.redshift.client.messages.inbound.KeyData;
import com.amazon.redshift.core.IPGLogger;
import com.amazon.support.LogLevel;
import com.amazon.support.exceptions.ErrorException;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLParameters;

/**
 * Cancels the query that a session runs: CancelQuery HOST PORT PID SECRET [SERVER_CERT].
 * With SERVER_CERT, a PEM certificate file, it goes over TLS, trusts that certificate and checks
 * the host name; without it, it goes in plain. -DlogLevel=ERROR|DEBUG|TRACE sets the log level.
 */
public class CancelQuery {
    public static void main(String[] args) throws Exception {
        final LogLevel level = LogLevel.valueOf(System.getProperty("logLevel", "ERROR"));
        IPGLogger log = new IPGLogger() {
            public boolean isEnabled() { return true; }
            public LogLevel getLogLevel() { return level; }
            public void log(LogLevel msgLevel, String message) { System.err.println(msgLevel + ": " + message); }
        };
        boolean ssl = args.length > 4;
        KeyStore trustStore = null;
        if (ssl) {
            trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);
            try (FileInputStream in = new FileInputStream(args[4])) {
                trustStore.setCertificateEntry("server", CertificateFactory.getInstance("X.509").generateCertificate(in));
            }
        }
        KeyData keyData = new KeyData(Integer.parseInt(args[2]), Integer.parseInt(args[3]));
        try {
            PGTLSSocketChannel.sendCancel(args[0], Integer.parseInt(args[1]), (engine, engineLog) -> {
                SSLParameters params = engine.getSSLParameters();
                params.setEndpointIdentificationAlgorithm("HTTPS");
                engine.setSSLParameters(params);
            }, ssl, ssl, trustStore, keyData, log);
            System.out.println("Cancel request sent to " + args[0] + ":" + args[1] + (ssl ? " over TLS." : "."));
        } catch (ErrorException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }
}
