/*
 * A frame layout that forwards focus requests and key-down events to the fragments that own it,
 * through the owner and owner2 fields. BaseFragment.init sets owner, and owner2 holds an
 * EventsFragmentV4. Either field, both or neither may be set. Keys that no owner consumes still
 * reach the normal FrameLayout dispatch.
 */
package ru.sytario.common.widget;

import android.content.Context;
import androidx.annotation.Nullable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import ru.sytario.common.events.EventsFragmentV4;

@SuppressWarnings("ResourceType")
public class FrameBaseLayout extends FrameLayout implements Common {
    /**
     * Public so BaseFragment.init can assign it. It stays null until that runs.
     */
    public BaseFragment owner = null;
    public EventsFragmentV4 owner2 = null;

    public FrameBaseLayout(Context context){
        super(context);
    }

    public FrameBaseLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public FrameBaseLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean focus(){
        if(owner!=null){
            return owner.focus();
        } else if(owner2!=null){
            return owner2.focus();
        }
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key-up and other actions bypass the owners entirely.
        if (event.getAction() != KeyEvent.ACTION_DOWN)
            return super.dispatchKeyEvent(event);

        boolean bRes = false;

        // Both owners receive the event even when the first one consumes it. The result is true if
        // either returned true.
        if(owner!=null){
            if(owner.dispatchKeyEvent(event))
                bRes = true;
        }

        if(owner2!=null){
            if(owner2.dispatchKeyEvent(event))
                bRes = true;
        }
        // Short-circuit: super.dispatchKeyEvent runs only when no owner consumed the key.
        return bRes ||super.dispatchKeyEvent(event);
    }
}
