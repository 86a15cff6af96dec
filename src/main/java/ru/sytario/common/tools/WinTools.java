package ru.sytario.common.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

/**
 * Holds the current window (the last activity, or any context when no activity has registered)
 * and shows the app's dialogs on it.
 */
public class WinTools {
    public static final String TAG = WinTools.class.getSimpleName();

    protected static Context mContext;
    protected static Activity mActivity;

    /**
     * An activity replaces both the activity and the context; any other context (a service)
     * replaces only the context.
     */
    public static void setActivity(Context context) {
        mContext = context;
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    /**
     * Null while only a non-activity context has been set.
     */
    public static Activity getActivity() {
        return mActivity;
    }

    public static Context getContext() {
        return mContext;
    }

    /**
     * Yes calls yes, No calls no. Dismissing the dialog with Back counts as No.
     */
    public static void confirm(String message, String title,
                               DialogInterface.OnClickListener yes,
                               final DialogInterface.OnClickListener no) {
        Activity activity = mActivity;
        if (activity == null) {
            Log.w(TAG, "confirm without an activity: " + title);
            return;
        }
        show(activity, new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, yes)
                .setNegativeButton(android.R.string.no, no)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (no != null)
                            no.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                }));
    }

    public static void Alert(String message, String title) {
        AlertMessage(message, title, null);
    }

    public static void Alert(String message, String title, DialogInterface.OnClickListener ok) {
        AlertMessage(message, title, ok);
    }

    /**
     * OK calls ok; dismissing the dialog with Back does too.
     */
    public static void AlertMessage(String message, String title,
                                    final DialogInterface.OnClickListener ok) {
        Activity activity = mActivity;
        if (activity == null) {
            Log.w(TAG, "alert without an activity: " + title);
            return;
        }
        show(activity, new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, ok)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (ok != null)
                            ok.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                }));
    }

    /**
     * Dialogs are shown on the UI thread, since callbacks such as ad results may arrive on
     * another thread. A finishing activity has no window left to show them on.
     */
    private static void show(final Activity activity, final AlertDialog.Builder builder) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing())
                    builder.show();
            }
        });
    }
}
