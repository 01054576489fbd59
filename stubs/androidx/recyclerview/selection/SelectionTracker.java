/* Stand-in for androidx.recyclerview:recyclerview-selection (not served here): a tap on a row toggles its key. */
package androidx.recyclerview.selection;

import android.view.MotionEvent;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps selected keys in insertion order and toggles one only when a tap ends on its own row
 * inside that row's selection hotspot. Unlike the library, a long press starts no selection, and
 * getSelection returns a copied Set rather than a Selection.
 */
public class SelectionTracker<K> {
    private final Set<K> mSelection = new LinkedHashSet<>();
    private final List<SelectionObserver<K>> mObservers = new ArrayList<>();
    private final RecyclerView mRecyclerView;
    private final ItemKeyProvider<K> mKeyProvider;

    SelectionTracker(RecyclerView recyclerView, ItemKeyProvider<K> keyProvider) {
        mRecyclerView = recyclerView;
        mKeyProvider = keyProvider;
    }

    public boolean isSelected(K key) { return mSelection.contains(key); }

    public Set<K> getSelection() { return new LinkedHashSet<>(mSelection); }

    public boolean hasSelection() { return !mSelection.isEmpty(); }

    public void addObserver(SelectionObserver<K> observer) { mObservers.add(observer); }

    /** Selects an unselected key and deselects a selected one, then tells the adapter and the observers. */
    void toggle(K key) {
        boolean selected = mSelection.add(key);
        if (!selected) mSelection.remove(key);
        int position = mKeyProvider.getPosition(key);
        if (position != RecyclerView.NO_POSITION && mRecyclerView.getAdapter() != null) {
            mRecyclerView.getAdapter().notifyItemChanged(position);
        }
        for (SelectionObserver<K> observer : mObservers) {
            observer.onItemStateChanged(key, selected);
            observer.onSelectionChanged();
        }
    }

    public abstract static class SelectionObserver<K> {
        public void onItemStateChanged(@NonNull K key, boolean selected) {
        }

        public void onSelectionChanged() {
        }
    }

    public static final class Builder<K> {
        private final RecyclerView mRecyclerView;
        private final ItemKeyProvider<K> mKeyProvider;
        private final ItemDetailsLookup<K> mDetailsLookup;

        /**
         * selectionId is ignored here, while the library uses it to save and restore the
         * selection.
         */
        public Builder(@NonNull String selectionId, @NonNull RecyclerView recyclerView,
                       @NonNull ItemKeyProvider<K> keyProvider, @NonNull ItemDetailsLookup<K> detailsLookup) {
            mRecyclerView = recyclerView;
            mKeyProvider = keyProvider;
            mDetailsLookup = detailsLookup;
        }

        /** A tap (a press released without leaving its row) in a row's hotspot toggles the row's key. */
        public SelectionTracker<K> build() {
            final SelectionTracker<K> tracker = new SelectionTracker<>(mRecyclerView, mKeyProvider);
            mRecyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
                private ItemDetailsLookup.ItemDetails<K> mDown;

                @Override
                public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                    if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        mDown = mDetailsLookup.getItemDetails(e);
                    } else if (e.getActionMasked() == MotionEvent.ACTION_UP && mDown != null) {
                        ItemDetailsLookup.ItemDetails<K> up = mDetailsLookup.getItemDetails(e);
                        if (up != null && up.getPosition() == mDown.getPosition() && up.inSelectionHotspot(e)
                                && up.getSelectionKey() != null) {
                            tracker.toggle(up.getSelectionKey());
                        }
                        mDown = null;
                    }
                    return false;
                }
            });
            return tracker;
        }
    }
}
