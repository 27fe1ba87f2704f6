/*
 * Application class based on MultiDexApplication; onCreate only calls the superclass.
 */
package com.mivadex.TrenchAssault;

import androidx.multidex.MultiDexApplication;

public class TAApplication extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
