/*
 * Lists the fully qualified class names BaseApplication creates at startup, in array order; names
 * absent from the build are skipped.
 */
package com.privirix.sdk.app;

public class ModuleConfig {
    public static final String[] MODULESLIST = {
            "com.privirix.sdk.qy.QiyuApplication",
            "com.privirix.sdk.toponApp.TopOnApplication",
    };
}
