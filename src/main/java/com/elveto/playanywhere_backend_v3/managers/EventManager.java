/*
 * Collects events, groups them by key in a map persisted through PersistentConfiguration, and
 * sends them in batches. A Timer runs flushEvents right away and then every configured interval; a
 * group that grows past 100 entries also triggers an immediate flush. The report methods do their
 * work on new threads and save the map after inserting. A flush only proceeds when the device is
 * online and the session is valid, and failed batches stay queued for the next attempt. Access to
 * the map is guarded by the instance monitor.
 */
package com.elveto.playanywhere_backend_v3.managers;

import android.util.Log;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.events.Event;
import com.elveto.playanywhere_backend_v3.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class EventManager extends BaseManager {

	private static final String TAG = "EventManager";

	/**
	 * A group may hold up to this many events; the insert that pushes it past the limit flushes on
	 * the inserting thread.
	 */
	private static final int MAXIMUM_EVENT_QUEUE_CAPACITY = 100;

	private static final long DELAY = 0;

	private static volatile EventManager mInstance = null;

	private PersistentConfiguration mPersistentConfiguration = PersistentConfiguration
			.getInstance();

	private Map<String, List<Event>> mEvents; // Events grouped by their key

	private Timer mtInterval;

	private TimerTask mFlushTask;

	/**
	 * Restores events saved by an earlier run; a null result is replaced by an empty map, so
	 * mEvents is never null once construction finishes.
	 */
	@SuppressWarnings("unchecked")
	private void loadEvents() {
		synchronized (this) {
			mEvents = mPersistentConfiguration.deserializeEvents();
		}

		if (mEvents == null) {
			mEvents = new HashMap<String, List<Event>>();
		}
	}

	private void storeEvents() {
		mPersistentConfiguration.serializeEvents((HashMap<String, List<Event>>) mEvents);
	}

	/**
	 * Zero delay means the first flush runs as soon as the timer thread starts, followed by one
	 * every period.
	 */
	private EventManager() {
		loadEvents();

		final long period = Configuration.getEventIntervalPeriod();
		mtInterval = new Timer();
		mFlushTask = new TimerTask() {
			@Override
			public void run() {
				Log.i(TAG, "Interval - " + period);
				flushEvents();
			}
		};

		mtInterval.schedule(mFlushTask, DELAY, period);
	}

	/**
	 * A cancelled Timer cannot be rescheduled, so periodic flushing stays off for the rest of this
	 * instance's life.
	 */
	public void cancelPeriodicFlush() {
		mtInterval.cancel();
		mtInterval.purge();
	}

	public static EventManager getInstance() {
		if (mInstance == null) {
			synchronized (EventManager.class) {
				if (mInstance == null) {
					mInstance = new EventManager();
				}
			}
		}

		return mInstance;
	}

	/**
	 * Null events are dropped, and a new list is created the first time a key appears.
	 */
	private void insertEvent(Event event) {
		if (event == null) {
			return;
		}

		synchronized (this) {
			List<Event> lEvents = mEvents.get(event.getKey());
			if (lEvents == null) {
				lEvents = new ArrayList<Event>();
				mEvents.put(event.getKey(), lEvents);
			}

			lEvents.add(event);

			if (lEvents.size() > MAXIMUM_EVENT_QUEUE_CAPACITY) {
				mFlushTask.run();
			}
		}
	}

	/**
	 * The direct send is tried only when the device is online and singleFlush is set; if
	 * event.flush() returns false, or is skipped, the event is queued and the whole map is saved.
	 */
	public void reportEvent(final Event event, final boolean singleFlush) {
		if (event == null) {
			return;
		}
		Log.i(TAG, "reportEvent");
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (Utils.isDeviceOnline() && singleFlush
						&& event.flush()) {
					return;
				}
				insertEvent(event);

				synchronized (EventManager.this) {
					storeEvents();
				}
			}
		}).start();
	}

	/**
	 * Every event is queued and saved before any send, so a failed forced flush still leaves them
	 * on disk.
	 */
	public void reportEvents(final List<Event> events, final boolean singleFlush) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				for (Event event : events) {
					insertEvent(event);
				}

				synchronized (EventManager.this) {
					storeEvents();
				}

				if (singleFlush) { /* force flush */
					flushEvents();
				}
			}
		}).start();
	}

	public void flushEvents() {
		synchronized (this) {
			if (!Utils.isDeviceOnline()) {
				Log.i(TAG, "Can't Flush stored events - offline");
				return;
			}

			if (!PersistentConfiguration.getInstance().isValidSessionID()) {
				Log.i(TAG, "Can't Flush stored events - Invalid Session");
				return;
			}

			if (mEvents != null && mEvents.size() > 0) {

				final int eventBatchSize = Configuration.getEventBatchSize();
				Log.i(TAG, "Flushing stored events.");

				Set<String> eventIds = mEvents.keySet();
				for (String eventId : eventIds) {

					if (eventId == null
							|| mEvents.get(eventId).size() == 0) {
						continue;
					}

					int eventsCount = mEvents.get(eventId).size();
					List<Event> internalEvents = mEvents.get(eventId);
					List<Event> failedEvents = new ArrayList<Event>();

					// The number of batches is rounded up, so 250 events with a batch size of 100
					// give 3 sublists covering 0–100, 100–200 and 200–250.
					int batches = (int) Math.ceil((double) eventsCount / (double) eventBatchSize);
					for (int i = 0; i < batches; i++) {
						List<Event> chunkEvents = internalEvents.subList(i * eventBatchSize,
								Math.min((i + 1) * eventBatchSize, eventsCount));

						// The first event of the group performs the send for the whole chunk.
						if (!internalEvents.get(0)
								.flushEvents(chunkEvents)) {
							failedEvents.addAll(chunkEvents);
						}
					}

					// Only chunks that failed are kept under the key; a fully sent group becomes
					// an empty list, which later passes skip.
					mEvents.put(eventId, failedEvents);

					storeEvents();
				}
			}
		}
	}
}
