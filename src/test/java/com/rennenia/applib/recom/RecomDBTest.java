/*
 * Robolectric writes rows into three RecomDB tables and reads them back through its query helpers.
 * These return the last update id, the package for an app id, app ranks with their concept
 * relevances, the user's downloaded packages and summed concept weights. The row helper turns
 * alternating key and value strings into ContentValues.
 */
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
        // Two catalogue packages with ids 3 and 9 go in, and getLastUpdateId then returns 9, the
        // larger and later of the two.
        RecomDB.insertAll(app, "ExaAppPackages", new ContentValues[] {row("AppId", "3", "AppPackage", "com.example.a"),
                row("AppId", "9", "AppPackage", "com.example.b")});
        RecomDB.insertAll(app, "ExaAppConcepts", new ContentValues[] {row("AppId", "9", "Phrase", "insects", "Relevance", "0.5")});
        RecomDB.insertAll(app, "UserConcepts", new ContentValues[] {row("AppPackage", "x", "Phrase", "insects", "Relevance", "0.5"),
                row("AppPackage", "y", "Phrase", "insects", "Relevance", "0.25"),
                row("AppPackage", "y", "Phrase", "garden", "Relevance", "1")});
        assertEquals(9, RecomDB.getLastUpdateId(app));
        assertEquals("com.example.b", RecomDB.getAppPackage(app, 9));
        List<AppRank> ranks = RecomDB.getAppRanks(app);
        assertEquals(2, ranks.size());
        // Only app 9 has a concept, so the rank at index 1 is app 9, with insects at 0.5.
        assertEquals(0.5f, ranks.get(1).concepts.get("insects"), 0f);
        // Packages x and y are the two distinct AppPackage values in UserConcepts. Their insects
        // relevances, 0.5 and 0.25, sum to 0.75, while garden appears only for y.
        List<String> userApps = RecomDB.getDownloadedPackages(app);
        assertEquals(2, userApps.size());
        // relevance of a phrase adds up over the user's apps
        assertEquals(0.75f, RecomDB.getConceptWeights(app, userApps).get("insects"), 0f);
    }

    /**
     * Arguments alternate key then value, and every value is stored as a string. An odd count
     * throws ArrayIndexOutOfBoundsException when the last key looks for its value.
     */
    private static ContentValues row(String... keysAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return values;
    }
}
