package logging.tree;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Static entry point that dispatches log messages to every planted {@link LogTree}.
 */
public abstract class Logger {
    public static final LogTree[] EMPTY_TREES = new LogTree[0];
    /** Currently planted trees. */
    public static volatile LogTree[] trees;
    public static final LogTree DISPATCH_TREE;

    static {
        new ArrayList<>();
        // Nothing is logged until trees are planted.
        trees = EMPTY_TREES;
        DISPATCH_TREE = new LogTree();
    }

    /** Log a debug message with optional format args. */
    public static void debug(String message, Object... args) {
        Objects.requireNonNull(DISPATCH_TREE);
        // Read once so the loop walks one consistent snapshot even if the array is swapped
        // meanwhile.
        LogTree[] planted = Logger.trees;
        for (LogTree tree : planted) {
            tree.debug(message, args);
        }
    }
}
