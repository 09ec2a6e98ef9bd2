// Stand-in for an obfuscated ad mediation adapter class, used only as the key of its request extras.
package com.google.ads.mediation.b;

public class c {
}
