/*
 * Declares an empty class with no fields or methods.
 */
package com.rennenia.applib.logic;

public class BugReportMessage {
}
