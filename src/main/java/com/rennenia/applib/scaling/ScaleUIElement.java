/*
 * Declares an empty class in the scaling package.
 */
package com.rennenia.applib.scaling;

public class ScaleUIElement {
}
