/*
 * Shows a details page for the object passed in the launching intent (a product, video or
 * catalog), sends a slider straight to playback, or, for a global-search intent, builds the page
 * only after channels load and a product is found by id. onCreate picks one of these paths.
 * setupUi builds one overview row with Play and Related actions, followed by list rows of the
 * catalog's videos, and a delayed runnable then starts the entrance transition and the listeners.
 * Item clicks store the clicked view holder in GlobalVar and send a "mainClick" action. onEvent
 * handles that event to open another details page or playback. The fragment registers with a host
 * EventsManager under a generated key between attach and detach, and the catalog field set by
 * setupUi is what PlayFirst plays from.
 */
package ru.sytario.atvlib.View.detail;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.leanback.app.BackgroundManager;
import androidx.leanback.app.DetailsFragment;
import androidx.leanback.app.DetailsFragmentBackgroundController;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.FullWidthDetailsOverviewSharedElementHelper;
import androidx.leanback.widget.HeaderItem;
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
import ru.sytario.common.models.ApiSlider;
import ru.sytario.common.models.ApiVideo;
import ru.sytario.common.models.IconAction;
import ru.sytario.common.models.IconModel;
import ru.sytario.common.models.TextModel;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.common.tools.WinTools;

/*
 * Details fragment showing a poster, title and description, with play and
 * related actions, followed by rows of related videos.
 */
public class DetailFragment extends DetailsFragment implements OnItemViewClickedListener, OnItemViewSelectedListener, EventsListener {
    /**
     * Action ids matched in onItemClicked; any id other than PLAY or RELATED only shows a toast.
     */
    private static final long ACTION_PLAY = 1;

	private static final long ACTION_WISHLIST = 2;
	private static final long ACTION_RELATED = 3;

	private Action mActionBuy;
	private Action mActionRelated;
	private Action mActionWishList;
	
	
	
	/**
	 * The object's runtime type decides the title, image, action labels, rows and play path; it
	 * comes from the "Catalog" or "Slider" extra or from the global-search lookup.
	 */
	protected DataObject object; // бросаем все в один объект
	/**
	 * Set by setupUi from the shown object; stays null when a product has no catalog, and then
	 * there are no video rows and PlayFirst does nothing.
	 */
	ApiCatalog catalog = null;
	ApiVideo video = null;
    private ArrayObjectAdapter mRowsAdapter;
    private Drawable mDefaultBackground;
    private BackgroundManager mBackgroundManager;
    private final DetailsFragmentBackgroundController mDetailsBackground = new DetailsFragmentBackgroundController(this);
    
    protected View mMainView;
    
    public static final String TRANSITION_NAME = "t_for_transition";
    public final static String EXTRA_CARD = "card";

    /**
     * Registration key with the host EventsManager; it stays null until initEvent runs under such
     * a host, and is built at most once.
     */
    protected String key;
    /**
     * Random index into arrayBackground, chosen again on each showBackground.
     */
    protected int indexBackground = 0;
    protected String[] arrayBackground;
    /**
     * Last title set through setTitle; onItemSelected restores it when focus returns to the
     * overview row.
     */
    protected String sTitle = null;

    /**
     * Only a "mainClick" carrying an ApiVideo is handled. A video whose catalog has tp 3 reopens
     * this same activity class on that video and finishes the current one, so back skips the
     * current page; any other video starts playback by catalog and video id.
     */
    @Override
	public void onEvent(String eventName, long id, Intent data) {
		if ("mainClick".equals(eventName)){
			Presenter.ViewHolder vh = GlobalVar.activeViewHolder;			
			Object clicked =  data.getSerializableExtra("object");
			if (clicked instanceof ApiVideo){
				ApiVideo video = (ApiVideo) clicked;
				ApiCatalog videoCatalog = video.getCatalog();
				if (videoCatalog.tp==3){
					Intent intent = new Intent(getActivity(), getActivity().getClass());
					intent.putExtra("Catalog", video);
					// Uses the view holder onItemClicked saved before sending the event; "hero" is
					// the same name setupUi registers for the enter transition.
					ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), vh.view.findViewById(ru.sytario.atvlib.R.id.image), "hero");
					Bundle bundle = options.toBundle();
					getActivity().startActivity(intent, bundle);
					getActivity().finish();
				}else{
					Intent intent = new Intent(getActivity(), LBPlaybackActivity.class);
					intent.putExtra(LBPlaybackActivity.CATALOG, videoCatalog.getId());
					intent.putExtra(LBPlaybackActivity.VIDEO, video.getId());
					startActivity(intent);
				}
			}
		}
	}
	
	/**
	 * Forwards to the host's callMain; when the host is not an EventsManager the event is dropped.
	 */
	@Override
	public void collEvent(String eventName, long id, Intent data) {
		if (getActivity() instanceof EventsManager)
			((EventsManager) getActivity()).callMain(eventName, id, data);
	}
    
	/**
	 * initEvent runs here and again in onCreate; the null-key check makes the second call do
	 * nothing.
	 */
	@Override
    public void onAttach(Context context) {
    	super.onAttach(context);
    	initEvent();
    }
    
    /**
     * The key joins the fragment id with a shared counter incremented before use, e.g. id 0 with
     * the counter going from 4 to 5 gives "0_5", so each registration gets a new suffix.
     */
    protected void initEvent(){
    	if (getActivity() instanceof EventsManager)
        	if (key == null){
        		EventsListenerObject.nKey++;
            	key = this.getId()+"_"+EventsListenerObject.nKey;
            	if (getActivity() instanceof EventsManager) ((EventsManager) getActivity()).addFrame(key, this);
        	}
    }
    
    
    @Override
    public void onDetach() {
        // Unregisters by key; the key is null if the host never was an EventsManager.
        super.onDetach();

        if (getActivity() instanceof EventsManager)
        	((EventsManager) getActivity()).deleteFrame(key);
        
    }
    
    /**
     * Same as the three-argument form with no intent.
     */
    protected void action(String name,long id){
    	action(name, id, null);
    }

    public void action(String name,long id, Intent intent){
    	if (getActivity() instanceof EventsManager)
    		((EventsManager) getActivity()).callMain(name, id, intent);
    }

    
    
    /**
     * Three paths: a global-search intent is built asynchronously inside hasGlobalSearchIntent, a
     * slider goes to playback, and anything else builds the page here. Only this last path calls
     * initializeBackground, which is why showBackground checks for it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initEvent();
        if (!hasGlobalSearchIntent()) {
        	
	        object = (DataObject)getActivity().getIntent().getSerializableExtra("Catalog"); // передаем внутрь категорию(catalog)        	
	        // A missing "Catalog" extra falls back to the "Slider" extra.
	        if (object == null) object = (ApiSlider)getActivity().getIntent().getSerializableExtra("Slider");
	        if (object instanceof ApiSlider){
	        	final ApiSlider apiSlider = (ApiSlider) object;
	        	// Channels must load first, then the slider's catalog. The first video is played
	        	// unless videos_id is positive and matches one, e.g. videos_id 42 plays the video
	        	// with id 42; otherwise objects[0] plays. The activity then finishes, so no
	        	// details page appears.
	        	ApiChannel.loadAll(new DataSource.LoaderAll() {
					@Override
					public void onLoad(DataObject[] objects) {
						final ApiCatalog apiCatalog = apiSlider.getCatalog();
						apiCatalog.load(new DataSource.LoaderAll() {
							@Override
							public void onLoad(DataObject[] objects) {
								ApiVideo videoToPlay = (ApiVideo) objects[0];
								if (apiSlider.videos_id>0){
									for (ApiVideo video : (ApiVideo[]) objects){
										if (apiSlider.videos_id == video.id){
											videoToPlay = video;
											break;
										}
									}
								}
								
								Intent intent = new Intent(getActivity(), LBPlaybackActivity.class);
								// Here the catalog and video objects themselves are put as extras,
								// while onEvent and PlayFirst put ids.
								intent.putExtra(LBPlaybackActivity.CATALOG, apiCatalog);
								intent.putExtra(LBPlaybackActivity.VIDEO, videoToPlay);
								startActivity(intent);
								getActivity().finish();
							}

							@Override
							public void onError(int error) {
								
							}
						});
						
					}
					@Override
					public void onError(int error) {
						
					}
				});
	        	
	        }else{

		        initializeBackground();
		        setupUi();
		        setupEventListeners();
        	}
        }
    }

    /**
     * Also called from the delayed runnable in setupUi, after the entrance transition starts.
     */
    private void setupEventListeners() {
        setOnItemViewSelectedListener(this);
        removeNotification(getActivity().getIntent().getIntExtra("NotificationId", NO_NOTIFICATION));
    }

    /**
     * Default for a missing "NotificationId" extra, meaning there is nothing to cancel.
     */
    private static final int NO_NOTIFICATION = -1;

    private void removeNotification(int notificationId) {
        if (notificationId != NO_NOTIFICATION) {
            NotificationManager notificationManager = (NotificationManager)
                    getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
        }
    }

    @Override
	public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,RowPresenter.ViewHolder rowViewHolder, Row row) {
        // Related moves selection to row 1, the first list row after the overview; Play runs
        // PlayFirst. Both return; other actions show a toast and continue to the DataObject check.
        if (item instanceof Action) {			
            Action action = (Action)item;			
			if (action.getId() == ACTION_RELATED) {			
	            setSelectedPosition(1);
            	return;
	        }else if (action.getId() == ACTION_PLAY){
	        	PlayFirst();
	        	return;
	        } else {
	            Toast.makeText(getActivity(), "action_clicked", Toast.LENGTH_LONG).show();
	        }			
        }

        if (item instanceof DataObject){
        	
        	Intent intent = new Intent();
        	// Each cast picks the putExtra overload for that model; if an item matches more than
        	// one type, the last put under "object" wins.
        	if (item instanceof TextModel) intent.putExtra("object",(TextModel) item);
        	if (item instanceof ApiProduct) intent.putExtra("object",(ApiProduct) item);
        	if (item instanceof ApiCatalog) intent.putExtra("object",(ApiCatalog) item);
        	if (item instanceof IconAction) intent.putExtra("object",(IconAction) item);
        	if (item instanceof ApiVideo) intent.putExtra("object",(ApiVideo) item);
        	if (item instanceof IconModel) intent.putExtra("object",(IconModel) item);
        	// onEvent later takes the shared-element view from this holder.
        	if (itemViewHolder!=null){
        		GlobalVar.activeViewHolder = itemViewHolder;
        	}
        	GlobalVar.GlobalVars().action("mainClick", 0, intent);
        }
    }

    
	@Override
	public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
			RowPresenter.ViewHolder rowViewHolder, Row row) {
		// Row 0 is the overview row: its title is restored, and the root view is cleared of the
		// related-rows drawable; any later row gets that drawable, or none if it runs out of
		// memory.
		if (mRowsAdapter.indexOf(row)==0){
			if (sTitle!=null)
				super.setTitle(sTitle);
		}
		if (mRowsAdapter.indexOf(row)>0){
			int color = getResources().getColor(ru.sytario.atvlib.R.color.detail_view_related_background);
			try {
				getView().setBackground(getResources().getDrawable(ru.sytario.atvlib.R.drawable.bg));
			} catch (OutOfMemoryError e) {
				getView().setBackground(null);
			}
		}else{
			getView().setBackground(null);
		}
			
	}
	    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the cover bitmap held by the background controller.
        mDetailsBackground.setCoverBitmap(null);
    }

    /**
     * catalog is set by setupUi; without one (a product whose channel is not loaded) nothing is
     * played. For a product or video, the first entry of the
     * channel's list for this catalog is played, unless tp is 3. For a catalog, its first child is
     * played with video 0. The CATALOG extra set first is the default, and later puts overwrite
     * it.
     */
    protected void PlayFirst() {
    	if (catalog == null) return;
    	ApiCatalog playCatalog = catalog;
		ApiCatalog[] list = ApiChannel.get(playCatalog.channel_id).getList(playCatalog.id);
		if (list!=null && playCatalog.tp!=3){
			 playCatalog = list[0];
		}
    	
    	Intent intent = new Intent(getActivity(), LBPlaybackActivity.class);
    	intent.putExtra(LBPlaybackActivity.CATALOG, catalog.getId());
    	if (object instanceof ApiProduct){
    		ApiProduct product = (ApiProduct) object; 
    		intent.putExtra(LBPlaybackActivity.CATALOG, playCatalog.getId());
    		intent.putExtra(LBPlaybackActivity.VIDEO, product.video_id);
    	}
    	if (object instanceof ApiVideo){
    		intent.putExtra(LBPlaybackActivity.CATALOG, playCatalog.getId());
    		intent.putExtra(LBPlaybackActivity.VIDEO, ((ApiVideo) object).getId());
    	}
    	if (object instanceof ApiCatalog){
    		// This local shadows the catalog field, which stays unchanged.
    		ApiCatalog catalog = (ApiCatalog) object; 
    		ApiCatalog[] children = catalog.getChildren();
    		if (children!=null && children.length>0) catalog = children[0];
    		
    		
    		intent.putExtra(LBPlaybackActivity.CATALOG, catalog.getId());
    		intent.putExtra(LBPlaybackActivity.VIDEO, 0);
    	}
		startActivity(intent);      
	}
    
    private void setupUi() {
        FullWidthDetailsOverviewRowPresenter detailsPresenter = new FullWidthDetailsOverviewRowPresenter(new DetailsDescriptionPresenter(getActivity())) {
   
        	// Gives the actions bar its own color and lets the details frame wrap its content
        	// instead of using a fixed height.
        	@Override
        	protected RowPresenter.ViewHolder createRowViewHolder(ViewGroup parent) {
        		RowPresenter.ViewHolder vh = super.createRowViewHolder(parent);
	            View container = vh.view.findViewById(ru.sytario.atvlib.R.id.details_overview_actions_background);
	            container.setBackgroundColor(getActivity().getResources().getColor(ru.sytario.atvlib.R.color.detail_view_actionbar_background));
	            
			    View detailsFrame = vh.view.findViewById(ru.sytario.atvlib.R.id.details_frame);
			    if(detailsFrame != null){
			    	detailsFrame.getLayoutParams().height=ViewGroup.LayoutParams.WRAP_CONTENT;
			    }
        		return vh;
        	}
        };

        detailsPresenter.setBackgroundColor(getResources().getColor(ru.sytario.atvlib.R.color.colorPrimary));
        final FullWidthDetailsOverviewSharedElementHelper sharedElementHelper = new FullWidthDetailsOverviewSharedElementHelper();
        sharedElementHelper.setSharedElementEnterTransition(getActivity(), TRANSITION_NAME);
        detailsPresenter.setListener(sharedElementHelper);

        detailsPresenter.setParticipatingEntranceTransition(false);
        // The second registration uses "hero", the name onEvent passes when reopening this
        // activity.
        sharedElementHelper.setSharedElementEnterTransition(getActivity(), "hero");
        // Paired with startEntranceTransition in the delayed runnable below.
        prepareEntranceTransition();

        
        ListRowPresenter listRowPresenter = new ListRowPresenter();
        listRowPresenter.setShadowEnabled(false);
        // Lets one adapter hold both the overview row and the list rows, each with its presenter.
        ClassPresenterSelector presenterSelector = new ClassPresenterSelector();
        presenterSelector.addClassPresenter(DetailsOverviewRow.class, detailsPresenter);
        presenterSelector.addClassPresenter(ListRow.class, listRowPresenter);
        mRowsAdapter = new ArrayObjectAdapter(presenterSelector);

        // These defaults stay for a non-tp-3 catalog or product; a video, or a tp 3 catalog or
        // product, switches to the recommendation labels below.
        String rowTitle = "Все серии";
        mActionRelated = new Action(ACTION_RELATED, "Все", "Серии");
        	
       final DetailsOverviewRow detailsOverview = new DetailsOverviewRow(object);
       
        Bundle bundle = getActivity().getIntent().getExtras();
        
        boolean hasCard = false;
        if (bundle!=null) hasCard = bundle.containsKey(DetailFragment.EXTRA_CARD); 

        String buy = getResources().getString(ru.sytario.atvlib.R.string.watch_1);
        String buyDetail = getResources().getString(ru.sytario.atvlib.R.string.watch_2);
        String url = "";
        
        
        
        // Each branch sets the image URL, the title (through setTitle, so it is kept in sTitle)
        // and the catalog; an object of none of these types keeps an empty URL and a null catalog.
        if (object instanceof ApiProduct){
        	url = ((ApiProduct) object).getCardImageUrl();
        	setTitle(((ApiProduct) object).name);
        	catalog = 	((ApiProduct) object).getCatalog();
        	if (catalog!=null && catalog.tp == 3){
        		// An empty detail leaves the Play button with only its first label.
        		buyDetail = "";
        		mActionRelated = new Action(ACTION_RELATED,"Рекомендуем");
        		rowTitle = "Рекомендуем";
        	}
        	
        }
        if (object instanceof ApiVideo){
        	url = ((ApiVideo) object).getCardImageUrl();
        	setTitle(((ApiVideo) object).name);
    		buyDetail = "";
    		mActionRelated = new Action(ACTION_RELATED,"Рекомендуем");
    		catalog = ((ApiVideo) object).getCatalog();
    		rowTitle = "Рекомендуем";
        	video = (ApiVideo)object;
        }
        if (object instanceof ApiCatalog){
        	catalog = ((ApiCatalog) object);
        	url = ((ApiCatalog) object).getCardImageUrl();
        	setTitle(((ApiCatalog) object).name);
        	if (((ApiCatalog) object).tp == 3){
	        	mActionRelated = new Action(ACTION_RELATED,"Рекомендуем");
	        	rowTitle = "Рекомендуем";
        	}
        	
        }

	    // Only a bitmap that loads reaches onResourceReady and is set on the overview row.
	    Glide.with(this)
        	.load(url)
        	.asBitmap()
        	.dontAnimate()
        	.error(ru.sytario.atvlib.R.drawable.default_background)
        	.into(new SimpleTarget<Bitmap>() {
		        @Override
		        public void onResourceReady(Bitmap resource,
		                GlideAnimation glideAnimation) {
		        	    detailsOverview.setImageBitmap(getActivity(), resource);
		        	    
		        }
        	});

        // Play comes before Related in the actions bar.
        ArrayObjectAdapter actionsAdapter = new ArrayObjectAdapter();
        mActionBuy = new Action(ACTION_PLAY, buy,buyDetail);
        actionsAdapter.add(mActionBuy); 
        actionsAdapter.add(mActionRelated);

        detailsOverview.setActionsAdapter(actionsAdapter);

        mRowsAdapter.add(detailsOverview);

        setOnItemViewClickedListener(this);
        // A tp 1 catalog first gets one row per child, then the catalog's own row with rowTitle.
        // For example, with two children the rows are overview, child 1, child 2, catalog, so
        // Related lands on child 1. Each row takes its adapter from getVideo before load is
        // called.
        if (catalog!=null){
	        ApiCatalog[] cats = catalog.getChildren();
	        if (catalog.tp==1 && cats !=null){
		        for (ApiCatalog cat : cats){
		        	HeaderItem subcatHeader = new HeaderItem(0, cat.name);
					DataObjectAdapter subcatAdapter = cat.getVideo(new GlobalPresenter());
					cat.load();
		        	mRowsAdapter.add(new ListRow(subcatHeader, subcatAdapter));
		        }
	        }
	        HeaderItem header = new HeaderItem(0, rowTitle);
	        DataObjectAdapter source = catalog.getVideo(new GlobalPresenter());
	        catalog.load();
	        
	        ListRow listrow = new ListRow(header, source);
	        mRowsAdapter.add(listrow);
        }
        
        setAdapter(mRowsAdapter);
        

        // 500 ms after setup, the transition starts and the listeners are attached; the check
        // skips both if the fragment has been detached.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The page may already be left and the fragment detached.
                if (getActivity() == null) return;
                startEntranceTransition();
                setupEventListeners();
            }
        }, 500);
    }

    private void initializeBackground() {
    	// Names of drawables from the bg string array; showBackground resolves one by name.
    	arrayBackground =getResources().getStringArray(ru.sytario.atvlib.R.array.bg);
        mBackgroundManager = BackgroundManager.getInstance(getActivity());
    }

    private void showBackground() {
    	// the background is only set up on the regular details path
    	if (arrayBackground == null || mBackgroundManager == null) return;
    	try {
	            // Rounding makes the end indices half as likely as the middle ones. With three
	            // names: random below 0.5 gives 0, 0.5 to 1.5 gives 1, and 1.5 to 2 gives 2.
	            indexBackground =  (int) Math.round(Math.random() *  (arrayBackground.length-1));
	            int id = getResourceId(arrayBackground[indexBackground], "drawable");
	            // Context.getDrawable(int) exists only from API 21; older versions go through
	            // Resources.
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	            	mDefaultBackground = WinTools.getContext().getDrawable(id);
	            } else {
	            	mDefaultBackground = WinTools.getContext().getResources().getDrawable(id);
	            }
	            mBackgroundManager.setDrawable(mDefaultBackground);
    	} catch (OutOfMemoryError e) {
    	}
    }


    /**
     * Sets the visible title and keeps it for onItemSelected to restore.
     */
    protected void setTitle(String title){
    	super.setTitle(title);
    	sTitle = title;
    }
    
    
    @Override
    public void onResume() {
        super.onResume();
        // A new random background is chosen on each resume, after onStop released the manager.
        showBackground();
    }
       
    @Override
    public void onStop() {
        // Clears the title and releases the background manager before stopping; onResume sets the
        // background again.
        super.setTitle("");        
        if (mBackgroundManager!=null) mBackgroundManager.release();
        super.onStop();
    }

    /**
     * getIdentifier returns 0 for an unknown name, so -1 comes only from an exception.
     */
    public int getResourceId(String variableName, String resourceName) {
    	   try {
    	       return getActivity().getResources().getIdentifier(variableName, resourceName, getActivity().getPackageName());
    	   }
    	   catch (Exception e) {
    		   e.printStackTrace();
    		   return -1;
		   }
    	}
    
    /**
     * Returns true when the intent action equals the global_search string, ignoring case. The UI
     * is then built later in the callback: the product id is the URI's last path segment parsed as
     * an int, e.g. a segment "123" looks up product 123, and the "Catalog" extra is used if no
     * product is found.
     */
    private boolean hasGlobalSearchIntent() {
    	Log.i("globalSearch", "hasGlobalSearchIntent");
        // Checks whether the activity was started from global search.
    	Intent searchIntent = getActivity().getIntent();
        String intentAction = searchIntent.getAction();
        String globalSearch = getString(ru.sytario.atvlib.R.string.global_search);
        if (globalSearch.equalsIgnoreCase(intentAction)) {
        	Log.i("globalSearch:", "globalSearch.equalsIgnoreCase(intentAction)");
			Uri data = searchIntent.getData();
			final String videoId = data.getLastPathSegment();

			Log.i(globalSearch, "VideoId:" + data.toString());
			Log.i(globalSearch, "VideoId:" + videoId);
			
	          ApiChannel.loadAll(new DataSource.LoaderAll() {
				@Override
				public void onLoad(DataObject[] objects) {
					Log.i("Searc:", "uid"+videoId);
					object = ApiCatalog.getProduct(Integer.parseInt(videoId));
		            removeNotification(getActivity().getIntent().getIntExtra(
		            		"NotificationId", NO_NOTIFICATION));

		            if (object == null) object = (DataObject)getActivity().getIntent().getSerializableExtra("Catalog");
		            setupUi();
				    setupEventListeners();
				}

				@Override
				public void onError(int error) {
					
				} 
			  });
	          return true;
        }
        return false;
	}
}
