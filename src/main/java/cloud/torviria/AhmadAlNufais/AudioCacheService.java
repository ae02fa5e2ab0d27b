package cloud.torviria.AhmadAlNufais;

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

import cloud.torviria.AhmadAlNufais.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCacheService maintains a cache of downloaded audio files
 *   and the paths they were saved to.
 */
public class AudioCacheService extends Service implements PlaylistObserver
{
	/**
	 * AudioCacheUpdaterReceiver receives broadcasts from AudioCacheUpdater
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		/**
		 * Handles AudioCacheUpdater results. SAVED is relayed as DOWNLOADED whether or not this
		 * service tracks the key. CANCELLED and ERROR only release a tracked key.
		 */
		@Override
		public void onReceive(Context context,
							  Intent intent)
		{
			String action = intent.getAction ();
			if ("cloud.torviria.AhmadAlNufais.AudioCacheUpdater.broadcast.SAVED".equals (action))
			{
				String key = intent.getStringExtra ("cloud.torviria.AhmadAlNufais.extra.KEY");
				if (key != null && key.length () > 0)
				{
					String path = intent.getStringExtra ("cloud.torviria.AhmadAlNufais.extra.PATH");

					// Autoplay?
					boolean autoplay = intent.getBooleanExtra ("cloud.torviria.AhmadAlNufais.extra.AUTOPLAY", false);
					if (autoplay)
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra ("cloud.torviria.AhmadAlNufais.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try
							{
								// Execute the intent now that the file has been downloaded.
								autoplayIntent.send ();
							}
							catch (PendingIntent.CanceledException ignored)
							{
							}
						}
					}

					// Autoplay is sent for every SAVED broadcast, but the foreground count drops
					// only for keys this service is tracking.
					if (isPendingDownload (key))
					{
						if (downloadingFiles != null)
						{
							downloadingFiles.remove (key);
							if (downloadingFiles.isEmpty ())
								downloadingFiles = null;
						}

						// Broadcast the "downloaded" message
						broadcastDownloaded (key, path);

						// Should we stop the service in the foreground?
						if (--foregroundCount <= 0)
						{
							// Clamped at zero so the next startForegroundNotification brings the
							// count back to exactly one.
							foregroundCount = 0;
							saveIfChanged (); // save the cache if updated
							stopForeground (true); // cancel notification
						}
					}
					else
						broadcastDownloaded (key, path);
				}
			}
			else if ("cloud.torviria.AhmadAlNufais.AudioCacheUpdater.broadcast.CANCELLED".equals (action))
			{
				String key = intent.getStringExtra ("cloud.torviria.AhmadAlNufais.extra.KEY");
				if (key != null && key.length () > 0 && isPendingDownload (key))
				{
					if (downloadingFiles != null)
					{
						downloadingFiles.remove (key);
						if (downloadingFiles.isEmpty ())
							downloadingFiles = null;
					}
					if (--foregroundCount <= 0)
					{
						foregroundCount = 0;
						saveIfChanged (); // save the cache if updated
						stopForeground (true); // cancel notification
					}
				}
			}
			else if ("cloud.torviria.AhmadAlNufais.AudioCacheUpdater.broadcast.ERROR".equals (action))
			{
				String key = intent.getStringExtra ("cloud.torviria.AhmadAlNufais.extra.KEY");
				if (key != null && key.length () > 0 && isPendingDownload (key))
				{
					if (downloadingFiles != null)
					{
						downloadingFiles.remove (key);
						if (downloadingFiles.isEmpty ())
							downloadingFiles = null;
					}
					if (--foregroundCount <= 0)
					{
						foregroundCount = 0;
						saveIfChanged (); // save the cache if updated
						stopForeground (true); // cancel notification
					}
				}
			}
		}
	}

	/**
	 * FileDownloaderReceiver receives broadcasts from the FileDownloader
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		/**
		 * Handles FileDownloader broadcasts. LocalBroadcastManager delivers them on the main
		 * thread, so they never run concurrently with the other receivers or with onStartCommand.
		 */
		@Override
		public void onReceive(Context context,
							  Intent intent)
		{
			String action = intent.getAction ();
			String filename = intent.getStringExtra ("cloud.torviria.AhmadAlNufais.extra.AUDIO_CACHE_FILENAME");
			// A broadcast counts as current when it carries the filename of the loaded audiocache
			// file. Such events are handled even if the URI is not a key of currentCache. Events
			// for other cache files are handled only when their URI is in currentCache.
			boolean current = filename != null && filename.equals (currentFile);

			if ("cloud.torviria.AhmadAlNufais.FileDownloader.broadcast.DOWNLOADING".equals (action))
			{
				// Downloading...
				String fromURI = intent.getStringExtra ("cloud.torviria.AhmadAlNufais.extra.FROM_URI");
				if (fromURI != null && fromURI.length () > 0 &&
					(current || currentCache.isInCache (fromURI)))
				{
					String toFile = intent.getStringExtra ("cloud.torviria.AhmadAlNufais.extra.TO_PATH");

					// Update status
					currentCache.setStatus (fromURI, CacheStatus.DOWNLOADING);

					// Keep track of the current download job
					trackDownload (fromURI);

					// Broadcast the "downloading" message
					broadcastDownloading (fromURI, toFile);
				}
			}
			else if ("cloud.torviria.AhmadAlNufais.FileDownloader.broadcast.DOWNLOADED".equals (action))
			{
				// Downloaded
				String fromURI = intent.getStringExtra ("cloud.torviria.AhmadAlNufais.extra.FROM_URI");

				if (fromURI != null && fromURI.length () > 0)
				{
					if (current || currentCache.isInCache (fromURI))
					{
						String path = intent.getStringExtra ("cloud.torviria.AhmadAlNufais.extra.TO_PATH");

						// Update the entry
						currentCache.setFileFlag (fromURI, true);
						currentCache.setStatus (fromURI, CacheStatus.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra ("cloud.torviria.AhmadAlNufais.extra.AUTOPLAY", false);
						if (autoplay)
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra ("cloud.torviria.AhmadAlNufais.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
							{
								try
								{
									// Execute the intent now that the file has been downloaded.
									autoplayIntent.send ();
								}
								catch (PendingIntent.CanceledException ignored)
								{
								}
							}
						}

						// Must be computed before the key is removed from downloadingFiles below.
						// After the removal, isPendingDownload would return false, and the
						// foreground count would not drop for this download.
						boolean serviceWasForegrounded = current || isPendingDownload (fromURI);

						// Remove the key from the pending download collection
						if (downloadingFiles != null)
						{
							downloadingFiles.remove (fromURI);
							if (downloadingFiles.isEmpty ())
								downloadingFiles = null;
						}

						// Broadcast the "downloaded" message
						broadcastDownloaded (fromURI, path);

						// Should we stop the service from running in the foreground?
						if (serviceWasForegrounded)
						{
							if (--foregroundCount <= 0)
							{
								foregroundCount = 0;
								saveIfChanged (); // save the cache if updated
								stopForeground (true); // cancel notification
							}
						}
					}

					// Downloads tagged with another audiocache file are recorded in that file
					// through AudioCacheUpdater, not in currentCache.
					if (!current)
					{
						// Add the entry to another cache file
						String path = intent.getStringExtra ("cloud.torviria.AhmadAlNufais.extra.TO_PATH");
						if (filename != null && !filename.isEmpty () &&
							fromURI != null && !fromURI.isEmpty () &&
							path != null && !path.isEmpty ())
						{
							Intent i = new Intent ("cloud.torviria.AhmadAlNufais.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext (), AudioCacheUpdater.class);
							// All extras of the downloader broadcast are copied first. The three
							// puts that follow then replace any values with the same keys.
							if (intent != null)
								i.putExtras (intent.getExtras ());
							i.putExtra ("cloud.torviria.AhmadAlNufais.extra.AUDIO_CACHE_FILENAME", filename);
							i.putExtra ("cloud.torviria.AhmadAlNufais.extra.KEY", fromURI);
							i.putExtra ("cloud.torviria.AhmadAlNufais.extra.PATH", path);
							// On Android O and later, a service started this way must call
							// startForeground soon after it starts.
							ContextCompat.startForegroundService (AudioCacheService.this, i);
						}
					}
				}
			}
			else if ("cloud.torviria.AhmadAlNufais.FileDownloader.broadcast.PROGRESS".equals (action))
			{
				// Update download progress
				String fromURI = intent.getStringExtra ("cloud.torviria.AhmadAlNufais.extra.FROM_URI");
				if (fromURI != null && fromURI.length () > 0 &&
					(current || currentCache.isInCache (fromURI)))
				{
					// Missing byte counts default to 0. They are narrowed to int for the progress
					// bar, which only holds values below 2^31.
					long progressBytes = intent.getLongExtra ("cloud.torviria.AhmadAlNufais.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra ("cloud.torviria.AhmadAlNufais.extra.TOTAL_BYTES", 0L);
					String path = intent.getStringExtra ("cloud.torviria.AhmadAlNufais.extra.TO_PATH");
					String contentText = "";
					if (path != null)
					{
						// Only the file name is shown. Example: "/x/y/a.mp3" becomes "a.mp3". A
						// path with no forward slash is split at its last backslash, and a path
						// with no separator is shown whole.
						int nSlash = path.lastIndexOf ('/');
						if (nSlash < 0)
							nSlash = path.lastIndexOf ('\\');
						if (nSlash >= 0)
							path = path.substring (nSlash + 1);
						contentText = path;
					}
					// Uses the same notification id as the foreground notification, so it updates
					// that notification in place.
					Notification notification = getNotificationBuilder ()
														.setContentText (contentText)
														.setProgress ((int)totalBytes, (int)progressBytes, false)
														.build ();
					notificationManager.notify (R.id.audio_download_notification, notification);
				}
			}
			else if ("cloud.torviria.AhmadAlNufais.FileDownloader.broadcast.CANCELLED".equals (action))
			{
				// Cancelled
				String fromURI = intent.getStringExtra ("cloud.torviria.AhmadAlNufais.extra.FROM_URI");
				if (fromURI != null && fromURI.length () > 0 &&
					(current || currentCache.isInCache (fromURI)))
				{
					// Update the entry
					currentCache.setStatus (fromURI, CacheStatus.CANCELLED);

					boolean serviceWasForegrounded = current || isPendingDownload (fromURI);

					if (serviceWasForegrounded)
					{
						// Remove the key from the pending download collection
						if (downloadingFiles != null)
						{
							downloadingFiles.remove (fromURI);
							if (downloadingFiles.isEmpty ())
								downloadingFiles = null;
						}

						// Should we stop the service from running in the foreground?
						if (--foregroundCount <= 0)
						{
							foregroundCount = 0;
							saveIfChanged (); // save the cache if updated
							stopForeground (true); // cancel notification
						}
					}
				}
			}
			else if ("cloud.torviria.AhmadAlNufais.FileDownloader.broadcast.ERROR".equals (action))
			{
				// Error
				String fromURI = intent.getStringExtra ("cloud.torviria.AhmadAlNufais.extra.FROM_URI");
				if (fromURI != null && fromURI.length () > 0 &&
					(current || currentCache.isInCache (fromURI)))
				{
					// Update the entry
					currentCache.setStatus (fromURI, CacheStatus.ERROR);

					// Broadcast an error message - if any
					String errorMessage = intent.getStringExtra ("cloud.torviria.AhmadAlNufais.extra.ERROR_MESSAGE");
					// A non-empty downloader message is forwarded in the ERROR_MESSAGE extra, with
					// the URI as FILE. Otherwise a generic error with an empty FILE is sent.
					if (errorMessage != null && errorMessage.length () > 0)
						broadcastErrorMessage (fromURI, errorMessage);
					else
						broadcastError ();

					boolean serviceWasForegrounded = current || isPendingDownload (fromURI);

					if (serviceWasForegrounded)
					{
						// Remove the key from the pending download collection
						if (downloadingFiles != null)
						{
							downloadingFiles.remove (fromURI);
							if (downloadingFiles.isEmpty ())
								downloadingFiles = null;
						}

						// Should we stop the service from running in the foreground?
						if (--foregroundCount <= 0)
						{
							foregroundCount = 0;
							saveIfChanged (); // save the cache if updated
							stopForeground (true); // cancel notification
						}
					}
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		/**
		 * Handles loader results. The MERGE_AND_DELETE extra separates merge-and-delete results
		 * from ordinary loads of currentFile.
		 */
		@Override
		public void onReceive(Context context,
							  Intent intent)
		{
			String action = intent.getAction ();
			if ("cloud.torviria.AhmadAlNufais.AudioCacheLoader.broadcast.LOADED".equals (action))
			{
				String filename = intent.getStringExtra ("cloud.torviria.AhmadAlNufais.extra.FILENAME");
				if (filename != null && filename.length () > 0)
				{
					if (intent.getBooleanExtra ("cloud.torviria.AhmadAlNufais.extra.MERGE_AND_DELETE", false))
					{
						// The "merge and delete" command ensures all entries in the cache
						// are updated with any pertinent information from the given
						// audiocache file.  After all entries have been updated the
						// audiocache file is deleted.
						if (filename != null && filename.length () > 0 &&
							!filename.equals (currentFile))
						{
							// The map for the other file is looked up in the static registry by
							// its name. Nothing happens if none is registered.
							AudioCacheMap cache = AudioCacheService.getCacheMap (filename);

							if (cache != null)
							{
								// Update the cache with information
								// from the deleted cache
								if (cache != null)
								{
									cache.removalListener = mapRemovalListener;
									cache.statusListener = cacheStatusListener;

									// Entries of the in-memory cache are merged into the map read
									// from the other file. That map then replaces currentCache and
									// is registered under currentFile, not under its own filename.
									if (cache != currentCache && currentCache != null)
										cache.mergeFrom (currentCache);
									currentCache = cache;
									AudioCacheService.registerCacheMap (currentFile, currentCache);
								}

								// Delete the file
								File file = getFileStreamPath (filename);
								String path = file.getAbsolutePath ();
								if (file.exists ())
									new FileDeleteTask (result -> {}).execute (path);

								// Flagging the file as not found makes mergeAndDeleteFile skip it
								// from now on, even before the background delete has finished.
								markFileNotFound (AudioCacheService.this, filename);

								// Remove the cache from the mappings
								if (filename != null && filename.length () > 0 && cacheMaps != null)
									cacheMaps.remove (filename);

								// Marks the merged entries as unsaved, so the next saveIfChanged
								// writes them to currentFile.
								lastChangeTime = System.currentTimeMillis ();
								// The entry was loaded
								broadcastLoaded (filename);
							}
						}
					}
					else if (filename.equals (currentFile))
					{
						// The load was successful
						selectFile (filename, true);
						if (filename.equals (queuedFile))
							queuedFile = "";

						lastChangeTime = System.currentTimeMillis ();
						// The entry was loaded
						broadcastLoaded (filename);
						pendingLoadFile = "";
					}
				}
			}
			else if ("cloud.torviria.AhmadAlNufais.AudioCacheLoader.broadcast.CANCELLED".equals (action))
			{
				// The loader reported that the load operation
				// was cancelled.
				String filename = intent.getStringExtra ("cloud.torviria.AhmadAlNufais.extra.FILENAME");
				// Only the outcome of the load this service last requested is reported. Results
				// for other files are dropped.
				if (filename != null && filename.equals (pendingLoadFile))
				{
					broadcastCancelled (filename);
					pendingLoadFile = "";
				}
			}
			else if ("cloud.torviria.AhmadAlNufais.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals (action))
			{
				// The file we tried to load apparently did not exist
				String filename = intent.getStringExtra ("cloud.torviria.AhmadAlNufais.extra.FILENAME");
				// A missing file in merge-and-delete mode is flagged so it is not requested again.
				// No error is broadcast for it.
				if (intent.getBooleanExtra ("cloud.torviria.AhmadAlNufais.extra.MERGE_AND_DELETE", false))
				{
					// Store a flag indicating that the file is not present
					markFileNotFound (AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals (pendingLoadFile))
				{
					broadcastError ();
					pendingLoadFile = "";
				}
			}
			else if ("cloud.torviria.AhmadAlNufais.AudioCacheLoader.broadcast.ERROR".equals (action))
			{
				// Report an error
				String filename = intent.getStringExtra ("cloud.torviria.AhmadAlNufais.extra.FILENAME");
				// Errors during merge-and-delete are not reported and leave pendingLoadFile
				// untouched.
				if (!intent.getBooleanExtra ("cloud.torviria.AhmadAlNufais.extra.MERGE_AND_DELETE", false))
				{
					if (filename != null && filename.equals (pendingLoadFile))
					{
						broadcastError ();
						pendingLoadFile = "";
					}
				}
			}
		}
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		/**
		 * Handles saver results, but only for the file named by pendingSaveFile.
		 */
		@Override
		public void onReceive(Context context,
							  Intent intent)
		{
			String action = intent.getAction ();
			if ("cloud.torviria.AhmadAlNufais.AudioCacheSaver.broadcast.SAVED".equals (action))
			{
				// The saver reported that the save operation was successful
				String filename = intent.getStringExtra ("cloud.torviria.AhmadAlNufais.extra.FILENAME");
				// Broadcasts for any file other than the last one passed to startSaver are
				// ignored, so they never update lastSaveTime.
				if (filename == null || !filename.equals (pendingSaveFile))
					return;

				// Only a successful save advances lastSaveTime. After CANCELLED or ERROR,
				// hasUnsavedChanges stays true and the next saveIfChanged tries again.
				lastSaveTime = System.currentTimeMillis ();

				// Broadcast a "saved" message
				Intent savedIntent = new Intent ();
				savedIntent.setAction ("cloud.torviria.AhmadAlNufais.AudioCache.broadcast.SAVED");
				savedIntent.addCategory (Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra ("cloud.torviria.AhmadAlNufais.extra.FILENAME", filename);
				localBroadcastManager.sendBroadcast (savedIntent);
				pendingSaveFile = "";

				// Load a queued audiocache file, if any, now that the
				// save has completed.
				if (queuedFile != null && queuedFile.length () > 0)
				{
					// Every save outcome (saved, cancelled or error) releases the queued load.
					loadFile (queuedFile);
					queuedFile = "";
				}
			}
			else if ("cloud.torviria.AhmadAlNufais.AudioCacheSaver.broadcast.CANCELLED".equals (action))
			{
				// The saver reported that the save operation was cancelled.
				String filename = intent.getStringExtra ("cloud.torviria.AhmadAlNufais.extra.FILENAME");
				if (filename == null || !filename.equals (pendingSaveFile))
					return;
				// Broadcast a "cancelled" message
				broadcastCancelled (filename);
				pendingSaveFile = "";

				// Load a queued audiocache file, if any.
				if (queuedFile != null && queuedFile.length () > 0)
				{
					loadFile (queuedFile);
					queuedFile = "";
				}
			}
			else if ("cloud.torviria.AhmadAlNufais.AudioCacheSaver.broadcast.ERROR".equals (action))
			{
				// Report an error
				String filename = intent.getStringExtra ("cloud.torviria.AhmadAlNufais.extra.FILENAME");
				if (filename != null && filename.equals (pendingSaveFile))
				{
					broadcastError ();
					pendingSaveFile = "";

					// Load a queued audiocache file, if any.
					if (queuedFile != null && queuedFile.length () > 0)
					{
						loadFile (queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}

	static int getDefaultCacheSize()
	{
		return DEFAULT_CACHE_SIZE;
	}

	private static void markFileNotFound(Context context,
										 String filename)
	{
		if (filename != null && filename.length () > 0)
		{
			// isFileNotFound reads the same preferences file.
			SharedPreferences prefs = context.getSharedPreferences ("AudioCacheService", MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit ();
				if (editor != null)
				{
					// Example: filename "a.cache" is stored as key "notfound_a.cache" with value
					// true.
					editor.putBoolean (filenamePrefKey + filename, true);
					editor.apply ();
				}
			}
		}
	}

	private void startForegroundNotification (Notification notification)
	{
		// Every call adds one. Each DOWNLOADED, CANCELLED or ERROR broadcast for a tracked key
		// takes one away, and the notification is removed only when the count reaches zero.
		// Example: two downloads raise it to 2, the first completion leaves 1, and the
		// notification stays up.
		++foregroundCount;
		startForeground (R.id.audio_download_notification, notification);
	}

	static void requestSave (Context context,
							 AudioCacheService service)
	{
		// With a live service instance the save request is made directly. Otherwise a SAVE_CACHE
		// start request carries ONLY_IF_CHANGED, so an unchanged cache skips the write.
		if (service != null)
			service.saveIfChanged ();
		else
		{
			// No FILENAME extra is set, so onStartCommand falls back to currentFile.
			Intent i = new Intent ("cloud.torviria.AhmadAlNufais.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext (), AudioCacheService.class);
			i.putExtra ("cloud.torviria.AhmadAlNufais.extra.ONLY_IF_CHANGED", true);
			context.startService (i);
		}
	}

	public static void registerCacheMap (String filename,
										 AudioCacheMap cache)
	{
		if (filename != null && filename.length () > 0)
		{
			// The registry is static and created on first registration. A map registered here can
			// be looked up by name from any class in the same process.
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<> ();
			if (cacheMaps != null)
			{
				// A null cache removes the filename from the registry rather than storing null,
				// which ConcurrentHashMap rejects.
				if (cache != null)
					cacheMaps.put (filename, cache);
				else
					cacheMaps.remove (filename);
			}
		}
	}

	@Override
	public IBinder onBind (Intent intent)
	{
		return new ServiceBinder<AudioCacheService> (this);
	}

	@Override
	public boolean onUnbind (Intent intent)
	{
		// Returning true makes the system call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	@Override
	public void onCreate ()
	{
		super.onCreate ();

		// Initialize variables
		localBroadcastManager = LocalBroadcastManager.getInstance (this);
		ConnectivityChecker.context = getApplicationContext ();
		notificationManager = (NotificationManager)getSystemService (NOTIFICATION_SERVICE);

		// Create the notification channel
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Channels exist only on Android O and later, and this one must be created before a
			// notification using downloadNotificationChannelId is posted. It has low importance,
			// no lights, vibration or badge, and is hidden on the lock screen.
			NotificationChannel channel = new NotificationChannel (downloadNotificationChannelId,
																   getString (R.string.audio_manager_notification_channel),
																   NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility (Notification.VISIBILITY_SECRET);
			channel.setShowBadge (false);
			channel.enableLights (false);
			channel.enableVibration (false);
			notificationManager.createNotificationChannel (channel);
		}

		// Initialize the audio cache
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
			currentCache = new AudioCacheMap (AudioCacheService.getDefaultCacheSize (), mapRemovalListener);
		// The status listener is attached whether the map was just created or kept from the field
		// initializer.
		currentCache.statusListener = cacheStatusListener;

		// Local broadcast receivers
		if (downloaderReceiver == null)
		{
			// A receiver is registered only when its field is null, and onDestroy unregisters and
			// clears each one.
			IntentFilter filter = new IntentFilter ("cloud.torviria.AhmadAlNufais.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction ("cloud.torviria.AhmadAlNufais.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction ("cloud.torviria.AhmadAlNufais.FileDownloader.broadcast.PROGRESS");
			filter.addAction ("cloud.torviria.AhmadAlNufais.FileDownloader.broadcast.CANCELLED");
			filter.addAction ("cloud.torviria.AhmadAlNufais.FileDownloader.broadcast.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver ();
			localBroadcastManager.registerReceiver (downloaderReceiver, filter);
		}
		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter ("cloud.torviria.AhmadAlNufais.AudioCacheSaver.broadcast.SAVED");
			filter.addAction ("cloud.torviria.AhmadAlNufais.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction ("cloud.torviria.AhmadAlNufais.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver ();
			localBroadcastManager.registerReceiver (saverReceiver, filter);
			pendingSaveFile = "";
		}
		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter ("cloud.torviria.AhmadAlNufais.AudioCacheLoader.broadcast.LOADED");
			filter.addAction ("cloud.torviria.AhmadAlNufais.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction ("cloud.torviria.AhmadAlNufais.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction ("cloud.torviria.AhmadAlNufais.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver ();
			localBroadcastManager.registerReceiver (loaderReceiver, filter);
			pendingLoadFile = "";
		}
		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter ("cloud.torviria.AhmadAlNufais.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction ("cloud.torviria.AhmadAlNufais.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction ("cloud.torviria.AhmadAlNufais.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver ();
			localBroadcastManager.registerReceiver (updaterReceiver, filter);
		}
	}

	@Override
	public void onLowMemory ()
	{
		super.onLowMemory ();
	}

	@Override
	public void onTaskRemoved (Intent rootIntent)
	{
		super.onTaskRemoved (rootIntent);
	}

	@Override
	public void onDestroy ()
	{
		// Deregister local broadcast receivers
		if (downloaderReceiver != null)
		{
			// Receivers are removed before the final save, so this instance no longer sees that
			// save's result broadcasts.
			localBroadcastManager.unregisterReceiver (downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver (saverReceiver);
			saverReceiver = null;
			// Clearing pendingSaveFile before the saveIfChanged call below keeps startSaver from
			// treating the final save as a duplicate of one still in flight.
			pendingSaveFile = "";
		}
		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver (loaderReceiver);
			loaderReceiver = null;
			pendingLoadFile = "";
		}
		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver (updaterReceiver);
			updaterReceiver = null;
		}

		// Save the cache if there are changes
		saveIfChanged ();

		// Release resources
		if (currentCache != null)
		{
			// Detaching the listeners stops a map still held in the static registry from calling
			// back into this destroyed service.
			currentCache.statusListener = null;
			currentCache.removalListener = null;
		}
		currentCache = null;

		super.onDestroy ();
	}

	@Override
	public int onStartCommand (Intent intent,
							   int flags,
							   int startId)
	{
		// Both intent and its action must be non-null. An unknown action is ignored.
		String action = intent.getAction ();
		if (action.equals ("cloud.torviria.AhmadAlNufais.AudioCache.action.START"))
		{
			// Nothing to do; starting the service is enough.
		}
		else if (action.equals ("cloud.torviria.AhmadAlNufais.AudioCache.action.SAVE_CACHE"))
		{
			// Write changes to the file system.
			String filename = intent.getStringExtra ("cloud.torviria.AhmadAlNufais.extra.FILENAME");
			// A missing or empty FILENAME falls back to currentFile. If both are empty, startSaver
			// returns without saving.
			if ((filename == null || filename.length () == 0) &&
				currentFile != null && currentFile.length () > 0)
				filename = currentFile; // use current cache
			boolean onlyIfChanged = intent.getBooleanExtra ("cloud.torviria.AhmadAlNufais.extra.ONLY_IF_CHANGED", false);
			// Without ONLY_IF_CHANGED, the save is requested even when nothing changed.
			if (!onlyIfChanged || hasUnsavedChanges ())
				startSaving (filename);
		}
		else if (action.equals ("cloud.torviria.AhmadAlNufais.AudioCache.action.LOAD_CACHE"))
		{
			// Load the specified cache file.
			String filename = intent.getStringExtra ("cloud.torviria.AhmadAlNufais.extra.FILENAME");
			if ((filename == null || filename.length () == 0) &&
				currentFile != null && currentFile.length () > 0)
				filename = currentFile; // load current cache
			// loadFile ignores empty names and a file whose load is already pending.
			loadFile (filename);
		}
		else if (action.equals ("cloud.torviria.AhmadAlNufais.AudioCache.action.SET_ITEM"))
		{
			// Nothing to do for this action
		}
		else if (action.equals ("cloud.torviria.AhmadAlNufais.AudioCache.action.DOWNLOAD"))
		{
			// Add an item to the cache and submit a download job
			String fromURI = intent.getStringExtra ("cloud.torviria.AhmadAlNufais.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra ("cloud.torviria.AhmadAlNufais.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra ("cloud.torviria.AhmadAlNufais.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra ("cloud.torviria.AhmadAlNufais.extra.AUTOPLAY_INTENT");
			downloadFileWithOptions (fromURI, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals ("cloud.torviria.AhmadAlNufais.AudioCache.action.DELETE"))
		{
			// Delete the file associated with an item
			String fromURI = intent.getStringExtra ("cloud.torviria.AhmadAlNufais.extra.FROM_URI");
			deleteCachedFile (fromURI);
		}
		// With START_NOT_STICKY, the system does not recreate the service after its process is
		// killed unless new start requests are pending.
		return START_NOT_STICKY;
	}

	/**
	 * Sends the "downloading" message
	 *
	 * @param fromURI The URI of the audio file being downloaded
	 * @param toPath The file path where the file is being downloaded to
	 */
	void broadcastDownloading (String fromURI,
							   String toPath)
	{
		Intent intent = new Intent ();
		intent.setAction ("cloud.torviria.AhmadAlNufais.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("cloud.torviria.AhmadAlNufais.extra.FROM_URI", fromURI);
		intent.putExtra ("cloud.torviria.AhmadAlNufais.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast (intent);
	}

	/**
	 * Sends the "downloaded" message
	 *
	 * @param fromURI Where the file was downloaded from
	 * @param toPath Where the file was downloaded to
	 */
	final void broadcastDownloaded (String fromURI, String toPath)
	{
		Intent intent = new Intent ();
		intent.setAction ("cloud.torviria.AhmadAlNufais.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("cloud.torviria.AhmadAlNufais.extra.FROM_URI", fromURI);
		intent.putExtra ("cloud.torviria.AhmadAlNufais.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast (intent);
	}

	/**
	 * Sends the "cancelled" message
	 *
	 * @param filename The audiocache file whose operation was cancelled
	 */
	final void broadcastCancelled (String filename)
	{
		Intent intent = new Intent ();
		intent.setAction ("cloud.torviria.AhmadAlNufais.AudioCache.broadcast.CANCELLED");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("cloud.torviria.AhmadAlNufais.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast (intent);
	}

	/**
	 * Sends the "file deleted" message
	 *
	 * @param fromURI The URI identifying the file being deleted
	 * @param path The path to the file that was deleted
	 */
	final void broadcastDeleted (String fromURI, String path)
	{
		Intent intent = new Intent ();
		intent.setAction ("cloud.torviria.AhmadAlNufais.AudioCache.broadcast.DELETED");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("cloud.torviria.AhmadAlNufais.extra.FROM_URI", fromURI);
		intent.putExtra ("cloud.torviria.AhmadAlNufais.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast (intent);
	}

	/**
	 * Sends the "error" message
	 */
	final void broadcastError ()
	{
		Intent intent = new Intent ();
		intent.setAction ("cloud.torviria.AhmadAlNufais.AudioCache.broadcast.ERROR");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("cloud.torviria.AhmadAlNufais.extra.FILE", "");
		localBroadcastManager.sendBroadcast (intent);
	}

	/**
	 * Sends the "error" message.
	 *
	 * @param key The key associated with the request that caused an error.
	 * @param errorMessage The error message (if any).
	 */
	final void broadcastErrorMessage (String key, String errorMessage)
	{
		Intent intent = new Intent ();
		intent.setAction ("cloud.torviria.AhmadAlNufais.AudioCache.broadcast.ERROR");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("cloud.torviria.AhmadAlNufais.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra ("cloud.torviria.AhmadAlNufais.extra.FILE", key);
		localBroadcastManager.sendBroadcast (intent);
	}

	/**
	 * Sends the "loaded" message
	 *
	 * @param filename The audio cache file that was loaded
	 */
	final void broadcastLoaded (String filename)
	{
		Intent intent = new Intent ();
		intent.setAction ("cloud.torviria.AhmadAlNufais.AudioCache.broadcast.LOADED");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("cloud.torviria.AhmadAlNufais.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast (intent);
	}

	/**
	 * Sends an "already in cache" message
	 *
	 * @param fromURI The url that was trying to be downloaded
	 * @param toPath Where the file is saved
	 */
	private void broadcastAlreadyInCache (String fromURI,
										  String toPath)
	{
		Intent intent = new Intent ();
		intent.setAction ("cloud.torviria.AhmadAlNufais.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("cloud.torviria.AhmadAlNufais.extra.FROM_URI", fromURI);
		intent.putExtra ("cloud.torviria.AhmadAlNufais.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast (intent);
	}

	/**
	 * Starts the saver.  Does nothing if the saver is already running.
	 *
	 * @param filename The name of the file to save
	 * @param cache The data that needs to be written.
	 */
	private void startSaver (String filename, AudioCacheMap cache)
	{
		// Only one pending save is remembered. A request for a different file replaces
		// pendingSaveFile, and result broadcasts for the earlier file are then ignored.
		if (filename == null || filename.length () <= 0 || cache == null)
			return; // nothing to do
		if (filename.equals (pendingSaveFile))
			return; // a save request has already been submitted

		Intent intent = new Intent (this, AudioCacheSaver.class);
		// The saver intent carries only the filename. The map is handed over through the static
		// registry, so it must be registered before the service starts.
		AudioCacheService.registerCacheMap (filename, cache);
		intent.putExtra ("cloud.torviria.AhmadAlNufais.extra.FILENAME", filename);
		pendingSaveFile = filename;
		// On Android O and later, AudioCacheSaver must call startForeground shortly after being
		// started this way.
		ContextCompat.startForegroundService (this, intent);
	}

	/**
	 * Switches between audiocache files.
	 *
	 * @param filename The filename
	 * @param mergeDeleted Whether or not to merge the current cache into the selected one.
	 */
	private void selectFile (String filename, boolean mergeDeleted)
	{
		// Has the cache already been loaded?
		AudioCacheMap cache = AudioCacheService.getCacheMap (filename);
		// A filename without a registered map gets a new map, holding the current entries when
		// mergeDeleted is set. The map is registered under that name before the load request and
		// becomes current right away, so the file's entries appear only when the loader finishes.
		if (cache == null)
		{
			// The cache needs to be loaded from a file
			AudioCacheMap previousCache = currentCache;
			currentCache = new AudioCacheMap (AudioCacheService.getDefaultCacheSize (), mapRemovalListener);
			if (mergeDeleted && previousCache != null)
				currentCache.mergeFrom (previousCache);
			currentCache.statusListener = cacheStatusListener;
			AudioCacheService.registerCacheMap (filename, currentCache);
			loadFile (filename);
		}
		else // the audio cache has already been loaded
		{
			// Listeners are reattached because onDestroy clears them on the map it held, while
			// that map can stay in the registry.
			cache.removalListener = mapRemovalListener;
			cache.statusListener = cacheStatusListener;

			// Merge the current cache into the selected one
			if (mergeDeleted && currentCache != null && cache != currentCache)
				cache.mergeFrom (currentCache);
			// With mergeDeleted, the entries of the previous current map are merged into the
			// selected one before it becomes current.
			currentCache = cache;
		}

		currentFile = filename;
	}

	/**
	 * Convenience method does a lookup in the static registry for an
	 *   existing cache map.
	 */
	public static AudioCacheMap getCacheMap (String filename)
	{
		if (filename != null && filename.length () > 0 && cacheMaps != null)
			return cacheMaps.get (filename);
		return null;
	}

	/**
	 * Saves the current cache if there are unsaved changes
	 */
	private void saveIfChanged ()
	{
		if (hasUnsavedChanges ())
		{
			startSaving (currentFile);
		}
	}

	/**
	 * Issues a save request to the audiocache saver.
	 *
	 * @param currentFile The audiocache filename to which the
	 *                    currently loaded cache should be saved.
	 */
	private void startSaving (String currentFile)
	{
		startSaver (currentFile, currentCache);
	}

	/**
	 * Indicates whether there are pending changes
	 *
	 * @return True if there are pending changes; otherwise false.
	 */
	private boolean hasUnsavedChanges()
	{
		// Both times start at 0, so nothing counts as unsaved until a status change or a merge
		// sets lastChangeTime. Example: a change at 1000 ms after a save at 900 ms returns true.
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Loads an audiocache file into an audiocache map.
	 *
	 * @param filename The file to load
	 */
	final void loadFile (String filename)
	{
		if (filename == null || filename.length () <= 0)
			return; // nothing to do
		// A repeated request for the file being loaded is dropped until a LOADED, CANCELLED,
		// FILE_NOT_FOUND or ERROR result for it clears pendingLoadFile.
		if (filename.equals (pendingLoadFile))
			return; // a load request has already been submitted

		Intent intent = new Intent (this, AudioCacheLoader.class);
		intent.putExtra ("cloud.torviria.AhmadAlNufais.extra.FILENAME", filename);
		pendingLoadFile = filename;
		startService (intent);

		// Starting the load consumes a queued request for the same file.
		if (filename.equals (queuedFile))
			queuedFile = "";
	}

	/**
	 * Merges an audiocache file and delete it
	 *
	 * @param filename The file to merge and delete
	 */
	public final void mergeAndDeleteFile (String filename)
	{
		// filename must be non-null. The not-found flag stops repeated merges, and the currentFile
		// check keeps the cache in use from being deleted.
		if (filename.length () <= 0)
			return; // nothing to delete

		if (isFileNotFound (filename))
			return; // don't make another attempt
		if (filename.equals (currentFile))
			return; // don't try to delete the currently loaded audio cache

		// Ask the loader to merge the entries of the given cache with the
		// ones in the current cache and then delete the cache file.
		Intent intent = new Intent (this, AudioCacheLoader.class);
		intent.putExtra ("cloud.torviria.AhmadAlNufais.extra.FILENAME", filename);
		// Merge-and-delete requests do not set pendingLoadFile. The loader's broadcasts for them
		// take the MERGE_AND_DELETE branches of AudioCacheLoaderReceiver.
		intent.putExtra ("cloud.torviria.AhmadAlNufais.extra.MERGE_AND_DELETE", true);
		startService (intent);
	}

	/**
	 * Opens an audiocache file.
	 *
	 * @param filename The audiocache file to open
	 */
	public final void openFile (String filename)
	{
		// filename must be non-null.
		if (filename.length () <= 0)
			return; // nothing to do
		if (currentCache != null)
		{
			if (filename.equals (currentFile))
				return;
			// While no file has been opened, the in-memory entries are merged into the opened
			// file's cache instead of being saved.
			if (currentFile == null || currentFile.length () <= 0)
			{
				// No file loaded yet; merge the in-memory cache into the new one
				selectFile (filename, true);
				return;
			}
			// Register and save the current cache before switching
			AudioCacheService.registerCacheMap (currentFile, currentCache);
			startSaving (currentFile);
		}
		selectFile (filename, false);
	}

	/**
	 * Adds a fromURI representing an online file to our set of
	 *  ongoing downloads.
	 *
	 * @param fromURI The audio file to keep track of
	 */
	private void trackDownload (String fromURI)
	{
		// null stands for no tracked downloads. The set is created on demand and reset to null
		// whenever it empties.
		if (downloadingFiles == null)
			downloadingFiles = new ArraySet<> ();
		// ArraySet ignores a URI that is already tracked.
		downloadingFiles.add (fromURI);
	}

	/**
	 * Checks whether there is a pending download for a given fromURI
	 *
	 * @param fromURI The URI representing the item - typically an online file
	 *
	 * @return True if the fromURI is the source of a pending download; otherwise false.
	 */
	final boolean isPendingDownload (String fromURI)
	{
		return downloadingFiles != null && fromURI != null &&
			   downloadingFiles.contains (fromURI);
	}

	/**
	 * Cancels an ongoing download for an online file
	 *
	 * @param fromURI The online file to stop downloading.
	 */
	public final void cancelDownload (String fromURI)
	{
		if (currentCache == null || fromURI == null || fromURI.length () <= 0)
			return;

		CacheStatus status = currentCache.getStatus (fromURI);
		// Only queued or running downloads are cancelled. The result arrives later as a
		// FileDownloader CANCELLED broadcast.
		if (status == CacheStatus.QUEUED ||
			status == CacheStatus.DOWNLOADING)
		{
			Intent i = new Intent ("cloud.torviria.AhmadAlNufais.FileDownloader.action.CANCEL", null, getApplicationContext (), FileDownloader.class);
			i.putExtra ("cloud.torviria.AhmadAlNufais.extra.FROM_URI", fromURI);
			i.putExtra ("cloud.torviria.AhmadAlNufais.extra.TIMESTAMP", System.currentTimeMillis ());
			// Passing currentFile lets FileDownloaderReceiver treat the cancel result as current.
			i.putExtra ("cloud.torviria.AhmadAlNufais.extra.AUDIO_CACHE_FILENAME", currentFile); // Indicate the current cache file
			startService (i); // Let the downloader cancel the job
		}
	}

	/**
	 * Deletes the file associated with a cache entry
	 *
	 * @param fromURI Identifies the object in the cache whose
	 *                file is being removed.
	 */
	public final boolean deleteCachedFile (String fromURI)
	{
		if (currentCache == null ||
			fromURI == null || fromURI.length () <= 0)
			return false;

		// Deleting is refused while offline, and the method returns false.
		boolean online = ConnectivityChecker.isOnline ();
		if (!online)
			return false;

		boolean inCache = currentCache.hasFile (fromURI);
		if (!inCache)
			return false; // the file is not in the cache

		// Delete the file.  It remains bound to the entry
		// until it is actually deleted.
		String path = currentCache.getFilePath (fromURI);
		if (path != null && path.length () > 0)
		{
			boolean exists = (new File (path)).exists ();
			if (exists)
			{
				final String key = fromURI;
				// The delete runs in the background. The entry keeps its file flag and status
				// until the callback reports success.
				FileDeleteTask task = new FileDeleteTask (result -> {
					if (result)
					{
						// Remove the entry's file reference
						currentCache.setFileFlag (key, false);
						currentCache.setStatus (key, CacheStatus.READY);

						// Broadcast an "item deleted" message
						broadcastDeleted (key, path);
					}
					else
					{
						// Broadcast an error message
						broadcastErrorMessage (key, getString (R.string.unable_to_delete_file, path));
					}
				});
				task.execute (path);
			}
			else
			{
				// The file has already been deleted
				currentCache.setFileFlag (fromURI, false);
				currentCache.setStatus (fromURI, CacheStatus.READY);
			}
		}

		// true means the request was accepted, not that the file is gone. An entry without a
		// stored path also returns true.
		return true;
	}

	/**
	 * Issues a file download request
	 *
	 * @param fromURI The URI for the file to download
	 * @param autoplay Whether or not to play the file after
	 *                 it has downloaded.
	 *
	 * @return True if the request to download the file was converted to
	 * a download request.
	 */
	public final boolean downloadFile (String fromURI, boolean autoplay)
	{
		return downloadFileWithOptions (fromURI, false, autoplay, null);
	}

	/**
	 * Sends a request to the background downloader like downloadFile; this
	 * enables callers to pass optional parameters.
	 *
	 * @param fromURI The online file address whose file is being downloaded.
	 * @param overwrite Whether to download the file even if it is already in the cache.
	 * @param autoplay Informs the downloader to autoplay the item once the file has been downloaded.
	 * @param autoplayIntent Intent that, if not null, is sent once the file has been downloaded and autoplay is set.
	 *
	 * @return True if the file is already cached or the request was
	 * converted to a download; otherwise false. This does not indicate
	 * whether or not the file was downloaded.
	 */
	public final boolean downloadFileWithOptions (String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// Skip requests for files that are already pending download
		if (isPendingDownload (fromURI))
			return true;

		if (currentCache == null ||
			fromURI == null || fromURI.length () <= 0)
			return false;

		// Is the file already in the cache?
		if (!overwrite)
		{
			// overwrite only skips this cache check. The downloader always receives OVERWRITE as
			// false.
			boolean found = currentCache.hasFile (fromURI);
			if (found)
			{
				// The entry has an associated file - use it
				String path = currentCache.getFilePath (fromURI);
				File file = new File (path);
				boolean exists = file.exists ();
				// A recorded path whose file no longer exists falls through to a new download.
				if (exists)
				{
					// File does not need to be downloaded
					currentCache.setStatus (fromURI, CacheStatus.READY);
					broadcastAlreadyInCache (fromURI, path);
					return true;
				}
			}
		}

		// When offline, the status and path are left unchanged and false is returned.
		boolean online = ConnectivityChecker.isOnline ();
		if (online)
		{
			// Update our record for the URI
			currentCache.setStatus (fromURI, CacheStatus.QUEUED);

			// Get a filename and path for the online file
			File file = new File (currentCache.getCachePath ());
			// The cache directory is created before a file path inside it is made.
			file.mkdirs (); // make certain path exists
			String path = currentCache.makeFilePath (fromURI);

			// Save the file path to the map
			currentCache.setFilePath (fromURI, path);

			// Submit a request to download the file
			Intent intent = new Intent (this, FileDownloader.class);
			intent.putExtra ("cloud.torviria.AhmadAlNufais.extra.FROM_URI", fromURI);
			// TO_PATH is read back from the map, so it is the path just stored by setFilePath.
			intent.putExtra ("cloud.torviria.AhmadAlNufais.extra.TO_PATH", currentCache.getFilePath (fromURI));
			intent.putExtra ("cloud.torviria.AhmadAlNufais.extra.ACCEPT_HEADER", "audio/*");

			intent.putExtra ("cloud.torviria.AhmadAlNufais.extra.AUTOPLAY", autoplay);

			// Indicate the cache where the file will be saved
			intent.putExtra ("cloud.torviria.AhmadAlNufais.extra.AUDIO_CACHE_FILENAME", currentFile);

			// Timestamp of the request
			intent.putExtra ("cloud.torviria.AhmadAlNufais.extra.TIMESTAMP", System.currentTimeMillis ());
			if (autoplayIntent != null)
			{
				// Intent to send once the file has been downloaded
				intent.putExtra ("cloud.torviria.AhmadAlNufais.extra.AUTOPLAY_INTENT", autoplayIntent);
			}
			intent.putExtra ("cloud.torviria.AhmadAlNufais.extra.OVERWRITE", false); // Always set the flag to false for audio files

			// Create an array list of mime types to reject
			ArrayList<String> list = new ArrayList<> ();
			list.add ("text/html");
			intent.putStringArrayListExtra ("cloud.torviria.AhmadAlNufais.extra.UNACCEPTABLE_MIME_TYPES", list);

			// Submit a notification to display the audio file download status
			Notification notification = getNotificationBuilder ().setContentText ("").build ();
			// Only a submitted download raises foregroundCount: its DOWNLOADED, CANCELLED or
			// ERROR broadcast lowers it again. A cached file or an offline refusal leaves it.
			startForegroundNotification (notification);

			// Start the service
			startService (intent);

			// Keep track of the current download job
			trackDownload (fromURI);
		}

		// Tracking the URI makes later calls for it return true at once, until a completion,
		// cancel or error broadcast removes it.
		return online;
	}

	/**
	 * Builds notifications that the service uses to indicate audio download progress
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		// One builder serves every notification, so settings such as progress carry over between
		// builds unless overwritten. Callers set the content text each time.
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder (getApplicationContext (), downloadNotificationChannelId)
											.setContentTitle (getString (R.string.status_downloading))
											.setCategory (NotificationCompat.CATEGORY_SERVICE)
											.setSmallIcon (android.R.drawable.stat_sys_download)
											.setTicker ("")
											.setOnlyAlertOnce (true)
											.setOngoing (true)
											.setShowWhen (false);
		}
		return notificationBuilder;
	}

	@Override
	public final int getProgress (String key)
	{
		if (currentCache != null)
			return currentCache.getProgress (key);
		// -1 when there is no current cache.
		return -1;
	}

	public final void setProgress (String key, int progress)
	{
		if (currentCache != null)
			currentCache.setProgress (key, progress);
	}

	public final void setProgressWithStatus (String key, int progress, CacheStatus status)
	{
		if (currentCache != null)
			currentCache.setProgressWithStatus (key, progress, status);
	}

	@Override
	public final CacheStatus getStatus (String key)
	{
		if (currentCache != null)
			return currentCache.getStatus (key);
		// NONE when there is no current cache.
		return CacheStatus.NONE;
	}

	public final void setStatus (String key, CacheStatus status)
	{
		if (currentCache != null)
			currentCache.setStatus (key, status);
	}

	/**
	 * Retrieves the AudioCache item for a given fromURI
	 *
	 * @param fromURI The online file URI associated with the cache entry
	 *
	 * @return The cache item, or an empty item if there is no cache
	 */
	public final CacheItem getItem (String fromURI)
	{
		if (currentCache != null)
			return currentCache.getItem (fromURI);
		return CacheItem.empty ();
	}

	/**
	 * Returns the root path prefix for file paths
	 *
	 * @return The cache path, or an empty string if there is no cache
	 */
	public final String getCachePath ()
	{
		if (currentCache != null)
			return currentCache.getCachePath ();
		return "";
	}

	/**
	 * Indicates whether an item is in the cache
	 *
	 * @param fromURI The location the file originated from
	 *
	 * @return True if the file is in the cache; otherwise false.
	 */
	public final boolean isInCache (String fromURI)
	{
		if (currentCache != null)
			return currentCache.isInCache (fromURI);
		return false;
	}

	public final boolean hasFile (String fromURI)
	{
		if (currentCache != null)
			return currentCache.hasFile (fromURI);
		return false;
	}

	public final void setFileFlag (String fromURI, boolean flag)
	{
		if (currentCache != null)
			currentCache.setFileFlag (fromURI, flag);
	}

	public final String getFilePath (String fromURI)
	{
		if (currentCache != null)
			return currentCache.getFilePath (fromURI);
		return "";
	}

	public final String getFileKey (String path)
	{
		if (currentCache != null)
			return currentCache.getFileKey (path);
		return "";
	}

	/**
	 * Receives notifications when cache entries are removed.
	 */
	private AudioCacheMap.EntryRemovalListener mapRemovalListener = new AudioCacheMap.EntryRemovalListener() {
		@Override
		public void onEntryRemoved(String key,
								   String filePath,
								   boolean deleted)
		{
			// An entry removed with deleted false is reported as a delete error naming its file
			// path.
			if (deleted)
				broadcastDeleted (key, filePath);
			else
				broadcastErrorMessage (key, getString (R.string.unable_to_delete_file, filePath));
		}
	};

	private PlaylistObserver.StatusListener cacheStatusListener = new PlaylistObserver.StatusListener() {
		@Override
		public void onStatusChanged (String key, CacheStatus newStatus)
		{
			// Every status change marks the cache as changed. hasUnsavedChanges compares this time
			// against lastSaveTime.
			lastChangeTime = System.currentTimeMillis ();

			// broadcast status change
			Intent intent = new Intent ();
			intent.setAction ("cloud.torviria.AhmadAlNufais.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory (Intent.CATEGORY_DEFAULT);
			// The status is sent as its enum constant name.
			intent.putExtra ("cloud.torviria.AhmadAlNufais.extra.STATUS", newStatus.name ());
			intent.putExtra ("cloud.torviria.AhmadAlNufais.extra.FILE", key);
			localBroadcastManager.sendBroadcast (intent);

			if (statusListener != null)
				statusListener.onStatusChanged (key, newStatus);
		}
	};

	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	private long lastSaveTime;
	private long lastChangeTime;

	private String currentFile = "";
	/**
	 * Field initializers run in textual order, so mapRemovalListener is already set here. The
	 * status listener is attached later, in onCreate.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap (DEFAULT_CACHE_SIZE, mapRemovalListener);
	/**
	 * null when no download is tracked.
	 */
	private Set<String> downloadingFiles;

	private String queuedFile = "";

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	private static final String downloadNotificationChannelId = "audio_cache";

	/**
	 * Indicates whether the given audiocache file was flagged as not found.
	 *
	 * @param filename The (possible) audiocache file name
	 *
	 * @return True if the file was flagged; otherwise false.
	 */
	boolean isFileNotFound (String filename)
	{
		if (filename != null && filename.length () > 0)
		{
			SharedPreferences prefs = getSharedPreferences ("AudioCacheService", MODE_PRIVATE);
			if (prefs != null)
				return prefs.getBoolean (filenamePrefKey + filename, false);
		}
		return false;
	}

	LocalBroadcastManager localBroadcastManager;

	/**
	 * Number of foreground requests not yet matched by a completion, cancel or error. It never
	 * goes below zero.
	 */
	private int foregroundCount;

	/**
	 * Name of the file whose save result is awaited, or empty when none is.
	 */
	private String pendingSaveFile;
	/**
	 * Name of the file whose load result is awaited, or empty when none is.
	 */
	private String pendingLoadFile;

	private static final String filenamePrefKey = "notfound_";

	private PlaylistObserver.StatusListener statusListener;

	// Maintains a collection of audio cache maps
	private static Map<String, AudioCacheMap> cacheMaps;

	private static final int DEFAULT_CACHE_SIZE = 1024;
}
