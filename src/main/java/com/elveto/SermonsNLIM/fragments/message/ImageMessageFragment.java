/*
 * Shows an image message by downloading the message link into a zoomable PhotoView. A
 * DownloadImageTask subclass, started in onActivityCreated, does the download. The task shows the
 * progress bar before it runs and hides it afterwards, and shows an error toast when no bitmap
 * comes back.
 */
package com.elveto.SermonsNLIM.fragments.message;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.elveto.SermonsNLIM.R;
import com.elveto.playanywhere_backend_v3.dao.Message;
import com.elveto.playanywhere_backend_v3.managers.ToastManager;
import com.elveto.playanywhere_backend_v3.util.Utils;

import uk.co.senab.photoview.PhotoView;

public class ImageMessageFragment extends BaseMessageFragment {

	private static final String TAG = "ImageMessageFragment";
	private PhotoView photoView;

	private ProgressBar progressBar;

	@Override
	protected int layoutToInflate() {
		return R.layout.v3_message_image_fragment;
	}

	/**
	 * instantiate the message fragment with the message item
	 * 
	 * @param messageItem
	 *            holds the message information
	 * @return fragment instance
	 */
	public static ImageMessageFragment newInstance(Message messageItem) {

		Bundle args = new Bundle();
		args.putParcelable(KEY_ITEM, messageItem);

		ImageMessageFragment f = new ImageMessageFragment();
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		photoView = (PhotoView) view.findViewById(R.id.html_box);
		progressBar = (ProgressBar) view.findViewById(R.id.loading_progress);

		return view;
	}

	@Override
	protected void onRefresh() {

	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (contentItem == null)
			return;

		ImageTask task = new ImageTask(photoView);
		// The link is the only input; a missing item skips the download entirely.
		task.execute(contentItem.getLinkUri());
	}

	class ImageTask extends Utils.DownloadImageTask {

		public ImageTask(ImageView image) {
			super(image);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			progressBar.setVisibility(View.GONE);
			// A null bitmap means the download failed; the error toast comes before the isAdded
			// check.
			if (result == null) {
				ToastManager.getInstance().displayShortToastMessage(R.string.browser_error);
			}
			// The base onPostExecute, which receives the bitmap, runs only while the fragment is
			// still added.
			if (!isAdded())
				return;

			super.onPostExecute(result);

		}
	}
}
