// Stand-in for the ad SDK's choice of how a splash ad is shown.
package com.dalvavel.adsdk;

public enum ShowMode {
    SHOW_DEFAULT,
    SHOW_INSIDE_APP_BROWSER
}
