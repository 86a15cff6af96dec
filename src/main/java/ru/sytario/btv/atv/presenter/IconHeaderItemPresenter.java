/*
 * Draws each browse header as an icon plus a label and reports header focus. Binding chains a
 * focus listener that sends a "selectHeader" action carrying the header item, which
 * MainFragment.onEvent uses to change the badge. Opacity follows the header's select level, from
 * the unselected fraction up to fully opaque.
 */
package ru.sytario.btv.atv.presenter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import androidx.leanback.widget.PageRow;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowHeaderPresenter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import ru.sytario.btv.R;
import ru.sytario.btv.atv.models.IconHeaderItem;
import ru.sytario.common.tools.GlobalVar;

public class IconHeaderItemPresenter extends RowHeaderPresenter {

    private float mUnselectedAlpha;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        Resources res = parent.getResources();
        // With base and pbase of 1, the fraction resource is returned unscaled.
        mUnselectedAlpha = res.getFraction(R.fraction.lb_browse_header_unselect_alpha, 1, 1);

        LayoutInflater inflater = (LayoutInflater) parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.icon_header_item, null);
        // New header views start at unselected opacity until onSelectLevelChanged adjusts them.
        root.setAlpha(mUnselectedAlpha);
        return new ViewHolder(root);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        // Every item must be a PageRow whose header is an IconHeaderItem, or these casts throw.
        final IconHeaderItem headerItem = (IconHeaderItem)((PageRow) item).getHeaderItem();

        // Report header selection on focus
        final View root = viewHolder.view;
        root.setFocusable(true);
        // Keeps the listener already on the view and calls it first, so existing focus handling
        // still runs.
        final View.OnFocusChangeListener old = root.getOnFocusChangeListener();
        root.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (old != null) { old.onFocusChange(v, hasFocus); }
                if (hasFocus) {
                    Intent intent = new Intent();
                    intent.putExtra("headerItem", headerItem);
                    GlobalVar.GlobalVars().action("selectHeader", 0, intent);
                }
            }
        });


        // Set the icon and the text
        String icon = headerItem.getIcon();
        ImageView iconView = root.findViewById(R.id.header_icon);
        // A null or empty icon hides the image view; otherwise Picasso loads the URL into it.
        if (icon != null && !icon.isEmpty()) {
            iconView.setVisibility(View.VISIBLE);
            Picasso.get()
                    .load(icon)
                    .into(iconView);
        } else {
            iconView.setVisibility(View.GONE);
        }

        TextView label = root.findViewById(R.id.header_label);
        label.setText(headerItem.getName());
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        final View root = viewHolder.view;
        // Clearing the listener means a later bind wraps null instead of the previous wrapper, so
        // one focus change does not send the action twice.
        root.setOnFocusChangeListener(null);
    }

    @Override
    protected void onSelectLevelChanged(ViewHolder holder) {
        // This is a linear blend. With an unselected fraction of 0.5, level 0 gives 0.5, level 0.5
        // gives 0.75, and level 1 gives full opacity.
        holder.view.setAlpha(mUnselectedAlpha + holder.getSelectLevel() *
                (1.0f - mUnselectedAlpha));
    }
}
