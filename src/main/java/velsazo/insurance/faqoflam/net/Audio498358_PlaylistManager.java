/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Every step records its stage through
 * setStatus. setStatus keeps a volatile copy on the instance and commits the name to private
 * shared preferences, so the static helpers readStatus, isLoading, isSaving and isExpanding can
 * check progress from any ContextWrapper. The most recently loaded or expanded playlist sits in a
 * static field that EXPAND reads and SAVE writes out. CANCEL is acted on in onStartCommand on the
 * calling thread, where it flags the loader or expander the worker may be using.
 */
package velsazo.insurance.faqoflam.net;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio498358_PlaylistManager extends IntentService {
    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty; it is set by a successful LOAD or EXPAND and by setCurrentPlaylist.
     */
    static private Playlist loadedPlaylist;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
     * nothing resets it, so after a CANCEL every later LOAD on this instance ends as
     * CANCELLED_LOADING.
     */
    private volatile boolean cancelled;
    /**
     * Kept in a field, not a local, so that onStartCommand and onDestroy on the main thread can
     * mark the current read or write cancelled.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Mirrors the last value given to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast copy it into their STATUS extra, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio498358_PlaylistManager() {
        super("Audio498358_PlaylistManager");
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept a file of any age, unlike the 86400000 ms
     * default that onHandleIntent uses when this extra is absent; the owner argument becomes the
     * FILENAME extra.
     */
    static Intent createLoadIntent(Context context, String owner) {
        Intent intent = new Intent("velsazo.insurance.faqoflam.net.Audio498358.PlaylistManager.action.LOAD", null,
                context, Audio498358_PlaylistManager.class);
        intent.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.FILENAME", owner);
        intent.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the read neither failed nor was cancelled and the file's
     * timestamp is recent enough; every other outcome returns null. Example: with maxAgeMillis
     * 86400000 and a file stamped 90000000 ms before timeNow, dt exceeds the limit, so the status
     * becomes STALE. A timestamp later than timeNow gives a negative dt and is also STALE.
     */
    private Playlist loadPlaylist(String name, long maxAgeMillis) {
        Playlist ret = null;
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                // Taken before the read, so time spent loading does not count toward the file's
                // age.
                long timeNow = System.currentTimeMillis();
                playlistLoader.load(this, name);
                // A cancelled read sets no status and returns null; a failed one is an ERROR_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long dt = timeNow - playlistLoader.timestamp;
                    // a non-positive maximum age accepts a playlist of any age
                    if ((maxAgeMillis <= 0L) || ((dt >= 0L) && (dt <= maxAgeMillis))) {
                        ret = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist and sends
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(ret);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
                else if (playlistLoader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch(FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // above the general one or a missing file would report ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }

    /**
     * Reads what setStatus last committed, from any instance; UNKNOWN when nothing was stored. A
     * stored name that matches no constant makes valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "velsazo.insurance.faqoflam.net.Audio498358.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS"))
            ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return ret;
    }

    /**
     * Every action and broadcast action this class uses begins with this prefix.
     */
    public static String getActionPrefix() {
        return "velsazo.insurance.faqoflam.net.Audio498358.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Failure has three triggers: a null playlist, a null or empty filename, or an IOException.
     * Each ends as ERROR_SAVING plus an ERROR broadcast carrying the filename. Setting SAVING
     * first also tells onDestroy not to cancel the write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;
        if ((playlist != null) && (filename != null) && (!("".equals(filename)))) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("velsazo.insurance.faqoflam.net.Audio498358.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    error = true;
                    e.printStackTrace();
                }
            }
        } else
            error = true;
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so the new status is on disk before any broadcast that
     * follows it is sent.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences stickyPrefs = getSharedPreferences(
                "velsazo.insurance.faqoflam.net.Audio498358.PlaylistManager", Context.MODE_PRIVATE);
        if (stickyPrefs != null) {
            SharedPreferences.Editor stickyEditor = stickyPrefs.edit();
            if (stickyEditor != null) {
                stickyEditor.putString("STATUS", status.name());
                stickyEditor.commit();
            }
        }
    }

    /**
     * Null filename or playlist id leaves that extra out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("velsazo.insurance.faqoflam.net.Audio498358.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here, and isSaving counts it as saving too.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast happens in onHandleIntent, which only runs after
        // onCreate.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left to finish its write. Otherwise an active load
        // or save is stopped by setting its state to CANCELLED directly.
        if (!(status == PlaylistStatus.SAVING)) {
            if (playlistLoader != null) {
                if (playlistLoader.isLoading() || playlistLoader.isSaving())
                    playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("velsazo.insurance.faqoflam.net.Audio498358.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra(
                        "velsazo.insurance.faqoflam.net.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename != null) && (!("".equals(filename)))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loadPlaylist returns. Any of the three signals makes the
                    // result CANCELLED_LOADING, even when a playlist was read. The third signal
                    // can come from an expander left over from an earlier EXPAND on this instance.
                    if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("velsazo.insurance.faqoflam.net.Audio498358.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("velsazo.insurance.faqoflam.net.Audio498358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // Reached when the FILENAME extra is missing or empty; the ERROR broadcast
                    // then has no filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("velsazo.insurance.faqoflam.net.Audio498358.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist toBeExpanded = getCurrentPlaylist();
                if (toBeExpanded != null) {
                    String playlistId = toBeExpanded.id;
                    // Each ID names a string-array resource that the expander combines into
                    // tracks; a missing extra yields 0.
                    int filesResId = intent.getIntExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.FILENAME");
                    // An empty filename disables the save. A null filename passes this test, so if
                    // the flag is set, savePlaylist receives null and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !("".equals(filename)) &&
                            intent.getBooleanExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expanded = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toBeExpanded.id);
                    }
                    else if (toBeExpanded != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(toBeExpanded.id, toBeExpanded.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.author = toBeExpanded.author;
                                playlistExpander.subtitle = toBeExpanded.subtitle;
                                playlistExpander.description = toBeExpanded.description;
                                playlistExpander.artwork = toBeExpanded.artwork;
                                expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // An expander cancelled by CANCEL or onDestroy takes precedence over any
                    // result it returned.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("velsazo.insurance.faqoflam.net.Audio498358.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the loaded playlist only after AudioService has been told,
                            // but before receivers get PLAYLIST_EXPANDED.
                            loadedPlaylist = expanded;
                            broadcastIntent.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Runs on the same worker thread after the EXPANDED broadcast, so the
                        // status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(expanded, filename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // No current playlist exists, so the error carries neither filename nor
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            // Only one branch can match, because an action equal to SAVE differs from LOAD and
            // EXPAND.
            if ("velsazo.insurance.faqoflam.net.Audio498358.PlaylistManager.action.SAVE".equals(action)) {
                // A null current playlist still reaches savePlaylist, which turns it into
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        getCurrentPlaylist(),
                        intent.getStringExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.FILENAME"));
            }
            else if ("velsazo.insurance.faqoflam.net.Audio498358.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so it can reach
            // a load or expansion that is already running on the worker. The CANCEL intent is
            // still passed to super and queued, and onHandleIntent ignores it.
            if ("velsazo.insurance.faqoflam.net.Audio498358.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
