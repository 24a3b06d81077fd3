/*
 * Provides managers with two ways to send notifications: to every Handler registered under a key,
 * and as Intent broadcasts through mContext. Messages are pairs whose first element is the Integer
 * Message.what and whose second is the String broadcast action. The Pair overloads of sendMsg
 * broadcast the intent first and then post to the handlers. Subclasses must set mContext before
 * sending or binding, and they can bind to a service through mConnection, receiving its binder in
 * onServiceBound.
 */
package com.elveto.playanywhere_backend_v3.managers;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.util.Pair;

import java.util.Hashtable;

public class BaseManager {
	public static final String MSG_KEY = "msg.key";
	public static final String PARAM_KEY = "param";
	public static final String PARCELABLE_KEY = "parcelable";
	public static final String STRING_KEY = "string_param";
	/**
	 * Holds one handler per listener key, and every send goes to all of them. Hashtable rejects
	 * null keys and values, which the add methods check for first.
	 */
	protected Hashtable<String, Handler> mHandlerAccessMap = new Hashtable<>();
	protected Context mContext;
	protected Service mService;
	private boolean mBound;
	protected ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			onServiceBound(service);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// mService is set only by subclasses; the onServiceBound default ignores the binder.
			// unbindFromService still unbinds a binding made through bindToService.
			mService = null;
		}
	};
	
	protected Message msgCreator(Object data, Pair<Integer, String> msg) {
		Message msgObj = Message.obtain();
		msgObj.obj = data;
		msgObj.what = msg.first;
		
		return msgObj;
	}
	
	protected Message msgCreator(int optionalParam, Object data, Pair<Integer, String> msg) {
		Message msgObj = Message.obtain();
		msgObj.obj = data;
		msgObj.what = msg.first;
		msgObj.arg1 = optionalParam;
		
		return msgObj;
	}
	
	protected Message msgCreator(Pair<Integer, String> msg) {
		Message msgObj = Message.obtain();
		msgObj.what = msg.first;
		
		return msgObj;
	}
	
	protected void onServiceBound(IBinder service) {
		
	}
	
	/**
	 * Returns false for a null argument or a key already in use, and keeps the handler that is
	 * already there.
	 */
	public boolean addHandler(String key, Handler handler) {
		
		if (key == null || handler == null) {
			return false;
		}
		
		if (mHandlerAccessMap.containsKey(key)) {
			return false;
		}
		
		mHandlerAccessMap.put(key, handler);
		return true;
	}
	
	public boolean addOrUpdateHandler(String key, Handler handler) {
		
		if (key == null || handler == null) {
			return false;
		}
		
		mHandlerAccessMap.put(key, handler);
		return true;
	}
	
	public boolean removeHandler(String key) {
		if (key == null) {
			return false;
		}
		
		if (mHandlerAccessMap.remove(key) != null) {
			return true;
		}
		
		return false;
	}
	
	protected Handler getHandle(String key) {
		
		if (key == null) {
			return null;
		}
		
		return mHandlerAccessMap.get(key);
	}
	
	/**
	 * Each handler gets its own copy from Message.obtain(msg), since one Message instance cannot
	 * be queued to several handlers. The result is false if any sendMessage fails, and true when
	 * no handlers are registered.
	 */
	protected boolean sendMsg(Message msg) {
		if (msg == null) {
			return false;
		}
		
		boolean processed = true;
		
		//send to all handlers
		for (Handler h : mHandlerAccessMap.values()) {
			if (!h.sendMessage(Message.obtain(msg))) {
				processed = false;
			}
		}
		
		return processed;
	}
	
	protected boolean sendEmptyMsg(int msg) {
		boolean processed = true;
		
		//send to all handlers
		for (Handler h : mHandlerAccessMap.values()) {
			if (!h.sendEmptyMessage(msg)) {
				processed = false;
			}
		}
		
		return processed;
	}
	
	protected boolean bindToService(Class<?> service, int flags) {
		if (service == null) {
			return false;
		}
		// The result is kept in mBound, so a later unbindFromService call unbinds only after a
		// bind that succeeded or while mService is set.
		mBound = mContext.bindService(new Intent(mContext, service), mConnection, flags);
		return mBound;
	}
	
	protected boolean unbindFromService() {
		if (mBound || mService != null) {
			mBound = false;
			mContext.unbindService(mConnection);
			return true;
		}
		return false;
	}

    /**
     * Sends the broadcast with the pair's String action, then an empty message with its Integer
     * code; the pair must hold those two types or the casts throw.
     */
    protected boolean sendMsg(Pair<?, ?> message) {
        Intent intent = new Intent((String)message.second);
        sendBroadcast(intent);
        Integer pureMessage = (Integer)message.first;
        return sendEmptyMsg(pureMessage);
    }

	/**
	 * optionalParam goes into both arg1 and the PARAM_KEY extra. A Bundle is merged into the
	 * intent extras, another Parcelable goes under PARCELABLE_KEY, and a String under STRING_KEY.
	 * Data of any other type reaches neither the message nor the intent.
	 */
	protected boolean sendMsg(Pair<?, ?> message, Integer optionalParam, Object data) {
        Intent intent = new Intent((String)message.second);

        Message msgObject = Message.obtain();

        msgObject.what = (Integer) message.first;
		if (optionalParam != null) {
			msgObject.arg1 = optionalParam;
            intent.putExtra(PARAM_KEY, optionalParam);
		}
		
		if (data instanceof Parcelable) {
			msgObject.obj = data;
            if(data instanceof Bundle) {
                intent.putExtras((Bundle)data);
            } else {
                intent.putExtra(PARCELABLE_KEY, (Parcelable) data);
            }
		} else if(data instanceof String) {
            msgObject.obj = data;
            intent.putExtra(STRING_KEY, (String) data);
        }
        sendBroadcast(intent);
		return sendMsg(msgObject);
	}

	/**
	 * Serializable data, Strings included, is wrapped in a Bundle under MSG_KEY. A Parcelable is
	 * merged when it is a Bundle and otherwise put under MSG_KEY. Handlers receive the data in obj
	 * whatever its type.
	 */
	protected boolean sendMsg(Pair<?, ?> message, Object data) {
        Intent intent = new Intent((String)message.second);

		Message msgObject = Message.obtain();
		msgObject.what = (Integer) message.first;
		if (data instanceof java.io.Serializable) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(MSG_KEY, (java.io.Serializable) data);
			intent.putExtras(bundle);
		} else if (data instanceof Parcelable) {
			msgObject.obj = data;
			if(data instanceof Bundle) {
				intent.putExtras((Bundle)data);
			} else {
				intent.putExtra(MSG_KEY, (Parcelable) data);
			}
		}
		msgObject.obj = data;
        sendBroadcast(intent);
		return sendMsg(msgObject);
	}

    /**
     * Goes through Context.sendBroadcast, so any receiver registered for the action can receive
     * it, for example through the filter that CalendarManager.updateIntentFilter builds.
     */
    protected void sendBroadcast(Intent intent) {
        mContext.sendBroadcast(intent);
    }
}
