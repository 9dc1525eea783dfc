/*
 * Receives a station download's result, as a raw list, or its error.
 */
package app.radio;

import java.util.List;

public interface StationsCallback {
    List onResult(Object stations);

    void onError(Exception ex);
}
