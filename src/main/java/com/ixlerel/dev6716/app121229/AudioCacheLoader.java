/*
 * Each request names a cache file, which is read into a fresh AudioCacheMap and registered with
 * AudioCacheService only when the load ran to the end. Requests run one at a time on the service's
 * worker thread. The cancelToken field is shared with onDestroy, so stopping the service mid-load
 * cancels the current read.
 */
package com.ixlerel.dev6716.app121229;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads one audio cache file into a new map and registers it with
 * AudioCacheService under the file's name. Every request ends in one local broadcast (LOADED,
 * FILE_NOT_FOUND, ERROR or CANCELLED) that carries the request's extras, MERGE_AND_DELETE included.
 */
public class AudioCacheLoader extends IntentService {
	private volatile CancelFlag cancelToken;
	private LocalBroadcastManager localBroadcastManager;
	
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A load still running when the service is stopped ends as CANCELLED.
		CancelFlag token = cancelToken;
		if (token != null) {
			token.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.FILENAME");
		String result;
		// A missing or empty file name skips the load and is reported as ERROR.
		if (filename == null || filename.length() == 0) {
			result = "ERROR";
		} else {
			// With no delete listener, files evicted while loading past capacity are deleted with
			// no callback.
			AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			CancelFlag token = new CancelFlag();
			cancelToken = token;
			try {
				cacheMap.load(this, filename, token);
				// AudioCacheMap.load returns normally on cancel without adding entries, so the
				// flag must be checked here to tell a cancel from a finished load.
				if (token.isCancelled()) {
					result = "CANCELLED";
				} else {
					AudioCacheService.registerCache(filename, cacheMap);
					result = "LOADED";
				}
			} catch (FileNotFoundException fnfe) {
				result = "FILE_NOT_FOUND";
			} catch (IOException ioe) {
				ioe.printStackTrace();
				result = "ERROR";
			}
			// Cleared so that a later onDestroy does not cancel a token that is no longer in use.
			cancelToken = null;
		}
		
		Intent resultIntent = new Intent();
		resultIntent.setAction("com.ixlerel.dev6716.app121229.AudioCacheLoader.broadcast." + result);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent.getExtras() != null) {
			// Copying the request's extras lets the receiver match the broadcast to its request.
			resultIntent.putExtras(intent.getExtras());
		}
		localBroadcastManager.sendBroadcast(resultIntent);
	}
}
