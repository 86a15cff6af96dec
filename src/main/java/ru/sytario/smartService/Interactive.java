/*
 * Fragment that shows an interactive advert described by an XML document: a background image and
 * positioned buttons whose clicks run actions from the same document. view stores the callback and
 * the window document's URL, and sends a request to the other URL without a loader. onAttach then
 * requests the window document with this fragment as loader, onLoad parses it and shows the first
 * windows element, and showWindow rebuilds actions, background and buttons for a window. Clicks
 * look up the button's id among the current actions to close or to open another window. Closing
 * reports an empty AdvertResult to the fragment's callback, and detaching reports one to
 * Manger.resultMain.
 */
package ru.sytario.smartService;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.sytario.common.data.ResponseObject;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.common.widget.BaseFragment;
import ru.sytario.smartService.model.AdvertResult;
import ru.sytario.smartService.utils.XMLTransport;

public class Interactive extends BaseFragment implements ResponseObject.LoaderAll, View.OnClickListener {
    protected static final String TAG = "Interactive";
    protected View mRootView;
    protected NodeList xEvents;
    protected NodeList xWindows;
    /**
     * Actions of the window now shown, or null when it has no single actions element; onClick
     * ignores clicks while this is null.
     */
    protected NodeList xActions;
    protected RelativeLayout mRelativeLayout;
    protected Manger.runEvent mResultCallback;
    protected String viewUrl;
    /**
     * Button marked active="active" in the controls built last; it receives focus after a window
     * is drawn.
     */
    protected Button mActiveButton;


    @Override
    public void onDetach() {
        super.onDetach();
        // resultMain is the static callback stored by Manger.view(Activity, ...), so detaching
        // reports to the callback stored there last, not to mResultCallback.
        if (Manger.resultMain != null){
            AdvertResult result = new AdvertResult();
            Manger.resultMain.onDestroy(result);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The window document is requested only after attaching, so onLoad can reach the inflated
        // views; viewUrl stays null until view() is called. onAttach(Context) comes here too.
        if(viewUrl != null){
            XMLTransport.getInstance().api(viewUrl, this);
        }
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result;

        // Only the key-down event is consumed, so for Back or Escape the matching key-up still
        // goes to the superclass.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                // Back or escape pushed - close interactive forms
                closeInteractive();
                result = true;
            } else {
                result = super.dispatchKeyEvent(event);
            }
        } else {
            result = super.dispatchKeyEvent(event);
        }

        return result;
    }

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_interactive, container, false);
        // mMainView is inherited from BaseFragment and is set before init() runs; the fragment
        // returns it rather than mRootView, while buttons go into a layout found in mRootView.
        mMainView = mRootView.findViewById(R.id.main);
        init();
        mRelativeLayout = mRootView.findViewById(R.id.buttons);
        mMainView.setOnClickListener(this);

        return mMainView;
	}

	/**
	 * The XML URL is only requested and its reply is not handled here; the window document at
	 * viewUrl is fetched later in onAttach, so view must be called before the fragment is attached
	 * for anything to show.
	 */
	public void view(String xmlUrl, String viewUrl, Manger.runEvent resultCallback) {
		mResultCallback = resultCallback;
        this.viewUrl = viewUrl;
        XMLTransport.getInstance().api(xmlUrl, null);
	}

    @Override
    public void onLoad(String data) {
        Document xDoc = XMLTransport.getInstance().document(data);
        // A click attribute on the root element is a URL requested once the document arrives;
        // [!rnd] in it becomes Math.random()*1000 as text, such as 512.37..., and the reply is
        // ignored.
        if ((xDoc.getDocumentElement().getAttributes() != null ) && (xDoc.getDocumentElement().getAttributes().getNamedItem("click") != null )) {
            String clickUrl = xDoc.getDocumentElement().getAttributes().getNamedItem("click").getNodeValue();
            clickUrl = clickUrl.replace("[!rnd]", String.valueOf(Math.random() * 1000));
            XMLTransport.getInstance().api(clickUrl, null);
        }

        xEvents = xDoc.getElementsByTagName("event");
        xWindows = xDoc.getElementsByTagName("windows");

        // Only the first windows element is shown at load; the others are reached through open
        // actions.
        showWindow((Element) xWindows.item(0));
    }

    protected void showWindow(Element window) {
        xActions = null;
        // getElementsByTagName searches all descendants, so a window with nested or repeated
        // actions elements gets no actions at all.
        if(window.getElementsByTagName("actions").getLength() == 1) {
            xActions = ((Element)window.getElementsByTagName("actions").item(0)).getElementsByTagName("action");
        }

        if(window.getElementsByTagName("view").getLength() == 1) {
            Element viewDoc = (Element) window.getElementsByTagName("view").item(0);
            // The view text is wrapped in html tags and parsed as markup so that the src of its
            // first img can be read; that image becomes the background.
            String imgDoc = "<html>" + viewDoc.getTextContent() + "</html>";
            Document doc = XMLTransport.getInstance().document(imgDoc);
            Element imgElem = (Element) doc.getElementsByTagName("img").item(0);
            String img = imgElem.getAttributes().getNamedItem("src").getNodeValue();

            ImageView bgImage = mMainView.findViewById(R.id.bgImage);
            UrlImageViewHelper.setUrlDrawable(bgImage, img);
        }

        if(window.getElementsByTagName("controls").getLength() == 1) {
            // Old buttons are removed only when the new window has its own controls; otherwise the
            // previous window's buttons stay.
            mRelativeLayout.removeAllViews();
            Element xControls = (Element) window.getElementsByTagName("controls").item(0);
            addControls(mRelativeLayout, xControls);
            if(mActiveButton != null) {
                mActiveButton.requestFocus();
            }
        }
    }

    protected void addControls(ViewGroup parent, Element win) {
        NodeList nodes = win.getChildNodes();

        // Only button elements produce views. container recurses into the same parent, so nested
        // buttons share one flat RelativeLayout placed by margins, and text, grid and InputNum are
        // skipped.
        for(int i = 0; i < nodes.getLength(); i++) {
            if(!(nodes.item(i) instanceof Element)) continue;
            View control = null;
            Element elem = (Element) nodes.item(i);
            String tagName = elem.getTagName();
            switch(tagName) {
                case "text":
                    break;
                case "grid":
                    break;
                case "container":
                    addControls(parent, elem);
                    break;
                case "button":
                    String bid = elem.getAttribute("id");
                    control = new Button(getActivity());
                    control.setBackgroundResource(R.drawable.interactive);
                    // The id tag is what onClick matches against action ids.
                    control.setTag(bid);
                    control.setOnClickListener(this);
                    break;
                case "InputNum":
                    break;
            }


            if(control != null) {
                setStyle(control, elem);
                parent.addView(control);
                // DOM getAttribute returns an empty string for a missing attribute, so only
                // active="active" marks the button, and a later active button replaces an earlier
                // one.
                if((control instanceof  Button) && (elem.getAttribute("active") != null) && (elem.getAttribute("active").equals("active"))) {
                    mActiveButton = (Button) control;
                }
            }
        }
    }

    protected int getAttribute(Element elem, String attrib){
        // Parses a pixel attribute such as "100px" and scales it by 3/2 with integer division:
        // "100px" gives 150 and "5px" gives 7. A missing attribute or non-numeric text throws.
        return Integer.parseInt(elem.getAttributes().getNamedItem(attrib).getNodeValue().replace("px", "").trim()) * 3 / 2;
    }

    protected void setStyle(View v, Element elem) {
        int width = getAttribute(elem, "width");
        int height = getAttribute(elem, "height");
        int left = getAttribute(elem, "left");
        int top = getAttribute(elem, "top");

        // Width and height size the view, and left and top become margins from the parent's
        // top-left corner.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        layoutParams.setMargins(GlobalVar.scaleVal(left), GlobalVar.scaleVal(top), 0, 0);
        layoutParams.setMargins(left, top, 0, 0);
        v.setLayoutParams(layoutParams);
    }

    protected void closeInteractive() {
        // The callback is null until view() runs; after that it receives a new AdvertResult with
        // default fields.
        if (mResultCallback != null){
            AdvertResult result = new AdvertResult();
            mResultCallback.onDestroy(result);
        }
    }

    @Override
    public void onError(int code) { }

    @Override
    public void onClick(View v) {
        // Clicks on views without a String tag, or before a window with actions is shown, do
        // nothing.
        if(!(v.getTag() instanceof String) || xActions == null) return;
        String bid = (String) v.getTag();
        for(int i = 0; i < xActions.getLength(); i++) {
            if(!(xActions.item(i) instanceof Element)) continue;
            Element elem = (Element)xActions.item(i);
            // Every action with the button's id runs in document order, except that an open action
            // that finds its window returns at once.
            if(!elem.getAttribute("id").equals(bid)) continue;
            String type = elem.getAttribute("type");
            switch(type) {
                case "close":
                    closeInteractive();
                    break;
                case "open":
                    String win = elem.getAttribute("data");
                    // An open action whose data matches no window id does nothing.
                    for(int j = 0; j < xWindows.getLength(); j++) {
                        Element showWin = (Element) xWindows.item(j);
                        if(showWin.getAttribute("id").equals(win)) {
                            showWindow(showWin);
                            return;
                        }
                    }
                    break;
            }

        }
    }
}
