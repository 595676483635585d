/*
 * Saves a registered audio cache map on the IntentService worker thread and reports the result as
 * an app-local broadcast: SAVED, CANCELLED or ERROR, each carrying a copy of the request's extras.
 * onStartCommand runs on the main thread before each intent is queued. On Android O and later it
 * puts the service in the foreground, and for the CANCEL action it sets the CancelFlag that the
 * worker passed to the save. onDestroy sets the same flag, so a save still running is told to
 * stop.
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

import java.io.IOException;

public class AudioCacheSaver extends IntentService {
	/**
	 * Tracks whether startForeground was called, so stopForeground runs only while the service is
	 * in the foreground.
	 */
	private boolean isForeground;
	/**
	 * Flag of the save in progress. onHandleIntent sets it on the worker thread; onStartCommand
	 * and onDestroy cancel it from the main thread.
	 */
	private CancelFlag cancelToken;
	/**
	 * The channel id and notification id are the same values AudioCacheUpdater uses, so both
	 * services share one channel and one notification slot.
	 */
	private static String channelId = "audio_cache";
	private static int notificationId = R.id.audio_cache_save_notification;
	private LocalBroadcastManager localBroadcastManager;
	
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Results go through LocalBroadcastManager, so only receivers inside this app get them.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		NotificationManager notificationManager = (NotificationManager)
			getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26; older versions skip this and never go
		// foreground.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
				channelId, getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW
			);
			// A low-importance channel, hidden on the lock screen, with no badge, lights or
			// vibration, for quiet progress notifications.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
	}
	
	@Override
	public void onDestroy() {
		// Cancelling before the flag is cleared lets a save still running on the worker thread see
		// the cancellation.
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
			
			// On O and later every non-null intent makes the service foreground, cancel requests
			// included.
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
			// A CANCEL request cancels the current save and stops the service. The intent still
			// passes to super below, which queues it for onHandleIntent.
			if (action != null && action.equals("com.ixlerel.dev6716.app121229.AudioCacheSaver.action.CANCEL")) {
				if (cancelToken != null) {
					cancelToken.cancel();
				}
				
				stopForeground(true);
				isForeground = false;
				stopSelf();
			}
		}
		
        // IntentService queues the intent and hands it to onHandleIntent on its single worker
        // thread, one at a time.
        return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// The filename extra serves both as the registry lookup key and as the save target passed
		// to save.
		String cacheKey = intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.FILENAME");
		AudioCacheMap cacheMap = AudioCacheService.getRegisteredCache(cacheKey);
		// A missing cache, or a null or empty key, skips the save and sends ERROR.
		if (cacheMap != null && cacheKey != null && cacheKey.length() > 0) {
			final CancelFlag saveToken = new CancelFlag();
			// The flag is stored in the field before saving, so a CANCEL arriving during the save
			// can reach it.
			cancelToken = saveToken;
			try {
				cacheMap.save(this, cacheKey, saveToken);
				Intent resultIntent;
				// save returns normally whether or not it was cancelled, so the flag decides
				// between CANCELLED and SAVED.
				if (saveToken.isCancelled()) {
					resultIntent = new Intent();
					resultIntent.setAction("com.ixlerel.dev6716.app121229.AudioCacheSaver.broadcast.CANCELLED");
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					if (intent != null) {
						// The request's extras are copied so a receiver can tell which file the
						// result belongs to.
						resultIntent.putExtras(intent.getExtras());
					}
					localBroadcastManager.sendBroadcast(resultIntent);
				} else {
					resultIntent = new Intent();
					resultIntent.setAction("com.ixlerel.dev6716.app121229.AudioCacheSaver.broadcast.SAVED");
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					if (intent != null) {
						resultIntent.putExtras(intent.getExtras());
					}
					localBroadcastManager.sendBroadcast(resultIntent);
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
				Intent resultIntent = new Intent();
				resultIntent.setAction("com.ixlerel.dev6716.app121229.AudioCacheSaver.broadcast.ERROR");
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					resultIntent.putExtras(intent.getExtras());
				}
				localBroadcastManager.sendBroadcast(resultIntent);
			}
		} else {
			Intent resultIntent = new Intent();
			resultIntent.setAction("com.ixlerel.dev6716.app121229.AudioCacheSaver.broadcast.ERROR");
			resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null) {
				resultIntent.putExtras(intent.getExtras());
			}
			localBroadcastManager.sendBroadcast(resultIntent);
		}
		
		// The foreground state is dropped after each intent; the next start request brings it
		// back.
		if (isForeground) {
			stopForeground(true);
			isForeground = false;
		}
	}
}
