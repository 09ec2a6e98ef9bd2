// Stand-in for the Chartboost mediation adapter class, used only as the key of its request extras.
package com.google.ads.mediation.chartboost;

public class ChartboostAdapter {
}
