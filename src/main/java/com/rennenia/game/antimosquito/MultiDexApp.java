/*
 * Application subclass that installs multidex support when the base context is attached, so
 * classes in secondary dex files can load.
 */
package com.rennenia.game.antimosquito;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

public class MultiDexApp extends MultiDexApplication {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
