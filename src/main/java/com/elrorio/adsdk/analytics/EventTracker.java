/*
 * Turns app events into hits, stores them through the persistent store and schedules a send task.
 * It also mirrors each event to the FlurryAgent class through reflection when that class is
 * present and a key is set. One instance lives in a static field and holds the application
 * context. A session counter, raised by activityStart and lowered by activityStop, decides whether
 * third-party events go out at once or wait in a stack that the next activityStart drains. The
 * advertising ID loads in the background; until it arrives, enum events carry a generated device
 * ID.
 */
package com.elrorio.adsdk.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.elrorio.adsdk.util.Executor;
import com.elrorio.adsdk.util.ads.AdInfo;
import com.elrorio.adsdk.util.ads.D;
import com.elrorio.adsdk.util.ads.FakeDeviceId;
import com.elrorio.adsdk.util.ads.FileCacheUtils;
import com.elrorio.adsdk.util.ads.GooglePlayServices;
import com.elrorio.adsdk.util.ads.StringUtils;
import com.elrorio.adsdk.util.res.ResourceHelper;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class EventTracker {

	public static enum Event {
		DOWNLOAD, CLICK, INSTALL, CONVERSION, IMPRESSION, ADPATH_CONV, TARGET_URL, OPEN_APPWALL, OPEN_TIMER
	};

	private static final String META_FLURRY_KEY = "com.elrorio.adsdk.FLURRY_KEY";
	/**
	 * One worker thread shared by all instances, so send tasks run one after another in submission
	 * order.
	 */
	private static ScheduledThreadPoolExecutor EXECUTOR = new ScheduledThreadPoolExecutor(
			1);

	private static EventTracker trackerInstance = null;

	/**
	 * Static and written from a background thread; it stays empty until the load started in
	 * getInstance finishes.
	 */
	protected static String advertisingID;

	private String flurryKey;

	private final AnalyticsStore store;
	private final Context context;
	/**
	 * Third-party events recorded while no session is open, each stored as its name and final
	 * parameter map.
	 */
	private final Stack<Pair<String, Map<String, String>>> pending;
	/**
	 * Count of open sessions. Zero means third-party events are queued and timed events are
	 * refused.
	 */
	private int sessionCount;
	/**
	 * Null when the FlurryAgent class cannot be loaded, in which case every reflective call is
	 * skipped.
	 */
	private Class<?> flurryAgent;

	private EventTracker(Context context) {
		// Only the application context is kept, so the singleton does not hold an activity alive.
		this.context = context.getApplicationContext();
		this.store = PersistentAnalyticsStore.get(context);
		this.pending = new Stack<Pair<String, Map<String, String>>>();
		flurryKey = ResourceHelper.getInstance().retreiveMetaData(context,
				META_FLURRY_KEY);
		D.d("Analytics", "flurry key = " + flurryKey);
		try {
			flurryAgent = Class.forName("com.flurry.android.FlurryAgent");
		} catch (ClassNotFoundException exception) {
			D.d("Analytics", "FlurryAgent ClassNotFoundException");
		}

		// Queues one send task right away, before any event of this run has been stored.
		EXECUTOR.execute(new SendAnalyticsDataTask(context));

	}

	/**
	 * Synchronized so only one tracker is created. Each call reloads common files and, while the
	 * advertising ID is empty, queues another background load, so the ID may still be missing when
	 * this returns.
	 */
	public static synchronized EventTracker getInstance(final Context context) {

		FileCacheUtils.loadCommonFiles(context);

		if (TextUtils.isEmpty(advertisingID)) {

			Thread advertisingIdLoadTask = new Thread(new Runnable() {

				@Override
				public void run() {
					AdInfo advertisingInfo = new GooglePlayServices(context).getInfo();
					if (advertisingInfo != null) {
						advertisingID = advertisingInfo.getAdvertisingId();
					}
				}
			});

			Executor.getInstance().execute(advertisingIdLoadTask);

		}


		if (trackerInstance == null) {
			trackerInstance = new EventTracker(context);
		}
		return trackerInstance;
	}

	public void setFlurryKey(String flurryKey) {
		this.flurryKey = flurryKey;
	}

	public void sendEvent(Event event) {
		sendEvent(event, null);
	}

	private void checkAvailableSessions() {
		if (sessionCount == 0){
			throw new IllegalStateException(
					"You must start an session before send any data.");
		}
	}

	/**
	 * Builds the hit from a copy of params, so the stored map is independent of the caller's. The
	 * third-party call instead gets the caller's map itself, without the defaults or device
	 * fields.
	 */
	public void sendEvent(Event event, Map<String, String> params) {

		if (params == null) {
			params = new HashMap<String, String>();
		}

		final Map<String, String> finalParams = new HashMap<String, String>(
				params);

		// Maps the event to its short code, so IMPRESSION becomes event=i; any event key the
		// caller supplied is overwritten.
		switch (event) {
		case DOWNLOAD:
			finalParams.put("event", "d");
		break;
		case INSTALL:
			finalParams.put("event", "install");
		break;
		case CLICK:
			finalParams.put("event", "cl");
			// CLICK also writes the code into the caller's map, so the third-party copy carries it
			// too.
			params.put("event", "cl");
		break;
		case IMPRESSION:
			finalParams.put("event", "i");
		break;
		case CONVERSION:
			finalParams.put("event", "cv");
		break;
		case ADPATH_CONV:
			finalParams.put("event", "adpath_conv");
		break;
		case TARGET_URL:
			finalParams.put("event", "target_url");
		break;
		case OPEN_APPWALL:
			finalParams.put("event", "open_appwall");
		break;
		case OPEN_TIMER:
			finalParams.put("event", "open_timer");
		break;
		default:
		break;
		}
		// Each default is filled in only when the caller left the key empty or absent.
		if (TextUtils.isEmpty(finalParams.get("market"))) {
			finalParams.put("market", StringUtils.getMarket(context));
		}
		if (TextUtils.isEmpty(finalParams.get("ad_type"))) {
			finalParams.put("ad_type", StringUtils.getAdType(context));
		}
		if (TextUtils.isEmpty(finalParams.get("created_date"))) {
			finalParams.put("created_date",
					StringUtils.getCreatedDateField(context));
		}
		if (TextUtils.isEmpty(finalParams.get("campaign"))) {
			finalParams
					.put("campaign", StringUtils.getCampaignField(context));
		}
		// Device fields go in last, so they replace any caller value under the same key, such as
		// os.
		finalParams.putAll(DeviceStat.getDeviceParams(context));

		if (advertisingID != null) {
			finalParams.put("device_id", advertisingID);
		} else {
			// no advertising id yet, fall back to a generated device id
			finalParams.put("device_id", FakeDeviceId.get(context));
		}
		// The store write and send are posted to the main looper, so the hit is saved later on the
		// main thread, after hits posted earlier.
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				store.putHit(finalParams);
				Log.d("Analytics", "executing hit");
				EXECUTOR.execute(new SendAnalyticsDataTask(context));
			}
		});
		sendThirdParty(event.name(), params);
	}

	/**
	 * Folds six ad fields into one minor value and removes them, changing the given map. Missing
	 * keys print as null: with only ad_width=320 and ad_height=50 set, minor becomes
	 * "ad_width=320&ad_height=50&market=null&created_date=null&ad_type=null&campaign=null&".
	 */
	private void restrictParams(Map<String, String> params) {
		params.put("minor", String.format(
				"ad_width=%s&ad_height=%s&market=%s&created_date=%s&ad_type=%s&campaign=%s&",
				params.get("ad_width"), params.get("ad_height"),
				params.get("market"), params.get("created_date"),
				params.get("ad_type"), params.get("campaign")));
		params.remove("ad_width");
		params.remove("ad_height");
		params.remove("market");
		params.remove("created_date");
		params.remove("ad_type");
		params.remove("campaign");

	}

	@SuppressWarnings("unchecked")
	private synchronized void sendThirdParty(String event, Map<String, String> params) {
		if (params == null) {
			params = new HashMap<String, String>();
		}
		if (params.get("referrer") == null) {
			String referrer = InstallReferrerReceiver.getReferrer(context);
			if (referrer != null) {
				params.put("referrer", referrer);
			}
		}
		if (!TextUtils.isEmpty(flurryKey)) {
			D.d("analytics", "flurry key is not empty, OK...");
			Map<String, String> deviceParams = new HashMap<String, String>(
					DeviceStat.getDeviceParams(context));
			StringBuilder deviceParamSring = new StringBuilder();
			for (Map.Entry<String, String> entry : deviceParams.entrySet()) {
				if (entry.getKey() == null || entry.getValue() == null) {
					continue;
				}
				if (deviceParamSring.length() > 0) {
					deviceParamSring.append("&");
				}
				try {
					deviceParamSring.append(
							URLEncoder.encode(entry.getKey(), "UTF-8"))
							.append("=")
							.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					// Falls back to the platform default charset if UTF-8 is refused.
					deviceParamSring.append(URLEncoder.encode(entry.getKey()))
							.append("=")
							.append(URLEncoder.encode(entry.getValue()));
				}
			}
			Map<String, String> p = new HashMap<String, String>(params);
			p.put("device_params", deviceParamSring.toString());
			restrictParams(p);
			// pending if session not started
			if (sessionCount == 0) {
				D.d("analytics", "pending push, OK...");
				pending.push(new Pair<String, Map<String, String>>(event, p));
			} else {
				if (flurryAgent != null) {
					try {
						// Looks up logEvent(String, Map) on each call. Any reflective failure is
						// only logged, and the event is dropped.
						Method method = flurryAgent.getMethod("logEvent",
								event.getClass(), Map.class);
						method.invoke(null, event, p);
					} catch (InvocationTargetException e) {
						D.d("Analytics",
								"FlurryAgent.logEvent error: InvocationTargetException");
					} catch (IllegalAccessException e) {
						D.d("Analytics",
								"FlurryAgent.logEvent error: IllegalAccessException");
					} catch (NoSuchMethodException e) {
						D.d("Analytics",
								"FlurryAgent.logEvent error: NoSuchMethodException");
					}
				} else {
					D.d("Analytics", "Something is not ok with Flurry");
				}
			}
		} else {
			D.d("Analytics", "Something is not ok with Flurry");
		}
	}

	/**
	 * Sends a custom event name as is. params must not be null, because the copy constructor
	 * throws NullPointerException on null. Unlike the enum overload, it adds no market, campaign
	 * or device_id values.
	 */
	@SuppressWarnings("unchecked")
	public synchronized void sendEvent(String customEventName,
			Map<String, String> params) {

		final Map<String, String> finalParams = new HashMap<String, String>(
				params);
		finalParams.put("event", customEventName);
		finalParams.putAll(DeviceStat.getDeviceParams(context));

		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				store.putHit(finalParams);
				Log.d("Analytics", "executing hit");
				EXECUTOR.execute(new SendAnalyticsDataTask(context));
			}
		});

		// The third-party mirror gets the caller's map, not the copy with device fields.
		sendThirdParty(customEventName, params);

	}

	/**
	 * Throws IllegalStateException unless a session is open. restrictParams rewrites the caller's
	 * map in place before the three-argument logEvent is called with true.
	 */
	public void startTimedEvent(String name, Map<String, String> params) {
		checkAvailableSessions();
		if (params == null) {
			params = new HashMap<String, String>();
		}
		restrictParams(params);
		if (!TextUtils.isEmpty(flurryKey)) {
			if (flurryAgent != null) {
				try {
					Method method = flurryAgent.getMethod("logEvent",
							name.getClass(), Map.class, boolean.class);
					method.invoke(null, name, params, true);
				} catch (InvocationTargetException e) {
					D.d("Analytics",
							"FlurryAgent.logEvent error: InvocationTargetException");
				} catch (IllegalAccessException e) {
					D.d("Analytics",
							"FlurryAgent.logEvent error: IllegalAccessException");
				} catch (NoSuchMethodException e) {
					D.d("Analytics",
							"FlurryAgent.logEvent error: NoSuchMethodException");
				}
			} else {
				D.d("Analytics", "Something is not ok with Flurry");
			}
		} else {
			D.d("Analytics", "Something is not ok with Flurry");
		}
	}

	/**
	 * Unlike the other calls, this needs no open session and logs nothing when the key or class is
	 * missing.
	 */
	public void endTimedEvent(String name) {
		if (!TextUtils.isEmpty(flurryKey)) {
			if (flurryAgent != null) {
				try {
					Method method = flurryAgent.getMethod("endTimedEvent",
							name.getClass());
					method.invoke(null, name);
				} catch (InvocationTargetException e) {
					D.d("Analytics",
							"FlurryAgent.logEvent error: InvocationTargetException");
				} catch (IllegalAccessException e) {
					D.d("Analytics",
							"FlurryAgent.logEvent error: IllegalAccessException");
				} catch (NoSuchMethodException e) {
					D.d("Analytics",
							"FlurryAgent.logEvent error: NoSuchMethodException");
				}
			}
		}
	}

	/**
	 * Sends a DOWNLOAD event with aff, pub and app only when the "dwnld" call counter reads
	 * exactly 1; any other count sends nothing.
	 */
	public synchronized void sendDownloadIfNeeded(String aff, String pub,
			String app) {
		if (ValuesUtils.getCallCount("dwnld", context) == 1) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("aff", aff);
			map.put("pub", pub);
			map.put("app", app);
			sendEvent(Event.DOWNLOAD, map);
		}
	}

	/**
	 * The session is counted even when the key or class is missing, so later third-party events
	 * stop queuing and timed events are allowed.
	 */
	public synchronized void activityStart(Context context) {
		sessionCount++;
		try {
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		if (!TextUtils.isEmpty(flurryKey)) {
			if (flurryAgent != null) {
				try {
					D.d("Analytics", "flurryAgent");
					Method method = flurryAgent.getMethod("init", Context.class,
							flurryKey.getClass());
					method.invoke(null, context, flurryKey);
					method = flurryAgent.getMethod("onStartSession",
							Context.class);
					method.invoke(null, context);
					method = flurryAgent.getMethod("logEvent", String.class,
							Map.class);
					// Pending events are replayed only after init and onStartSession, newest first
					// because the queue is a stack. If a call throws, the rest stay queued for the
					// next start.
					while (!pending.isEmpty()) {
						Pair<String, Map<String, String>> entry = pending
								.pop();
						method.invoke(null, entry.first, entry.second);
					}
				} catch (InvocationTargetException e) {
					D.d("Analytics",
							"FlurryAgent.logEvent error: InvocationTargetException");
				} catch (IllegalAccessException e) {
					D.d("Analytics",
							"FlurryAgent.logEvent error: IllegalAccessException");
				} catch (NoSuchMethodException e) {
					D.d("Analytics",
							"FlurryAgent.logEvent error: NoSuchMethodException");
				}
			} else {
				D.d("Analytics", "Something is not ok with Flurry");
			}
		} else {
			D.d("Analytics", "Something is not ok with Flurry");
		}
	}

	/**
	 * Replaces the stored key before starting, so this key also applies to later calls.
	 */
	public synchronized void activityStart(Activity context,
			String flurryKey) {
		setFlurryKey(flurryKey);
		activityStart(context);
	}

	public synchronized void activityStop(Context context) {
		// Decremented before the check; an unmatched stop puts the count back to zero.
		sessionCount--;
		if (sessionCount < 0) {
			sessionCount = 0;
			throw new IllegalStateException(
					"Illegal activityStop call. Have you call a activityStart method before?");
		}
		// onEndSession is called on every valid stop, even while other sessions are still counted.
		if (!TextUtils.isEmpty(flurryKey)) {
			if (flurryAgent != null) {
				try {
					Method method = flurryAgent.getMethod("onEndSession",
							Context.class);
					method.invoke(null, context);
				} catch (InvocationTargetException e) {
					D.d("Analytics",
							"FlurryAgent.logEvent error: InvocationTargetException");
				} catch (IllegalAccessException e) {
					D.d("Analytics",
							"FlurryAgent.logEvent error: IllegalAccessException");
				} catch (NoSuchMethodException e) {
					D.d("Analytics",
							"FlurryAgent.logEvent error: NoSuchMethodException");
				}
			} else {
				D.d("Analytics", "Something is not ok with Flurry");
			}
		} else {
			D.d("Analytics", "Something is not ok with Flurry");
		}
	}

}
