// Stand-in for the AdColony mediation adapter class, used only as the key of its request extras.
package com.jirbo.adcolony;

public class AdColonyAdapter {
}
