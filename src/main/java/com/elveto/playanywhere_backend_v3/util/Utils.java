package com.elveto.playanywhere_backend_v3.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.util.Patterns;
import android.widget.ImageView;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.logic.bitmap.cache.BitmapUtils;
import com.elveto.playanywhere_backend_v3.managers.comm.MediaArtManager;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Static helpers: connectivity, API level checks, bundle and URL helpers, and two image tasks.
 */
public class Utils {

    private static final String TAG = "Utils";

    /**
     * Start times of markStart, by key.
     */
    private static final HashMap<Integer, Long> sMarks = new HashMap<Integer, Long>();

    /**
     * The active network of Configuration.GLOBALCONTEXT, or null when there is none.
     */
    private static NetworkInfo getActiveNetworkInfo() {
        if (Configuration.GLOBALCONTEXT == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) Configuration.GLOBALCONTEXT.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    public static boolean isDeviceOnline() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean is3GConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean hasGingerbeard() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean hasHoneycombMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }

    public static boolean hasIceCreamSandwich() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean lessThanLollipop() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * The string under key, or def when the bundle is null, the key is missing or its value is
     * null.
     */
    public static String getString(Bundle bundle, String key, String def) {
        return bundle == null ? def : bundle.getString(key, def);
    }

    /**
     * Gives a URL without a scheme the http scheme, e.g. "www.a.org" becomes "http://www.a.org".
     * A null URL gives "".
     */
    public static String validateHttpUrl(String url) {
        if (url == null) {
            return "";
        }
        url = url.trim();
        if (url.length() == 0 || url.contains("://")) {
            return url;
        }
        return "http://" + url;
    }

    public static void markStart(int key) {
        synchronized (sMarks) {
            sMarks.put(key, System.currentTimeMillis());
        }
    }

    /**
     * Milliseconds since markStart with the same key, or -1 without one.
     */
    public static long markStop(int key) {
        Long start;
        synchronized (sMarks) {
            start = sMarks.remove(key);
        }
        return start == null ? -1 : System.currentTimeMillis() - start;
    }

    /**
     * Hex MD5 of the string's UTF-8 bytes, 32 characters.
     */
    public static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Closes the stream, if any; a failure to close is only printed.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static ArrayList<Itemable> toArrayList(Itemable item) {
        ArrayList<Itemable> list = new ArrayList<Itemable>();
        list.add(item);
        return list;
    }

    /**
     * Formats the number for the device's country; a number it cannot format is returned as it
     * is.
     */
    public static String formatPhoneNumber(String phone) {
        String formatted = phone == null ? null : PhoneNumberUtils.formatNumber(phone, Locale.getDefault().getCountry());
        return formatted != null ? formatted : phone;
    }

    /**
     * Decodes a drawable resource, sampled down to about width x height, off the UI thread and
     * sets it into the ImageView. A height of 0 or less keeps the image's aspect ratio.
     */
    public static class ResourceImageTask extends AsyncTask<Integer, Void, Bitmap> {

        private final ImageView mImageView;
        private final Context mContext;
        private final int mWidth;
        private final int mHeight;

        public ResourceImageTask(ImageView imageView, Context context, int width, int height) {
            mImageView = imageView;
            mContext = context.getApplicationContext();
            mWidth = width;
            mHeight = height;
        }

        @Override
        protected Bitmap doInBackground(Integer... ids) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(mContext.getResources(), ids[0], options);
            int height = mHeight > 0 || options.outWidth <= 0 ? mHeight : options.outHeight * mWidth / options.outWidth;
            options.inSampleSize = BitmapUtils.calculateInSampleSize(options, mWidth, Math.max(1, height));
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeResource(mContext.getResources(), ids[0], options);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                mImageView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Downloads the image at the URL off the UI thread and sets it into the ImageView. The result
     * is null when the download fails.
     */
    public static class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

        private final ImageView mImageView;

        public DownloadImageTask(ImageView imageView) {
            mImageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            try {
                return MediaArtManager.getImageFromUrl(urls[0]);
            } catch (Throwable t) {
                Logger.log(TAG, "DownloadImageTask", t);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null && mImageView != null) {
                mImageView.setImageBitmap(bitmap);
            }
        }
    }
}
