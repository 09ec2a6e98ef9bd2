// Stand-in for the Samsung in-app purchase payment listener type; the stand-in store calls none of it.
package com.samsung.android.sdk.iap.lib.listener;

public interface OnPaymentListener {
}
