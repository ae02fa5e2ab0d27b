/*
 * Abstract content provider holding a per-thread flag; each thread sees its own value.
 */
package cloud.torviria.AhmadAlNufais;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> transactionActive = new ThreadLocal<Boolean>();
}
