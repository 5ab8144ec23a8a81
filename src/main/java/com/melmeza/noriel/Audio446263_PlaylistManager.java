/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each result as an in-app broadcast. setStatus keeps the progress status in two places: a
 * volatile field and a SharedPreferences entry. The static helpers read the stored entry, so other
 * components can ask for the status without holding this service. The static currentPlaylist ties
 * the actions together: a successful LOAD or EXPAND replaces it, EXPAND uses it as its template,
 * and SAVE writes it out. A CANCEL request is handled on the main thread in onStartCommand, where
 * it flags the running loader or expander so the worker can stop.
 */
package com.melmeza.noriel;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio446263_PlaylistManager extends IntentService {
	
	/**
	 * Every action and broadcast name starts with the prefix that getActionPrefix returns. A LOAD
	 * request answers with PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
	 */
	private static final String ACTION_LOAD = "com.melmeza.noriel.Audio446263.PlaylistManager.action.LOAD";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.melmeza.noriel.Audio446263.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.melmeza.noriel.Audio446263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String ACTION_EXPAND = "com.melmeza.noriel.Audio446263.PlaylistManager.action.EXPAND";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.melmeza.noriel.Audio446263.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String ACTION_SAVE = "com.melmeza.noriel.Audio446263.PlaylistManager.action.SAVE";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.melmeza.noriel.Audio446263.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = "com.melmeza.noriel.Audio446263.PlaylistManager.broadcast.ERROR";

	/**
	 * onStartCommand acts on this action before the intent is queued. The queued copy then reaches
	 * onHandleIntent, which does nothing with it.
	 */
	private static final String ACTION_CANCEL = "com.melmeza.noriel.Audio446263.PlaylistManager.action.CANCEL";

	/**
	 * Names the SharedPreferences file whose "STATUS" key is written by setStatus and read by
	 * getStatus.
	 */
	private static final String PREFS_NAME = "com.melmeza.noriel.Audio446263.PlaylistManager";

	/**
	 * Used both as an input extra on requests and as an output extra on the LOADED, NOT_LOADED,
	 * SAVED and ERROR broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.melmeza.noriel.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_STATUS = "com.melmeza.noriel.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.melmeza.noriel.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.melmeza.noriel.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.melmeza.noriel.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melmeza.noriel.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.melmeza.noriel.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * When a LOAD intent lacks this extra, onHandleIntent uses 86400000 ms, which is 24 × 60 × 60
	 * × 1000, or one day. newLoadIntent sets 0, which means no limit.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.melmeza.noriel.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melmeza.noriel.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Static, so it outlives each service instance and is shared with the static accessors.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * In-memory copy of the last status passed to setStatus. broadcastError, the NOT_LOADED
	 * broadcast and onDestroy read it from here instead of from preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced for each load and save. onStartCommand and onDestroy mark it cancelled from the
	 * main thread while the worker may be using it, which is why it is volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL request in onStartCommand. onHandleIntent checks it after a load and
	 * before an expand.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Creates the service with the name of its worker thread.
	 */
	public Audio446263_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audio446263_PlaylistManager");
	}

	/**
	 * Creates an intent that starts this service to perform action LOAD with
	 * the given file name.
	 *
	 * @see IntentService
	 */
	static Intent newLoadIntent(Context context, String filename) {
		// The explicit component sends the intent to this service, and the action selects the LOAD
		// branch of onHandleIntent.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio446263_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // never expire
		return intent;
	}

	/**
	 * Loads the playlist from the given file name and updates the status.
	 * 
	 * @param filename
	 *            the internal storage file from which to load the playlist.
	 * @param maxAgeMilliSecs
	 *            the maximum age of the saved playlist; 0 or less for no limit.
	 * @return the loaded playlist, or null if it was not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Taken before the load starts, so the age is measured from the time of the
				// request and not from the end of a slow read.
				long now = System.currentTimeMillis();

				loader.load(Audio446263_PlaylistManager.this, filename);

				// A cancelled load, or one that failed without throwing, leaves playlist null. The
				// status is not touched here, so it stays LOADING when called from onHandleIntent.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long lastSaved = loader.timestamp;

					// Example: with maxAgeMilliSecs of 86400000 and a file saved 90000000 ms ago,
					// the age is over the limit, so the status becomes STALE and null is returned.
					// A negative age, meaning a timestamp later than now, also counts as stale.
					long ageMilliSecs = now - lastSaved;

					if (maxAgeMilliSecs > 0
							&& (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);

						return playlist;
					}

					// AudioService is told about the playlist before onHandleIntent stores it in
					// currentPlaylist and broadcasts.
					playlist = loader.getPlaylist(Audio446263_PlaylistManager.this);

					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}


			} catch (FileNotFoundException e) {
				// This catch must come before the IOException one, because FileNotFoundException
				// is a subclass of IOException. That order makes a missing file report NOT_FOUND
				// instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * Returns the current status of the PlaylistManager.
	 * 
	 * @param context
	 *            the context to create the SharedPreferences from.
	 * @return the current status.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, 
				MODE_PRIVATE);

		if (prefs != null) {
			// A key that was never written gives UNKNOWN.
			if (prefs.contains("STATUS")) {
				String stored = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// setStatus writes state.name(), so valueOf maps the stored text back to the same
				// constant.
				result = PlaylistStatus.valueOf(stored);
			}
		}
		
		return result;
	}

	/**
	 * Cuts ACTION_LOAD just after the dot before ".action.". Every action and broadcast name here
	 * starts with the result, but the extra keys do not.
	 */
	public static String getActionPrefix() {
		// Keeps the trailing dot. Example:
		// "com.melmeza.noriel.Audio446263.PlaylistManager.action.LOAD" gives
		// "com.melmeza.noriel.Audio446263.PlaylistManager.".
		return ACTION_LOAD.substring(0, ACTION_LOAD.indexOf(".action.") + 1);
	}

	/**
	 * Sets the playlist that EXPAND uses as its template and that SAVE writes.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING. Otherwise the
	 * status moves from SAVING to SAVED, or to ERROR_SAVING if the write throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		
		// The writer is stored in loader. While status is SAVING, onDestroy leaves it alone.
		// onStartCommand still marks it cancelled on CANCEL.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader != null) {
			try {
				loader.write(this, filename);

				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				broadcastIntent.putExtra(EXTRA_FILENAME, filename);

				broadcaster.sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	private void setStatus(PlaylistStatus state) {
		status = state;
		
		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, 
				MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			
			if (ed != null) {
				ed.putString("STATUS", state.name());
				// commit writes synchronously before returning. A receiver that calls getStatus
				// after the next broadcast therefore sees this value.
				ed.commit();
			}
		}
	}
	
	/**
	 * EXTRA_STATUS takes the current status. Every caller sets the failure status first, so
	 * receivers can tell which step failed. The filename and id extras are added only when they
	 * are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Returns the current playlist.
	 * 
	 * @return the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns whether the PlaylistManager is currently expanding a playlist.
	 * 
	 * @param context
	 *            the context from which to get the playlist status.
	 * @return whether the manager is currently expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns whether the PlaylistManager is currently loading or expanding a
	 * playlist.
	 * 
	 * @param context
	 *            the context from which to get the playlist status.
	 * @return whether the manager is currently loading or expanding a playlist.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns whether the PlaylistManager is currently saving or expanding a
	 * playlist.
	 * 
	 * @param context
	 *            the context from which to get the playlist status.
	 * @return whether the manager is currently saving or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// onCreate runs before any intent is handled, so broadcaster is ready for every branch of
		// onHandleIntent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled, so a playlist file is not cut off mid-write. A
		// running or pending expand is cancelled whatever the status is.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename is checked, so isLoading is true for the whole request.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// Cancellation wins over any status loadPlaylist set. expander may still hold the
				// one from an earlier EXPAND request, and a cancel on it counts here too.
				if (cancelled 
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = playlist;

						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					// EXTRA_STATUS carries the status loadPlaylist left behind, such as STALE,
					// NOT_FOUND or ERROR_LOADING.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);

					broadcaster.sendBroadcast(broadcastIntent);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				
				// Reads the shared playlist once, so the rest of the branch works on a single
				// template even if currentPlaylist changes.
				Playlist template = currentPlaylist;
				
				if (template != null) {
					String id = template.id;
					
					// Each ID defaults to 0 when its extra is missing. The four arrays are read as
					// parallel lists of files, titles, descriptions and track types.
					int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String newFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(newFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, template.id);
						return;
					} else if (template != null) {
						Resources res = getResources();
						
						if (res != null) {
							// The built playlist keeps the template's id, title, description,
							// author, genre and image, with tracks added from the four resource
							// arrays.
							expander = new Playlist.PlaylistExpander(template.id, template.title);

							if (expander != null) {
								String[] filenames = res.getStringArray(filesArrayId);
								String[] titles = res.getStringArray(titlesArrayId);
								String[] descriptions = res.getStringArray(descriptionsArrayId);
								String[] trackTypes = res.getStringArray(trackTypesArrayId);

								expander.description = template.description;
								expander.author = template.author;
								expander.genre = template.genre;
								expander.image = template.image;
								
								playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						} 
					} 
					
					// Re-test for interruption
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}
					
					if (playlist != null) {
						// Steps run in this order: EXPANDED, then AudioService, then
						// currentPlaylist and the broadcast, then the optional save. When a save
						// runs, its SAVED or ERROR_SAVING status replaces EXPANDED.
						setStatus(PlaylistStatus.EXPANDED);

						// Receives the expanded playlist, before currentPlaylist is replaced by it.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;

							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcaster.sendBroadcast(broadcastIntent);
						}
						
						if (saveAfterExpanding) {
							savePlaylist(playlist, newFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
						return;
					}
				} else {
					// Without a current playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds now, which is the last playlist set by
				// LOAD, EXPAND or setCurrentPlaylist.
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// Runs on the main thread, possibly while onHandleIntent is busy on the worker.
			// Marking the loader and expander lets their own checks stop the work.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// stopSelf with no start ID stops the service even with requests still queued.
				// onDestroy then cancels whatever is running.
				stopSelf();
			}
		}
		
		// The IntentService superclass queues the intent for onHandleIntent, including a CANCEL
		// intent.
		return super.onStartCommand(intent, flags, startId);
	}
}
