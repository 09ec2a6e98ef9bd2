/*
 * Declares an empty TableTopScores implementation that holds only an unset static instance field.
 */
package com.rennenia.applib.db;

public class HighScoresHelper implements TableTopScores{

	private static HighScoresHelper instance = null;

}
