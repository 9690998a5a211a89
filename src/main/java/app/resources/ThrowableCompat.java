/*
 * Attaches e to rethrow as a suppressed exception by reflection. If the lookup or the call fails,
 * it silently does nothing.
 */
package app.resources;

import java.lang.reflect.Method;

public abstract class ThrowableCompat {
    public static void addSuppressed(Throwable rethrow, Throwable e) {
        try {
            Method m = Throwable.class.getDeclaredMethod("addSuppressed", Throwable.class);
            m.invoke(rethrow, e);
        } catch (Exception ignore) {
        }
    }
}
