/*
 * Holds layout ids; itemStationLayout is the row that MediaItemAdapter inflates and also passes to
 * ArrayAdapter.
 */
package app.radio;

public abstract class LayoutRes {
    // Layouts
    public static int layoutMain = 2131558428;
    public static int layoutPlayer = 2131558429;
    public static int layoutSettings = 2131558430;
    public static int layoutHeader = 2131558452;
    public static int itemStationLayout = 2131558455;
    public static int layoutDialog = 2131558453;

}
