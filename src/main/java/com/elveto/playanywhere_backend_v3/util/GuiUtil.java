/*
 * Static helpers for display metrics, drawable conversion, time text and the soft keyboard. Each
 * call reads what it needs from the Context, Activity or View passed in, and nothing is kept
 * between calls.
 */
package com.elveto.playanywhere_backend_v3.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Static helpers for screens and views.
 */
public class GuiUtil {

    /**
     * The value is in raw pixels, not dp, and is taken from the Context's resources, as is the
     * height below.
     */
    public static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getDisplayHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The density bucket name ("ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi" or "xxxhdpi") that keys
     * the server's image renderings.
     */
    public static String getDensityNameForCampaigns(Context context) {
        // Each bucket covers densities up to and including its constant: 320 dpi gives "xhdpi" and
        // 400 dpi gives "xxhdpi". Anything above the xxhdpi constant falls through to "xxxhdpi".
        int dpi = context.getResources().getDisplayMetrics().densityDpi;
        if (dpi <= DisplayMetrics.DENSITY_LOW) {
            return "ldpi";
        } else if (dpi <= DisplayMetrics.DENSITY_MEDIUM) {
            return "mdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_HIGH) {
            return "hdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_XHIGH) {
            return "xhdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_XXHIGH) {
            return "xxhdpi";
        }
        return "xxxhdpi";
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable that holds a bitmap gives back that same bitmap, so the caller shares
        // it with the drawable.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Other drawables are rendered at their intrinsic size. A drawable with no intrinsic size
        // reports -1, and createBitmap rejects sizes of zero or less, so Math.max keeps the bitmap
        // at least 1x1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Without bounds that cover the canvas, the drawable would draw into its default empty
        // bounds and leave the bitmap blank.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Sets or, with null, removes the view's background.
     */
    @SuppressWarnings("deprecation")
    public static void setBackground(View view, Drawable background) {
        // View.setBackground exists only from API 16 on, so older devices use the deprecated call.
        if (Utils.hasJellyBean()) {
            view.setBackground(background);
        } else {
            view.setBackgroundDrawable(background);
        }
    }

    /**
     * "m:ss", or "h:mm:ss" from one hour on, e.g. 75 gives "1:15" and 3725 gives "1:02:05".
     */
    public static String makeTimeString(Context context, long seconds) {
        // Hours are not wrapped, so 90000 gives "25:00:00". Without hours, seconds / 60 is the
        // full minute count.
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
        }
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Shows the dialog built by the builder and raises the soft keyboard for the EditText.
     */
    public static void showAlertWithKeyboardForEditText(Activity activity, AlertDialog.Builder builder, EditText editText) {
        AlertDialog dialog = builder.create();
        // The soft input mode is set on the window before show(), so the keyboard opens along with
        // the dialog; focus then moves to the EditText.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
        editText.requestFocus();
    }

    public static void hideKeyboard(Activity activity) {
        // A null activity is ignored, so callers can pass getActivity() from a fragment that may
        // be detached.
        if (activity == null) {
            return;
        }
        // When nothing has focus, the decor view supplies the window token, since
        // hideSoftInputFromWindow needs a token of this window.
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
