package velsazo.insurance.faqoflam.net;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs each request on one worker thread, one at a time. The status is also written to shared
 * preferences, so the static isLoading, isSaving and isExpanding can read it from other components
 * without a reference to this service.
 */
public class Audio498352_PlaylistManager extends IntentService {
    
    /**
     * action to load a playlist from the file system and broadcast the results
     * <p />handled by {@link #onHandleIntent(Intent intent)}
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /**
     * name of the playlist file
     * <p />passed to {@link #ACTION_LOAD}, {@link #ACTION_EXPAND} and {@link #ACTION_SAVE}
     */
    private static final String EXTRA_FILENAME = "velsazo.insurance.faqoflam.net.PlaylistManager.extra.FILENAME";
    /**
     * count of milliseconds that must <strong>NOT</strong> have elapsed since the playlist was <strong>last modified
     * </strong> for it to be accepted by {@link #ACTION_LOAD}
     * <p/>
     * <p>passed to {@link #ACTION_LOAD}; will be assigned the {@link #MAX_AGE_MILLISECS_DEFAULT} default value if absent;
     * a value <= 0 accepts a playlist of any age</p>
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "velsazo.insurance.faqoflam.net.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * default value for {@link #EXTRA_MAX_AGE_MILLISECS} if it is not supplied to {@link #ACTION_LOAD}
     * <p/>
     * <p>a {@link Number} of milliseconds</p>
     */
    private static final long MAX_AGE_MILLISECS_DEFAULT = (1000L * 60L * 60L * 24L); // declare "stale" if older than 24
                                                                                     // hours
    /**
     * broadcast that a playlist was loaded from the file system
     * <p />exposes extras {@link #EXTRA_FILENAME} and {@link #EXTRA_PLAYLIST_ID}
     */
    static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * broadcast extra that contains the {@link Playlist#id} String of the playlist
     */
    static final String EXTRA_PLAYLIST_ID = "velsazo.insurance.faqoflam.net.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * broadcast that a playlist did not load from a file on the file system
     * <p />exposes extras {@link #EXTRA_STATUS} and {@link #EXTRA_FILENAME} that contains the file name of the playlist
     * that did not successfully load
     */
    static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * action to save the current playlist to the file system
     * <p />handled by {@link #onHandleIntent(Intent)}
     * <p />requires {@link #EXTRA_FILENAME}
     */
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    /** broadcast that the playlist data has been saved to the file system
     * <p />exposes extra {@link #EXTRA_FILENAME}
     */
    static final String ACTION_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    
    /** broadcast expand action has completed and thus the playlist is now expanded with its related data in memory
     */
    static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    
    /** action to expand the playlist with its related data in memory
     * <p />handled by {@link #onHandleIntent(Intent)} and broadcasts {@link #ACTION_PLAYLIST_EXPANDED} on success
     */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    
    /** broadcast a playlist operation that either errored or was cancelled 
     * <p />exposes extra {@link #EXTRA_STATUS} and extras {@link #EXTRA_FILENAME} and {@link #EXTRA_PLAYLIST_ID}
     * which are present only if their corresponding referent is known
     */
    static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
    
    /**
     * action stops a running playlist operation
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    
    /**
     * Ids of string-array resources read by ACTION_EXPAND. Each defaults to 0 when absent, and all
     * four arrays are always looked up, so a caller must supply all four.
     */
    private static final String EXTRA_PLAYLIST_FILES_RES_ID =
            "velsazo.insurance.faqoflam.net.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PLAYLIST_TITLES_RES_ID =
            "velsazo.insurance.faqoflam.net.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID =
            "velsazo.insurance.faqoflam.net.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID =
            "velsazo.insurance.faqoflam.net.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * whether the expanded playlist is to be saved to {@link #EXTRA_FILENAME} afterwards
     * <p />passed to {@link #ACTION_EXPAND}
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "velsazo.insurance.faqoflam.net.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * broadcast status for an error or cancellation operation
     * <p />exposed in extras of {@link #ACTION_ERROR} broadcasts whenever a playlist operation experiences an error or
     * cancellation
     */
    static final String EXTRA_STATUS = "velsazo.insurance.faqoflam.net.PlaylistManager.extra.STATUS";

    /**
     * name of the shared preferences in the app for storing the current status of playlist operations
     */
    private static final String PREFS_NAME = "velsazo.insurance.faqoflam.net.Audio498352.PlaylistManager";

    /**
     * key to store the status of the playlist operation in the shared preferences with the value being a
     * {@link PlaylistStatus#name()}
     */
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * a playlist currently loaded into memory
     */
    private static Playlist currentPlaylist;
    /**
     * Set in onCreate; every broadcast from this service goes through it, so nothing may broadcast
     * before onCreate.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark this object
     * cancelled while the worker thread is using it.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    /**
     * status of the playlist operations
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a cancel request and never cleared, so once it is set every later request
     * handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Volatile for the same reason as playlistLoader: a cancel arrives on the main thread while
     * the worker is building.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;


    /**
     * playlist manager constructor
     */
    public Audio498352_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Audio498352_PlaylistManager");
    }

    /**
     * return a new intent for an action to load a playlist with the supplied parameters
     *
     * @param context to define the application context for the intent
     * @param filename name of the playlist file to load
     * @return new intent for an action to load a playlist of any age; it contains the extras
     *         {@link #EXTRA_FILENAME} and {@link #EXTRA_MAX_AGE_MILLISECS}
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent ret = new Intent(ACTION_LOAD, null, context, Audio498352_PlaylistManager.class);
        ret.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the age check, so this intent accepts a playlist of any age;
        // leaving the extra out would apply the 24 hour default instead.
        ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return ret;
    }

    /**
     * load the playlist from the specified file
     *
     * @param filename name of the playlist file to be loaded
     * @param maxAgeMillis count of milliseconds that must not have elapsed since the playlist was last modified
     *            in order to accept the playlist, or a value <= 0 to allow any playlist to be loaded and
     *            returned
     * @return playlist loaded from the file or null if it could not be loaded (will set {@link #status} to
     *         {@link PlaylistStatus#NOT_FOUND} or {@link PlaylistStatus#ERROR_LOADING} if it could not be loaded or
     *         {@link PlaylistStatus#STALE} if it is older than <var>maxAgeMillis</var> milliseconds old
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                // The time is taken before the load, so the time spent reading the file does not
                // count toward the playlist's age.
                final long timeNowMillis = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A failed read is an ERROR_LOADING. A cancelled one returns without setting a
                // status, and the caller's cancellation check decides what is reported.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Example: with a 24 hour limit (86,400,000 ms), a file modified 2 hours ago has
                // an age of 7,200,000 and is accepted. A negative age, meaning the file is dated
                // in the future, is rejected unless maxAgeMillis <= 0.
                final long ageMillis = (timeNowMillis - playlistLoader.timestamp);
                if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
                    final Playlist ret = playlistLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before the caller stores the playlist and broadcasts.
                    AudioService.onPlaylistLoaded(ret);
                    return ret;
                }
                setStatus(PlaylistStatus.STALE);
                return null;
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * return the known status of the playlist items
     * @param context application context to use for shared preferences
     * @return known status of the playlist items or {@link PlaylistStatus#UNKNOWN} if none is stored
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = 
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(PREF_KEY_STATUS)) {
            // The stored string must match a PlaylistStatus constant name; setStatus only ever
            // writes name().
            ret = PlaylistStatus.valueOf(preferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    /**
     * return a prefix to all actions in this class
     *
     * @return prefix to all actions in this class
     */
    public static String getActionPrefix() {
        // Returns a literal, so the static action constants above can call this during class
        // initialization whatever their order.
        return "velsazo.insurance.faqoflam.net.Audio498352.PlaylistManager.";
    }

    /**
     * set current loaded playlist
     * 
     * @param playlist current loaded playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        Audio498352_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * save the supplied playlist to the specified filename
     * 
     * @param currentPlaylist playlist to save to the file system
     * @param filename name of the file to write
     */
    private void savePlaylist(final Playlist currentPlaylist, final String filename) {
        // Null or empty input broadcasts ERROR_SAVING with the filename as given, which may be
        // null.
        if ((currentPlaylist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the field so a cancel or onDestroy can mark the save as cancelled.
        playlistLoader = new Playlist.PlaylistFile(currentPlaylist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            // Broadcast only after save returns without throwing.
            localBroadcastManager.sendBroadcast(intent);
        } catch (final IOException ioException) {
            ioException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * set the playlist status
     * @param status new playlist status
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences settings = getSharedPreferences(Audio498352_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor edit = settings.edit();
            if (edit != null) {
                edit.putString(PREF_KEY_STATUS, status.name());
                // commit writes synchronously, so a status read from another thread after this
                // returns sees the new value.
                edit.commit();
            }
        }
    }

    /**
     * broadcast an error
     * @param filename name of the file that failed to save or load or null if that is irrelevant
     * @param playlistId ID of the playlist that failed or null if that is irrelevant
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the current status, so setStatus must be called before broadcastError.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * get the current playlist
     *
     * @return current playlist loaded
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * determine if the playlist is currently being expanded with its data into memory
     *
     * @param context Android context to use to get the current status from
     * @return true if the playlist is currently being expanded with its data into memory
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * determine if the playlist is currently being loaded from the file system or expanded
     *
     * @param context application context to use for retrieving the preferences
     * @return true if the playlist is currently being loaded or expanded
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * determine if the playlist is currently being saved to the file system or expanded
     *
     * @param context application context to use for retrieving the preferences
     * @return true if the playlist is currently being saved or expanded
     */
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A file operation is not marked cancelled while the status is SAVING, but a running or
        // pending expander is cancelled regardless.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
                    playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        boolean loadedPlaylist = false;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Set before the filename is checked, so isLoading reports true for the whole request.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The 24 hour default applies only when the extra is absent; createLoadIntent always
            // sets 0.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);
            if ((filename == null) || ("".equals(filename))) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            loadedPlaylist = (playlist != null);
            // Checked after the load, so a cancel overrides a successful load: no PLAYLIST_LOADED
            // is sent and the playlist is not stored.
            if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            if (loadedPlaylist && playlist != null) {
                final Intent payload = new Intent();
                payload.setAction(ACTION_PLAYLIST_LOADED);
                payload.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast, so receivers can call getCurrentPlaylist and get
                // this playlist.
                Audio498352_PlaylistManager.currentPlaylist = playlist;
                payload.putExtra(EXTRA_FILENAME, filename);
                payload.putExtra(Audio498352_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                localBroadcastManager.sendBroadcast(payload);
            } else {
                final Intent payload = new Intent();
                payload.setAction(ACTION_PLAYLIST_NOT_LOADED);
                payload.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries NOT_FOUND, STALE or ERROR_LOADING.
                payload.putExtra(EXTRA_STATUS, status.name());
                payload.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(payload);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The static field is read once, so the rest of this branch works on a single playlist
            // even if setCurrentPlaylist runs meanwhile.
            final Playlist currentPlaylist = Audio498352_PlaylistManager.currentPlaylist;
            if (currentPlaylist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            final String id = currentPlaylist.id;
            final int filesResId = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RES_ID, 0);
            final int descResId = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns off saving. A null filename does not, and savePlaylist then
            // reports ERROR_SAVING.
            final boolean save = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            Playlist playlist = null;
            if (cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, id);
            } else if (currentPlaylist != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                    if (playlistExpander != null) {
                        final String[] playlistFiles = resources.getStringArray(filesResId);
                        final String[] playlistTitles = resources.getStringArray(titlesResId);
                        final String[] playlistDescs = resources.getStringArray(descResId);
                        final String[] playlistTrackTypes = resources.getStringArray(trackTypesResId);
                        // The playlist's existing data is copied into the expander before the
                        // resource arrays are merged in by withResources.
                        playlistExpander.author = currentPlaylist.author;
                        playlistExpander.subtitle = currentPlaylist.subtitle;
                        playlistExpander.description = currentPlaylist.description;
                        playlistExpander.artwork = currentPlaylist.artwork;
                        playlist = playlistExpander.addTracks(playlistFiles, playlistTitles, playlistDescs, playlistTrackTypes).build();
                    }
                }
            }
            // Checked after build, so a cancel during building discards the result.
            if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, id);
                return;
            }
            if (playlist != null) {
                this.setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    final Intent payload = new Intent();
                    payload.setAction(ACTION_PLAYLIST_EXPANDED);
                    payload.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast, so receivers see the expanded playlist.
                    Audio498352_PlaylistManager.currentPlaylist = playlist;
                    payload.putExtra(Audio498352_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(payload);
                }
                if (save) {
                    // Runs after the EXPANDED broadcast; savePlaylist then moves the status
                    // through SAVING to SAVED or ERROR_SAVING.
                    savePlaylist(playlist, filename);
                }
            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, id);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist is currently stored in the static field.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here, on the main thread, because IntentService queues intents; a cancel
            // waiting in the queue would only reach onHandleIntent after the running operation had
            // finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stops the service, and onDestroy then repeats the cancellation on the loader and
                // the expander.
                stopSelf();
            }
        }
        // The cancel intent is still queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
