package ru.sytario.common.events;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

/**
 * Support-library twin of EventsFragment: registered with its activity's event hub while attached,
 * and the owner FrameBaseLayout passes key-down events and focus requests to it.
 */
public class EventsFragmentV4 extends Fragment implements EventsListener {
    protected String key;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        initEvent();
    }

    protected void initEvent() {
        if (key == null) {
            EventsListenerObject.nKey++;
            key = getId() + "_" + EventsListenerObject.nKey;
        }
        if (getActivity() instanceof EventsManager) {
            ((EventsManager) getActivity()).addFrame(key, this);
        }
    }

    @Override
    public void onDetach() {
        if (getActivity() instanceof EventsManager) {
            ((EventsManager) getActivity()).deleteFrame(key);
        }
        super.onDetach();
    }

    @Override
    public void onEvent(String event, long value, Intent intent) {
    }

    @Override
    public void collEvent(String event, long value, Intent intent) {
        if (getActivity() instanceof EventsManager) {
            ((EventsManager) getActivity()).callMain(event, value, intent);
        }
    }

    /**
     * By default no key is consumed.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }

    /**
     * False means this fragment took no focus.
     */
    public boolean focus() {
        return false;
    }
}
