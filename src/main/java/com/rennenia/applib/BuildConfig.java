package com.rennenia.applib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
}
