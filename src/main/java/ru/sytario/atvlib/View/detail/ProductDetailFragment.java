/*
 * Shows a details screen for one item (a product, video or catalog) and starts playback or opens
 * other items from it. The item comes either from the activity intent's "Catalog" extra or, for a
 * global-search intent, from a product id in the intent URI once all channels have loaded. setupUi
 * builds a rows adapter with the overview row first and list rows below it, chosen by the
 * catalog's tp value. Card clicks store the clicked view holder in GlobalVar and send a
 * "mainClick" event. onEvent handles "mainClick" by launching playback for a video or another
 * details screen for a catalog. The fragment registers itself with an EventsManager host under its
 * key in onAttach and removes that registration in onDetach.
 */
package ru.sytario.atvlib.View.detail;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import androidx.leanback.app.DetailsFragment;
import androidx.leanback.app.DetailsFragmentBackgroundController;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.FullWidthDetailsOverviewSharedElementHelper;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.core.app.ActivityOptionsCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.Serializable;

import ru.sytario.atvlib.R;
import ru.sytario.atvlib.View.playback.VideoDetailsActivity;
import ru.sytario.atvlib.View.presenter.CardPresenter;
import ru.sytario.atvlib.View.presenter.GlobalPresenter;
import ru.sytario.atvlib.playback.LBPlaybackActivity;
import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataObjectAdapter;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.events.EventsListener;
import ru.sytario.common.events.EventsListenerObject;
import ru.sytario.common.events.EventsManager;
import ru.sytario.common.models.ApiCatalog;
import ru.sytario.common.models.ApiChannel;
import ru.sytario.common.models.ApiProduct;
import ru.sytario.common.models.ApiVideo;
import ru.sytario.common.tools.GlobalVar;

public class ProductDetailFragment extends DetailsFragment implements OnItemViewClickedListener, OnItemViewSelectedListener, EventsListener {
    /**
     * Default for the "NotificationId" intent extra; removeNotification cancels nothing when it
     * gets this value.
     */
    private static final int NO_NOTIFICATION = -1;
    /**
     * Action ids that onItemClicked compares against to pick the behaviour of a pressed button.
     */
    private static final long ACTION_PLAY = 1;
    private static final long ACTION_WISHLIST = 2;
    private static final long ACTION_RELATED = 3;

    /**
     * Shared-element name passed to the overview helper in setupUi.
     */
    public static final String TRANSITION_NAME = "t_for_transition";

    /**
     * Bound to this fragment when the fragment is constructed; initializeBackground sets its cover
     * bitmap and onDestroy clears it.
     */
    private final DetailsFragmentBackgroundController mDetailsBackground =
            new DetailsFragmentBackgroundController(this);

    private Action mActionBuy;
    private Action mActionWishList;
    private Action mActionRelated;
    private ArrayObjectAdapter mRowsAdapter;

    protected View mMainView;
    /**
     * Name this fragment is registered under with the EventsManager. It is built once, from the
     * fragment id and the incremented counter: id 5 with the counter going from 2 to 3 gives
     * "5_3".
     */
    protected String key;
    /**
     * The item on screen, set in onCreate or in the global-search load callback before setupUi
     * reads it.
     */
    protected DataObject object;

    /**
     * Filled by setupUi from the item; PlayFirst later reads catalog and video.
     */
    ApiCatalog catalog = null;
    ApiVideo video = null;

    @Override
    public void collEvent(String event, long type, Intent intent) {
        if (getActivity() instanceof EventsManager) {
            ((EventsManager) getActivity()).callMain(event,type,intent);
        }
    }

    @Override
    public void onEvent(String event, long type, Intent intent) {
        // Only "mainClick" is handled; all other events are ignored.
        switch (event){
            case "mainClick":
                // Set by onItemClicked just before it sends the event, so it refers to the card
                // that was pressed.
                Presenter.ViewHolder holder = GlobalVar.activeViewHolder;
                Serializable clicked = intent.getSerializableExtra("object");

                if (clicked instanceof ApiVideo){
                    ApiVideo video = (ApiVideo) clicked;
                    ApiCatalog parentCatalog = video.getCatalog();
                    Intent intentVideo = new Intent(getActivity(), LBPlaybackActivity.class);
                    // Playback gets the id of the video's parent catalog together with the video
                    // id.
                    intentVideo.putExtra(LBPlaybackActivity.CATALOG, parentCatalog.getId());
                    intentVideo.putExtra(LBPlaybackActivity.VIDEO, video.getId());
                    startActivity(intentVideo);
                } else if(clicked instanceof ApiCatalog) {
                    ApiCatalog parentCatalog = (ApiCatalog) clicked;
                    Intent intentCatalog = new Intent(getActivity(), VideoDetailsActivity.class);
                    intentCatalog.putExtra("Catalog", parentCatalog);
                    // Falls back to the view with id image, but an ImageCardView supplies its main
                    // image view instead.
                    View sharedView = holder.view.findViewById(R.id.image);
                    if(holder.view instanceof ImageCardView){
                        sharedView = ((ImageCardView)holder.view).getMainImageView();
                    }
                    // The shared view travels under the name "hero", the same name setupUi gives
                    // the overview helper.
                    Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(
                            getActivity(),
                            sharedView,
                            "hero").toBundle();
                    getActivity().startActivity(intentCatalog, bundle);
                }
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registration happens only when the host is an EventsManager. The key is generated here
        // if onCreate has not made one yet.
        if(getActivity() instanceof EventsManager){
            if(key == null){
                EventsListenerObject.nKey++;
                key = this.getId() + "_" + EventsListenerObject.nKey;
            }
            ((EventsManager) getActivity()).addFrame(key, this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Uses the same key as onAttach, so the registration made there is the one removed.
        if(getActivity() instanceof EventsManager){
            ((EventsManager) getActivity()).deleteFrame(key);
        }
    }

    /**
     * Shorthand that sends the event with no intent.
     */
    protected void action(String event, long type){
        action(event, type, null);
    }

    public void action(String event, long type, Intent intent){
        if (getActivity() instanceof EventsManager) {
            ((EventsManager) getActivity()).callMain(event,type,intent);
        }
    }

    /**
     * Installs the selection listener and cancels the notification that opened this screen. It
     * runs once after the item is known and again from the delayed runnable in setupUi.
     */
    private void setupEventListeners() {
        setOnItemViewSelectedListener(this);
        int notificationId = getActivity().getIntent().getIntExtra("NotificationId", NO_NOTIFICATION);
        removeNotification(notificationId);
    }

    /**
     * Cancels the notification by its id through the system NotificationManager.
     */
    private void removeNotification(int notificationId) {
        if (notificationId != NO_NOTIFICATION) {
            NotificationManager notificationManager = (NotificationManager)
                    getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Same lazy key creation as in onAttach; whichever callback runs first makes the key, and
        // the other leaves it unchanged.
        if(key == null){
            EventsListenerObject.nKey++;
            key = this.getId() + "_" + EventsListenerObject.nKey;
        }

        initializeBackground();
        // For a global-search intent the UI is built later, in the load callback. Otherwise the
        // item is read from the extra and the UI is built now.
        if (!hasGlobalSearchIntent()) {
            // setupUi handles ApiProduct, ApiVideo and ApiCatalog values for this extra.
            object = (DataObject) getActivity().getIntent().getSerializableExtra("Catalog");
            setupUi();
            setupEventListeners();
        }
    }


    private void initializeBackground() {

        // pick a random drawable name from the bg array
        String[] backgroundNames = this.getResources().getStringArray(R.array.bg);
        // Picks a random index in 0..n-1. With n = 4, random()*3 falls in [0,3); rounding maps
        // [0,0.5) to 0 and [2.5,3) to 3, so the first and last names come up half as often as the
        // others.
        int backgroundId = getResourceId(backgroundNames[(int) Math.round(Math.random() * (backgroundNames.length - 1))]);
        // An OutOfMemoryError while decoding is caught, so the screen opens without a cover bitmap
        // instead of crashing.
        try {
            mDetailsBackground.enableParallax();
            mDetailsBackground.setCoverBitmap(BitmapFactory.decodeResource(this.getResources(), backgroundId));
        } catch (OutOfMemoryError e){

        }
    }
    /**
     * Resolves a drawable name in the app's package to its resource id. getIdentifier returns 0
     * for an unknown name, and -1 is returned if the lookup throws.
     */
    public int getResourceId(String variableName) {
        try {
            return getActivity().getResources().getIdentifier(variableName, "drawable",
                    getActivity().getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Matches the intent action against the global_search string, ignoring case. On a match it
     * takes the last URI path segment as the product id, so a URI ending in /42 gives id 42. It
     * then loads all channels before looking the product up. It returns true at once, before
     * loading finishes, so onCreate skips its synchronous setup.
     */
    private boolean hasGlobalSearchIntent() {
        Log.i("globalSearch", "hasGlobalSearchIntent");
        final Intent intent = getActivity().getIntent();
        final String intentAction = intent.getAction();
        final String globalSearch = getString(R.string.global_search);
        if (globalSearch.equalsIgnoreCase(intentAction)) {
            Log.i("globalSearch:", "globalSearch.equalsIgnoreCase(intentAction)");
            final Uri intentData = intent.getData();
            final String videoId = intentData.getLastPathSegment();
            Log.i(globalSearch, "VideoId:" + intentData.toString());
            Log.i(globalSearch, "VideoId:" + videoId);
            ApiChannel.loadAll(new DataSource.LoaderAll() {
                @Override
                public void onLoad(DataObject[] objects) {
                    Log.i("Searc:", "uid" + videoId);
                    // The product lookup runs only after all channels have loaded, so the lookup
                    // can find the product.
                    object = ApiCatalog.getProduct(Integer.parseInt(videoId));
                    removeNotification(getActivity().getIntent().getIntExtra("NotificationId", NO_NOTIFICATION));
                    setupUi();
                    setupEventListeners();
                }

                @Override
                public void onError(int error) {

                }
            });


            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds the presenters, the overview row with its two actions and the list rows, then
     * installs the adapter. It reads object, sets catalog and video, and replaces mActionBuy and
     * mActionRelated.
     */
    private void setupUi() {


        // Each new overview row gets the action bar colour from resources and a details frame that
        // wraps its content.
        final FullWidthDetailsOverviewRowPresenter detailsPresenter =
                new FullWidthDetailsOverviewRowPresenter(new DetailsDescriptionPresenter(this.getActivity())) {
                    @Override
                    protected RowPresenter.ViewHolder createRowViewHolder(ViewGroup parent) {
                        RowPresenter.ViewHolder vh = super.createRowViewHolder(parent);
                        View actionsLayout = vh.view.findViewById(
                                R.id.details_overview_actions_background);
                        actionsLayout.setBackgroundColor(
                                getActivity().getResources().getColor(R.color.detail_view_actionbar_background));

                        View detailsFrame = vh.view.findViewById(R.id.details_frame);
                        // The details frame may be absent from the layout, hence the null check.
                        if (detailsFrame != null) detailsFrame.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

                        return vh;
                    }
                };

        FullWidthDetailsOverviewSharedElementHelper helper = new FullWidthDetailsOverviewSharedElementHelper();
        helper.setSharedElementEnterTransition(getActivity(), TRANSITION_NAME);
        // As the presenter's listener, the helper runs the shared-element enter transition for the
        // overview row.
        detailsPresenter.setListener(helper);
        detailsPresenter.setParticipatingEntranceTransition(false);
        helper.setSharedElementEnterTransition(getActivity(), "hero");
        // Paired with startEntranceTransition in the delayed runnable at the end of this method.
        prepareEntranceTransition();

        ListRowPresenter listRowPresenter = new ListRowPresenter();
        listRowPresenter.setShadowEnabled(false);

        // Chooses a presenter by row class: the full-width presenter for the overview row and a
        // shadowless list presenter for list rows.
        ClassPresenterSelector presenterSelector = new ClassPresenterSelector();
        // set detail background and style
        presenterSelector.addClassPresenter(DetailsOverviewRow.class, detailsPresenter);
        presenterSelector.addClassPresenter(ListRow.class, listRowPresenter);

        mRowsAdapter = new ArrayObjectAdapter(presenterSelector);

        // Default labels for a series catalog. The branches below replace them with the
        // recommendation labels for tp 3 products, for videos, and for tp 3 or tp 11 catalogs.
        String subTitle = "Все серии";

        mActionRelated = new Action(ACTION_RELATED, "Все", "Серии");

        final DetailsOverviewRow detailsOverview = new DetailsOverviewRow(object);

        // The play button's label and detail come from resources; the detail is blanked in each
        // recommendation case.
        String buy = this.getResources().getString(R.string.watch_1);
        String buyDetail = this.getResources().getString(R.string.watch_2);

        // Stays empty when the item is none of the three handled types.
        String url = "";

        // Each type branch sets the image URL, the title and the catalog; only the ApiVideo branch
        // also keeps the video for PlayFirst.
        if(object instanceof ApiProduct){
            url = ((ApiProduct) object).getCardImageUrl();
            setTitle(((ApiProduct) object).name);
            catalog = ((ApiProduct) object).getCatalog();
            if (catalog.tp == 3) {
                buyDetail = "";
                subTitle = "Рекомендуем";
                mActionRelated = new Action(ACTION_RELATED, "Рекомендуем");
            }
        }

        if (object instanceof ApiVideo) {
            url = ((ApiVideo) object).getCardImageUrl();
            setTitle(((ApiVideo) object).name);
            buyDetail = "";
            subTitle = "Рекомендуем";
            mActionRelated = new Action(ACTION_RELATED, "Рекомендуем");
            catalog = ((ApiVideo) object).getCatalog();
            video = ((ApiVideo) object);
        }

        if (object instanceof ApiCatalog) {
            url = ((ApiCatalog) object).getCardImageUrl();
            catalog = ((ApiCatalog) object);
            setTitle(((ApiCatalog) object).name);
            if (catalog.tp == 3 || catalog.tp == 11) {
                subTitle = "Рекомендуем";
                mActionRelated = new Action(ACTION_RELATED, "Рекомендуем");
                buyDetail = "";
            }
        }

        // The card image loads asynchronously as a bitmap and is set on the overview row when
        // ready; default_background is used on error.
        Glide.with(this)
                .load(url)
                .asBitmap()
                .dontAnimate()
                .error(R.drawable.default_background)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                        detailsOverview.setImageBitmap(getActivity(), resource);
                    }
                });

        // Holds the play action first and the related action second.
        ArrayObjectAdapter adapter = new ArrayObjectAdapter();

        mActionBuy = new Action(ACTION_PLAY, buy, buyDetail);

        adapter.add(mActionBuy);
        adapter.add(mActionRelated);


        detailsOverview.setActionsAdapter(adapter);

        // The overview row sits at index 0, so list rows start at index 1; onItemSelected and the
        // related action both depend on this.
        mRowsAdapter.add(detailsOverview);

        setOnItemViewClickedListener(this);


        // tp 10 gives one row per child catalog, or one row for the catalog itself when it has no
        // children. tp 11 gives one row of catalogs from the channel's getList(0). Any other tp
        // gives one row of the catalog's videos. When catalog is null, no list rows are added.
        if (catalog != null) {
            switch (catalog.tp) {
                case 10:
                    ApiCatalog[] childs = catalog.getChildren();
                    if(childs == null){
                        childs = new ApiCatalog[]{catalog};
                    }
                    for(ApiCatalog child:childs){
                        HeaderItem childHeader = new HeaderItem(0, child.name);

                        DataObjectAdapter listRowAdapter = child.getVideo(new GlobalPresenter());

                        // Each child's adapter is taken first and load() is started afterward.
                        child.load();
                        ListRow listRow = new ListRow(childHeader, listRowAdapter);
                        mRowsAdapter.add(listRow);
                    }
                    break;
                case 11:
                    ApiCatalog[] related = catalog.getChannel().getList(0);
                    HeaderItem relatedHeader = new HeaderItem(0, subTitle);
                    DataObjectAdapter listRowAdapter = new DataObjectAdapter(new CardPresenter());
                    listRowAdapter.setData(related);
                    ListRow listRow = new ListRow(relatedHeader, listRowAdapter);
                    mRowsAdapter.add(listRow);
                    break;
                default:
                    HeaderItem videosHeader = new HeaderItem(0, subTitle);
                    DataObjectAdapter videosAdapter = catalog.getVideo(new GlobalPresenter());
                    catalog.load();
                    ListRow videosRow = new ListRow(videosHeader, videosAdapter);
                    mRowsAdapter.add(videosRow);
                    break;
            }
        }
        setAdapter(mRowsAdapter);
        // After 500 ms the entrance transition starts and the listeners are set up again.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The page may already be left and the fragment detached.
                if (getActivity() == null) return;
                startEntranceTransition();
                setupEventListeners();
            }
        }, 500);

    }


    /**
     * Action clicks play the item or jump to the list rows; clicks on data cards are sent on as a
     * "mainClick" event.
     */
    @Override
    public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                              RowPresenter.ViewHolder rowViewHolder, Row row) {


        if (item instanceof Action) {

            Action action = (Action) item;
            // Position 1 is the first list row, directly below the overview.
            if (action.getId() == ACTION_RELATED)
                setSelectedPosition(1);
            else if (action.getId() == ACTION_PLAY) {
                PlayFirst();
            } else {
                // Reached only by an action id other than PLAY and RELATED, and the actions
                // adapter holds only those two.
                Toast.makeText(getActivity(), "action_cicked", Toast.LENGTH_LONG).show();
            }
        }

        if (item instanceof DataObject) {
            // The clicked card supplies the shared element that onEvent reads back.
            GlobalVar.activeViewHolder = itemViewHolder;
            Intent intent = new Intent();
            // The clicked item travels in the "object" extra, which onEvent reads.
            intent.putExtra("object", (DataObject) item);
            GlobalVar.GlobalVars().action("mainClick", 0, intent);
        }

    }

    @Override
    public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
        // Any row after the overview gets the related background colour; the overview row clears
        // it.
        if (mRowsAdapter.indexOf(row)>0) {
            int clr = getResources().getColor(R.color.detail_view_related_background);
            getView().setBackgroundColor(clr);
        }
        else {
            getView().setBackground(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the cover bitmap so the controller no longer holds it.
        mDetailsBackground.setCoverBitmap(null);
    }

    /**
     * Looks up the catalog's list in its channel. When that list exists and tp is not 3, the first
     * entry is loaded; otherwise the catalog itself is loaded. The video to play is chosen in the
     * load callback.
     */
    protected void PlayFirst(){
        ApiCatalog[] list = ApiChannel.get(catalog.channel_id).getList(catalog.id);
        ApiCatalog playCatalog;

        if (list != null && catalog.tp != 3)
            playCatalog = list[0];
        else
            playCatalog = catalog;

        playCatalog.load(new DataSource.LoaderAll() {
            @Override
            public void onLoad(DataObject[] objects) {
                // The video kept from setupUi wins; otherwise the first loaded object is used, and
                // an empty catalog plays nothing. For a product, a loaded video whose id equals
                // video_id replaces either choice. The cast requires objects to be an ApiVideo
                // array at runtime.
                if (video == null && objects.length == 0) return;
                ApiVideo video2Play = video == null ? (ApiVideo) objects[0] : video;

                if(object instanceof ApiProduct) {
                    ApiProduct prod = (ApiProduct) object;
                    for (ApiVideo video : (ApiVideo[]) objects) {
                        if (video.getId() == prod.video_id) {
                            video2Play = video;
                            break;
                        }
                    }
                }

                Intent intentVideo = new Intent(getActivity(), LBPlaybackActivity.class);
                // The playback intent carries the catalog of the video played, so that its
                // playlist holds it.
                intentVideo.putExtra(LBPlaybackActivity.CATALOG, video2Play.category_id);
                intentVideo.putExtra(LBPlaybackActivity.VIDEO, video2Play.getId());
                startActivity(intentVideo);

            }

            @Override
            public void onError(int error) {

            }
        });
    }

}
