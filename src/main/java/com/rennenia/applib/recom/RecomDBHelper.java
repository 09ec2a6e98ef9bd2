package com.rennenia.applib.recom;

import android.content.Context;

import com.c.a.a;

public class RecomDBHelper extends a {
    public RecomDBHelper(Context context){
        // Opens the database file "exawords.sqlite" at schema version 1, with no cursor factory.
        super(context, "exawords.sqlite", null, 1);
    }
}
