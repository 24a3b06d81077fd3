package com.elveto.playanywhere_backend_v3.logic.bitmap.workers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.elveto.playanywhere_backend_v3.managers.CommunicationManager;
import com.elveto.playanywhere_backend_v3.managers.comm.MediaArtManager;
import com.elveto.playanywhere_backend_v3.util.GuiUtil;
import com.elveto.playanywhere_backend_v3.util.Logger;

import java.util.List;
import java.util.Map;

/**
 * Helpers of the image workers: drawables on views (an ImageView's image, any other view's
 * background), image downloads and the media-art URL lookup.
 */
public class WorkerUtil {

	private static final String TAG = "WorkerUtil";

	public static void setImageDrawable(View view, Drawable drawable) {
		if (view instanceof ImageView) {
			((ImageView) view).setImageDrawable(drawable);
		} else if (view != null) {
			GuiUtil.setBackground(view, drawable);
		}
	}

	public static Drawable extractDrawable(View view) {
		if (view instanceof ImageView) {
			return ((ImageView) view).getDrawable();
		}
		return view != null ? view.getBackground() : null;
	}

	/**
	 * Asks the MediaArt web service for the art of one media item; the answer's data is a list of
	 * items, the first one's "url" is returned. Null on any failure.
	 */
	public static String getMediaArtUrl(String id, String type, String format, int width, int height) {
		MediaArtManager mediaArtManager = new MediaArtManager();
		mediaArtManager.setMediaItems(id, type, format, height, width);
		Map<Object, Object> result = mediaArtManager.webServiceCallExecution("MediaArt.py", CommunicationManager.METHOD_READ, CommunicationManager.JSONRPC);
		if (result == null || !CommunicationManager.SUCCESS_CODE.equals(String.valueOf(result.get(CommunicationManager.CODE)))) {
			return null;
		}
		Object data = result.get(CommunicationManager.DATA);
		if (!(data instanceof List) || ((List<?>) data).isEmpty() || !(((List<?>) data).get(0) instanceof Map)) {
			return null;
		}
		Object url = ((Map<?, ?>) ((List<?>) data).get(0)).get("url");
		return url instanceof String ? (String) url : null;
	}

	public static Bitmap getBitmapFromUrl(String url, Context context) {
		try {
			return MediaArtManager.getImageFromUrl(url);
		} catch (Exception | OutOfMemoryError e) {
			Logger.log(TAG, "getBitmapFromUrl failed: " + url, e);
			return null;
		}
	}

	public static Bitmap getDownscaledBitmapFromUrl(String url, Context context) {
		Bitmap bitmap = getBitmapFromUrl(url, context);
		return bitmap == null ? null : downscaleIfNeeded(bitmap, context);
	}

	/**
	 * Scales the bitmap down, keeping its aspect ratio, to fit within the display; smaller
	 * bitmaps are returned as they are.
	 */
	public static Bitmap downscaleIfNeeded(Bitmap bitmap, Context context) {
		int maxWidth = GuiUtil.getDisplayWidth(context);
		int maxHeight = GuiUtil.getDisplayHeight(context);
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (maxWidth <= 0 || maxHeight <= 0 || (width <= maxWidth && height <= maxHeight)) {
			return bitmap;
		}
		float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
		if (scaled != bitmap) {
			bitmap.recycle();
		}
		return scaled;
	}
}
