/* Stand-in for androidx.recyclerview:recyclerview-selection (not served here): a tap on a row toggles its key. */
package androidx.recyclerview.selection;

import android.view.MotionEvent;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class ItemDetailsLookup<K> {
    public abstract @Nullable ItemDetails<K> getItemDetails(@NonNull MotionEvent e);

    public abstract static class ItemDetails<K> {
        public abstract int getPosition();

        public abstract @Nullable K getSelectionKey();

        public boolean inSelectionHotspot(@NonNull MotionEvent e) {
            return false;
        }
    }
}
