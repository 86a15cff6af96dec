package ru.sytario.common.tools;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;

import androidx.leanback.widget.Presenter;

import java.util.Locale;

import ru.sytario.common.events.EventsManager;

/**
 * App-wide state: the current activity (target of action), the application context, the settings
 * in the default SharedPreferences, the favourites lists and the parental-control options.
 */
public class GlobalVar {
    /**
     * Holder of the card clicked last; presenters set it before they send "mainClick".
     */
    public static Presenter.ViewHolder activeViewHolder;

    /**
     * Parental-control time choices. Each value is also used as a GuidedAction id and check set
     * id, so values are distinct and never 0 or -1.
     */
    public static final TimeSelect[] AgeTimeMap = new TimeSelect[]{
            new TimeSelect("1 минута", 1),
            new TimeSelect("5 минут", 5),
            new TimeSelect("15 минут", 15),
            new TimeSelect("30 минут", 30),
            new TimeSelect("1 час", 60),
    };

    public static class TimeSelect {
        public String name;
        public int value;

        public TimeSelect(String name, int value) {
            this.name = name;
            this.value = value;
        }
    }

    protected static GlobalVar self;

    protected Application mApp;
    protected Activity mActivity;

    public static GlobalVar GlobalVars() {
        if (self == null) self = new GlobalVar();
        return self;
    }

    public void setApp(Application app) {
        mApp = app;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * The application context: the one given to setApp, otherwise that of the window WinTools
     * holds (activities register there already in onCreate, before they register here on resume),
     * otherwise that of the activity set here. Null before anything registered.
     */
    public Context app() {
        if (mApp != null) return mApp;
        Context context = WinTools.getContext();
        if (context == null) context = mActivity;
        return context != null ? context.getApplicationContext() : null;
    }

    public void action(String name, long value) {
        action(name, value, null);
    }

    /**
     * Sends the event to every listener of the current activity's hub, on the main thread. Does
     * nothing when the current activity is not an EventsManager.
     */
    public void action(final String name, final long value, final Intent data) {
        final Activity activity = mActivity != null ? mActivity : WinTools.getActivity();
        if (!(activity instanceof EventsManager)) return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ((EventsManager) activity).callMain(name, value, data);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ((EventsManager) activity).callMain(name, value, data);
                }
            });
        }
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /**
     * "" when the key is missing.
     */
    public String getPrefStr(String key) {
        return getPrefStr(key, "");
    }

    public String getPrefStr(String key, String def) {
        return prefs().getString(key, def);
    }

    public void setPrefStr(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public boolean getPrefBoolean(String key) {
        return getPrefBoolean(key, false);
    }

    public boolean getPrefBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public void setPrefBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public int getPrefInt(String key, int def) {
        return prefs().getInt(key, def);
    }

    public void setPrefInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    /**
     * Favourites lists ("fav", "watch", "next", "history") are kept in the preference of the list
     * name, lower-cased so "Watch" and "watch" are one list, as "|id|" entries with the newest
     * last.
     */
    protected String favKey(String list) {
        return list.toLowerCase(Locale.ROOT);
    }

    public boolean isFav(String list, String id) {
        return getPrefStr(favKey(list)).contains("|" + id + "|");
    }

    /**
     * The ids of a favourites list, oldest first; empty when the list is.
     */
    public String[] getFav(String list) {
        String ids = getPrefStr(favKey(list));
        return ids.isEmpty() ? new String[0] : ids.substring(1, ids.length() - 1).split("\\|\\|");
    }

    /**
     * An id already in the list moves to the end.
     */
    public void addFav(String list, String id) {
        String ids = getPrefStr(favKey(list)).replace("|" + id + "|", "");
        setPrefStr(favKey(list), ids + "|" + id + "|");
    }

    public void toggleFav(String list, String id) {
        if (isFav(list, id))
            setPrefStr(favKey(list), getPrefStr(favKey(list)).replace("|" + id + "|", ""));
        else
            addFav(list, id);
    }

    /**
     * 0 when the app has no resource of that name and type.
     */
    public int getResourceId(String name, String type) {
        Context context = app();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * Layout sizes are designed for a 1280-wide screen: scaleVal(1280) is the full screen width.
     */
    public static int scaleVal(float value) {
        Context context = GlobalVars().app();
        DisplayMetrics metrics = context != null ? context.getResources().getDisplayMetrics()
                : Resources.getSystem().getDisplayMetrics();
        return Math.round(value * metrics.widthPixels / 1280f);
    }

    public static boolean isBack(KeyEvent event) {
        int keyCode = event.getKeyCode();
        return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE;
    }

    public static boolean isEnter(KeyEvent event) {
        int keyCode = event.getKeyCode();
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }

    /**
     * The parental-control password, "111111" until one is set.
     */
    public static String AgePassword() {
        return GlobalVars().getPrefStr("agepsw", "111111");
    }

    /**
     * Name of the chosen time option, "" when the stored value matches none.
     */
    public static String AgeTimeString() {
        int value = GlobalVars().getPrefInt("agetime", 5);
        for (TimeSelect ts : AgeTimeMap) {
            if (ts.value == value) return ts.name;
        }
        return "";
    }
}
