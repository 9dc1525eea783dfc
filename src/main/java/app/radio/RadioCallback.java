package app.radio;

/**
 * Told by RadioStationRepository how a station list load ended.
 */
public interface RadioCallback {
    void onStationsLoaded();

    void onStationsError();
}
