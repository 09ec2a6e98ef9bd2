// Stand-in for the Google Mobile Ads RewardItem handed to onRewarded.
package com.google.android.gms.ads.reward;

/**
 * Empty here, where the real RewardItem gives a type and amount.
 */
public class RewardItem {
}
