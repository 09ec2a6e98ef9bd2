/*
 * Declares a public class with no fields or methods.
 */
package com.rennenia.applib.utils;

public class SharedPreferencesTags {
}
