package ru.sytario.common.events;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

/**
 * Fragment that registers itself with its activity's event hub while attached. Events from the hub
 * arrive in onEvent; collEvent and action pass events of its own to the hub.
 */
public class EventsFragment extends Fragment implements EventsListener {
    protected String key;

    @Override
    public void onAttach(Activity activity) {
        // Runs on every API level: from 23 on, onAttach(Context) calls it.
        super.onAttach(activity);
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
        // Unregisters with the key of initEvent while the activity is still reachable.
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

    public void action(String event, long value) {
        action(event, value, null);
    }

    public void action(String event, long value, Intent intent) {
        collEvent(event, value, intent);
    }
}
