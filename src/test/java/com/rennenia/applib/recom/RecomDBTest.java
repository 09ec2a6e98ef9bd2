package com.rennenia.applib.recom;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecomDBTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void rowsWrittenToTheShippedDatabaseReadBack() {
        // the asset database ships empty
        assertEquals(0, RecomDB.getLastUpdateId(app));
        RecomDB.insertAll(app, "ExaAppPackages", new ContentValues[] {row("AppId", 3, "AppPackage", "com.example.a"),
                row("AppId", 9, "AppPackage", "com.example.b")});
        RecomDB.insertAll(app, "ExaAppConcepts", new ContentValues[] {row("AppId", 9, "Phrase", "insects")});
        RecomDB.insertAll(app, "UserConcepts", new ContentValues[] {row("AppPackage", "x", "Phrase", "insects"),
                row("AppPackage", "y", "Phrase", "insects"), row("AppPackage", "y", "Phrase", "garden")});
        assertEquals(9, RecomDB.getLastUpdateId(app));
        assertEquals("com.example.b", RecomDB.getAppPackage(app, 9));
        List<AppRank> ranks = RecomDB.getAppRanks(app);
        assertEquals(2, ranks.size());
        assertEquals(0.5f, ranks.get(1).concepts.get("insects"), 0f);
        List<String> packages = RecomDB.getDownloadedPackages(app);
        assertEquals(2, packages.size());
        // relevance of a phrase adds up over the user's apps
        assertEquals(1f, RecomDB.getConceptWeights(app, packages).get("insects"), 0f);
    }

    private static ContentValues row(String idKey, Object id, String textKey, String text) {
        ContentValues values = new ContentValues();
        values.put(idKey, String.valueOf(id));
        values.put(textKey, text);
        values.put("Relevance", 0.5f);
        return values;
    }
}
