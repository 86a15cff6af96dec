/*
 * Fills the description block of the details overview row with a title, HTML description, studio
 * (in the duration view) and age rating, chosen by the item's type. A video is filled at once. A
 * catalog, and a product whose catalog has tp 3, start an asynchronous load whose callback writes
 * into views captured at bind time. The item stored as the view's tag lets a callback see whether
 * the recycled holder still shows the same item before writing.
 */
package ru.sytario.atvlib.View.detail;

import android.content.Context;
import androidx.leanback.widget.Presenter;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.sytario.atvlib.R;
import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.models.ApiCatalog;
import ru.sytario.common.models.ApiProduct;
import ru.sytario.common.models.ApiVideo;

import tools.ResourceCache;

/*
 * Presents the description block of the details overview row.
 */
public class DetailsDescriptionPresenter extends Presenter {
    /**
     * Looks up the four text views inside each bound holder.
     */
    private ResourceCache mResourceCache = new ResourceCache();
    private Context mContext;

    public DetailsDescriptionPresenter(Context context) {
        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(mContext).inflate(
                R.layout.detail_view_content, null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final Object item) {
        // The load callbacks below write only while the holder still shows this item.
        viewHolder.view.setTag(item);
        final TextView primaryText = mResourceCache.getViewById(
        		viewHolder.view, R.id.primary_text);
        final TextView age = mResourceCache.getViewById(
        		viewHolder.view, R.id.age);
        final TextView duration = mResourceCache.getViewById(
        		viewHolder.view, R.id.duration);
        final TextView extraText = mResourceCache.getViewById(
        		viewHolder.view, R.id.extra_text);

        // A product first shows its catalog's description and studio, with age cleared. For a tp 3
        // catalog, the catalog's videos are loaded and the one whose id equals video_id replaces
        // the name, age, studio and description.
        if (item instanceof ApiProduct){
        	age.setText("");
        	final ApiProduct product = (ApiProduct) item;
        	primaryText.setText(product.name);
        	ApiCatalog catalog = product.getCatalog();
        	extraText.setText(Html.fromHtml((catalog==null ? "" : catalog.getDescription())));
        	duration.setText((catalog==null ? "" : catalog.getStudio()));
        	if (catalog!=null && catalog.tp == 3){
        		    // The callback writes into the views captured here if the holder still shows
        		    // this product when it arrives.
        		    catalog.load(new DataSource.LoaderAll() {
						@Override
						public void onLoad(
						DataObject[] objects) {	
							for (ApiVideo video : (ApiVideo[]) objects){
								// The tag is compared by identity, so a holder rebound to another
								// object is left alone.
								if (video.id == product.video_id && viewHolder.view.getTag() == product){
									age.setText(video.age_restrictions);
									duration.setText(video.getStudio());
									primaryText.setText(video.name);
									Spanned descr = Html.fromHtml(video.description == null ? "" : video.description);
									extraText.setText(descr);
								}
							}

						}

						@Override
						public void onError(int error) {
							
						}
					});
        			        		
        	}
        }
        // A catalog shows its own name, description and studio; its age comes from the first video
        // of its first child, or of itself if it has no children.
        if (item instanceof ApiCatalog){
        	ApiCatalog catalog = (ApiCatalog) item;
        	primaryText.setText(catalog.name);
        	extraText.setText(Html.fromHtml(catalog.getDescription()));
        	duration.setText(catalog.getStudio());
        	ApiCatalog[] cats = catalog.getChildren();
        	// For example, a catalog with children A and B loads A, and A's first video supplies
        	// the age.
        	if (cats!=null && cats.length>0) catalog = cats[0];
        	catalog.load(new DataSource.LoaderAll() {
				@Override
				public void onLoad(DataObject[] objects) {
					if (objects!=null && objects.length>0 && viewHolder.view.getTag() == item){
						ApiVideo video = (ApiVideo) objects[0];
						age.setText(video.age_restrictions);
					}
				}

				@Override
				public void onError(int error) {
					
				}
			});
        }
        // Everything is filled at once with no load, so no tag check is needed.
        if (item instanceof ApiVideo){
        	ApiVideo video = (ApiVideo) item;
        	primaryText.setText(video.name);
        	// A video without a description shows empty text.
        	Spanned descr = Html.fromHtml(video.description == null ? "" : video.description);
        	extraText.setText(descr);
			age.setText(video.age_restrictions);
			duration.setText(video.getStudio());
        }

        
    }
    
    /**
     * Nothing is released here; callbacks that are still pending are stopped by the tag check
     * instead.
     */
    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
