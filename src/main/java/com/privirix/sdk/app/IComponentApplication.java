/*
 * Contract for module initializers that BaseApplication creates by reflection and calls from its
 * own onCreate, passing itself.
 */
package com.privirix.sdk.app;

public interface IComponentApplication {
    void onCreate(BaseApplication application);
}
