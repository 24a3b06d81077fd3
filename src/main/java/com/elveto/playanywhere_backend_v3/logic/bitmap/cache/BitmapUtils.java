/*
 * Static helpers that decode bitmaps downsampled to a requested size, measure bitmap memory and
 * report free disk space. decodeSampledBitmapFromFile reads only the image bounds first, then
 * picks a power-of-two sample size with calculateInSampleSize. On Honeycomb and later it also asks
 * the memory cache for a reusable bitmap through addInBitmapOptions before the real decode.
 * canUseForInBitmap and getBytesPerPixel give the size test a reuse candidate must pass, and
 * getBitmapSize and getUsableSpace each pick an API by platform level.
 */
package com.elveto.playanywhere_backend_v3.logic.bitmap.cache;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.StatFs;

import com.elveto.playanywhere_backend_v3.util.Utils;

import java.io.File;

public class BitmapUtils {

	/**
	 * Acts only before Honeycomb and only on a RecyclingBitmapDrawable, passing on the displayed
	 * flag; a null drawable, another drawable type or a later platform does nothing.
	 */
	public static void setCompatDisplayed(BitmapDrawable value, boolean isDisplay) {
		if (value != null && !Utils.hasHoneycomb())
			if (RecyclingBitmapDrawable.class.isInstance(value))
				((RecyclingBitmapDrawable) value).setIsDisplayed(isDisplay);
	}	
		
	public static final boolean D = false;

	public static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight, BitmapMemoryCache cache) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds set, this decode fills only outWidth and outHeight and allocates
		// no pixels, so the sample size can be worked out first.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		if(Utils.hasHoneycomb())
			BitmapUtils.addInBitmapOptions(options, cache);
		// Must be cleared again or the second decode would also return only bounds.
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filename, options);
	}
	
	/**
	 * Returns 1 when the image fits the request in both dimensions. Example: a 4000x3000 image
	 * with a 500x500 request gives halves 2000 and 1500, and the first loop doubles the size to 4,
	 * since 1500/4 = 375 is not above 500.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth)
				inSampleSize *= 2;

			// Continuing the example, totalPixels is 12,000,000/4 = 3,000,000 against a limit of
			// 500,000, so the loop doubles to 8, 16 and 32 while totalPixels halves to 375,000,
			// and 32 is returned.
			long totalPixels = width * height / inSampleSize;
			// Anything more than 2x the requested pixels we'll sample down further
			final long totalReqPixelsSize = reqWidth * reqHeight * 2;
			while (totalPixels > totalReqPixelsSize) {
				inSampleSize *= 2;
				totalPixels /= 2;
			}
		}
		return inSampleSize;
	}

	@SuppressLint("NewApi")
	private static void addInBitmapOptions(BitmapFactory.Options options, BitmapMemoryCache cache) {
		// inMutable is needed both for the decode target to be reusable later and for an inBitmap
		// to be accepted.
		options.inMutable = true;
		if (cache != null) {
			Bitmap inBitmap = cache.getBitmapFromReusableSet(options);
			if (inBitmap != null)
				options.inBitmap = inBitmap;
		}
	}

	/**
	 * From KitKat, a candidate fits when its allocation holds the sampled target: a 1000x800
	 * target at inSampleSize 2 with ARGB_8888 needs 500*400*4 = 800,000 bytes. Earlier platforms
	 * need exactly the same unsampled size and no sampling.
	 */
	static boolean canUseForInBitmap(Bitmap candidate, BitmapFactory.Options targetOptions) {
		if (Utils.hasKitKat()) 
			return candidate.getAllocationByteCount() >= targetOptions.outWidth / targetOptions.inSampleSize * (targetOptions.outHeight / targetOptions.inSampleSize) * getBytesPerPixel(candidate.getConfig());
		else 
			return candidate.getWidth() == targetOptions.outWidth && candidate.getHeight() == targetOptions.outHeight && targetOptions.inSampleSize == 1;
	}

	/**
	 * Return the byte usage per pixel of a bitmap based on its configuration.
	 * 
	 * @param config The bitmap configuration.
	 * @return The byte usage per pixel.
	 */
	static int getBytesPerPixel(Config config) {
		if (config == Config.ARGB_8888)
			return 4;
		else if (config == Config.RGB_565)
			return 2;
		else if (config == Config.ARGB_4444)
			return 2;
		else if (config == Config.ALPHA_8)
			return 1;
		// Any other or null config counts as 1 byte per pixel.
		return 1;
	}

	/**
	 * Returns 0 for a null drawable or bitmap. Otherwise it uses the most exact size the platform
	 * offers: allocation size from KitKat, which can exceed the bytes in use for a reused bitmap,
	 * then byte count, then row bytes times height.
	 */
	public static int getBitmapSize(BitmapDrawable value) {
		if (value == null) 
			return 0;
		Bitmap bitmap = value.getBitmap();
		if (bitmap == null)
			return 0;
		else if (Utils.hasKitKat())
			return bitmap.getAllocationByteCount();
		else if (Utils.hasHoneycombMR1()) 
			return bitmap.getByteCount();
		else 
			return bitmap.getRowBytes() * bitmap.getHeight();
	}
	
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public static long getUsableSpace(File path) {
		if (Utils.hasGingerbeard())
			return path.getUsableSpace();
		// Before the File API is available, free space is the block size times the available
		// blocks, both cast to long before multiplying so large volumes do not overflow int.
		StatFs stats = new StatFs(path.getPath());
		return (long) stats.getBlockSize() * (long) stats.getAvailableBlocks();
	}
}
