package com.amazon.redshift.exceptions;

/**
 * Keys of the message texts in PGJDBCMessages.properties.
 */
public enum PGJDBCMessageKey {
    PG_CANCEL_INIT_SSL_ERR,
    PG_CANCEL_INIT_NO_ALG_ERR,
    CONN_KEYSTORE_INITIALIZATION_ERROR,
    PG_CANCEL_NOT_CONNECTED,
    PG_CANCEL_GENERAL_ERR,
    PG_CANCEL_SHUTDOWN_ERR
}
