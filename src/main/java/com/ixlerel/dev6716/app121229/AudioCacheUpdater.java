/*
 * Marks one entry of an audio cache file as downloaded. It loads the map from the file named in
 * the request, sets the entry's path, downloaded flag and DOWNLOADED state, and saves the map
 * back. Results go out as app-local SAVED, CANCELLED or ERROR broadcasts carrying the request's
 * extras. Foreground handling and cancelling work as in AudioCacheSaver, with the same channel and
 * notification id. A cache file that is missing counts as an empty map.
 */
package com.ixlerel.dev6716.app121229;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
	private boolean isForeground;
	/**
	 * Holds the flag for the load phase and then a new one for the save phase. The main thread
	 * cancels it through onStartCommand or onDestroy.
	 */
	private CancelFlag cancelToken;
	private static String channelId = "audio_cache";
	private static int notificationId = R.id.audio_cache_save_notification;
	private LocalBroadcastManager localBroadcastManager;
	
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		NotificationManager notificationManager = (NotificationManager)
			getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
				channelId, getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW
			);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
	}
	
	@Override
	public void onDestroy() {
		// Cancelling here lets a load or save still running on the worker thread stop.
		if (cancelToken != null) {
			cancelToken.cancel();
			cancelToken = null;
		}
		
		if (isForeground) {
			stopForeground(true);
			isForeground = false;
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				Notification notification = new NotificationCompat.Builder(
					getApplicationContext(), channelId)
						.setContentTitle(getString(R.string.audio_notification_saving))
						.setContentText("")
						.setCategory(Notification.CATEGORY_SERVICE)
						.setSmallIcon(R.drawable.ic_save_white_24dp)
						.setShowWhen(false)
						.build();
				isForeground = true;
				startForeground(notificationId, notification);
			}
			
			String action = intent.getAction();
			// A CANCEL request cancels the current load or save and stops the service. The intent
			// is still queued, but onHandleIntent ignores it.
			if (action != null && action.equals("com.ixlerel.dev6716.app121229.AudioCacheUpdater.action.CANCEL")) {
				if (cancelToken != null) {
					cancelToken.cancel();
				}
				
				stopForeground(true);
				isForeground = false;
				stopSelf();
			}
		}
		
        return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Loads the cache file, marks the item as downloaded and saves the cache back.
		handle: {
			if (intent != null) {
				final String action = intent.getAction();
				if ("com.ixlerel.dev6716.app121229.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
					final String destCacheKey = intent.getStringExtra(
							"com.ixlerel.dev6716.app121229.extra.AUDIO_CACHE_FILENAME");
					// The cache filename, key and path must all be non-empty. If any is missing,
					// control falls through to the ERROR broadcast.
					if (destCacheKey != null && destCacheKey.length() > 0) {
						final String key = intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.KEY");
						if (key != null && key.length() > 0) {
							final String path = intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.PATH");
							if (path != null && path.length() > 0) {
								AudioCacheMap filesCacheMap = new AudioCacheMap();
								
								// The flag is stored before loading so a CANCEL during the load
								// can reach it.
								cancelToken = new CancelFlag();
								try {
									filesCacheMap.load(this, destCacheKey, cancelToken);
									// A null field, cleared by onDestroy, counts as not cancelled.
									// The field is cleared on both paths before the update.
									if (cancelToken == null || !cancelToken.isCancelled()) {
										cancelToken = null;
									} else {
										// cancelled
										cancelToken = null;
										sendCancelledBroadcast(intent);
										break handle;
									}
								} catch (FileNotFoundException fnfe) {
									// no cache file yet, continue with an empty map
								} catch (IOException ioe) {
									ioe.printStackTrace();
									cancelToken = null;
									sendErrorBroadcast(intent);
									break handle;
								}
								
								// Path, downloaded flag and state are all set for the same key, so
								// the entry is recorded as fully downloaded.
								filesCacheMap.setPath(key, path);
								filesCacheMap.setDownloaded(key, true);
								filesCacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
								
								if (destCacheKey != null && destCacheKey.length() > 0) {
									final CancelFlag saveToken = new CancelFlag();
									cancelToken = saveToken;
									try {
										filesCacheMap.save(this, destCacheKey, saveToken);
										if (saveToken.isCancelled()) {
											sendCancelledBroadcast(intent);
											break handle;
										} else {
											cancelToken = null;
											Intent resultIntent = new Intent();
											resultIntent.setAction("com.ixlerel.dev6716.app121229.AudioCacheUpdater.broadcast.SAVED");
											resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
											if (intent != null) {
												resultIntent.putExtras(intent.getExtras());
											}
											localBroadcastManager.sendBroadcast(resultIntent);
											break handle;
										}
									} catch (IOException ioe) {
										ioe.printStackTrace();
									}
								}
							}
						}
					}
					
					// Reached when any extra is missing or empty, or when the save throws.
					sendErrorBroadcast(intent);
				} else if ("com.ixlerel.dev6716.app121229.AudioCacheUpdater.action.CANCEL".equals(action)) {
					// cancellation is handled in onStartCommand
				}
			}
		}
		
		// Drops the foreground state after each intent, whatever the outcome.
		if (isForeground) {
			stopForeground(true);
			isForeground = false;
		}
	}
	
	/**
	 * Sends CANCELLED with the request's extras copied, so the receiver can match it to its
	 * request.
	 */
	private void sendCancelledBroadcast(Intent intent) {
		Intent bIntent = new Intent();
		bIntent.setAction("com.ixlerel.dev6716.app121229.AudioCacheUpdater.broadcast.CANCELLED");
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			bIntent.putExtras(intent.getExtras());
		}
		localBroadcastManager.sendBroadcast(bIntent);
	}
	
	/**
	 * Sends ERROR with the request's extras copied, for the same matching.
	 */
	private void sendErrorBroadcast(Intent intent) {
		Intent resultIntent = new Intent();
		resultIntent.setAction("com.ixlerel.dev6716.app121229.AudioCacheUpdater.broadcast.ERROR");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			resultIntent.putExtras(intent.getExtras());
		}
		localBroadcastManager.sendBroadcast(resultIntent);
	}
}
