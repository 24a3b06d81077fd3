/*
 * Turns Android connectivity and Wi-Fi broadcasts into the four manager messages listed in
 * MESSAGES. register() attaches a private receiver for the two system actions. Each broadcast goes
 * to processConnectivityChange or processWifiChange, which pick the PRESENT or ABSENT message and
 * pass it to sendMsg. Listeners build their own filter with updateIntentFilter, which adds the
 * message names as actions. The receiver field is the only per-instance state: it is non-null
 * exactly while registered, and unregister() or close() detaches it from the context.
 */
package com.elveto.playanywhere_backend_v3.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.util.Pair;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.util.Logger;

import java.lang.ref.WeakReference;

/**
 * This class manages and provides connectivity events to the registered
 * interested entities. It keeps a BroadcastReceiver registered to Android OS to
 * be aware of CONNECTIVITY_CHANGE events and dispatch them.
 * 
 */
public class ConnectivityControlManager extends BaseManager {

	/**
	 * volatile so the double-checked lock in getInstance publishes a fully initialized instance to
	 * other threads.
	 */
	private static volatile ConnectivityControlManager		mInstance;
	private static final String								TAG		= "ConnectivityControlManager";
	/**
	 * Every message a listener can receive; updateIntentFilter turns each entry's second element
	 * into a filter action.
	 */
	public static final Pair<?, ?>[]						MESSAGES	= { ConnectivityMessages.MESSAGE_CONNECTIVITY_PRESENT,
																				ConnectivityMessages.MESSAGE_CONNECTIVITY_ABSENT,
																				ConnectivityMessages.MESSAGE_WIFI_PRESENT,
																				ConnectivityMessages.MESSAGE_WIFI_ABSENT };
	/**
	 * Non-null only between register() and unregister(), so it also serves as the "already
	 * registered" flag.
	 */
	private ConnectivityControlManager.ConnectivityBroadcastReceiver	mConnectivityReceiver;

	public static ConnectivityControlManager getInstance() {
		if (mInstance == null) {
			synchronized (ConnectivityControlManager.class) {
				if (mInstance == null) {
					// The context is set before the instance is stored in mInstance, so no caller
					// ever gets an instance that skipped initialize().
					ConnectivityControlManager instance = new ConnectivityControlManager();
					instance.initialize();
					mInstance = instance;
				}
			}
		}

		return mInstance;
	}

	private void initialize() {
		Log.i(TAG, "initialize");
		mContext = Configuration.GLOBALCONTEXT;
	}
	
	
	/**
	 * Register to Android OS to receive notifications for changes in
	 * connectivity states.
	 */
	public void register() {
		// Repeated calls are ignored, so the same manager never registers a second receiver.
		if (mConnectivityReceiver != null) {
			return;
		}

		// Re-read here so registration uses the global context as it is now, even if it was not
		// yet set when initialize() ran.
		mContext = Configuration.GLOBALCONTEXT;

		IntentFilter mNetworkStateIntentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
		mNetworkStateIntentFilter.addAction("android.net.wifi.STATE_CHANGE");

		mConnectivityReceiver = new ConnectivityBroadcastReceiver(this);
		this.getContext().registerReceiver(mConnectivityReceiver, mNetworkStateIntentFilter);							

	}

	/**
	 * Unregister from Android notifications for Connectivity.
	 */
	public void unregister() {
		if (mConnectivityReceiver != null) {
			// unregister mConnectivityReceiver
			this.getContext().unregisterReceiver(mConnectivityReceiver);
			// Cleared so a later register() can attach a fresh receiver.
			mConnectivityReceiver = null;
		}
	}

	
	public void close() {
		unregister();
	}

	private Context getContext() {
		return mContext;
	}

	public IntentFilter updateIntentFilter(IntentFilter intentFilter) {
		if (intentFilter == null)
			intentFilter = new IntentFilter();

		// For example MESSAGE_WIFI_ABSENT adds the action "MESSAGE_WIFI_ABSENT"; a null argument
		// gets a new empty filter first.
		for (Pair<?, ?> msg : MESSAGES)
			intentFilter.addAction(msg.second.toString());

		return intentFilter;
	}

	private void processConnectivityChange(boolean noConnectivity) {
		Logger.log(TAG, "processConnectivityChange(noConnectivity=" + noConnectivity + ")");
		sendMsg(noConnectivity ? ConnectivityMessages.MESSAGE_CONNECTIVITY_ABSENT : ConnectivityMessages.MESSAGE_CONNECTIVITY_PRESENT);

	}

	private void processWifiChange(boolean wifiPresent) {
		Logger.log(TAG, "processWifiChange(wifiPresent=" + wifiPresent + ")");
		sendMsg(wifiPresent ? ConnectivityMessages.MESSAGE_WIFI_PRESENT : ConnectivityMessages.MESSAGE_WIFI_ABSENT);
	}

	/**
	 * The private broadcast receiver for Connectivity events coming from
	 * Android OS.
	 * 
	 */
	private static final class ConnectivityBroadcastReceiver extends BroadcastReceiver {

		/**
		 * Weak so the registered receiver does not keep the manager reachable; once the manager is
		 * collected, broadcasts stop at the null check.
		 */
		private final WeakReference<ConnectivityControlManager>	mReference;

		public ConnectivityBroadcastReceiver(ConnectivityControlManager manager) {
			super();
			mReference = new WeakReference<ConnectivityControlManager>(manager);
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			if (mReference.get() == null) {
				return;
			}

			String action = intent.getAction();

			if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
				// The extra is true when the system reports no connectivity at all; a missing
				// extra reads as false and is reported as connectivity present.
				boolean connectivityStatus = intent.getBooleanExtra("noConnectivity", false);
				mReference.get().processConnectivityChange(connectivityStatus);
			} else if (action.equals("android.net.wifi.STATE_CHANGE")) {
				NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				// A Wi-Fi state change with no NetworkInfo extra counts as Wi-Fi absent.
				mReference.get().processWifiChange(isNetworkAvailable(networkInfo));
			}
		}

		private boolean isNetworkAvailable(NetworkInfo info) {
			if (info == null)
				return false;
			// Both conditions are required, so a network that is available but not yet connected
			// is reported as absent.
			return (info.isAvailable() && info.isConnected());
		}
	}

	/**
	 * Available messages that Observers can register for.
	 * 
	 */
	public static final class ConnectivityMessages {

		public static final Pair<Integer, String>	MESSAGE_CONNECTIVITY_PRESENT	= new com.elveto.playanywhere_backend_v3.util.Pair(1, "MESSAGE_CONNECTIVITY_PRESENT");

		public static final Pair<Integer, String>	MESSAGE_CONNECTIVITY_ABSENT		= new com.elveto.playanywhere_backend_v3.util.Pair(2, "MESSAGE_CONNECTIVITY_ABSENT");

		public static final Pair<Integer, String>	MESSAGE_WIFI_PRESENT			= new com.elveto.playanywhere_backend_v3.util.Pair(3, "MESSAGE_WIFI_PRESENT");

		public static final Pair<Integer, String>	MESSAGE_WIFI_ABSENT				= new com.elveto.playanywhere_backend_v3.util.Pair(4, "MESSAGE_WIFI_ABSENT");

	}

}
