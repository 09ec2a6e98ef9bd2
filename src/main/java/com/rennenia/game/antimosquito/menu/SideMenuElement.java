/*
 * Declares an empty class with no fields or methods.
 */
package com.rennenia.game.antimosquito.menu;

public class SideMenuElement {

}
