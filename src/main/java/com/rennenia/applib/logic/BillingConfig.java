/*
 * Exposes billing settings as strings: an RSA key and two product ids.
 */
package com.rennenia.applib.logic;

public interface BillingConfig {

    public String getRsaKey();

    public String getAdblockId();

    public String getPremiumId();
}
