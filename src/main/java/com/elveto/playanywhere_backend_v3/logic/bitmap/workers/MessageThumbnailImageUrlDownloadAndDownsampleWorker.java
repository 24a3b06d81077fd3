/*
 * Loads message thumbnails by message id. The disk step decodes the file DiskManager maps the id's
 * string form to. The network step looks up the message's image attachments through QueryManager
 * and downloads the first one's URI downscaled.
 */
package com.elveto.playanywhere_backend_v3.logic.bitmap.workers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elveto.playanywhere_backend_v3.dao.Attachment;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.managers.DiskManager;
import com.elveto.playanywhere_backend_v3.managers.QueryManager;

import java.util.ArrayList;

public class MessageThumbnailImageUrlDownloadAndDownsampleWorker extends ImageWorker {

	
	public MessageThumbnailImageUrlDownloadAndDownsampleWorker(Context context) {
		super(context);
	}
		
	protected String getKeyFromData(Object data) {
		return String.valueOf(data);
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
		else {
			// data must be a Long here; any other type throws ClassCastException.
			long messageID = (Long) data;
			ArrayList<Itemable> dataList = QueryManager.getInstance().getListOfAttachmentByIDAndType(messageID, "image");
			
			// With no image attachment the result is null, and ImageWorker then shows nothing.
			if(dataList == null || dataList.size() == 0)
				return null;
			// Only the first image attachment is used, and the cast requires it to be an
			// Attachment.
			String url = ((Attachment)dataList.get(0)).getUri();
			return WorkerUtil.getDownscaledBitmapFromUrl(url, mContext);
		}
	}
}
