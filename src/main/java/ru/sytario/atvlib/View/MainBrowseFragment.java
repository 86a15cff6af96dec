/*
 * Supplies the behaviour of a leanback browse screen: a profile row of icon actions, search, item
 * selection and item clicks. On attach the fragment registers itself in its host activity's event
 * map under a generated key, and it unregisters on destroy. Events sent through collEvent are
 * therefore broadcast to every listener in the host, including this fragment. A "mainClick" event
 * replays a click through ApiItemViewClickedListener. That listener dispatches on the item's model
 * type to open settings, the agreement, details, playback or an advert, or to send "exit" and
 * "profile" events.
 */
package ru.sytario.atvlib.View;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.leanback.app.BrowseFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.core.app.ActivityOptionsCompat;
import android.util.Log;
import android.view.View;

import java.io.Serializable;

import ru.sytario.atvlib.R;
import ru.sytario.atvlib.View.detail.DetailActivity;
import ru.sytario.atvlib.View.playback.SearchActivity;
import ru.sytario.atvlib.View.playback.VideoDetailsActivity;
import ru.sytario.atvlib.View.presenter.ClearListRow;
import ru.sytario.atvlib.View.presenter.IconCardPresenter;
import ru.sytario.atvlib.playback.LBPlaybackActivity;
import ru.sytario.common.data.HTTPTransport;
import ru.sytario.common.events.EventsListener;
import ru.sytario.common.events.EventsListenerObject;
import ru.sytario.common.events.EventsManager;
import ru.sytario.common.models.Access;
import ru.sytario.common.models.ApiCatalog;
import ru.sytario.common.models.ApiChannel;
import ru.sytario.common.models.ApiProduct;
import ru.sytario.common.models.ApiSlider;
import ru.sytario.common.models.ApiVideo;
import ru.sytario.common.models.IconAction;
import ru.sytario.common.models.IconModel;
import ru.sytario.common.models.TextModel;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.common.tools.WinTools;
import ru.sytario.smartService.Manger;
import ru.sytario.smartService.model.AdvertResult;

/**
 * Базовый фрагмент главного экрана
 */
public class MainBrowseFragment extends BrowseFragment implements EventsListener {
    protected static final String TAG = MainBrowseFragment.class.getCanonicalName();
    /**
     * Row adapter of the browse screen. profileImage appends to it, so it has to exist before that
     * call.
     */
    protected ArrayObjectAdapter mRowsAdapter;
    /**
     * Handles clicks; it is invoked from onEvent when a "mainClick" event arrives.
     */
    protected ApiItemViewClickedListener apiItemViewClickedListener;
    /**
     * Target of video and catalog clicks. When it is set to LBPlaybackActivity, a click starts
     * playback directly without the shared-element transition.
     */
    protected Class detailsClass = VideoDetailsActivity.class;
    /**
     * Key of this fragment in the host's listener map. It is null until initEvent runs, which
     * makes registration happen once.
     */
    protected String key;

    @Override
    public void onEvent(String action, long id, Intent intent) {
        switch (action){
            case "mainClick":
                // The clicked view holder comes from GlobalVar.activeViewHolder and the item from
                // the intent's "object" extra. The row arguments are null, and the intent must not
                // be null for this action.
                Presenter.ViewHolder vh= GlobalVar.activeViewHolder;
                Serializable obj= intent.getSerializableExtra("object");
                if (apiItemViewClickedListener!=null){
                    apiItemViewClickedListener.onItemClicked(vh,obj,null,null);
                }
                break;
        }
    }

    @Override
    public void collEvent(String action, long index, Intent intent) {
        // Events go to the host's callMain, which broadcasts to every registered listener, this
        // fragment among them. If the host is not an EventsManager, the event is dropped.
        if (getActivity() instanceof EventsManager){
            ((EventsManager) getActivity()).callMain(action, index, intent);
        }
    }

    protected void profileImage() {
        // Any exception while building the row is caught, and the row is then not added.
        try {
            HeaderItem gridHeader = new HeaderItem(getString(R.string.profile_title));
            IconCardPresenter cardPresenter = new IconCardPresenter(getActivity());
            ArrayObjectAdapter list = new ArrayObjectAdapter(cardPresenter);
            // The account entry is added only when the show_profile resource is true. The others
            // always follow in the order agreement, settings, exit, with ids 1, 2 and 3, which
            // ApiItemViewClickedListener switches on.
            if (getResources().getBoolean(R.bool.show_profile)) {
                list.add(new IconAction(4, getString(R.string.profile_account), R.drawable.ic_account_circle_white_48dp));
            }
            list.add(new IconAction(1, getString(R.string.profile_agreement), R.drawable.ic_description_white_48dp));
            list.add(new IconAction(2, getString(R.string.profile_settings), R.drawable.ic_settings_white_48dp));
            list.add(new IconAction(3, getString(R.string.profile_exit), R.drawable.ic_exit_to_app_white_48dp));
            ClearListRow row = new ClearListRow(gridHeader, list);
            mRowsAdapter.add(row);
        } catch (Exception e) {
        }
    }

    protected void setupEventListeners() {
        Log.i(TAG, "setupEventListeners");
        setOnSearchClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                startActivity(intent);
            }
        });
        setOnItemViewSelectedListener(new ItemViewSelectedListener());
        // A fresh click listener replaces the one created in initEvent.
        apiItemViewClickedListener = new ApiItemViewClickedListener();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both onAttach overloads call initEvent; its null check on key keeps the fragment from
        // registering twice when both run.
        initEvent();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        initEvent();
    }

    protected void initEvent() {
        if (key == null) {
            EventsListenerObject.nKey++;
            // nKey is a shared counter, so keys stay distinct across fragments with the same id.
            // For example, fragment id 5 after the counter goes from 2 to 3 gets "5_3".
            this.key = getId() + "_" + EventsListenerObject.nKey;
            if (getActivity() instanceof EventsManager) {
                ((EventsManager) getActivity()).addFrame(this.key, this);
            }
            apiItemViewClickedListener = new ApiItemViewClickedListener();

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the entry added in initEvent under the same key.
        if (getActivity() instanceof EventsManager) {
            ((EventsManager) getActivity()).deleteFrame(key);
        }
    }

    /**
     * Ивент обработчик смены моделей
     */
    public static final class ItemViewSelectedListener implements OnItemViewSelectedListener {
        @Override
        public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                                   RowPresenter.ViewHolder rowViewHolder, Row row) {
            // Selecting a catalog asks its channel for the parent catalog and fires a "showTile"
            // action with the parent id.
            if (item instanceof ApiCatalog) {
                ApiCatalog catalog = (ApiCatalog) item;
                ApiChannel channel = ApiChannel.get(catalog.channel_id);
                channel.getCatalog(catalog.parent_id);
                GlobalVar.GlobalVars().action("showTile", catalog.parent_id);
            }
            if (item instanceof ApiSlider){
                ApiSlider slider= (ApiSlider) item;
                // A non-empty counter URL is requested on selection, with "[!rnd]" replaced by a
                // random number from 0 up to 10000 printed as a double. For example, "…r=[!rnd]"
                // becomes "…r=4821.337…", so each request URL differs.
                if (slider.counter!=null && !slider.counter.equals("")){
                    String newPath = slider.counter.replace("[!rnd]", String.valueOf(Math.random() * 10000));
                    new HTTPTransport().call(newPath, null);
                }
            }
        }
    }

    /**
     * Обработчик выбора элементов
     */
    public class ApiItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {
            // The type checks run in sequence; the ApiVideo branch returns early after starting
            // its activity.
            if (item instanceof IconAction) {
                IconAction action = (IconAction) item;
                switch (action.id) {
                    // Exit and profile are broadcast as events for listeners in the host to
                    // handle. Settings starts SettingsActivity. Agreement puts AgreementFragment
                    // into main_frame on the back stack, which AgreementFragment.selfHide pops.
                    case 3:
                        collEvent("exit",0,null);
                        break;
                    case 4:
                        collEvent("profile", 0, null);
                        break;
                    case 2:
                        Intent settingsIntent = new Intent(WinTools.getActivity().getBaseContext(), SettingsActivity.class);
                        WinTools.getActivity().startActivity(settingsIntent);
                        break;
                    case 1:
                        AgreementFragment agreementFragment = new AgreementFragment();
                        WinTools.getActivity().getFragmentManager().beginTransaction()
                                .replace(R.id.main_frame, agreementFragment).addToBackStack(null).commit();
                        break;
                }
            }
            // Icon and text models start their own runClass, passing the model id as "channel_id".
            if (item instanceof IconModel) {
                IconModel channel = (IconModel) item;
                Intent intent = new Intent(getActivity(), channel.runClass);
                intent.putExtra("channel_id", channel.id);
                getActivity().startActivity(intent);
            }
            if (item instanceof TextModel) {
                TextModel channel = (TextModel) item;
                Intent intent = new Intent(WinTools.getActivity(), channel.runClass);
                intent.putExtra("channel_id", channel.id);
                WinTools.getActivity().startActivity(intent);
            }
            if (item instanceof ApiVideo) {
                ApiVideo video = (ApiVideo) item;
                ApiCatalog catalog = video.getCatalog();
                // The video goes to detailsClass with its catalog, its id, and the video itself
                // under both "Catalog" and "OBJECT".
                Intent intent = new Intent(WinTools.getActivity(), detailsClass);
                intent.putExtra(LBPlaybackActivity.CATALOG, catalog);
                intent.putExtra(LBPlaybackActivity.VIDEO, video.getId());
                intent.putExtra("Catalog", video);
                intent.putExtra("OBJECT", video);
                Bundle bundle;
                // The shared element is the card's main image for an ImageCardView and the view
                // with id image otherwise; it is animated under the name "hero".
                View sharedView = itemViewHolder.view.findViewById(R.id.image);
                if (itemViewHolder.view instanceof ImageCardView) {
                    ImageCardView cardView = (ImageCardView) itemViewHolder.view;
                    sharedView = cardView.getMainImageView();
                }
                if (detailsClass != LBPlaybackActivity.class) {
                    bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), sharedView, "hero").toBundle();
                    getActivity().startActivity(intent, bundle);
                } else {
                    // Direct playback is given only the category id and the video id.
                    Intent playIntent = new Intent(getActivity(), detailsClass);
                    playIntent.putExtra(LBPlaybackActivity.CATALOG, video.category_id);
                    playIntent.putExtra(LBPlaybackActivity.VIDEO, video.getId());
                    getActivity().startActivity(playIntent);
                }
                return;
            }
            if (item instanceof ApiCatalog) {
                ApiCatalog catalog = (ApiCatalog) item;
                Intent intent = new Intent(getActivity(), detailsClass);
                // A catalog passes its id plus the object under "Catalog" and "OBJECT"; in the
                // playback case only the id is sent.
                intent.putExtra(LBPlaybackActivity.CATALOG, catalog.getId());
                intent.putExtra("Catalog", catalog);
                intent.putExtra("OBJECT", catalog);
                Bundle bundle;
                View sharedView=itemViewHolder.view.findViewById(R.id.image);
                if (itemViewHolder.view instanceof ImageCardView) {
                    ImageCardView cardView = (ImageCardView)itemViewHolder.view;
                    sharedView=cardView.getMainImageView();
                }
                if (detailsClass != LBPlaybackActivity.class) {
                    bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(WinTools.getActivity(), sharedView, "hero").toBundle();
                    getActivity().startActivity(intent, bundle);
                } else { //run playback
                    Intent playIntent = new Intent(getActivity(), detailsClass);
                    playIntent.putExtra(LBPlaybackActivity.CATALOG, catalog.getId());
                    getActivity().startActivity(playIntent);
                }
            }
            if (item instanceof ApiProduct) {
                ApiProduct product = (ApiProduct) item;
                // Products always open DetailActivity with a hero transition from the view with id
                // image, whatever detailsClass is.
                Intent intent = new Intent(getActivity(), DetailActivity.class);
                intent.putExtra("Catalog", product);
                Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(WinTools.getActivity(),
                        itemViewHolder.view.findViewById(R.id.image),
                        "hero").toBundle();
                getActivity().startActivity(intent, bundle);
            }
            if (item instanceof ApiSlider) {
                ApiSlider slider = (ApiSlider) item;
                // Slider type 2 opens slider.link through Manger, which needs Access.self to be
                // loaded already. Any other type plays category_id and videos_id in
                // LBPlaybackActivity.
                if (slider.tp == 2) {
                    Manger.getInstance(Access.self.adriver).view(WinTools.getActivity(), slider.link, slider.link, new Manger.runEvent() {
                        @Override
                        public void onDestroy(AdvertResult adr) {

                        }
                    });

                } else {
                    Intent intent = new Intent(WinTools.getActivity(), LBPlaybackActivity.class);
                    intent.putExtra(LBPlaybackActivity.CATALOG, slider.category_id);
                    intent.putExtra(LBPlaybackActivity.VIDEO, slider.videos_id);
                    startActivity(intent);
                }
            }
        }
    }
}
