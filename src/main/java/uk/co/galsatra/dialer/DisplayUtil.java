/*
 * Reads display metrics from a Context: the density in dots per inch, and the default display's
 * pixel size, which is written into a Point that the caller supplies.
 */
package uk.co.galsatra.dialer;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

public final class DisplayUtil {

    public static int getDensityDpi(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public static void getDisplaySize(final Context context, Point size) {
        int width;
        int height;
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (context == null) {
            width = 0;
            height = 0;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
            width = size.x;
            height = size.y;
        } else {
            // Display.getSize only exists from API 13, so older versions use the width and height
            // getters.
            width = display.getWidth();
            height = display.getHeight();
        }
        // The Point is the output, so callers read the size from it after the call.
        size.x = width;
        size.y = height;
    }
}
