/*
 * Loads thumbnails sized to a fixed width and height for an id. The disk step resolves "<id>.jpg"
 * through DiskManager and decodes it downsampled to those dimensions. The network step asks
 * WorkerUtil for a media-art URL of getType() at that size, then downloads the bitmap. The
 * duration of both network calls is logged with Utils.markStart and markStop, keyed by hash code.
 */
package com.elveto.playanywhere_backend_v3.logic.bitmap.workers;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.elveto.playanywhere_backend_v3.managers.DiskManager;
import com.elveto.playanywhere_backend_v3.util.Utils;

public class GridAndListViewWorker extends ImageWorker {
	private static final String TAG = "GridAndListViewWorker";
	private static final String FORMAT = "jpg";
	private static final String TYPE = "album";
	private final int WIDTH;
	private final int HIEGHT;
	private DiskManager mDiskManager;
	/**
	 * One size serves as both width and height.
	 */
	public GridAndListViewWorker(Context context, int dimensions) {
		super(context);
		mDiskManager = DiskManager.getInstance();
		this.HIEGHT = dimensions;
		this.WIDTH = dimensions;
	}
	
	public GridAndListViewWorker(Context context, int dimentionsWidth,int dimentionsHeight) {
		super(context);
		mDiskManager = DiskManager.getInstance();
		this.WIDTH = dimentionsWidth;
		this.HIEGHT = dimentionsHeight;
	}	

	@Override
	protected Bitmap processDiskBitmap(Object data) {
		if(data == null) 
			return null;
		int width = WIDTH;
		int hiegth = HIEGHT;
		// For example, data 42 gives the file name "42.jpg".
		String fileName = data + "." + FORMAT;
		String filePath = mDiskManager.getImagePath(fileName);
		if(filePath != null) 
			return getBitmapFromFile(filePath, width, hiegth);
		return null;
	}

	/**
	 * Supplies the type passed in the media-art URL; subclasses can override it to request other
	 * art.
	 */
	protected String getType() {
		return TYPE;
	}

	@Override
	protected Bitmap processNetworkBitmap(Object data) {
		if(data == null) 
			return null;
		int width = WIDTH;
		int hiegth = HIEGHT;
		
		String id = String.valueOf(data);
		
		// markStart and markStop use the same id hash, so the pair brackets the URL lookup.
		Utils.markStart(id.hashCode());

		String uri = WorkerUtil.getMediaArtUrl(id, getType(), FORMAT, width, hiegth);
		
		Log.i(TAG,"MediaArt.Read returned in - "+Utils.markStop(id.hashCode())+" with result "+(uri==null?" null ":uri));
		if(uri != null) {
			Utils.markStart(uri.hashCode());
			Bitmap b = WorkerUtil.getBitmapFromUrl(uri, mContext);
			Log.i(TAG,"Bitmap Downloaded in - "+Utils.markStop(uri.hashCode())+" with result - "+(b==null?" null ":" bitmap has data "));
			// May be null when the download yields no bitmap.
			return b;
		}
		return null;
	}
}
