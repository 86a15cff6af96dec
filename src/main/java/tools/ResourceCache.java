/*
 * Caches views by id so that repeated lookups skip findViewById.
 */
package tools;

import android.util.SparseArray;
import android.view.View;

public class ResourceCache {

    private final SparseArray<View> mCachedViews = new SparseArray<View>();

    /**
     * Searches the given view only on a miss. A cached id returns its stored view whatever view is
     * passed, and a null result is looked up again next time.
     */
    public <ViewType extends View> ViewType getViewById(View view, int viewId) {
        View cachedView = mCachedViews.get(viewId, null);
        if (cachedView == null) {
            cachedView = view.findViewById(viewId);
            mCachedViews.put(viewId, cachedView);
        }
        return (ViewType) cachedView;
    }
}
