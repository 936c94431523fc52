package com.amazon.redshift.client.messages.outbound;

import com.amazon.redshift.client.messages.inbound.KeyData;
import com.amazon.redshift.core.IPGLogger;
import com.amazon.support.LogUtilities;

import java.nio.ByteBuffer;

/**
 * The CancelRequest message: Int32 length 16, Int32 code 80877102, then the process ID and the
 * secret key of the session to cancel.
 */
public class CancelRequest {
    private static final int s_size = 16;
    private static final int s_requestCode = 80877102;
    private final KeyData m_keyData;

    public CancelRequest(KeyData keyData, IPGLogger log) {
        LogUtilities.logFunctionEntrance(log);
        m_keyData = keyData;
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
        buf.putInt(m_keyData.getProcessId());
        buf.putInt(m_keyData.getSecretKey());
    }
}
