// Stand-in for an obfuscated ad mediation adapter class, used only as the key of its request extras.
package com.google.ads.mediation.a;

public class a_2 {
}
