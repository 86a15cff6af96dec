/*
 * Static helpers for display measurements and picture in picture support, plus overScan, which
 * sizes a VideoView to a centred fraction of the screen using the ratios in MediaDimensions.
 */
package ru.sytario.player;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.VideoView;

public class Utils {
    private Utils() {
    }

    /**
     * Example: 48 dp at density 2.0 gives 96 px, and 10 dp at density 1.5 gives 15 px.
     */
    public static int convertDpToPixel(Context ctx, int dp) {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        return Math.round(dp * (metrics.density));
    }

    public static Point getDisplaySize(Context ctx) {
        final WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();

        final Point screenSize = new Point();
        display.getSize(screenSize);

        return screenSize;
    }

    /**
     * The feature is queried only on API level 24 (N) or later, because && stops at a false first
     * test.
     */
    public static boolean supportsPictureInPicture(final Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }


    /**
     * Example on a 1920 by 1080 display: the view becomes 1824 by 1026 with 48 px margins left and
     * right and 27 px top and bottom, which add up to the full screen.
     */
    public void overScan(Activity activity, VideoView videoView){
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        FrameLayout.LayoutParams lParam
                = new FrameLayout.LayoutParams(
                (int) (metrics.widthPixels * MediaDimensions.MEDIA_WIDTH),
                (int) (metrics.heightPixels * MediaDimensions.MEDIA_HEIGHT));

        // Centrering media
        lParam.setMargins(
                (int) (metrics.widthPixels * MediaDimensions.MEDIA_LEFT_MARGIN),
                (int) (metrics.heightPixels * MediaDimensions.MEDIA_TOP_MARGIN),
                (int) (metrics.widthPixels * MediaDimensions.MEDIA_RIGHT_MARGIN),
                (int) (metrics.heightPixels * MediaDimensions.MEDIA_BOTTOM_MARGIN));

        videoView.setLayoutParams(lParam);
    }

    /**
     * Fractions of the display; width plus both side margins is 1.0, and likewise vertically, so
     * the view is centred.
     */
    public interface MediaDimensions {
        double MEDIA_WIDTH = 0.95;
        double MEDIA_HEIGHT = 0.95;
        double MEDIA_LEFT_MARGIN = 0.025;
        double MEDIA_RIGHT_MARGIN = 0.025;
        double MEDIA_TOP_MARGIN = 0.025;
        double MEDIA_BOTTOM_MARGIN = 0.025;
    }
}
