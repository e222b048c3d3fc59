/*
 * An IntentService loads, expands and saves playlists one request at a time on its worker thread,
 * and reports each outcome through local broadcasts. Every state change goes through setStatus,
 * which also saves the status name in shared preferences. That lets the static isLoading, isSaving
 * and isExpanding checks answer from any context. The current playlist lives in a static field: a
 * successful load or expand sets it, and expand and save read it, so those two act only after a
 * load or setCurrentPlaylist. A cancel request is handled in onStartCommand, which flags the
 * running loader and expander before the request is queued.
 */
package velsazo.insurance.faqoflam.net;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio498340_PlaylistManager extends IntentService {	
	private static final String ACTION_PREFIX = "velsazo.insurance.faqoflam.net.Audio498340.PlaylistManager.";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL_LOAD_OR_EXPAND = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String EXTRA_PREFIX = "velsazo.insurance.faqoflam.net.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/**
	 * Static, so the playlist outlives each service instance and is shared with the static
	 * accessors.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * This is the in-memory copy used for broadcast extras; readStatus reads the saved copy
	 * instead.
	 */
	private volatile PlaylistStatus status;
	private LocalBroadcastManager broadcastManager;
	
	public Audio498340_PlaylistManager() {
		super("Audio498340_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	// Builds a load request that accepts a saved playlist of any age
	/*package*/ static final Intent createLoadIntent(Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio498340_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A value of 0 turns the age check off (see loadPlaylist). Without this extra,
		// onHandleIntent would fall back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
		
	/**
	 * Returns a playlist only when the file loads and is fresh enough. In that case it sets FRESH
	 * and notifies AudioService. Otherwise it sets STALE, NOT_FOUND or ERROR_LOADING, except that
	 * a cancelled load which has not failed leaves the status as it was.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistFile();
		if(playlistLoader == null) {
			return null;
		}
		
		try {
			// The clock is read before loading, so the time spent reading the file does not add to
			// the age.
			long now = System.currentTimeMillis();
			
			playlistLoader.load(this, filename);
			if(playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				if(playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			
			// Example: now 10,000, timestamp 4,000 and max age 5,000 give age 6,000, which is
			// STALE. A timestamp in the future gives a negative age, which is also stale whenever
			// a limit is set.
			final long age = now - playlistLoader.timestamp;
			if((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
				playlist = playlistLoader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} else {
				setStatus(PlaylistStatus.STALE);
			}
		} catch(FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);	
		} catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/*package*/ static final PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("velsazo.insurance.faqoflam.net.Audio498340.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains("STATUS")) {
				// With the key missing the result stays UNKNOWN; otherwise the stored enum name is
				// parsed back.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	public static final String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/*package*/ static final void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, goes straight to the error path below.
		if((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if(playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				
				// Returning here skips the ERROR_SAVING path, which is reached only on bad input
				// or an IOException.
				return;
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences("velsazo.insurance.faqoflam.net.Audio498340.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends whatever status the caller set just before.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {   
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/*package*/ static final Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/*package*/ static final boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/*package*/ static final boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/*package*/ static final boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Unless a save is under way, a loader that is still loading or saving is marked
		// cancelled; an expander that is pending or running is cancelled in every case.
		if(status != PlaylistStatus.SAVING) {
			if((playlistLoader != null) && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
				playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}
		if(playlistExpander != null) {
			if((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L); // 1 day
				
				if((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation takes precedence over a loaded playlist: the error is broadcast
					// and the playlist is not stored.
					if(cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if(playlist != null) {
								Intent myIntent = new Intent();
								myIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								myIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before the broadcast, so receivers that
								// call getCurrentPlaylist see it.
								setCurrentPlaylist(playlist);
								myIntent.putExtra(EXTRA_FILENAME, filename);
								myIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(myIntent);
							}
						} else {
							Intent myIntent = new Intent();
							myIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							myIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status (for example STALE or NOT_FOUND) tells receivers why no
							// playlist was delivered.
							myIntent.putExtra(EXTRA_STATUS, status.name());
							myIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(myIntent);
						}
					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// This local shadows the static field for the rest of the branch.
				final Playlist currentPlaylist = Audio498340_PlaylistManager.getCurrentPlaylist();
				String currentPlaylistId = null;
				
				Playlist expandedPlaylist = null;
				if(currentPlaylist != null) {
					currentPlaylistId = currentPlaylist.id;
					
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else {
						if(currentPlaylist != null) {
							final Resources res = getResources();
							if(res != null) {
								playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
								if(playlistExpander != null) {
									final String[] filenames = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);
									playlistExpander.author = currentPlaylist.author;
									playlistExpander.subtitle = currentPlaylist.subtitle;
									playlistExpander.description = currentPlaylist.description;
									playlistExpander.artwork = currentPlaylist.artwork;
									// The new playlist keeps the current id, name and metadata,
									// with tracks built from the four resource arrays.
									expandedPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancel during expansion overrides any built playlist.
					if((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else {
						if(expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// The order is: AudioService is notified, the current playlist is
							// replaced and broadcast, then the optional save writes the expanded
							// playlist.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if(expandedPlaylist != null) {
								Intent myIntent = new Intent();
								myIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								myIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(expandedPlaylist);
								myIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(myIntent);
							}
							if(saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist currentPlaylist = Audio498340_PlaylistManager.getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
							
				// This saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
 			} else if(ACTION_CANCEL_LOAD_OR_EXPAND.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before IntentService queues the intent, so the cancel
		// reaches work already running. stopSelf leads to onDestroy, which cancels as well. The
		// cancel intent is still queued afterwards and does nothing in onHandleIntent.
		if((intent != null) && ACTION_CANCEL_LOAD_OR_EXPAND.equals(intent.getAction())) {
			cancelled = true;
			if(playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
			if(playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		
		return super.onStartCommand(intent,  flags, startId);
	}
}
