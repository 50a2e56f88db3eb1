/*
 * Installs MultiDex, keeps a static reference to the running Application, and at startup creates
 * each class named in ModuleConfig.MODULESLIST by reflection, calling onCreate on those that
 * implement IComponentApplication. Module initialization happens inside onCreate after the
 * instance is stored, so modules can call getInstance.
 */
package com.privirix.sdk.app;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

public class BaseApplication extends Application {
    /**
     * Assigned in onCreate; getInstance returns null before that.
     */
    private static BaseApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        modulesApplicationInit();
    }

    public static synchronized BaseApplication getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base){
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so classes in secondary dex files are loadable
        // when modules are created.
        MultiDex.install(this);
    }

    private void modulesApplicationInit() {
        for (String module : ModuleConfig.MODULESLIST) {
            try {
                // Each module needs an accessible no-argument constructor; a class absent from the
                // build or one that cannot be instantiated is skipped silently, and the loop goes
                // on in array order.
                Class<?> clazz = Class.forName(module);
                Object obj = clazz.newInstance();
                if (obj instanceof IComponentApplication) {
                    ((IComponentApplication) obj).onCreate(getInstance());
                }
            } catch (ClassNotFoundException e) {
            } catch (IllegalAccessException e) {
            } catch (InstantiationException e) {
            }
        }
    }
}
