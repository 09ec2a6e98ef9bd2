/*
 * Lets an activity report a sound resource id through getSoundResId.
 */
package com.rennenia.applib.activity;

public interface IBackgroundSoundActivity
{
    public int getSoundResId();
}
