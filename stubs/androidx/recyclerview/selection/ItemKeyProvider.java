/* Stand-in for androidx.recyclerview:recyclerview-selection (not served here): a tap on a row toggles its key. */
package androidx.recyclerview.selection;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class ItemKeyProvider<K> {
    public static final int SCOPE_MAPPED = 0;

    private final int mScope;

    protected ItemKeyProvider(int scope) {
        mScope = scope;
    }

    public abstract @Nullable K getKey(int position);

    public abstract int getPosition(@NonNull K key);
}
