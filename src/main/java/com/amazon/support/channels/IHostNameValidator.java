package com.amazon.support.channels;

import com.amazon.redshift.core.IPGLogger;

import javax.net.ssl.SSLEngine;

/**
 * Supplied by the caller to turn on host-name validation in the TLS engine of a connection.
 */
public interface IHostNameValidator {
    void enableHostnameValidation(SSLEngine engine, IPGLogger log);
}
