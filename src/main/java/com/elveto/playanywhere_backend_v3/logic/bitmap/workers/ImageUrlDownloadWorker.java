/*
 * Loads images addressed by URL. Keys are the MD5 of the data's string form, and the disk step
 * decodes the file DiskManager.getImagePath returns for that key at full size. The network step
 * downloads the URL without downscaling.
 */
package com.elveto.playanywhere_backend_v3.logic.bitmap.workers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elveto.playanywhere_backend_v3.managers.DiskManager;
import com.elveto.playanywhere_backend_v3.util.Utils;

public class ImageUrlDownloadWorker extends ImageWorker {
	
	
	public ImageUrlDownloadWorker(Context context) {
		super(context);
	}
		
	/**
	 * This key serves ImageWorker's memory and disk cache lookups as well as the file lookup
	 * below.
	 */
	protected String getKeyFromData(Object data) {
		return Utils.md5(String.valueOf(data));
	}
	
	@Override
	protected Bitmap processDiskBitmap(Object data) {
		if(data == null)
			return null;
		String key = getKeyFromData(data);
		String filePath =  DiskManager.getInstance().getImagePath(key);
		if(filePath != null) 
			return BitmapFactory.decodeFile(filePath);
		return null;
	}

	@Override
	protected Bitmap processNetworkBitmap(Object data) {
		
		if(data == null) return null;
		else 
			return WorkerUtil.getBitmapFromUrl(String.valueOf(data), mContext);
	}
}
