/*
 * Picks a colour and a subtitle string for a credits button from its credits type and amount, and
 * swaps a button's image between a saved and a to-save drawable. Both save drawables are loaded
 * from resources once and kept in static fields, so the same instances are handed out on every
 * later call.
 */
package com.elveto.SermonsNLIM.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.widget.ImageButton;

import com.elveto.SermonsNLIM.R;

/**
 * Package: com.elveto.SermonsNLIM.util
 */
public class ContextUtils {

    /**
     * Only the exact type "choir" gets the choir colour; any other type, null included, gets the
     * sermon colour, and an amount of zero or less gets the none colour for either type. Example:
     * ("choir", 3) gives credits_choir_color and ("sermon", 0) gives credits_none_color.
     */
    public static int getCreditsButtonBackgroundColor(Context context, String creditsType, long creditsAmount) {
        int color;
        if ("choir".equals(creditsType)) {
            color =
                creditsAmount > 0 ? context.getResources().getColor(R.color.credits_choir_color) : context.getResources()
                    .getColor(R.color.credits_none_color);
        } else {
            color =
                creditsAmount > 0 ? context.getResources().getColor(R.color.credits_sermon_color) : context.getResources()
                    .getColor(R.color.credits_none_color);
        }
        return color;
    }

    public static String getCreditsButtonSubtitle(Context context, String creditsType, long creditsAmount) {
        int id;
        // Only an amount of exactly 1 takes the singular title; 0, negative and larger amounts
        // take the plural one. Example: 1 sermon gives credits_sermons_single_title and 0 gives
        // credits_sermons_title.
        if (creditsAmount == 1) {
            id =
                "choir".equals(creditsType) ? R.string.credits_choirs_single_title : R.string.credits_sermons_single_title;
        } else {
            id = "choir".equals(creditsType) ? R.string.credits_choirs_title : R.string.credits_sermons_title;
        }

        return context.getString(id);
    }

    // save/unsave buttons
    protected static Drawable drawableButSaved;
    protected static Drawable drawableButToSave;

    /**
     * Loads lazily. The Resources passed on the first call decide the cached drawable, and the
     * argument is ignored on every later call.
     */
    protected static Drawable getDrawableButSaved(Resources resources) {
        if (drawableButSaved != null) {
            return drawableButSaved;
        }

        drawableButSaved = resources.getDrawable(R.drawable.btn_play_save_chosen);
        return drawableButSaved;
    }

    protected static Drawable getDrawableButToSave(Resources resources) {
        if (drawableButToSave != null) {
            return drawableButToSave;
        }

        drawableButToSave = resources.getDrawable(R.drawable.btn_play_save_grey);
        return drawableButToSave;
    }

    public static void applyImageButtonSaveState(ImageButton imageButton, boolean isSaved, Resources resources) {
        if (imageButton == null) {
            return;
        }

        Drawable drawable = imageButton.getDrawable();
        Drawable drawableWouldBeSet = isSaved ? getDrawableButSaved(resources) : getDrawableButToSave(resources);
        // This identity test works because the getters return the same cached instance each time,
        // so asking for the state a button already shows does not set the drawable again.
        if (drawable == drawableWouldBeSet) {
            return;
        }

        imageButton.setImageDrawable(drawableWouldBeSet);
    }

}
