/*
 * Fetches the station list in the background and hands it to a StationsCallback on the main
 * thread. doInBackground joins the bodies of all given URLs into one string. When that string is
 * empty, parseStations falls back to a copy cached in the app's files directory, then to a bundled
 * asset. It parses the "items" array into StationItem objects and, on success, rewrites the cache.
 * onPostExecute reports onError if parsing set loadError, else onResult with the list. The Context
 * is held weakly, so the task does not keep it alive.
 */
package app.radio;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class StationDownloadTask extends AsyncTask<String, Void, ArrayList> {
    /**
     * Accumulates parsed stations and is the list passed to onPostExecute; after a failure it
     * holds the items parsed before it.
     */
    ArrayList stations = new ArrayList(0);
    private final WeakReference<Context> contextRef;
    private final StationsCallback callback;
    /**
     * Set by parseStations on a parse failure; when non-null the callback gets onError even if
     * some stations were parsed.
     */
    public Exception loadError;

    public StationDownloadTask(Context context, StationsCallback callback) {
        contextRef = new WeakReference<>(context);
        this.callback = callback;
    }

    // Parsing JSON data
    private void parseStations(String result) {
        // Empty means every download failed or returned nothing, so the cached copy written by
        // saveStationsFile is read instead.
        if (result.isEmpty()) {
            Timber.w("readJSONZendersData result.isEmpty");
            // open the file for reading.
            try (InputStreamReader fin = new InputStreamReader(new FileInputStream(new File(this.contextRef.get().getFilesDir() + "/italia2.js")))) {

                // declare a StringBuilder to hold all the data.
                StringBuilder buffer = new StringBuilder();
                char[] buff = new char[1024];
                int read;

                // Read the file
                while ((read = fin.read(buff)) != -1) {
                    buffer.append(buff, 0, read);
                }
                result = buffer.toString();

            } catch (IOException ex) {
                // A missing cache file throws FileNotFoundException, an IOException, so result
                // stays empty and the asset fallback runs.
                Timber.e(ex);
            } catch (IllegalArgumentException ex) {
                Timber.e(ex);
            } catch (NullPointerException ex) {
                Timber.e(ex);
            }
        }
        Timber.d("result = %s", result);
        // Last resort: the copy bundled in the app's assets.
        if (result.isEmpty()) {
            // read italia2.js file from assets
            try (InputStreamReader fis = new InputStreamReader(contextRef.get().getAssets().open("italia2.js"))) {
                // declare a StringBuilder to hold all the data.
                StringBuilder buffer = new StringBuilder();
                char[] buff = new char[1024];
                int read;

                // Read the file
                while ((read = fis.read(buff)) != -1) {
                    buffer.append(buff, 0, read);
                }
                result = buffer.toString();

            } catch (IOException ex) {
                Timber.e(ex);
            } catch (NullPointerException ex) {
                Timber.e(ex);
            }
        }


        JSONObject jsonObject;
        try {
            // An empty or non-JSON result throws here, and the outer catch records it as
            // loadError.
            jsonObject = new JSONObject(result); // Create JSON Object
            Timber.d(jsonObject.toString());
            JSONObject jo;
            JSONArray tempJSONArray = new JSONArray();
            try {
                JSONArray jsonArray = jsonObject.getJSONArray("items");
                for (int i = 0; i < jsonArray.length(); i++) {
                    jo = jsonArray.getJSONObject(i);
                    // Index 0 is overwritten on each pass, so it always holds the current item.
                    tempJSONArray.put(0, jo);
                    // idfa and dt are optional, defaulting to "0" and "". z, s, w, ord and t are
                    // required; a missing one throws, which ends the loop and keeps the stations
                    // parsed so far.
                    String idfa = "0";
                    if (tempJSONArray.getJSONObject(0).has("idfa")) {
                        idfa = tempJSONArray.getJSONObject(0).getString("idfa");
                    }
                    String dt = "";
                    if (tempJSONArray.getJSONObject(0).has("dt")) {
                        dt = tempJSONArray.getJSONObject(0).getString("dt");
                    }
                    StationItem stationData2 = new StationItem(null,
                            tempJSONArray.getJSONObject(0).getString("z"),
                            tempJSONArray.getJSONObject(0).getString("s"),
                            tempJSONArray.getJSONObject(0).getString("w"),
                            tempJSONArray.getJSONObject(0).getInt("ord"),
                            tempJSONArray.getJSONObject(0).getString("t"),
                            idfa,
                            dt);
                    stations.add(stationData2);
                }

                // Reached only when every item parsed, so the cache is not replaced by data that
                // failed to parse. The re-serialized object is stored, not the raw text.
                saveStationsFile(jsonObject.toString());
            } catch (Exception e) {
                e.printStackTrace();
                loadError = e;
            }
        } catch (Exception e) {
            e.printStackTrace();
            loadError = e;
        }
    }

    private void saveStationsFile(String s) {
        Timber.d("saveZendersFile = %s", s);
        FileOutputStream outputStream;

        try {
            Timber.d("openFileOutput = %s", s);
            // MODE_PRIVATE replaces any existing file, so each save overwrites the previous cache.
            outputStream = contextRef.get().openFileOutput("italia2.js", Context.MODE_PRIVATE);
            try {
                // getBytes uses the platform default charset, the same one the InputStreamReader
                // uses when the cache is read back.
                outputStream.write(s.getBytes());
            } finally {
                outputStream.close();
            }
        } catch (IOException e) {
            Timber.e(e);
        }
    }

    @Override
    protected ArrayList doInBackground(String... urls) {

        // One builder serves all URLs, so several URLs give their bodies joined end to end.
        StringBuilder builder = new StringBuilder();
        for (String url : urls){
            Timber.d("Class DownloadZendersTask: %s", url);
            HttpURLConnection connection = null;
            try {
                Timber.d("DownloadZendersTask doInBackground: %s", url);
                URL urlObject = new URL(url);
                connection = (HttpURLConnection) urlObject.openConnection();

                Timber.d("DownloadZenderTask MUSTUPDATE");

                InputStream in = null;
                BufferedReader reader = null;
                // Try to open the input stream and read from it
                try {
                    in = new BufferedInputStream(connection.getInputStream());
                    reader = new BufferedReader(new InputStreamReader(in));
                    String readLine;
                    while ((readLine = reader.readLine()) != null) {
                        // readLine drops line breaks, which JSON does not need between tokens.
                        builder.append(readLine);
                    }
                } catch (IOException ex) {
                    // Read failures are only logged; whatever was read before the failure stays in
                    // the builder and is parsed.
                    Timber.e(ex);
                } catch (NullPointerException ex) {
                    Timber.e(ex);
                } catch (RuntimeException ex) {
                    Timber.e(ex);
                } finally {
                    try {
                        if (in != null) {
                            in.close();
                        }
                        if (reader != null) {
                            reader.close();
                        }
                    } catch (final IOException e) {
                        Timber.e(e);
                    } catch (final NullPointerException e) {
                        Timber.e(e);
                    }
                }

            } catch (MalformedURLException ex) {
                Timber.e(ex);
            } catch (IOException ex) {
                Timber.e(ex);
            } catch (NullPointerException ex) {
                Timber.e(ex);
            } catch (RuntimeException ex) {
                Timber.e(ex);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        Timber.d("DownloadTask Ended: %s", builder.toString());

        String result = builder.toString();
        // Parsing, the fallback file reads and the cache write all run here on the background
        // thread.
        parseStations(result);
        return stations;
    }

    @Override
    protected void onPostExecute(ArrayList data) {
        // Runs on the main thread, so the callback can update UI state.
        deliverResult(data);
    }

    protected void deliverResult(ArrayList data) {
        // If we have a callback, hand it either the stations or the load error
        Timber.d("onPostExecute");
        if (callback != null) {
            if (loadError == null) {
                Timber.d("onZendersCompleted");
                this.callback.onResult(data);
            } else {
                this.callback.onError(loadError);
            }
        }
    }

}
