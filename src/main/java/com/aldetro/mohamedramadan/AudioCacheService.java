/*
 * Keeps an in-memory map of audio items keyed by URI and drives the separate downloader, saver,
 * loader and updater services, reacting to the local broadcasts they send back. Callers reach it
 * through AudioCacheInterface methods on the bound service or through onStartCommand actions. A
 * download marks the item QUEUED, starts FileDownloader and goes foreground; the downloader's
 * broadcasts then move the item's state and lower pendingCount, and at zero the map is saved if
 * modified and the foreground notification is dropped. Named maps are published in the static
 * caches registry, and savingFileName, loadingFileName and pendingName keep one save and one load
 * of a given name in flight at a time. Each status change from the active map passes through
 * statusCallback, which stamps lastChangeTime so isModified stays true until a later save starts.
 */
package com.aldetro.mohamedramadan;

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

import com.aldetro.mohamedramadan.AudioCacheMap.DeleteCallback;
import com.aldetro.mohamedramadan.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheInterface {
	/**
	 * Capacity handed to every AudioCacheMap this service creates; also exposed through
	 * defaultCapacity().
	 */
	private static final int DEFAULT_CAPACITY = 1024;
	/**
	 * Name under which the active map is registered in caches and saved; an empty string means the
	 * active map has no name yet.
	 */
	private String currentName = "";
	/**
	 * Cache name that the saver receiver loads after the running save reports back, then clears;
	 * an empty string means nothing is waiting.
	 */
	private String pendingName = "";
	/**
	 * Name of the save in flight; startSaver refuses a second save of the same name, and the saver
	 * receiver ignores results for any other name.
	 */
	private String savingFileName;
	/**
	 * Name of the plain load in flight; startLoader refuses to repeat it, and the loader receiver
	 * only accepts LOADED, CANCELLED and errors for this name or currentName.
	 */
	private String loadingFileName;
	/**
	 * Millisecond timestamps; isModified compares lastChangeTime with lastSaveTime, and
	 * lastSaveTime is taken from saveStartTime when a save succeeds.
	 */
	private long lastSaveTime;
	private long lastChangeTime;
	private long saveStartTime;
	LocalBroadcastManager localBroadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Count of showForeground calls not yet balanced by a finished, cancelled or failed job; each
	 * decrement clamps at zero, and reaching zero saves if modified and leaves the foreground.
	 */
	private int pendingCount;
	/**
	 * URIs whose download this service is tracking; null rather than empty, created by
	 * addDownloading and reset to null when the last one is removed, so every reader must handle
	 * null as isDownloading does.
	 */
	private Set<String> downloadingUris;
	/**
	 * Optional extra listener; when non-null it gets each status change after the STATUS_CHANGE
	 * broadcast.
	 */
	private AudioCacheInterface.StatusListener statusListener;
	/**
	 * Process-wide registry of maps by cache name, created lazily as a ConcurrentHashMap in
	 * putCache; being static it outlives any one service instance.
	 */
	private static Map<String, AudioCacheMap> caches;

	/**
	 * Given to every map this service creates or adopts; turns the map's delete result into a
	 * DELETED broadcast or an ERROR broadcast whose message names the file.
	 */
	private DeleteCallback deleteCallback = new DeleteCallback() {
		@Override
		public void onDeleted(String uri, String filename, boolean deleted) {
			if(deleted) {
				broadcastDeleted(uri, filename);
			}else{
				broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filename));
			}
		}
	};

	/**
	 * Initial unnamed map; onCreate replaces it if it is null or AudioCacheMap.EMPTY.
	 */
	private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CAPACITY, deleteCallback);

	/**
	 * Installed on the active map; recording lastChangeTime here is what makes isModified true
	 * after any state change.
	 */
	private StatusListener statusCallback = new StatusListener() {
		@Override
		public void onStatusChanged(String uri, CacheState state) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(uri, state);
			if(statusListener != null) {
				statusListener.onStatusChanged(uri, state);
			}
		}
	};

	/**
	 * Handles FileDownloader broadcasts. An event changes the active map only when its
	 * AUDIO_CACHE_FILENAME equals currentName or the URI is already in the map; DOWNLOADED events
	 * naming another cache file are passed on to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String filename = intent.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME");
			// A missing file name gives false, so such an event counts only if the URI is already
			// in the map.
			final boolean isCurrentCache = filename != null && filename.equals(currentName);
			if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String uri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					// Without a matching name or item the DOWNLOADING event is dropped and no
					// state changes.
					if(isCurrentCache || cache.hasItem(uri)) {
						final String path = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
						cache.setState(uri, CacheState.DOWNLOADING);
						// Recording the URI lets the later DOWNLOADED, CANCELLED and ERROR events
						// find it through isDownloading; pendingCount is not raised here, only by
						// showForeground.
						AudioCacheService.this.addDownloading(uri);
						broadcastDownloading(uri, path);
					}
				}
			}
			if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String uri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if(isCurrentCache || cache.hasItem(uri)) {
						final String path = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
						// The flag is set when a download lands and cleared again by delete() once
						// the file is gone.
						cache.setFlag(uri, true);
						cache.setState(uri, CacheState.DOWNLOADED);
						// The caller's PendingIntent fires only after the file is written; a
						// CanceledException is swallowed so the bookkeeping below still runs.
						if (intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false)) {
							final PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
							if(autoplayPendingIntent != null) {
								try {
									autoplayPendingIntent.send();
								} catch (PendingIntent.CanceledException ignored) { }
							}
						}
						// Must be computed before the uri is removed from downloadingUris, or
						// isDownloading would always report false here and pendingCount would
						// never drop.
						final boolean wasDownloading = isCurrentCache || AudioCacheService.this.isDownloading(uri);
						if(downloadingUris != null) {
							downloadingUris.remove(uri);
							if(downloadingUris.isEmpty()) {
								downloadingUris = null;
							}
						}
						broadcastDownloaded(uri, path);
						// Example: two downloads started give pendingCount 2; the first DOWNLOADED
						// lowers it to 1 and the service stays foreground, the second lowers it to
						// 0, saves if modified and removes the notification.
						if(wasDownloading) {
							pendingCount--;
							if(pendingCount <= 0) {
								pendingCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// Runs for every event naming another cache file, even when the URI is also in
					// the active map and was handled above; the updater gets the original extras
					// plus file name, key and path, and its result arrives at
					// AudioCacheUpdaterReceiver.
					if(!isCurrentCache) {
						final String path = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
						// File name, URI and path must all be non-empty, otherwise the other cache
						// file is not updated.
						if(filename != null && !filename.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty()) {
							Intent updaterService = new Intent("com.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								updaterService.putExtras(intent.getExtras());
							}
							updaterService.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", filename);
							updaterService.putExtra("com.example.audioapp.extra.KEY", uri);
							updaterService.putExtra("com.example.audioapp.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterService);
						}
					}
				}
			}

			// PROGRESS only updates the notification; the item's state is left alone.
			if ("com.example.audioapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String uri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if(isCurrentCache || cache.hasItem(uri)) {
						final long progress = intent.getLongExtra("com.example.audioapp.extra.PROGRESS_BYTES", 0);
						final long total = intent.getLongExtra("com.example.audioapp.extra.TOTAL_BYTES", 0);
						final String path = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
						// Shows the last path segment, trying '/' before '\\'; for example
						// "/data/cache/a.mp3" shows "a.mp3", a path with no separator shows whole,
						// and a missing path shows empty text.
						String displayName = "";
						if (path != null) {
							int index = path.lastIndexOf('/');
							if (index < 0) {
								index = path.lastIndexOf('\\');
							}
							if (index >= 0) {
								displayName = path.substring(index + 1);
							}else{
								displayName = path;
							}
						}
						Notification notification = getNotificationBuilder().setContentText(displayName).setProgress((int) total, (int) progress, false).build();
						// Uses the same id as the foreground notification, so progress replaces
						// that notification in place rather than adding a second one.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}

			// CANCELLED releases the URI's pending slot like DOWNLOADED but sends no download
			// broadcast and never autoplays.
			if ("com.example.audioapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String uri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if(isCurrentCache || cache.hasItem(uri)) {
						cache.setState(uri, CacheState.CANCELLED);
						// Nothing has removed the URI yet at this point, so isDownloading can be
						// tested directly, unlike the DOWNLOADED branch.
						if (isCurrentCache || AudioCacheService.this.isDownloading(uri)) {
							if(downloadingUris != null) {
								downloadingUris.remove(uri);
								if(downloadingUris.isEmpty()) {
									downloadingUris = null;
								}
							}
							pendingCount--;
							if(pendingCount <= 0) {
								pendingCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}

			if ("com.example.audioapp.FileDownloader.broadcast.ERROR".equals(action)) {
				final String uri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if(isCurrentCache || cache.hasItem(uri)) {
						cache.setState(uri, CacheState.ERROR);
						// A non-empty message is forwarded; otherwise the ERROR broadcast carries
						// an empty FILE extra.
						final String message = intent.getStringExtra("com.example.audioapp.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							broadcastError(message);
						}else{
							broadcastError();
						}
						if (isCurrentCache || AudioCacheService.this.isDownloading(uri)) {
							if(downloadingUris != null) {
								downloadingUris.remove(uri);
								if(downloadingUris.isEmpty()) {
									downloadingUris = null;
								}
							}
							pendingCount--;
							if(pendingCount <= 0) {
								pendingCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles results of AudioCacheSaver. SAVED, CANCELLED and ERROR for the running save all
	 * clear savingFileName and start any waiting pendingName load; only SAVED advances
	 * lastSaveTime, so after a cancel or error the map stays modified and the next saveIfChanged
	 * tries again.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.example.audioapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				// Only a result for the file currently being saved counts; results for older saves
				// are ignored. Recording the save's start time as lastSaveTime makes isModified
				// false unless a status change happened after the save started.
				if(filename != null && filename.equals(savingFileName)) {
					lastSaveTime = saveStartTime;
					broadcastSaved(filename);
					// Cleared so that startSaver accepts the same name again.
					savingFileName = "";
					if (pendingName != null && pendingName.length() > 0) {
						startLoader(pendingName);
						pendingName = "";
					}
				}
			}
			if ("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				if(filename != null && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					savingFileName = "";
					if (pendingName != null && pendingName.length() > 0) {
						startLoader(pendingName);
						pendingName = "";
					}
				}
			}
			if ("com.example.audioapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				if(filename != null && filename.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (pendingName != null && pendingName.length() > 0) {
						startLoader(pendingName);
						pendingName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results of AudioCacheLoader for two kinds of load: plain loads, which make the
	 * loaded map active, and merge-and-delete loads started by setMergeAndDeleteOf, which fold
	 * another file's map into the active one.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.example.audioapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				if(filename != null && filename.length() > 0) {
					if(intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false)) {
						// LOADED is broadcast only when a map for that name was found in caches;
						// stamping lastChangeTime makes the merged result count as unsaved.
						if (mergeAndDeleteCacheStart(filename)) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}else if(filename.equals(currentName) || filename.equals(loadingFileName)) {
						// If no map is registered under this name, switchCache installs an empty
						// one and calls startLoader; while the name still equals loadingFileName
						// that call does nothing, which is why loadingFileName is cleared only
						// afterwards.
						switchCache(filename, true);
						if (filename.equals(pendingName)) {
							pendingName = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFileName = "";
					}
				}
			}
			if ("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				if(filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			}
			if ("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				// A file missing during merge-and-delete is remembered in preferences so
				// setMergeAndDeleteOf never requests it again.
				if(intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				}else if(filename != null && filename.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
			if ("com.example.audioapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				// Errors during merge-and-delete are ignored and set no flag, so a later request
				// for that file is tried again.
				if(!intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results of the AudioCacheUpdater jobs that FileDownloaderReceiver starts for other
	 * cache files; pendingCount and downloadingUris change only for URIs still tracked by
	 * isDownloading.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
				if(key != null && key.length() > 0) {
					final String path = intent.getStringExtra("com.example.audioapp.extra.PATH");
					if (intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false)) {
						final PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
						if(autoplayPendingIntent != null) {
							try {
								autoplayPendingIntent.send();
							} catch (PendingIntent.CanceledException ignored) { }
						}
					}
					// isDownloading is true only when downloadingUris is non-null, so it can be
					// used here without a null check.
					if (isDownloading(key)) {
						downloadingUris.remove(key);
						if (downloadingUris.isEmpty()) {
							downloadingUris = null;
						}
						broadcastDownloaded(key, path);
						pendingCount--;
						if (pendingCount <= 0) {
							pendingCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}else{
						// An untracked URI still gets DOWNLOADED broadcast so listeners see the
						// file, but the counters are untouched.
						broadcastDownloaded(key, path);
					}
				}
			}
			if ("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
				if(key != null && key.length() > 0) {
					if (isDownloading(key)) {
						if(downloadingUris != null) {
							downloadingUris.remove(key);
							if(downloadingUris.isEmpty()) {
								downloadingUris = null;
							}
						}
						pendingCount--;
						if(pendingCount <= 0) {
							pendingCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			if ("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
				if(key != null && key.length() > 0) {
					if (isDownloading(key)) {
						if(downloadingUris != null) {
							downloadingUris.remove(key);
							if(downloadingUris.isEmpty()) {
								downloadingUris = null;
							}
						}
						pendingCount--;
						if(pendingCount <= 0) {
							pendingCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Shares the capacity constant with code outside this class in the same package.
	 */
	static int defaultCapacity() {
		return DEFAULT_CAPACITY;
	}

	/**
	 * Each broadcast helper sends through LocalBroadcastManager with CATEGORY_DEFAULT, so only
	 * receivers registered in this process get it.
	 */
	private void broadcastSaved(String filename) {
		localBroadcastManager.sendBroadcast(
			new Intent()
				.setAction("com.example.audioapp.AudioCache.broadcast.SAVED")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.example.audioapp.extra.FILENAME", filename)
		);
	}

	final void broadcastCancelled(String filename) {
		localBroadcastManager.sendBroadcast(
			new Intent()
				.setAction("com.example.audioapp.AudioCache.broadcast.CANCELLED")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.example.audioapp.extra.FILENAME", filename)
		);
	}

	final void broadcastLoaded(String filename) {
		localBroadcastManager.sendBroadcast(
			new Intent()
				.setAction("com.example.audioapp.AudioCache.broadcast.LOADED")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.example.audioapp.extra.FILENAME", filename)
		);
	}

	private void broadcastDownloading(String uri, String path) {
		localBroadcastManager.sendBroadcast(
			new Intent()
				.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADING")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.example.audioapp.extra.FROM_URI", uri)
				.putExtra("com.example.audioapp.extra.TO_PATH", path)
		);
	}

	final void broadcastDownloaded(String uri, String path) {
		localBroadcastManager.sendBroadcast(
			new Intent()
				.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADED")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.example.audioapp.extra.FROM_URI", uri)
				.putExtra("com.example.audioapp.extra.TO_PATH", path)
		);
	}

	final void broadcastDeleted(String uri, String path) {
		localBroadcastManager.sendBroadcast(
			new Intent()
				.setAction("com.example.audioapp.AudioCache.broadcast.DELETED")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.example.audioapp.extra.FROM_URI", uri)
				.putExtra("com.example.audioapp.extra.TO_PATH", path)
		);
	}

	private void broadcastAlreadyInCache(String uri, String path) {
		localBroadcastManager.sendBroadcast(
			new Intent()
				.setAction("com.example.audioapp.AudioCache.broadcast.ALREADY_IN_CACHE")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.example.audioapp.extra.FROM_URI", uri)
				.putExtra("com.example.audioapp.extra.TO_PATH", path)
		);
	}

	/**
	 * The state travels as its enum name() string, with the URI in the FILE extra.
	 */
	private void broadcastStatusChange(String uri, CacheState state) {
		localBroadcastManager.sendBroadcast(
			new Intent()
				.setAction("com.example.audioapp.AudioCache.broadcast.STATUS_CHANGE")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.example.audioapp.extra.STATUS", state.name())
				.putExtra("com.example.audioapp.extra.FILE", uri)
		);
	}

	/**
	 * The message goes in the FILE extra; broadcastError() sends the same action with an empty
	 * FILE, and broadcastErrorMessage puts the message in ERROR_MESSAGE and the URI in FILE.
	 */
	private void broadcastError(String message) {
		localBroadcastManager.sendBroadcast(
			new Intent()
				.setAction("com.example.audioapp.AudioCache.broadcast.ERROR")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.example.audioapp.extra.FILE", message)
		);
	}

	final void broadcastError() {
		localBroadcastManager.sendBroadcast(
			new Intent()
				.setAction("com.example.audioapp.AudioCache.broadcast.ERROR")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.example.audioapp.extra.FILE", "")
		);
	}

	final void broadcastErrorMessage(String uri, String message) {
		localBroadcastManager.sendBroadcast(
			new Intent()
				.setAction("com.example.audioapp.AudioCache.broadcast.ERROR")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", message)
				.putExtra("com.example.audioapp.extra.FILE", uri)
		);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients get a ServiceBinder built around this instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The channel id "audio_cache" must match the id used by getNotificationBuilder; the
			// channel is low importance, hidden on the lock screen and shows no badge, lights or
			// vibration.
			NotificationChannel channel = new NotificationChannel("audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		if(cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(DEFAULT_CAPACITY, deleteCallback);
		}
		cache.statusCallback = statusCallback;
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.example.audioapp.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.example.audioapp.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.example.audioapp.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// Resetting the name at registration means a save this instance did not start is
				// never matched by its receiver.
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	private void showForeground(Notification notification) {
		// Each call counts one pending job; calling startForeground again with the same id
		// replaces the notification instead of adding one.
		pendingCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		// Built once and reused for both the foreground notification and progress updates, so
		// settings made on it carry into every later build.
		if(notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	@Override
	public void onDestroy() {
		if(downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if(saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}

		if(loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if(updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Runs after the receivers are unregistered, so this instance never sees the saver's
		// result. The callbacks are then detached from every map held in the static caches,
		// because those maps may outlive this service.
		saveIfChanged();
		if(cache != null) {
			cache.statusCallback = null;
			cache.deleteCallback = null;
		}
		if(caches != null) {
			for(AudioCacheMap aCache : caches.values()) {
				if(aCache.statusCallback == statusCallback) {
					aCache.statusCallback = null;
				}
				if(aCache.deleteCallback == deleteCallback) {
					aCache.deleteCallback = null;
				}
			}
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again later.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if (action.equals("com.aldetro.mohamedramadan.AudioCache.action.START")) {
			return START_NOT_STICKY;
		}
		if (action.equals("com.aldetro.mohamedramadan.AudioCache.action.SAVE_CACHE")) {
			String cacheName = intent.getStringExtra("com.aldetro.mohamedramadan.extra.FILENAME");
			// A missing or empty name falls back to currentName; if both are empty, startSaver
			// rejects the empty name and nothing is saved.
			if((cacheName == null || cacheName.length() == 0) && currentName != null && currentName.length() > 0) {
				cacheName = currentName;
			}
			// Without ONLY_IF_CHANGED the save always starts; with it, only when isModified is
			// true.
			if(!intent.getBooleanExtra("com.aldetro.mohamedramadan.extra.ONLY_IF_CHANGED", false) || isModified()) {
				saveCache(cacheName);
			}
			return START_NOT_STICKY;
		}
		if (action.equals("com.aldetro.mohamedramadan.AudioCache.action.LOAD_CACHE")) {
			String cacheName = intent.getStringExtra("com.aldetro.mohamedramadan.extra.FILENAME");
			if((cacheName == null || cacheName.length() == 0) && currentName != null && currentName.length() > 0) {
				cacheName = currentName;
			}
			startLoader(cacheName);
			return START_NOT_STICKY;
		}
		if (action.equals("com.aldetro.mohamedramadan.AudioCache.action.SET_ITEM")) {
			return START_NOT_STICKY;
		}
		if (action.equals("com.aldetro.mohamedramadan.AudioCache.action.DOWNLOAD")) {
			// The result of download is not reported back to the sender of this intent.
			download(
				intent.getStringExtra("com.aldetro.mohamedramadan.extra.FROM_URI"),
				intent.getBooleanExtra("com.aldetro.mohamedramadan.extra.OVERWRITE", false),
				intent.getBooleanExtra("com.aldetro.mohamedramadan.extra.AUTOPLAY", false),
				(PendingIntent) intent.getParcelableExtra("com.aldetro.mohamedramadan.extra.AUTOPLAY_INTENT")
			);
			return START_NOT_STICKY;
		}
		if (action.equals("com.aldetro.mohamedramadan.AudioCache.action.DELETE")) {
			delete(intent.getStringExtra("com.aldetro.mohamedramadan.extra.FROM_URI"));
			return START_NOT_STICKY;
		}
		return START_NOT_STICKY;
	}

	/**
	 * A null map removes the tag; a null or empty tag is ignored.
	 */
	public static void putCache(final String tag, final AudioCacheMap aCache) {
		if(tag != null && tag.length() > 0) {
			if(caches == null) {
				caches = new ConcurrentHashMap<>();
			}
			if(caches != null) {
				if (aCache != null) {
					caches.put(tag, aCache);
				} else {
					caches.remove(tag);
				}
			}
		}
	}

	public static AudioCacheMap getCache(final String tag) {
		// Returns null for an empty tag, before any map has been registered, or when the tag is
		// unknown.
		if(tag != null && tag.length() > 0 && caches != null) {
			return caches.get(tag);
		}
		return null;
	}

	/**
	 * The flag lives in the private preferences file "AudioCacheService" under "notfound_" plus
	 * the tag, and defaults to false.
	 */
	private static boolean isNotFound(final Context context, final String tag) {
		if(tag != null && tag.length() > 0) {
			final SharedPreferences storage = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if(storage != null) {
				return storage.getBoolean("notfound_" + tag, false);
			}
		}
		return false;
	}

	private static void markNotFound(final Context context, final String tag) {
		if(tag != null && tag.length() > 0) {
			final SharedPreferences storage = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if(storage != null) {
				final SharedPreferences.Editor storageEditor = storage.edit();
				if(storageEditor != null) {
					storageEditor.putBoolean("notfound_" + tag, true);
					// apply() writes to disk in the background, but the new value is visible to
					// isNotFound at once.
					storageEditor.apply();
				}
			}
		}
	}

	private void startSaver(String cacheName, AudioCacheMap aCache) {
		// The saver intent carries only the file name, so the map is put into caches under that
		// name first; a different name replaces savingFileName, after which the earlier save's
		// result is ignored.
		if(cacheName != null && cacheName.length() > 0 && aCache != null && !cacheName.equals(savingFileName)) {
			Intent saverService = new Intent(this, AudioCacheSaver.class);
			putCache(cacheName, aCache);
			saverService.putExtra("com.example.audioapp.extra.FILENAME", cacheName);
			savingFileName = cacheName;
			// Stamped before the job starts, so status changes arriving while the save runs leave
			// the map modified.
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, saverService);
		}
	}

	private void saveCache(String cacheName) {
		startSaver(cacheName, cache);
	}

	private void saveCurrent() {
		// Registers the active map under its own name before saving it.
		putCache(currentName, cache);
		saveCache(currentName);
	}

	/**
	 * If no map is registered under the name, a new empty map becomes active and a load is started
	 * to fill it; otherwise that map is adopted with this service's callbacks and, when
	 * mergeCurrent is set, the previous active map is merged into it.
	 */
	private void switchCache(String cacheName, boolean mergeCurrent) {
		AudioCacheMap aCache = getCache(cacheName);
		if(aCache == null) {
			cache = new AudioCacheMap(DEFAULT_CAPACITY, deleteCallback);
			cache.statusCallback = statusCallback;
			putCache(cacheName, cache);
			startLoader(cacheName);
		}else {
			aCache.deleteCallback = deleteCallback;
			aCache.statusCallback = statusCallback;
			if(mergeCurrent && cache != null && aCache != cache) {
				aCache.merge(cache);
			}
			cache = aCache;
		}
		currentName = cacheName;
	}

	private boolean isModified() {
		// Example: a change at 1000 and a save started at 900 that later succeeds leave
		// lastSaveTime 900, so the map still counts as modified.
		return lastChangeTime > lastSaveTime;
	}

	private void saveIfChanged() {
		if(isModified()) {
			// Always saves under currentName; with an empty name startSaver does nothing.
			startSaver(currentName, cache);
		}
	}

	final boolean isDownloading(final String uri) {
		return downloadingUris != null && uri != null && downloadingUris.contains(uri);
	}

	private void addDownloading(final String uri) {
		// Created on first use and dropped again when emptied, matching the null checks elsewhere.
		if(downloadingUris == null) {
			downloadingUris = new ArraySet<>();
		}
		downloadingUris.add(uri);
	}

	@Override
	public final void save(String cacheName) {
		if (cacheName.length() > 0) {
			if (cache != null) {
				if (cacheName.equals(currentName)) {
					return;
				}
				if (currentName != null && currentName.length() > 0) {
					saveCurrent();
				}else{
					switchCache(cacheName, true);
					return;
				}
			}
			switchCache(cacheName, false);
		}
	}

	final void startLoader(final String filename) {
		// A repeat request for the name already loading is ignored; starting a name that is
		// waiting in pendingName also clears it.
		if(filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
			Intent loaderService = new Intent(this, AudioCacheLoader.class);
			loaderService.putExtra("com.example.audioapp.extra.FILENAME", filename);
			loadingFileName = filename;
			startService(loaderService);
			if (filename.equals(pendingName)) {
				pendingName = "";
			}
		}
	}

	@Override
	public final CacheItem getItem(String uri) {
		if(cache != null) {
			return cache.getItem(uri);
		}
		return CacheItem.empty();
	}

	@Override
	public final boolean hasItem(String uri) {
		if(cache != null) {
			return cache.hasItem(uri);
		}
		return false;
	}

	@Override
	public final boolean isCached(String uri) {
		if(cache != null) {
			return cache.isCached(uri);
		}
		return false;
	}

	@Override
	public final String getPath(String uri) {
		if(cache != null) {
			return cache.getPath(uri);
		}
		return "";
	}

	@Override
	public final String getKey(String path) {
		if(cache != null) {
			return cache.getKey(path);
		}
		return "";
	}

	@Override
	public final void setItemSize(String uri, int size) {
		if(cache != null) {
			cache.setSize(uri, size);
		}
	}

	@Override
	public final void setItemFlag(String uri, boolean flag) {
		if(cache != null) {
			cache.setFlag(uri, flag);
		}
	}

	@Override
	public final void setItemDetail(String uri, int size, CacheState state) {
		if(cache != null) {
			cache.setDetail(uri, size, state);
		}
	}

	@Override
	public final void setItemState(String uri, CacheState state) {
		if(cache != null) {
			cache.setState(uri, state);
		}
	}

	@Override
	public final boolean download(final String uri, boolean overwrite, boolean playWhenReady, PendingIntent autoplayPendingIntent) {
		// An already tracked URI returns early so pendingCount is not raised twice for it.
		if(isDownloading(uri)) {
			return true;
		}
		if (cache != null && uri != null && uri.length() > 0) {
			// A cached item whose file still exists is marked READY and reported as
			// ALREADY_IN_CACHE; if the file is gone the method falls through to a fresh download.
			if (!overwrite && cache.isCached(uri)) {
				String path = cache.getPath(uri);
				if (new File(path).exists()) {
					cache.setState(uri, CacheState.READY);
					broadcastAlreadyInCache(uri, path);
					return true;
				}
			}
			// Offline, nothing is queued and false is returned.
			if (NetworkUtils.isConnected()) {
				// make sure service runs on foreground
				showForeground(getNotificationBuilder().setContentText("").build());
				cache.setState(uri, CacheState.QUEUED);
				// The directory is created if needed; the mkdirs result is not checked.
				new File(cache.getDirectory()).mkdirs();
				String path = cache.createPath(uri);
				cache.setPath(uri, path);

				Intent downloaderService = new Intent(this, FileDownloader.class);
				downloaderService.putExtra("com.example.audioapp.extra.FROM_URI", uri);
				downloaderService.putExtra("com.example.audioapp.extra.TO_PATH", cache.getPath(uri));
				downloaderService.putExtra("com.example.audioapp.extra.ACCEPT_HEADER", "audio/*");
				downloaderService.putExtra("com.example.audioapp.extra.AUTOPLAY", playWhenReady);
				// The current cache name lets FileDownloaderReceiver tell events for this map from
				// events for another cache file.
				downloaderService.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", currentName);
				downloaderService.putExtra("com.example.audioapp.extra.TIMESTAMP", System.currentTimeMillis());
				if(autoplayPendingIntent != null) {
					downloaderService.putExtra("com.example.audioapp.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
				}
				// The caller's overwrite flag only decides whether the cache check above is
				// skipped; the downloader is always told false.
				downloaderService.putExtra("com.example.audioapp.extra.OVERWRITE", false);
				// HTML responses are listed as unacceptable alongside the audio Accept header.
				final ArrayList<String> unacceptable = new ArrayList<>();
				unacceptable.add("text/html");
				downloaderService.putStringArrayListExtra("com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

				startService(downloaderService);
				addDownloading(uri);
				return true;
			}
		}
		return false;
	}

	@Override
	public final boolean delete(String uri) {
		if (cache != null && uri != null && uri.length() > 0 && NetworkUtils.isConnected() && cache.isCached(uri)) {
			String path = cache.getPath(uri);
			if (path != null && path.length() > 0) {
				if (new File(path).exists()) {
					new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
						@Override
						public void onResult(boolean result) {
							if (result) {
								cache.setFlag(uri, false);
								cache.setState(uri, CacheState.READY);
								broadcastDeleted(uri, path);
							} else {
								broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
							}
						}
					}).execute(path);
				} else {
					cache.setFlag(uri, false);
					cache.setState(uri, CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public final void cancelDownload(String uri) {
		if (cache != null && uri != null && uri.length() > 0) {
			CacheState state = cache.getState(uri);
			if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
				Intent downloaderService = new Intent("com.example.audioapp.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				downloaderService.putExtra("com.example.audioapp.extra.FROM_URI", uri);
				downloaderService.putExtra("com.example.audioapp.extra.TIMESTAMP", System.currentTimeMillis());
				downloaderService.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", currentName);
				startService(downloaderService);
			}
		}
	}

	@Override
	public final String getCacheDirectory() {
		if(cache != null) {
			return cache.getDirectory();
		}
		return "";
	}

	@Override
	public final void mergeAndDelete(String filename) {
		setMergeAndDeleteOf(filename);
	}

	@Override
	public final boolean downloadSimple(String uri) {
		return this.download(uri, false, false, null);
	}

	/**
	 * Returns false for an empty or current name, or when no map is registered under that name.
	 */
	private boolean mergeAndDeleteCacheStart(final String cacheName) {
		boolean cacheMerged = false;
		if (cacheName != null && cacheName.length() > 0 && !cacheName.equals(currentName)) {
			AudioCacheMap aCache = getCache(cacheName);
			if (aCache != null) {
				if (aCache != null) {
					aCache.deleteCallback = deleteCallback;
					aCache.statusCallback = statusCallback;
					if (aCache != cache && cache != null) {
						// The previous active map is merged into the loaded one, which becomes
						// active.
						aCache.merge(cache);
					}
					cache = aCache;
					// Registered under the current name, so the next save of currentName writes
					// the merged contents.
					putCache(currentName, cache);
				}
				// The other cache's file in the app's private files directory is deleted in the
				// background, and its outcome is ignored.
				File fileToDelete = getFileStreamPath(cacheName);
				final String fileNameToDelete = fileToDelete.getAbsolutePath();
				if (fileToDelete.exists()) {
					new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
						@Override
						public void onResult(boolean result) { }
					}).execute(fileNameToDelete);
				}
				// Marked as not found and dropped from the registry, so setMergeAndDeleteOf will
				// not request this name again.
				markNotFound(AudioCacheService.this, cacheName);
				if(cacheName != null && cacheName.length() > 0 && caches != null) {
					caches.remove(cacheName);
				}
				cacheMerged = true;
			}
		}
		return cacheMerged;
	}

	private void setMergeAndDeleteOf(String cacheName) {
		// cacheName must be non-null; names already marked not found and the current name are
		// skipped.
		if (cacheName.length() > 0 && !isNotFound(AudioCacheService.this, cacheName) && !cacheName.equals(currentName)) {
			Intent cacheLoader = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			cacheLoader.putExtra("com.example.audioapp.extra.FILENAME", cacheName);
			cacheLoader.putExtra("com.example.audioapp.extra.MERGE_AND_DELETE", true);
			startService(cacheLoader);
		}
	}
}
