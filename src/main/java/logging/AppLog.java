package logging;

import timber.log.Timber;

/**
 * The app's log calls, handed on to Timber: nothing is written until a tree is planted.
 */
public final class AppLog {
    private AppLog() {
    }

    /** A log destination, planted with {@link #plant}. */
    public abstract static class Tree extends Timber.Tree {
    }

    public static void plant(Tree tree) {
        Timber.plant(tree);
    }

    public static void verbose(String message, Object... args) {
        Timber.v(message, args);
    }

    public static void debug(String message, Object... args) {
        Timber.d(message, args);
    }

    public static void info(String message, Object... args) {
        Timber.i(message, args);
    }

    public static void warn(String message, Object... args) {
        Timber.w(message, args);
    }

    public static void warn(Throwable t) {
        Timber.w(t);
    }

    public static void error(Throwable t) {
        Timber.e(t);
    }
}
