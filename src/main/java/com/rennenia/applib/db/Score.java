/*
 * Declares Score, a class with no fields or methods yet.
 */
package com.rennenia.applib.db;

public class Score {

}
