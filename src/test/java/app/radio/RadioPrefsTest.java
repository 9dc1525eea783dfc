/*
 * Checks the favourites list that RadioPrefs and RadioStationRepository keep as one
 * comma-separated string under "favorites" in the "localPreferences" shared preferences. Each test
 * writes through the code under test and then reads that preferences file directly, so this file
 * and key name must be the ones the app's code writes to.
 */
package app.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RadioPrefsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("localPreferences", Context.MODE_PRIVATE);

    @Test
    public void addPutsTheNewIdFirstDropsDuplicatesAndKeepsSix() {
        // With no list stored yet, the first add stores the id alone, with no comma.
        RadioPrefs.addFavorite(context, "a");
        assertEquals("a", prefs.getString("favorites", null));
        RadioPrefs.saveFavorites(context, "a,b,c,d,e,f");
        // g goes in front and the list is cut back to six, so the last entry, f, falls off.
        RadioPrefs.addFavorite(context, "g");
        assertEquals("g,a,b,c,d,e", prefs.getString("favorites", null));
        RadioPrefs.saveFavorites(context, "a,b,c,d,e,f");
        // "C" removes the stored "c", so duplicates are matched without regard to case; with c
        // gone the list stays at six and f is kept.
        RadioPrefs.addFavorite(context, "C");
        assertEquals("C,a,b,d,e,f", prefs.getString("favorites", null));
    }

    @Test
    public void nextAndPreviousWrapAroundAndKeepAnUnknownId() {
        RadioPrefs.saveFavorites(context, "a,b,c");
        // Next and previous wrap: after the last entry comes the first, before the first comes the
        // last.
        assertEquals("b", RadioPrefs.nextFavorite(context, "a"));
        assertEquals("a", RadioPrefs.nextFavorite(context, "c"));
        assertEquals("c", RadioPrefs.previousFavorite(context, "a"));
        assertEquals("a", RadioPrefs.previousFavorite(context, "b"));
        // An id that is not in the list is returned unchanged in both directions.
        assertEquals("z", RadioPrefs.nextFavorite(context, "z"));
        assertEquals("z", RadioPrefs.previousFavorite(context, "z"));
    }

    @Test
    public void removeDropsExactTrimmedMatchesAndAnEmptiedListRemovesTheKey() {
        RadioStationRepository repository = new RadioStationRepository(context, new RadioCallback() {
            @Override
            public void onStationsLoaded() {
            }

            @Override
            public void onStationsError() {
            }
        });
        // Entries are trimmed before comparing, so "b " matches "b" and is dropped. "B" stays, so
        // this match is case-sensitive, unlike the one in addFavorite. The kept " a" is written
        // back as "a".
        repository.removeFavorite(new String[]{" a", "b ", "B"}, "b");
        assertEquals("a,B", prefs.getString("favorites", null));
        repository.removeFavorite(new String[]{"a"}, "a");
        // Removing the last entry deletes the key instead of storing an empty string.
        assertFalse(prefs.contains("favorites"));
    }
}
