/*
 * Adapts Leanback's Presenter to a typed card view. The final onCreateViewHolder wraps whatever
 * the subclass's onCreateView returns in a ViewHolder. The final bind and unbind calls cast the
 * item and view, then hand them to the typed overloads. Subclasses must supply creation and
 * binding; unbinding is optional.
 */
package ru.sytario.atvlib.View.presenter;

import android.content.Context;
import androidx.leanback.widget.BaseCardView;
import androidx.leanback.widget.Presenter;
import android.view.ViewGroup;

import ru.sytario.common.data.DataObject;

public abstract class AbstractCardPresenter<T extends BaseCardView> extends Presenter {
    private static final String TAG = AbstractCardPresenter.class.getSimpleName();
    private final Context mContext;

    public AbstractCardPresenter(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public final ViewHolder onCreateViewHolder(ViewGroup parent) {
        T cardView = onCreateView();
        return new ViewHolder(cardView);
    }

    @Override
    public final void onBindViewHolder(ViewHolder viewHolder, Object item) {
        // Any item that isn't a DataObject throws ClassCastException here, and the cast to T is
        // unchecked.
        onBindViewHolder((DataObject) item, (T) viewHolder.view);
    }

    @Override
    public final void onUnbindViewHolder(ViewHolder viewHolder) {
        onUnbindViewHolder((T) viewHolder.view);
    }

    protected abstract T onCreateView();

    public abstract void onBindViewHolder(DataObject item, T cardView);

    public void onUnbindViewHolder(T cardView) {
    }
}
