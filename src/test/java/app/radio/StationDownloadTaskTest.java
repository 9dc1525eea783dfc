/*
 * Runs StationDownloadTask against a LocalServer and records whatever its callback reports, either
 * the parsed station list in result or an exception in error. The tests cover four cases. A good
 * download is parsed and also saved as italia2.js in the app's files. An empty body falls back
 * first to that saved copy and then to the list bundled with the app. An empty body with no
 * context left for the fallback reports an error. A body that does not parse reports an error.
 */
package app.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nl.zenrimex.app.LocalServer;
import nl.zenrimex.app.RadioHost;

@RunWith(RobolectricTestRunner.class)
public class StationDownloadTaskTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private List<StationItem> result;
    private Exception error;

    private void load(String url) {
        load(task(), url);
    }

    private void load(StationDownloadTask task, String url) {
        task.execute(url);
        // Polls the main looper until the background work has called back one way or the other,
        // and fails the test if neither happens within idleUntil's limit.
        assertTrue(RadioHost.idleUntil(() -> result != null || error != null));
    }

    private StationDownloadTask task() {
        return new StationDownloadTask(context, new StationsCallback() {
            @Override
            public List onResult(Object stations) {
                // The callback's argument is untyped. It is cast to a list of StationItem and
                // copied before the test checks it.
                result = new ArrayList<>((ArrayList<StationItem>) stations);
                return null;
            }

            @Override
            public void onError(Exception ex) {
                error = ex;
            }
        });
    }

    private void saveCopy(String json) throws IOException {
        // Writes the saved copy straight into the private file that the task both saves to and
        // falls back on.
        try (FileOutputStream out = context.openFileOutput("italia2.js", Context.MODE_PRIVATE)) {
            out.write(json.getBytes());
        }
    }

    @Test
    public void downloadsParsesAndSavesTheList() throws Exception {
        try (LocalServer server = new LocalServer("{\"items\":[{\"z\":\"a\",\"s\":\"http://s/a.mp3\","
                + "\"w\":\"http://w/a\",\"ord\":3,\"t\":\"A\"},{\"z\":\"b\",\"s\":\"http://s/b\",\"w\":\"w\","
                + "\"ord\":4,\"t\":\"B\",\"idfa\":\"1\",\"dt\":\"Jazz\"}]}")) {
            load(server.url("/italia2.js?id=1"));
            // The request goes out with the path and query exactly as given.
            assertEquals("/italia2.js?id=1", server.uris.get(0));
        }
        assertNull(error);
        assertEquals(2, result.size());
        StationItem a = result.get(0);
        assertEquals("a", a.getStationId());
        assertEquals("http://s/a.mp3", a.getStreamUrl());
        assertEquals("http://w/a", a.getBannerUrl());
        assertEquals(3, a.getOrd());
        assertEquals("A", a.getTitle());
        // An item without idfa or dt gets "0" and an empty subtitle.
        assertEquals("0", a.getIdfa());
        assertEquals("", a.getSubtitle());
        // The icon URI is built from the station id by RadioPrefs.logoUrl and is not read from the
        // JSON.
        assertEquals(RadioPrefs.logoUrl("a"), a.getIconUri().toString());
        assertEquals("1", result.get(1).getIdfa());
        assertEquals("Jazz", result.get(1).getSubtitle());
        // After a successful parse the downloaded list is also in italia2.js.
        String saved = new String(Files.readAllBytes(new File(context.getFilesDir(), "italia2.js").toPath()));
        assertTrue(saved.contains("\"z\":\"b\""));
    }

    @Test
    public void anEmptyDownloadFallsBackToTheSavedCopyThenToTheBundledList() throws Exception {
        try (LocalServer server = new LocalServer("")) {
            // The title is 1000 euro signs, three bytes each in UTF-8, so the file holds 3000
            // bytes for 1000 characters. The title only comes back equal if the fallback reads the
            // whole file and decodes it as UTF-8.
            String title = new String(new char[1000]).replace('\0', '\u20ac');
            saveCopy("{\"items\":[{\"z\":\"saved\",\"s\":\"s\",\"w\":\"w\",\"ord\":1,\"t\":\"" + title + "\"}]}");
            load(server.url("/list"));
            assertEquals(1, result.size());
            assertEquals("saved", result.get(0).getStationId());
            assertEquals(title, result.get(0).getTitle());

            // Once the saved copy is deleted, the same empty answer falls back to the bundled
            // list. That list has 32 stations and radio1 is the first.
            assertTrue(new File(context.getFilesDir(), "italia2.js").delete());
            result = null;
            load(server.url("/list"));
            assertEquals(32, result.size());
            assertEquals("radio1", result.get(0).getStationId());
        }
    }

    @Test
    public void anEmptyDownloadAfterTheContextIsGoneReportsAnError() throws Exception {
        StationDownloadTask task = task();
        // Clears the task's weak reference to the context by reflection, as when the context has
        // been garbage collected, so the fallback has no context to read files through.
        Field contextRef = StationDownloadTask.class.getDeclaredField("contextRef");
        contextRef.setAccessible(true);
        ((WeakReference<?>) contextRef.get(task)).clear();
        try (LocalServer server = new LocalServer("")) {
            load(task, server.url("/list"));
        }
        assertNull(result);
        // Without a context, the empty body ends in a JSONException instead of a list.
        assertTrue(error instanceof org.json.JSONException);
    }

    @Test
    public void aBodyThatDoesNotParseReportsAnError() throws Exception {
        // The only item has just z, so parsing fails on the missing fields.
        try (LocalServer server = new LocalServer("{\"items\":[{\"z\":\"no-title\"}]}")) {
            load(server.url("/list"));
        }
        assertNull(result);
        assertTrue(error instanceof org.json.JSONException);
        // A body that fails to parse is never written to italia2.js.
        assertFalse(new File(context.getFilesDir(), "italia2.js").exists());
    }
}
