package com.rennenia.applib.logic;

/**
 * Interface for Apps For You configuration.
 */

public interface AppsForYouConfig {

    /**
     * Arrays are index-aligned per app, and any may be null when its resource is missing.
     */
    public String[] getNames();

    public String[] getDescriptions();

    public String[] getLinks();

    public int[] getIconIds();
}
