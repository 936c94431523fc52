package com.amazon.redshift.core;

import com.amazon.support.MessageSource;

/**
 * Holds the driver's message texts, read from PGJDBCMessages.properties beside this class.
 */
public class PGJDBCDriver {
    public static final MessageSource s_PostgreSQLMessages =
        new MessageSource("com.amazon.redshift.core.PGJDBCMessages");
}
