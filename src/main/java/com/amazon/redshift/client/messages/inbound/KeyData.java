package com.amazon.redshift.client.messages.inbound;

/**
 * What the server's BackendKeyData message carries: the process ID and secret key of the session,
 * which a cancel request must name.
 */
public class KeyData {
    private final int m_processId;
    private final int m_secretKey;

    public KeyData(int processId, int secretKey) {
        m_processId = processId;
        m_secretKey = secretKey;
    }

    public int getProcessId() {
        return m_processId;
    }

    public int getSecretKey() {
        return m_secretKey;
    }
}
