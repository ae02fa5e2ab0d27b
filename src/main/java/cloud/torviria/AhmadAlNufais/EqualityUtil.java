/*
 * Offers a single static null-safe equality test.
 */
package cloud.torviria.AhmadAlNufais;

/**
 * Null-safe equality for comparing fields.
 */
public class EqualityUtil {
    /**
     * Returns true when both values are null or a equals b.
     */
    public static boolean equal(Object a, Object b) {
        // a == b covers two nulls and the same object.
        return a == b || (a != null && a.equals(b));
    }
}
