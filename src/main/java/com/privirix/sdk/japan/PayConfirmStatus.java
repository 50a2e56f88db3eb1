/*
 * Names three states, NotLogin, LoginQuery and QueryCompleted, and declares nothing else.
 */
package com.privirix.sdk.japan;

public enum PayConfirmStatus {
    NotLogin, LoginQuery, QueryCompleted
}
