/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome through in-process broadcasts whose action is getActionPrefix() plus a
 * suffix. Each request updates a PlaylistStatus that is held in a volatile field and also written
 * to private SharedPreferences, so the static helpers readStatus, isLoading, isExpanding and
 * isSaving can query it from other components. The last loaded or expanded playlist lives in the
 * static currentPlaylist, which expand and save both work from, so a load, an expand or
 * setCurrentPlaylist must have set it first. Cancel requests bypass the queue in onStartCommand
 * and flag the active loader and expander.
 */
package com.Velmevo.djlosdol.dennycaknan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1617202933_956abc9233_PlaylistManager extends IntentService {
	/**
	 * Shared by all instances and by the static accessors; in this class it is replaced only after
	 * a successful load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds whichever loader the last load or save created, so a cancel request or onDestroy can
	 * stop it mid-read or mid-write.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only in onStartCommand when a cancel request arrives; once true, later load and expand
	 * requests handled by this instance report cancellation.
	 */
	private volatile boolean cancelled;
	
	public Audioplayer_1617202933_956abc9233_PlaylistManager() {
		super("Audioplayer_1617202933_956abc9233_PlaylistManager");	
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the worker thread for one queued intent at a time and dispatches on the action; a
	 * null intent or an unknown action does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// The default maximum age is one day; zero or a negative value turns the age check
				// off in loadPlaylist, which is what createLoadIntent asks for by passing 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if (filename != null && !"".equals(filename)) {
					// loadPlaylist blocks until the read ends, and the cancellation check below
					// runs after it, so a cancel arriving during the read discards any result and
					// leaves currentPlaylist unchanged.
					Playlist result = loadPlaylist(filename, maxAgeMillisecs);

					// Report cancellation instead of the result
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					if (result != null) {
						
						Intent notifierIntent = new Intent();
						notifierIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
						notifierIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// currentPlaylist is replaced before the LOADED broadcast goes out, so
						// receivers calling getCurrentPlaylist see the new playlist; AudioService
						// was already told inside loadPlaylist.
						currentPlaylist = result;
						
						notifierIntent.putExtra(EXTRA_FILENAME, filename);
						notifierIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
						
						broadcaster.sendBroadcast(notifierIntent);

					} else {
						Intent notifierIntent = new Intent();
						notifierIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
						notifierIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status is what loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING, also when the loader reported failure.
						notifierIntent.putExtra(EXTRA_STATUS, status.name());
						notifierIntent.putExtra(EXTRA_FILENAME, filename);
						
						broadcaster.sendBroadcast(notifierIntent);
					}
				} else {
					// A null or empty filename skips loading; the error broadcast carries
					// ERROR_LOADING, and the filename only when it is empty rather than null.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);				
				// Snapshot of the shared playlist, so a concurrent setCurrentPlaylist does not
				// change which playlist is expanded.
				final Playlist playlist = currentPlaylist;
				
				if (playlist != null) {
					Playlist result = null;
					
					String playlistId = playlist.id;
					
					// Each id names a string-array resource and defaults to 0;
					// Resources.getStringArray throws Resources.NotFoundException for an id that
					// does not exist, so callers must pass all four.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving after the expansion; a null filename
					// leaves the extra in force, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(filename)) ? false : 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, (playlist != null) ? playlist.id : null);
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander starts from the current id and tracks; title, author,
							// description and comment are copied onto it before expand adds the
							// four resource arrays and build yields the new playlist.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.tracks);
							if (expander != null) {
							
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] trackTypes = res.getStringArray(trackTypesId);
							
								expander.title = playlist.title;
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.comment = playlist.comment;
								result = expander.expand(files, titles, descriptions, trackTypes).build(); 
							}
						}
					}
					
					// A cancel during expansion wins over any result, so neither AudioService nor
					// currentPlaylist receives a cancelled expansion.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// Receives the expanded playlist, which becomes currentPlaylist below.
						AudioService.onPlaylistExpanded(result);
						
						if (result != null) {
							Intent notifierIntent = new Intent();
							notifierIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
							notifierIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = result;
							notifierIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcaster.sendBroadcast(notifierIntent);

							// Saving runs after the EXPANDED broadcast, so receivers learn of the
							// expansion even if the save then fails with its own error broadcast.
							if (saveAfterExpanding) {
								savePlaylist(result, filename);
							}
						}					
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No playlist is current, so the error carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);				
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}
	
	/**
	 * Unless the status is SAVING, a loader still reading or writing is marked cancelled, so a
	 * write in progress under SAVING is not interrupted here; a started or running expander is
	 * cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		if (!(status == PlaylistStatus.SAVING)) {
			if (loader != null && (loader.isReading() || loader.isWriting())) {
				
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
    }

	/**
	 * Runs on the main thread when the intent is delivered, before the queued copy reaches
	 * onHandleIntent, so a cancel takes effect while another request is still being processed; the
	 * cancel intent is still passed to super and queued, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Reads the file with a new loader, kept in the field so it can be cancelled, and returns a
	 * playlist only when the read neither failed nor was cancelled and its timestamp is recent
	 * enough. Status ends as FRESH, STALE, NOT_FOUND or ERROR_LOADING; a cancelled read leaves it
	 * at LOADING and returns null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long time = System.currentTimeMillis();
				loader.read(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// Nothing to return when cancelled or failed; a failed read is a load error
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Age is measured from just before the read: a stored timestamp 90,000,000 ms
					// earlier against the one-day default of 86,400,000 ms gives STALE, and a
					// timestamp in the future gives a negative age, also STALE.
					long age = (time - loader.timestamp);
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
	
				setStatus(PlaylistStatus.NOT_FOUND);			
			} catch (IOException e) {
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Writes the playlist through a new loader built from it, which replaces the loader field so a
	 * cancel request can reach it; null playlist or null or empty filename fail at once with
	 * ERROR_SAVING. Success ends in SAVED and a SAVED broadcast carrying the filename; an
	 * IOException ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);				
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader != null) {
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
	 * the stored string names no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, 
				Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Every status change goes through here, keeping the volatile field and the stored copy in
	 * step for readers in other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent notifierIntent = new Intent();
		notifierIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
		notifierIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		notifierIntent.putExtra(EXTRA_FILENAME, filename);				
		broadcaster.sendBroadcast(notifierIntent);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the calling thread, so the stored status is
				// current before any broadcast that follows a setStatus call.
				editor.commit();					
			}
		}
	}
	
	/**
	 * All failures and cancellations share the one ERROR action, so the status name tells
	 * receivers which step ended and how; filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent notifierIntent = new Intent();
		notifierIntent.setAction(getActionPrefix() + BROADCAST_ERROR);
		notifierIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notifierIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			notifierIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {				
			notifierIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(notifierIntent);
	}
	
	/**
	 * Every action and broadcast name starts with this prefix; receivers register for the prefix
	 * joined with a BROADCAST_ suffix.
	 */
	public static String getActionPrefix() {
		return "com.exampledev.djlosdol.dennycaknan.Audioplayer_1617202933_956abc9233.PlaylistManager.";
	}

	/**
	 * Passes a maximum age of 0, so the file is accepted however old its stored timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1617202933_956abc9233_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * EXPANDING counts as loading as well as LOADING.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING also counts as saving, matching an expansion that may end in a save.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These are initialized when the class loads, so their position after use does not matter;
	 * ACTION_ names carry the full prefix, while BROADCAST_ suffixes are joined to it when a
	 * broadcast is sent.
	 */
	private static final String SHARED_PREFS_NAME = "com.exampledev.djlosdol.dennycaknan.Audioplayer_1617202933_956abc9233.PlaylistManager"; 
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";	
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";	
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "com.exampledev.djlosdol.dennycaknan.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.exampledev.djlosdol.dennycaknan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.exampledev.djlosdol.dennycaknan.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.exampledev.djlosdol.dennycaknan.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.exampledev.djlosdol.dennycaknan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.exampledev.djlosdol.dennycaknan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.exampledev.djlosdol.dennycaknan.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.exampledev.djlosdol.dennycaknan.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.exampledev.djlosdol.dennycaknan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * The single preferences key under which setStatus stores the status name.
	 */
	private static final String KEY_STATUS = "STATUS";
}
