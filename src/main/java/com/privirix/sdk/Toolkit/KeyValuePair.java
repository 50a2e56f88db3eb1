/*
 * Immutable name and value pair; ToWebService form-encodes each one as name=value and sends a null
 * value as empty text.
 */
package com.privirix.sdk.Toolkit;

import org.apache.http.NameValuePair;

/**
 * One form field of a web service request.
 */
public class KeyValuePair implements NameValuePair {
    private final String name;
    private final String value;

    public KeyValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }
}
