/*
 * A fragment base that connects its root layout to itself so that key and focus handling can be
 * delegated to the fragment. A subclass sets mMainView and then calls init(). Through init(), a
 * FrameBaseLayout with id main gets this fragment as its owner and forwards key-down events and
 * focus() calls here. The defaults below handle nothing, and subclasses override them.
 */
package ru.sytario.common.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import ru.sytario.common.R;
import ru.sytario.common.events.EventsFragment;

public class BaseFragment extends EventsFragment {
    public static final String TAG = BaseFragment.class.getSimpleName();

    protected View mMainView = null;
    protected Context attachContext = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Must run after mMainView is set. If mMainView is null, or if the view with id main is
     * missing or is not a FrameBaseLayout, no owner is set and keys are not forwarded.
     */
    protected void init(){
        if (mMainView != null) {
            if (mMainView.findViewById(R.id.main) != null) {
                if (mMainView.findViewById(R.id.main) instanceof FrameBaseLayout) {
                    View main = mMainView.findViewById(R.id.main);
                    if (main instanceof FrameBaseLayout){
                        ((FrameBaseLayout) main).owner = this;
                    }
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Keeps the context the fragment was attached with for subclasses. It is not cleared in
        // onDetach.
        attachContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Called by FrameBaseLayout for key-down events. Returning true marks the key as consumed, and
     * the default false lets the layout dispatch it normally.
     */
    public boolean dispatchKeyEvent(KeyEvent event){
        return false;
    }
    /**
     * Called by FrameBaseLayout.focus(). The default false reports that no focus was placed.
     */
    public boolean focus(){

        return false;
    }
}
