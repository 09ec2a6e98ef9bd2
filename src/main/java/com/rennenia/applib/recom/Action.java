/*
 * Plain holder whose public, mutable fields are set only by the constructor: a method code, an
 * action text and a package name.
 */
package com.rennenia.applib.recom;

/**
 * One stored row of the ActionsReports table.
 */
public class Action {
    public int method;
    public String action;
    public String packageName;

    public Action(int method, String action, String packageName) {
        this.method = method;
        this.action = action;
        this.packageName = packageName;
    }
}
