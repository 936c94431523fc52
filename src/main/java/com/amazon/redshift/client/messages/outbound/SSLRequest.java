package com.amazon.redshift.client.messages.outbound;

import com.amazon.redshift.core.IPGLogger;
import com.amazon.support.LogUtilities;

import java.nio.ByteBuffer;

/**
 * The SSLRequest message: Int32 length 8, Int32 code 80877103. The server answers it with one
 * byte, 'S' when it will go on in TLS.
 */
public class SSLRequest {
    private static final int s_size = 8;
    private static final int s_requestCode = 80877103;

    public SSLRequest(IPGLogger log) {
        LogUtilities.logFunctionEntrance(log);
    }

    public int getSize() {
        return s_size;
    }

    /**
     * Writes the message at the buffer's position, in network byte order.
     */
    public void serialize(ByteBuffer buf) {
        buf.putInt(s_size);
        buf.putInt(s_requestCode);
    }
}
