/*
 * Draws Leanback row headers as an inflated icon_header_item view with a fixed android_header icon
 * and the row's header name. onCreateViewHolder reads Leanback's unselected header alpha into a
 * field and starts every header at it. onSelectLevelChanged then scales alpha with the header's
 * select level, from that value up to fully opaque.
 */
package ru.sytario.atvlib.View.presenter;

import android.content.Context;
import android.content.res.Resources;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowHeaderPresenter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ru.sytario.atvlib.R;

/*
 * A row header that shows an icon and a text label.
 */
public class IconHeaderItemPresenter extends RowHeaderPresenter {

    private float mUnselectedAlpha;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        // getFraction with base and parent base both 1 returns the fraction as a plain float.
        mUnselectedAlpha = parent.getResources()
                .getFraction(R.fraction.lb_browse_header_unselect_alpha, 1, 1);

        LayoutInflater inflater = (LayoutInflater) parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.icon_header_item, null);
        view.setAlpha(mUnselectedAlpha);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder holder, Object item) {
        // Items must be ListRow instances, or the cast throws ClassCastException.
        final HeaderItem headerItem = ((ListRow) item).getHeaderItem();

        final View rootView = holder.view;
        rootView.setFocusable(true);
        final ImageView iconView = rootView.findViewById(R.id.header_icon);
        final Resources res = rootView.getResources();
        iconView.setImageDrawable(res.getDrawable(R.drawable.android_header, null));

        TextView label = rootView.findViewById(R.id.header_label);
        label.setText(headerItem.getName());
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder holder) {
    }

    @Override
    protected void onSelectLevelChanged(RowHeaderPresenter.ViewHolder holder) {
        // Alpha is a linear blend: the unselected alpha plus the level times the remaining gap. If
        // the unselected alpha were 0.5, level 0.5 gives 0.5 + 0.5 × 0.5 = 0.75, and level 1 gives
        // 1.0.
        holder.view.setAlpha(mUnselectedAlpha + holder.getSelectLevel() *
                (1.0f - mUnselectedAlpha));
    }
}
