/*
 * Sends a query cancel request to the server over a Netty channel, optionally asking for TLS
 * first. The constructor serializes an SSL request when an SSLEngine is given. channelActive then
 * either writes that request and asks for a read, or, with no engine, writes a cancel request
 * built from the key data at once. Any outbound write that reaches write is replaced by a cancel
 * request, which is wrapped by the engine if there is one. Each cancel write closes the channel
 * when it completes.
 */
package com.amazon.redshift.client;

import com.amazon.redshift.client.messages.inbound.KeyData;
import com.amazon.redshift.client.messages.outbound.CancelRequest;
import com.amazon.redshift.client.messages.outbound.SSLRequest;
import com.amazon.redshift.core.IPGLogger;
import com.amazon.support.LogUtilities;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.ssl.SslContext;

import java.nio.ByteBuffer;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;

public class ClientHandler extends ChannelDuplexHandler {
    /**
     * Null means a plain connection, and channelActive uses it to choose whether the SSL request
     * or the cancel request goes out first.
     */
    private SSLEngine m_sslEngine = null;
    private final IPGLogger m_log;
    private ByteBuf m_sslRequestInBuf;
    public ByteBuf m_cancelMessageInBuf;
    private KeyData m_keyData;

    public ClientHandler(final SSLEngine engine, IPGLogger log, String nettyServerIP, int nettyServerPort, SslContext sslCntx, KeyData keyData) {
        LogUtilities.logFunctionEntrance(log);
        m_sslEngine = engine;
        m_log = log;
        m_keyData = keyData;
        if (null != engine){
            SSLRequest sslReq = new SSLRequest(m_log);
            // Built once here so channelActive can flush it as soon as the connection is up; flip
            // sets the limit to the bytes serialize wrote, so only those are copied.
            m_sslRequestInBuf = ByteBufAllocator.DEFAULT.buffer();
            ByteBuffer buf = ByteBuffer.allocateDirect(sslReq.getSize() + 1);
            sslReq.serialize(buf);
            buf.flip();
            m_sslRequestInBuf.writeBytes(buf);
            buf.clear();
        }
    }
    
    public void write(ChannelHandlerContext ctx, Object msg) throws SSLException {
        // The msg passed in is not forwarded; a fresh cancel request from m_keyData is written in
        // its place.
        CancelRequest cancelReq = new CancelRequest(m_keyData, m_log);
        ByteBuffer buf = ByteBuffer.allocateDirect(cancelReq.getSize() + 1);
        ByteBuffer encryptedBuf = ByteBuffer.allocateDirect(cancelReq.getSize() + 1);
        cancelReq.serialize(buf);
        
        buf.flip();
        m_cancelMessageInBuf = ByteBufAllocator.DEFAULT.buffer();
        
        if (m_log.isEnabled()) {
            LogUtilities.logDebug("Cancel message is encrypted and prepared to be sent to the server.", m_log);
        }

        if(null != m_sslEngine){
            // With an engine, the serialized request goes through wrap into encryptedBuf before it
            // is copied out.
            m_sslEngine.wrap(buf, encryptedBuf);
            m_cancelMessageInBuf.writeBytes(encryptedBuf);
        }
        else {
            m_cancelMessageInBuf.writeBytes(buf);
        }

        // ctx.writeAndFlush starts at the handler before this one, so this write does not re-enter
        // this method.
        final ChannelFuture cancelWriteFuture = ctx.writeAndFlush(m_cancelMessageInBuf);
        cancelWriteFuture.addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) {
                assert cancelWriteFuture.equals(future);
                if (m_log.isEnabled()) {
                    LogUtilities.logDebug("Writing the encrypted cancel message to the ChannelHandlerContext object is done.", m_log);
                }
                ctx.close();
                ctx.channel().close();
            }
        });
    }

    @Override
    public void channelActive(final ChannelHandlerContext ctx) throws Exception {
        // Propagated first so later handlers see the channel as active before anything is written.
        ctx.fireChannelActive();
        if(null != m_sslEngine) {
            final ChannelFuture sslReqFuture = ctx.writeAndFlush(m_sslRequestInBuf);
            sslReqFuture.addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture future) {
                    assert sslReqFuture.equals(future);
                    // Requests a read so the server's one-byte reply to the SSL request is taken
                    // in.
                    ctx.read();
                    if (m_log.isEnabled()) {
                        LogUtilities.logDebug("Writing the SSL request to the ChannelHandlerContext object is done.", m_log);
                    }
                }
            });
        }
        else {
            CancelRequest cancelReq = new CancelRequest(m_keyData, m_log);
            ByteBuffer buf = ByteBuffer.allocateDirect(cancelReq.getSize() + 1);
            cancelReq.serialize(buf);
            
            buf.flip();
            m_cancelMessageInBuf = ByteBufAllocator.DEFAULT.buffer();
            
            if (m_log.isEnabled()) {
                LogUtilities.logDebug("Cancel message is prepared to be sent to the server without encryption.", m_log);
            }
            
            m_cancelMessageInBuf.writeBytes(buf);
            final ChannelFuture cancelWriteFuture = ctx.writeAndFlush(m_cancelMessageInBuf);
            cancelWriteFuture.addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture future) {
                    assert cancelWriteFuture.equals(future);
                    if (m_log.isEnabled()) {
                        LogUtilities.logDebug("Writing the unencrypted cancel message to the ChannelHandlerContext object is done.", m_log);
                    }
                    // Once flushed, the cancel is complete, so the context and its channel are
                    // closed; this releases the closeFuture wait in PGTLSSocketChannel.sendCancel.
                    ctx.close();
                    ctx.channel().close();
                }
            });
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext context, Throwable e) {
        // The failure is printed and the context closed; it is not passed on to later handlers.
        e.printStackTrace();
        context.close();
    }
}
