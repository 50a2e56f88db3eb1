package com.privirix.sdk;

/**
 * Status codes sent with every addition event; the ordinal is the code, so SUCCESS stays first.
 */
public enum QCErrorCode {
    SUCCESS, SYSTEM_ERROR, CanelOperation
}
