package logging.tree;

/**
 * Log tree that forwards each message to every planted tree.
 */
public final class LogTree {

    public LogTree() {
        new ThreadLocal<>();
    }

    public void info(String str, Object... objArr) {
        // With nothing planted the array is empty and the message is dropped.
        for (LogTree tree : Logger.trees) {
            tree.info(str, objArr);
        }
    }

    public void debug(String str, Object... objArr) {
        for (LogTree tree : Logger.trees) {
            tree.debug(str, objArr);
        }
    }
}
