/*
 * Adds nothing to PriviRixUnityActivity; it provides the same behavior under a second activity
 * class name.
 */
package com.privirix.sdk.unity;

public class QCProxyPlayUnityActivity extends PriviRixUnityActivity {
}
