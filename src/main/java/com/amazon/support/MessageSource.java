package com.amazon.support;

import com.amazon.support.exceptions.ErrorException;

import java.util.ResourceBundle;

/**
 * Message texts read from a properties file, one line a key, turned into exceptions.
 */
public class MessageSource {
    private final String m_bundleName;

    /**
     * @param bundleName The properties file's name as ResourceBundle takes it, without
     *                   ".properties".
     */
    public MessageSource(String bundleName) {
        m_bundleName = bundleName;
    }

    public ErrorException createGeneralException(String key) {
        return createGeneralException(key, null);
    }

    public ErrorException createGeneralException(String key, Throwable cause) {
        return new ErrorException(ResourceBundle.getBundle(m_bundleName).getString(key), cause);
    }
}
