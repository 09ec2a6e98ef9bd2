/*
 * Gives subclasses an onCreate that takes launch flags and passes them on to initActivity,
 * together with the inherited screenType.
 */
package com.rennenia.applib.activity;

import android.os.Bundle;

/**
 * Library base for main screens: onCreate(Bundle, int) starts the activity with the given launch
 * flags.
 */
public class ParentActivity extends BaseAppCompatActivity {

    protected void onCreate(Bundle savedInstanceState, int launchFlags) {
        initActivity(savedInstanceState, launchFlags, screenType);
    }
}
