/*
 * Declares TableTopScores, an interface with no methods yet.
 */
package com.rennenia.applib.db;

public interface TableTopScores {

}
