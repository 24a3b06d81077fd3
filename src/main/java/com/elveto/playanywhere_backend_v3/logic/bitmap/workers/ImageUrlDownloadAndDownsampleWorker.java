/*
 * Loads images addressed by URL. The cache key is the data's hash code in decimal, and the disk
 * step decodes the file DiskManager maps that key to at full size. The network step fetches the
 * URL with WorkerUtil's downscaling download.
 */
package com.elveto.playanywhere_backend_v3.logic.bitmap.workers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elveto.playanywhere_backend_v3.managers.DiskManager;

public class ImageUrlDownloadAndDownsampleWorker extends ImageWorker {

	
	public ImageUrlDownloadAndDownsampleWorker(Context context) {
		super(context);
	}
		
	/**
	 * For a String URL this is String.hashCode() as decimal digits, which can be negative.
	 */
	protected String getKeyFromData(Object data) {
		return String.valueOf(data.hashCode());
	}
	
	@Override
	protected Bitmap processDiskBitmap(Object data) {
		if(data == null)
			return null;
		String key = getKeyFromData(data);
		String filePath =  DiskManager.getInstance().getURLImagesPath(key);
		if(filePath != null) 
			return BitmapFactory.decodeFile(filePath);
		return null;
	}

	@Override
	protected Bitmap processNetworkBitmap(Object data) {
		
		if(data == null) return null;
		else 
			return WorkerUtil.getDownscaledBitmapFromUrl(String.valueOf(data), mContext);
	}
}
