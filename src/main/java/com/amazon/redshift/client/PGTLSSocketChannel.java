/*
 * Opens a short-lived Netty connection to send a query cancel request, optionally over TLS.
 * sendCancel stores its arguments in static fields and builds a TLS context from the given trust
 * store when ssl is set. It then connects through a Bootstrap whose ClientInitializer reads those
 * fields to build the pipeline. For TLS the pipeline gets an SslHandler and a decoder that drops
 * the server's one-byte reply, then a ClientHandler, and a logging handler at debug levels.
 * sendCancel writes a cancel request, waits for the channel to close, and shuts down the event
 * loop group.
 */
package com.amazon.redshift.client;

import com.amazon.redshift.client.messages.inbound.KeyData;
import com.amazon.redshift.client.messages.outbound.CancelRequest;
import com.amazon.redshift.core.IPGLogger;
import com.amazon.redshift.core.PGJDBCDriver;
import com.amazon.redshift.exceptions.PGJDBCMessageKey;
import com.amazon.support.LogLevel;
import com.amazon.support.LogUtilities;
import com.amazon.support.channels.IHostNameValidator;
import com.amazon.support.exceptions.ErrorException;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslHandler;
import io.netty.util.internal.logging.InternalLoggerFactory;
import io.netty.util.internal.logging.Log4JLoggerFactory;

import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.BasicConfigurator;

public class PGTLSSocketChannel {

    /**
     * Static fields carry one call's settings from sendCancel into initChannel and the handler, so
     * they only hold meaning during a synchronized sendCancel.
     */
    private static SslContext s_sslContext = null;
    private static SSLEngine s_sslEngine = null;
    private static Channel s_nettyChannel;
    private static IPGLogger s_log;
    private static KeyData s_keyData;
    private static boolean s_ssl;
    private static ClientInitializer s_clientInit;
    private static boolean s_log4jConfigured = false;
    /**
     * Created at class load because ClientInitializer is an inner class and needs an enclosing
     * instance; its constructor creates the one shared initializer.
     */
    private static PGTLSSocketChannel s_pgCancelChannel = new PGTLSSocketChannel();
    /**
     * Replaced each time initChannel runs for a new channel.
     */
    private ClientHandler m_clientHandler;

    private PGTLSSocketChannel(){
        s_clientInit = new ClientInitializer();
    }

    private class ClientInitializer extends ChannelInitializer<SocketChannel> {
        private String m_ip;
        private int m_port;
        private SslContext m_sslCntx;
        private IPGLogger m_log;

        public ClientInitializer() {
        }

        public void setUp(SslContext sslCntx, String ip, int port, IPGLogger log) {
            m_sslCntx = sslCntx;
            m_ip = ip;
            m_port = port;
            m_log = log;
        }

        @Override
        public void initChannel(SocketChannel ch) {
            LogUtilities.logFunctionEntrance(m_log);
            final ChannelPipeline pipeline = ch.pipeline();
            if (s_ssl) {
                // A new engine is made per channel, with the host and port as peer hints. It is
                // stored statically so sendCancel can hand it to the hostname validator after the
                // connect.
                s_sslEngine = s_sslContext.newEngine(ByteBufAllocator.DEFAULT, m_ip, m_port);
                s_sslEngine.setUseClientMode(true);
                SslHandler sslHandler = new SslHandler(s_sslEngine, true /* first write (the SSL request) goes out unencrypted */);
                ch.pipeline().addFirst("ssl", sslHandler);
                // The server answers the SSL request with one byte ('S') before its TLS records.
                // This takes that byte ahead of "ssl", then leaves the pipeline.
                ch.pipeline().addFirst("sslResponse", new ByteToMessageDecoder() {
                    @Override
                    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
                        // Runs on the first inbound bytes. When the decoder is removed,
                        // ByteToMessageDecoder passes any bytes left after the skipped one on to
                        // the next handler, so TLS records arriving in the same read are not lost.
                        in.skipBytes(1);
                        ctx.pipeline().remove(this);
                    }
                });
            }

            // Without TLS, s_sslEngine is null here (reset in sendCancel), so the handler writes
            // the cancel request in clear as soon as the channel is active.
            m_clientHandler = new ClientHandler(s_sslEngine, m_log, m_ip, m_port, m_sslCntx, s_keyData);
            pipeline.addLast("clientHandler", m_clientHandler);

            if (m_log.isEnabled() && (m_log.getLogLevel() == LogLevel.DEBUG || m_log.getLogLevel() == LogLevel.TRACE)) {
                // Netty's debug output goes through the Log4J factory set in sendCancel.
                pipeline.addLast("logger", new LoggingHandler(io.netty.handler.logging.LogLevel.DEBUG));
            }
        }
    }

    /**
     * Blocks until the cancel channel has closed and its event loop group has shut down. Every
     * failure is reported as an ErrorException. Calls run one at a time, as they share the static
     * state.
     */
    public static synchronized void sendCancel(String cancelHost, int cancelPort, IHostNameValidator certValidator, boolean enableKeyServerValidation, boolean ssl, KeyStore trustkeystore, KeyData keyData, IPGLogger log) throws ErrorException {
        s_ssl = ssl;
        // Reset so a plain call never reuses an engine left by an earlier TLS call.
        s_sslEngine = null;
        s_log = log;
        s_keyData = keyData;
        LogUtilities.logFunctionEntrance(s_log);
        // Routes Netty's internal logging to Log4J so the LoggingHandler output can be seen.
        InternalLoggerFactory.setDefaultFactory(Log4JLoggerFactory.INSTANCE);
        try {
            if (s_ssl) {
                // Trust comes only from trustkeystore, via the platform's default trust manager
                // algorithm. Each checked failure maps to its own message key and is raised before
                // any event loop exists, so nothing needs shutting down.
                TrustManagerFactory trustMgrFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustMgrFactory.init(trustkeystore);
                s_sslContext = SslContextBuilder.forClient().trustManager(trustMgrFactory).build();
            }
        } catch(SSLException e) {
            ErrorException ee = PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.PG_CANCEL_INIT_SSL_ERR.name());
            LogUtilities.logError(ee, s_log);
            throw ee;
        } catch (NoSuchAlgorithmException e) {
            ErrorException ee = PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.PG_CANCEL_INIT_NO_ALG_ERR.name());
            LogUtilities.logError(ee, s_log);
            throw ee;
        } catch (KeyStoreException e) {
            ErrorException ee = PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.CONN_KEYSTORE_INITIALIZATION_ERROR.name());
            LogUtilities.logError(ee, s_log);
            throw ee;
        }
        
        if (!s_log4jConfigured && s_log.isEnabled() && (s_log.getLogLevel() == LogLevel.DEBUG || s_log.getLogLevel() == LogLevel.TRACE)) {
            // Attaches a console appender to the Log4J root logger, once per process.
            BasicConfigurator.configure();
            s_log4jConfigured = true;
        }

        // A fresh group is made per call and shut down in the finally block whatever the outcome.
        NioEventLoopGroup cancelGroup = new NioEventLoopGroup();
        try {
            Bootstrap connectStrap = new Bootstrap();
            s_clientInit.setUp(s_sslContext, cancelHost, cancelPort, s_log);
            connectStrap.group(cancelGroup).channel(NioSocketChannel.class).handler(s_clientInit);

            // sync blocks until the connection attempt ends and rethrows its failure, which the
            // general catch below wraps as PG_CANCEL_GENERAL_ERR. initChannel runs during this
            // connect, so s_sslEngine is set afterwards when ssl is true.
            ChannelFuture channelFtr = connectStrap.connect(cancelHost, cancelPort).sync();

            if(channelFtr.isDone() && channelFtr.cause() != null) {
                ErrorException ee = PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.PG_CANCEL_NOT_CONNECTED.name(), channelFtr.cause());
                LogUtilities.logError(ee, s_log);
                throw ee;
            }
            s_nettyChannel = channelFtr.channel();

            if (s_nettyChannel.isRegistered()) {
                if (s_log.isEnabled()) {
                    LogUtilities.logDebug("Netty channel is registered.", s_log);
                }
            }
            else {
                // A channel that is neither registered nor open gets a fixed 20-second pause; an
                // interrupt cuts it short and the flag is restored for the caller.
                if(false == s_nettyChannel.isOpen()) {
                    try {
                        TimeUnit.SECONDS.sleep(20);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }

            if (s_nettyChannel.remoteAddress() != null && s_nettyChannel.remoteAddress().toString() != null && s_log.isEnabled()) {
                LogUtilities.logDebug("Netty channel is connected to the remote host with address " + s_nettyChannel.remoteAddress().toString(), s_log);
            }

            if (enableKeyServerValidation) {
                // Applied to the engine created in initChannel; with ssl false that engine is
                // null.
                certValidator.enableHostnameValidation(s_sslEngine, s_log);
            }

            // This buffer is written from the tail of the pipeline, so it reaches
            // ClientHandler.write, which sends its own cancel request in its place.
            CancelRequest cancelReq = new CancelRequest(s_keyData, s_log);
            ByteBuffer buf = ByteBuffer.allocateDirect(cancelReq.getSize() + 1);
            cancelReq.serialize(buf);
            buf.flip();
            ByteBuf cancelMsgInBuf = ByteBufAllocator.DEFAULT.buffer();
            cancelMsgInBuf.writeBytes(buf);

            // The listener closes the channel when the write completes, which releases the
            // closeFuture wait below.
            ChannelFuture ftr = s_nettyChannel.writeAndFlush(cancelMsgInBuf);
            ChannelFutureListener ftrListener = new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture future) {
                    s_nettyChannel.close();
                    if (s_log.isEnabled()) {
                        LogUtilities.logDebug("Netty channel wrote the cancel message.", s_log);
                    }
                }
            };

            ftr.addListener(ftrListener);
            if (s_log.isEnabled()) {
                LogUtilities.logDebug("Netty channel is writing to the channel.", s_log);
            }
            // Blocks until a listener closes the channel after the cancel write completes, either
            // the one here or one in ClientHandler.
            s_nettyChannel.closeFuture().sync();

            if (ftr.isDone()) {
                ftr.removeListener(ftrListener);
            }

        }
        catch (Exception e){
            ErrorException ee = PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.PG_CANCEL_GENERAL_ERR.name(), e);
            LogUtilities.logError(ee, s_log);
            throw ee;
        }
        finally {
            try {
                // An interrupt while waiting for shutdown raises PG_CANCEL_SHUTDOWN_ERR, which
                // replaces any exception already leaving the try block.
                cancelGroup.shutdownGracefully().sync();
            } catch (InterruptedException e1) {
                LogUtilities.logError("Failed to shut down EventLoopGroup", s_log);
                ErrorException ee = PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.PG_CANCEL_SHUTDOWN_ERR.name());
                LogUtilities.logError(ee, s_log);
                throw ee;
            }
        }
    }

}
