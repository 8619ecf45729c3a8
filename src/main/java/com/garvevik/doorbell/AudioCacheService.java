package com.garvevik.doorbell;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound service that keeps one active AudioCacheMap for currentFilename and hands downloads,
 * saves, loads and cross-cache updates to separate services. Results come back through local
 * broadcasts handled by the inner receivers, which then re-broadcast them under the AudioCache
 * actions.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
	// cache maps registered by filename, so the background saver can access the map it has to save
	private static Map<String, AudioCacheMap> caches;

	/**
	 * Passing a null cache removes the entry for key, and a null or empty key is ignored. The map
	 * is static so AudioCacheSaver and AudioCacheUpdater can look up the map to persist by
	 * filename alone, without binding to this service.
	 */
	public static void registerCacheMap(String key, AudioCacheMap cache) {
		if (key != null && key.length() > 0) {
			// The map is created lazily on the first registration, so getCacheMap returns null
			// until something has been registered.
			if (caches == null)
				caches = new ConcurrentHashMap<>();
			if (caches != null) {
				if (cache != null)
					caches.put(key, cache);
				else {
					caches.remove(key);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty key, before any registration, or when nothing is registered
	 * under key.
	 */
	public static AudioCacheMap getCacheMap(String key) {
		if (key != null && key.length() > 0 && caches != null)
			return caches.get(key);
		else
			return null;
	}

	LocalBroadcastManager broadcastManager;
	private String savingFilename;
	private String loadingFilename;
	/**
	 * Compared against lastChangeTime in hasChanged(). It is set only when the saver reports SAVED
	 * for the filename being saved, to the time that save started (saveStartTime), so a change
	 * made while the save runs still counts.
	 */
	private long lastSaveTime; // set to the start time of the last completed save
	private long saveStartTime;
	private long lastChangeTime; // set to the current time when an item status changes or a cache is loaded
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	// keep track of the Ids that are currently being downloaded....
	private Set<String> pendingDownloads;
	/**
	 * Counts downloads that hold the foreground notification. It goes up once per download() call
	 * that queues a download. Every decrement is clamped at 0, and reaching 0 saves if
	 * changed and drops foreground.
	 */
	private int activeDownloads;
	// name of the current cache file
	String currentFilename = "";
	// filename that should be loaded after the current save is done
	private String queuedLoadFilename = "";
	// the broadcast receiver that waits on for download related broadcasts
	private FileDownloaderReceiver downloaderReceiver;
	// the broadcast receiver that waits on for save related broadcasts
	private AudioCacheSaverReceiver saverReceiver;
	// the broadcast receiver that waits on for load related broadcasts
	private AudioCacheLoaderReceiver loaderReceiver;
	// the broadcast receiver that waits on for update related broadcasts
	private AudioCacheUpdaterReceiver updaterReceiver;

	// external listener for status updates
	private AudioCacheApi.StatusCallback externalListener;

	/**
	 * Used both for maps created here and for maps picked up from the static registry, so every
	 * active map reports deletions through this service's broadcasts.
	 */
	private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
		@Override
		public final void onFileDeleted(String key, String path, boolean result) {
			if (result) {
				broadcastDeleted(key, path);
				return;
			}
			broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
		}
	};
	AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
	/**
	 * Any item status change marks the cache as changed (lastChangeTime), so the next
	 * saveIfChanged() persists it. The change is also broadcast as STATUS_CHANGE with the state's
	 * enum name.
	 */
	private AudioCacheApi.StatusCallback statusListener = new AudioCacheApi.StatusCallback() {
		@Override
		public final void onStatusChanged(String key, CacheItem.CacheState status) {
			lastChangeTime = System.currentTimeMillis();
			// broadcast an update so others know what has become downloaded :)
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.garvevik.doorbell.AudioCache.broadcast.STATUS_CHANGE");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.garvevik.doorbell.extra.STATUS", status.name());
			broadcastIntent.putExtra("com.garvevik.doorbell.extra.FILE", key);
			broadcastManager.sendBroadcast(broadcastIntent);
			// call the external listener (if active)
			if (externalListener != null)
				externalListener.onStatusChanged(key, status);
		}
	};

	// called external to make a 'save' action with filename (automatically sets the filename in the cache)
	// will be broadcasted on completion
	final void save(String filename) {
		// start the async thread for this
		startSave(filename, cacheMap);
	}

	public final void setKeepFlag(String path, boolean value) {
		if (cacheMap != null)
			cacheMap.setCached(path, value);
	}

	// saves the cache if it has changed
	// will be broadcasted on completion or cancelled
	private void saveIfChanged() {
		if (hasChanged()) {
			// start the async thread for this
			startSave(currentFilename, cacheMap);
		}
	}

	/**
	 * Uses a strict comparison, so a change stamped in the same millisecond as the last save does
	 * not count as a change.
	 */
	private boolean hasChanged() {
		// determine based on lastSaveTime and lastChangeTime (should be set to System.currentTimeMillis() for changes)
		return lastChangeTime > lastSaveTime;
	}

	// returns if the audioCache is already downloading or queued to be downloaded this file (to prevent multiple queues of the same url)
	final boolean isPending(String path) {
		// A path stays pending from download() until the downloader or updater reports DOWNLOADED,
		// CANCELLED or ERROR. This stops the same URL from being queued twice.
		if (pendingDownloads != null && path != null && pendingDownloads.contains(path))
			return true;
		return false;
	}

	// adds the file path as being pending (downloading)
	private void addPending(String path) {
		// The set is dropped to null whenever it becomes empty after a removal, so it is recreated
		// here on demand.
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(path);
	}

	/**
	 * The builder is created once and reused. Each download and progress update only changes the
	 * content text and progress on it. The channel id "audio_cache" must match the channel created
	 * in onCreate on Oreo and above.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
		}
		return notificationBuilder;
	}

	public final boolean downloadSimple(String path) {
		return download(path, false, false, null);
	}

	// called external to start the download of the file. Is an async operation!
	// will be broadcasted on completion (or cancelled or error)
	public final boolean download(String path, boolean force, boolean autoplay, PendingIntent playIntent) {
		// make sure we're not already downloading this file (based on fromUriPath)
		if (isPending(path))
			return true;

		if (cacheMap != null) {
			if (path != null && path.length() > 0) {
				// check if we already have it (but only if we do not specifically want to download it)
				if (!force && cacheMap.isCached(path)) {
					String toUriPath = cacheMap.getPath(path);
					// An entry marked cached whose file is gone on disk falls through to a fresh
					// download.
					if (new File(toUriPath).exists()) {
						// already downloaded, don't download again!
						cacheMap.setStatus(path, CacheItem.CacheState.READY);
						// send a broadcast
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.garvevik.doorbell.AudioCache.broadcast.ALREADY_IN_CACHE");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.garvevik.doorbell.extra.FROM_URI", path);
						broadcastIntent.putExtra("com.garvevik.doorbell.extra.TO_PATH", toUriPath);
						broadcastManager.sendBroadcast(broadcastIntent);
						// play it now if asked to, as a finished download would
						if (autoplay && playIntent != null) {
							try {
								playIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
						return true;
					}
				}

				// Without a network connection nothing is queued and the method returns false.
				if (NetworkChecker.isAvailable()) {
					// queue or requeue
					cacheMap.setStatus(path, CacheItem.CacheState.QUEUED);

					String toUriPath;
					// make sure that the audio cache entry dir exists!!
					File file = new File(cacheMap.getDirectory());
					// The cache directory must exist before the downloader writes into it.
					// mkdirs() returns false when it already exists, which is harmless here.
					file.mkdirs();
					toUriPath = cacheMap.createPath(path);
					cacheMap.setPath(path, toUriPath);
					// startup a file downloader
					Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
					intent.putExtra("com.garvevik.doorbell.extra.FROM_URI", path);
					intent.putExtra("com.garvevik.doorbell.extra.TO_PATH", cacheMap.getPath(path));
					intent.putExtra("com.garvevik.doorbell.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.garvevik.doorbell.extra.AUTOPLAY", autoplay);
					// The downloader echoes this filename back, so FileDownloaderReceiver can tell
					// whether the result belongs to the current cache or to one switched away from
					// meanwhile.
					intent.putExtra("com.garvevik.doorbell.extra.AUDIO_CACHE_FILENAME", currentFilename);
					// timestamp
					long timestamp = System.currentTimeMillis();
					intent.putExtra("com.garvevik.doorbell.extra.TIMESTAMP", timestamp);
					// autoplay intent (if any)
					if (playIntent != null)
						intent.putExtra("com.garvevik.doorbell.extra.AUTOPLAY_INTENT", playIntent);
					intent.putExtra("com.garvevik.doorbell.extra.OVERWRITE", false);
					// unacceptable mime types
					ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
					// A text/html reply usually means an error page rather than audio, so the
					// downloader is told to reject it.
					unacceptableMimeTypes.add("text/html");
					intent.putStringArrayListExtra("com.garvevik.doorbell.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

					// show a download notification in the system tray....
					Notification notification = getNotificationBuilder().setContentText("").build();
					// Counted only here, for a download that is queued. A repeat call for a pending
					// path, a file already in the cache and a missing network count nothing.
					activeDownloads++;
					// Every download runs under the same notification id, so progress updates in
					// FileDownloaderReceiver replace this notification instead of adding new ones.
					startForeground(R.id.audio_download_notification, notification);
					startService(intent);
					// and this path as pending too
					addPending(path);
					return true;
				}
			}
		}
		return false;
	}

	// called external to load the passed name as cache
	// will be broadcasted on completion (or error)
	final void load(String filename) {
		// Skips a load of the same filename that is already in progress. loadingFilename is
		// cleared when the loader reports LOADED, CANCELLED or an error.
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
			// startup a file loader...
			Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			intent.putExtra("com.garvevik.doorbell.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(intent);
			// A direct load satisfies any queued request for the same file, so the queued entry is
			// cleared to avoid loading it twice.
			if (filename.equals(queuedLoadFilename))
				queuedLoadFilename = "";
		}
	}

	// deletes the downloaded file of the given path
	// will be broadcasted on completion (or error)
	public final boolean deleteCachedFile(String path) {
		// Returns false for an unknown or uncached path, and also when no network is available,
		// even though deleting is local.
		if (cacheMap != null && path != null && path.length() > 0 && NetworkChecker.isAvailable() && cacheMap.isCached(path)) {
			String toUriPath = cacheMap.getPath(path);
			if (toUriPath != null && toUriPath.length() > 0) {
				if (new File(toUriPath).exists()) {
					// The file is deleted asynchronously. The entry is only marked uncached, and
					// DELETED broadcast, once the deleter reports success. On failure the entry
					// stays cached and an ERROR with a message is broadcast.
					new FileDeleter(new FileDeleter.DeleteResultCallback() {
						@Override
						public void onResult(boolean result) {
							if (result) {
								cacheMap.setCached(path, false);
								cacheMap.setStatus(path, CacheItem.CacheState.READY);
								broadcastDeleted(path, toUriPath);
							} else {
								broadcastErrorMessage(path, getString(R.string.unable_to_delete_file, toUriPath));
							}
						}
					}).execute(toUriPath);
					return true;
				}
				// simple remove file entry
				cacheMap.setCached(path, false);
				cacheMap.setStatus(path, CacheItem.CacheState.READY);
			}
			return true;
		}
		return false;
	}

	public final void setProgress(String path, int value) {
		if (cacheMap != null)
			cacheMap.setProgress(path, value);
	}

	// changes the cachestate of the associated item
	public final void setStatus(String path, CacheItem.CacheState state) {
		if (cacheMap != null)
			cacheMap.setStatus(path, state);
	}

	// broadcasts a ERROR message (no need for further extra info)
	final void broadcastError() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.garvevik.doorbell.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.garvevik.doorbell.extra.FILE", "");
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	// broadcasts a ERROR message (with some extra info)
	final void broadcastErrorMessage(String path, String message) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.garvevik.doorbell.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.garvevik.doorbell.extra.ERROR_MESSAGE", message);
		broadcastIntent.putExtra("com.garvevik.doorbell.extra.FILE", path);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	// broadcasts that the file has been deleted
	final void broadcastDeleted(String from, String to) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.garvevik.doorbell.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.garvevik.doorbell.extra.FROM_URI", from);
		broadcastIntent.putExtra("com.garvevik.doorbell.extra.TO_PATH", to);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	// broadcasts that the file has been downloaded
	final void broadcastDownloaded(String fromUri, String toUriPath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.garvevik.doorbell.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.garvevik.doorbell.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.garvevik.doorbell.extra.TO_PATH", toUriPath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	// broadcast that the action on 'filename' has been cancelled
	final void broadcastCancelled(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.garvevik.doorbell.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.garvevik.doorbell.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	// broadcast that the cache 'filename' has been loaded
	final void broadcastLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.garvevik.doorbell.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.garvevik.doorbell.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	// starts the save action in the background (will broadcast once the save is completed, or cancelled or error)
	private void startSave(String filename, AudioCacheMap map) {
		// Only one save per filename runs at a time. A second request for the file being saved is
		// dropped, not queued.
		if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
			// startup a file saver...
			Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			// register the map in the services (so it can be accessed by the background thread)
			registerCacheMap(filename, map);
			intent.putExtra("com.garvevik.doorbell.extra.FILENAME", filename);
			savingFilename = filename;
			saveStartTime = System.currentTimeMillis();
			// ContextCompat starts it as a foreground service on Oreo and above, so the saver must
			// call startForeground promptly.
			ContextCompat.startForegroundService(this, intent);
		}
	}

	// asks the updater to mark the downloaded file in the cache of another filename
	private void updateOtherCache(String cacheFilename, String key, String path, Intent source) {
		// Used when a download finishes for a cache that is not current. The other cache's map is
		// not in memory here, so the updater records the result in that file instead.
		if (cacheFilename != null && !cacheFilename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
			Intent intent = new Intent("com.garvevik.doorbell.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
			if (source != null)
				intent.putExtras(source.getExtras());
			intent.putExtra("com.garvevik.doorbell.extra.AUDIO_CACHE_FILENAME", cacheFilename);
			intent.putExtra("com.garvevik.doorbell.extra.KEY", key);
			intent.putExtra("com.garvevik.doorbell.extra.PATH", path);
			ContextCompat.startForegroundService(this, intent);
		}
	}

	// called to switch the cache map to another filename
	// if not present, a new map is made and loaded
	final void switchCache(String filename, boolean mergeWithCurrent) {
		// get the map as is (can be null if not existing)
		AudioCacheMap existing = getCacheMap(filename);
		// if not there, make a new map
		if (existing == null) {
			// The new map becomes current before loading finishes, so items changed in the
			// meantime land in it and are merged in on LOADED.
			cacheMap = new AudioCacheMap(deleteListener);
			cacheMap.statusListener = statusListener;
			// save a reference in the caches dict
			registerCacheMap(filename, cacheMap);
			// make sure we load the correct one....
			load(filename);
		} else {
			// Registered maps may still carry listeners of an earlier service instance, so they
			// are rebound to this one.
			existing.deleteListener = deleteListener;
			existing.statusListener = statusListener;
			// check if we should merge the data...
			if (mergeWithCurrent && cacheMap != null && existing != cacheMap) {
				// Merges entries of the previously active map into the target, so downloads
				// recorded before the switch are not lost.
				existing.merge(cacheMap);
			}
			cacheMap = existing;
		}
		currentFilename = filename;
	}

	// returns the item in the cache (or the empty item)
	public final CacheItem getItem(String path) {
		if (cacheMap != null)
			return cacheMap.getItem(path);
		return CacheItem.empty();
	}

	// returns if the path is present in the cache, independent of downloaded or not
	public final boolean containsEntry(String path) {
		if (cacheMap != null)
			return cacheMap.containsEntry(path);
		return false;
	}

	// returns if the path is cached
	public final boolean isCached(String path) {
		if (cacheMap != null)
			return cacheMap.isCached(path);
		return false;
	}

	// returns the toUriPath for the given path or "" if none available
	public final String getPath(String path) {
		if (cacheMap != null)
			return cacheMap.getPath(path);
		return "";
	}

	// service binding
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a fresh binder wrapping this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Oreo on. The channel is kept low importance,
		// silent and hidden on the lock screen, matching the ongoing download notification.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// creates the channel for Oreo and above
			String audioCacheName = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", audioCacheName, importance);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// replace the empty placeholder map
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(deleteListener);
		cacheMap.statusListener = statusListener;

		// register the broadcast receiver for download events
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.garvevik.doorbell.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.garvevik.doorbell.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.garvevik.doorbell.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.garvevik.doorbell.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.garvevik.doorbell.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
		}
		// register the broadcast receiver for save events
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.garvevik.doorbell.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.garvevik.doorbell.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.garvevik.doorbell.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				// Clears save and load guards left from an earlier instance, because broadcasts
				// for those runs are no longer received.
				savingFilename = "";
			}
		}
		// register the broadcast receiver for load events
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.garvevik.doorbell.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.garvevik.doorbell.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.garvevik.doorbell.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.garvevik.doorbell.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFilename = "";
			}
		}
		// register the broadcast receiver for update events
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.garvevik.doorbell.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.garvevik.doorbell.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.garvevik.doorbell.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
		}
	}

	@Override
	public void onDestroy() {
		// first of all really stop the receiving first
		if (downloaderReceiver != null) {
			// Receivers are removed before the final save, so no late broadcast can touch cacheMap
			// after it is set to null below.
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// check if should be saved?
		saveIfChanged();
		// allow gc to do it's thing
		if (cacheMap != null) {
			// Unhooks this service's listeners from the map, which may stay reachable through the
			// static registry after this service is destroyed.
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent must carry an action. START and SET_ITEM are accepted only so that they start
		// the service.
		String action = intent.getAction();
		if (action.equals("com.garvevik.doorbell.AudioCache.action.START")) {
			// does nothing....
		} else if (action.equals("com.garvevik.doorbell.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.garvevik.doorbell.extra.FILENAME");
			// An empty FILENAME falls back to the current cache file.
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			// is only saved when there are changes since the last save event or when a specific save event is received
			boolean onlyIfChanged = intent.getBooleanExtra("com.garvevik.doorbell.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasChanged()) {
				save(filename);
			}
		} else if (action.equals("com.garvevik.doorbell.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.garvevik.doorbell.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			load(filename);
		} else if (action.equals("com.garvevik.doorbell.AudioCache.action.SET_ITEM")) {
			// does nothing....

		} else if (action.equals("com.garvevik.doorbell.AudioCache.action.DOWNLOAD")) {
			String path = intent.getStringExtra("com.garvevik.doorbell.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.garvevik.doorbell.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.garvevik.doorbell.extra.AUTOPLAY", false);
			PendingIntent playIntent = intent.getParcelableExtra("com.garvevik.doorbell.extra.AUTOPLAY_INTENT");

			// The DOWNLOAD action reads its force flag from the OVERWRITE extra.
			download(path, overwrite, autoplay, playIntent);
		} else if (action.equals("com.garvevik.doorbell.AudioCache.action.DELETE")) {
			String path = intent.getStringExtra("com.garvevik.doorbell.extra.FROM_URI");
			deleteCachedFile(path);
		}

		// the service is not restarted by the system after being killed
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	// the BroadCastReceiver that receives the "AudioCacheUpdater" broadcasts
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garvevik.doorbell.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				// the cache file for this url was updated
				String key = intent.getStringExtra("com.garvevik.doorbell.extra.KEY");
				if (key != null && key.length() > 0) {
					// toUriPath
					String toUriPath = intent.getStringExtra("com.garvevik.doorbell.extra.PATH");
					// check if autoplay is set (and then send the 'playIntent')
					boolean autoplay = intent.getBooleanExtra("com.garvevik.doorbell.extra.AUTOPLAY", false);
					// Playback is triggered only after the other cache file has recorded the
					// download.
					if (autoplay) {
						PendingIntent playIntent = intent.getParcelableExtra("com.garvevik.doorbell.extra.AUTOPLAY_INTENT");
						if (playIntent != null) {
							try {
								// A cancelled PendingIntent is ignored, because the download
								// itself succeeded.
								playIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// check if it's actually downloading here. If it is, finish that part off!
					if (isPending(key)) {
						// remove the path from 'pending'
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						// DOWNLOADED is broadcast in both branches. Only a pending path releases a
						// download slot.
						broadcastDownloaded(key, toUriPath);
						// decrease the download counter and stop the foreground icon if needed.
						activeDownloads--;
						// A count that would go below zero is clamped, and the first time it
						// reaches zero the cache is saved and the notification removed.
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, toUriPath);
					}
				}
			} else if ("com.garvevik.doorbell.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// cancelled
				String key = intent.getStringExtra("com.garvevik.doorbell.extra.KEY");
				if (key != null && key.length() > 0) {
					// check if the path was in the pending list.
					if (isPending(key)) {
						// remove the path from 'pending'
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						// decrease the download counter and stop the foreground icon if needed.
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.garvevik.doorbell.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.garvevik.doorbell.extra.KEY");
				if (key != null && key.length() > 0) {
					// check if the path was in the pending list.
					if (isPending(key)) {
						// remove the path from 'pending'
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						// decrease the download counter and stop the foreground icon if needed.
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	// the BroadCastReceiver that receives the "FileDownloader" broadcasts
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// check if it's loaded for the current file
			String cacheFilename = intent.getStringExtra("com.garvevik.doorbell.extra.AUDIO_CACHE_FILENAME");
			// A result belongs to the current cache only if the downloader echoes the same cache
			// filename that was set when the download started.
			boolean isForCurrentAudioCache = cacheFilename != null && cacheFilename.equals(currentFilename);

			if ("com.garvevik.doorbell.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				// info that a download has been started
				String fromUriPath = intent.getStringExtra("com.garvevik.doorbell.extra.FROM_URI");
				// Results for another cache are still applied when the current map happens to
				// contain the same URL.
				if (fromUriPath != null && fromUriPath.length() > 0 && (isForCurrentAudioCache || cacheMap.containsEntry(fromUriPath))) {
					String toUriPath = intent.getStringExtra("com.garvevik.doorbell.extra.TO_PATH");
					cacheMap.setStatus(fromUriPath, CacheItem.CacheState.DOWNLOADING);
					// make sure the path is marked as being pending
					addPending(fromUriPath);
					// send a broadcast that we've started downloading with the original url
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.garvevik.doorbell.AudioCache.broadcast.DOWNLOADING");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.garvevik.doorbell.extra.FROM_URI", fromUriPath);
					broadcastIntent.putExtra("com.garvevik.doorbell.extra.TO_PATH", toUriPath);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			// This is a separate if, not an else-if, but the actions exclude each other, so at
			// most one branch runs.
			if ("com.garvevik.doorbell.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUriPath = intent.getStringExtra("com.garvevik.doorbell.extra.FROM_URI");
				if (fromUriPath != null && fromUriPath.length() > 0) {
					if (isForCurrentAudioCache || cacheMap.containsEntry(fromUriPath)) {
						String toUriPath = intent.getStringExtra("com.garvevik.doorbell.extra.TO_PATH");
						// record it!
						cacheMap.setCached(fromUriPath, true);
						cacheMap.setStatus(fromUriPath, CacheItem.CacheState.DOWNLOADED);
						// check if this should be autoplayed
						boolean autoplay = intent.getBooleanExtra("com.garvevik.doorbell.extra.AUTOPLAY", false);
						if (autoplay) {
							// retrieve the playIntent
							PendingIntent playIntent = intent.getParcelableExtra("com.garvevik.doorbell.extra.AUTOPLAY_INTENT");
							if (playIntent != null) {
								try {
									playIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// Must be read before the path is removed from pendingDownloads below, or
						// isPending would always be false here.
						boolean wasInDownloadPreviously = isForCurrentAudioCache || isPending(fromUriPath);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUriPath);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						// send a broadcast that we've finished
						broadcastDownloaded(fromUriPath, toUriPath);
						// only if it was downloading for this cache or pending, decrease the counter and remove foreground status when no downloads are active
						if (wasInDownloadPreviously) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// downloaded for another cache file: let the updater record it there
					if (!isForCurrentAudioCache) {
						String toUriPath = intent.getStringExtra("com.garvevik.doorbell.extra.TO_PATH");
						updateOtherCache(cacheFilename, fromUriPath, toUriPath, intent);
					}
				}
			} else if ("com.garvevik.doorbell.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// progress broadcast
				String fromUriPath = intent.getStringExtra("com.garvevik.doorbell.extra.FROM_URI");
				if (fromUriPath != null && fromUriPath.length() > 0 && (isForCurrentAudioCache || cacheMap.containsEntry(fromUriPath))) {
					// A missing TOTAL_BYTES gives 0, which shows an empty progress bar. Both
					// values are cast to int for the notification, so sizes above about 2 GB do
					// not fit.
					long progressBytes = intent.getLongExtra("com.garvevik.doorbell.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.garvevik.doorbell.extra.TOTAL_BYTES", 0);
					// show only the file name of the target path
					String path = intent.getStringExtra("com.garvevik.doorbell.extra.TO_PATH");
					if (path != null) {
						// Shows only the file name. For example, "/data/cache/audio/a1.mp3" gives
						// "a1.mp3". Backslash is tried only when there is no forward slash.
						int pathStart = path.lastIndexOf('/');
						if (pathStart < 0)
							pathStart = path.lastIndexOf('\\');
						if (pathStart >= 0) 
							path = path.substring(pathStart + 1);
					} else {
						path = "";
					}
					Notification notification = getNotificationBuilder().setContentText(path).setProgress((int) totalBytes, (int) progressBytes, false).build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if ("com.garvevik.doorbell.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// cancelled
				String fromUriPath = intent.getStringExtra("com.garvevik.doorbell.extra.FROM_URI");
				if (fromUriPath != null && fromUriPath.length() > 0 && (isForCurrentAudioCache || cacheMap.containsEntry(fromUriPath))) {
					// Any matching entry is marked CANCELLED, but a download slot is released only
					// for the current cache or a pending path.
					cacheMap.setStatus(fromUriPath, CacheItem.CacheState.CANCELLED);

					// only for the current file... (or pending files)
					if (isForCurrentAudioCache || isPending(fromUriPath)) {
						// remove the path from 'pending'
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUriPath);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						// decrease the download counter and stop the foreground icon if needed.
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.garvevik.doorbell.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUriPath = intent.getStringExtra("com.garvevik.doorbell.extra.FROM_URI");
				if (fromUriPath != null && fromUriPath.length() > 0 && (isForCurrentAudioCache || cacheMap.containsEntry(fromUriPath))) {
					cacheMap.setStatus(fromUriPath, CacheItem.CacheState.ERROR);
					String message = intent.getStringExtra("com.garvevik.doorbell.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						broadcastErrorMessage(fromUriPath, message);
					} else {
						broadcastError();
					}
					// only for the current file... (or pending files)
					if (isForCurrentAudioCache || isPending(fromUriPath)) {
						// remove the path from 'pending'
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUriPath);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						// decrease the download counter and stop the foreground icon if needed.
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	// broadcastreceiver that receives the 'saving' broadcasts
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garvevik.doorbell.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				// saved on disk
				String filename = intent.getStringExtra("com.garvevik.doorbell.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// Set only on success, so after a cancelled or failed save hasChanged() still
					// reports changes and the cache is saved again later.
					lastSaveTime = saveStartTime;
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.garvevik.doorbell.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.garvevik.doorbell.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					// stop saving
					savingFilename = "";
					// load the queued load cache if present.
					if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
						load(queuedLoadFilename);
						queuedLoadFilename = "";
					}
				}
			} else if ("com.garvevik.doorbell.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.garvevik.doorbell.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					// stop saving
					savingFilename = "";
					// load the queued load cache if present.
					if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
						load(queuedLoadFilename);
						queuedLoadFilename = "";
					}
				}
			} else if ("com.garvevik.doorbell.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.garvevik.doorbell.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					// stop saving
					savingFilename = "";
					// load the queued load cache if present.
					if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
						load(queuedLoadFilename);
						queuedLoadFilename = "";
					}
				}
			}
		}
	}

	// marks the given cache file as not found in the preferences
	private static void markNotFound(Context pContext, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences sharedPreferences = pContext.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor prefsEdit = sharedPreferences.edit();
				if (prefsEdit != null) {
					prefsEdit.putBoolean("notfound_" + filename, true);
					// apply changes async
					prefsEdit.apply();
				}
			}
		}
	}

	/**
	 * filename must not be null. An empty name always gives false.
	 */
	static boolean isNotFound(Context pContext, String filename) {
		boolean result = false;
		if (filename.length() > 0) {
			SharedPreferences sharedPreferences = pContext.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				result = sharedPreferences.getBoolean("notfound_" + filename, false);
			}
		}
		return result;
	}

	// broadcastreceiver that receives the 'loading' broadcasts
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A LOADED broadcast with MERGE_AND_DELETE set folds an old cache file into the
			// current map and then deletes it. Without the flag, only a load of currentFilename is
			// applied.
			if ("com.garvevik.doorbell.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				// loaded from disk
				String filename = intent.getStringExtra("com.garvevik.doorbell.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					// check if the loaded cache should be merged into the current one and its file deleted
					if (intent.getBooleanExtra("com.garvevik.doorbell.extra.MERGE_AND_DELETE", false)) {
						boolean merged = false;
						// Merging a file into itself is skipped, and so is one whose map was never
						// registered. In that case nothing is broadcast and loadingFilename is
						// left as is.
						if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
							AudioCacheMap existing = getCacheMap(filename);
							if (existing != null) {
								existing.deleteListener = deleteListener;
								existing.statusListener = statusListener;
								// merge the current map into the loaded one
								if (existing != cacheMap && cacheMap != null)
									existing.merge(cacheMap);
								// The loaded map takes over as the current map, but it is
								// registered under currentFilename because its own file is deleted
								// below.
								cacheMap = existing;
								// save a reference to the caches map under the current name
								registerCacheMap(currentFilename, cacheMap);
								// delete the merged cache file
								final File fileToDelete = getFileStreamPath(filename);
								final String filePath = fileToDelete.getAbsolutePath();
								if (fileToDelete.exists()) {
									new FileDeleter(new FileDeleter.DeleteResultCallback() {
										@Override
										public void onResult(boolean result) {
											// result is ignored
										}
									}).execute(filePath);
								}
								// this file no longer exists
								markNotFound(AudioCacheService.this, filename);
								merged = true;
								// The old name is dropped from the registry so it is not saved
								// again under the removed file.
								if (filename != null && filename.length() > 0 && caches != null)
									caches.remove(filename);
							}
						}
						if (merged) {
							// Makes hasChanged() true, so the merged content is persisted under
							// currentFilename by the next saveIfChanged().
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							return;
						}
					} else if (filename.equals(currentFilename)) {
						switchCache(filename, true);
						if (filename.equals(queuedLoadFilename)) {
							queuedLoadFilename = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						// stop loading
						loadingFilename = "";
					} else if (filename.equals(loadingFilename)) {
						// a load of a cache that is no longer current is dropped, but it ends
						loadingFilename = "";
					}
				}
			} else if ("com.garvevik.doorbell.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.garvevik.doorbell.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					// stop loading
					loadingFilename = "";
				}
			} else if ("com.garvevik.doorbell.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.garvevik.doorbell.extra.FILENAME");
				// For merge loads a missing file is expected, so it is only recorded as not found
				// and no error is broadcast.
				if (intent.getBooleanExtra("com.garvevik.doorbell.extra.MERGE_AND_DELETE", false)) {
					// make sure this filename is marked as 'not found'
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					// stop loading
					loadingFilename = "";
				}
			} else if ("com.garvevik.doorbell.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.garvevik.doorbell.extra.FILENAME");
				// Errors of merge loads are ignored and do not clear loadingFilename.
				if (!intent.getBooleanExtra("com.garvevik.doorbell.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					// stop loading
					loadingFilename = "";
				}
			}
		}
	}
}
