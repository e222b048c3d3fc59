/*
 * Shows one audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService and caching through a bound
 * AudioCacheService. The playlist is built straight from resource arrays, or, when expandable, is
 * loaded or expanded by Audio498352_PlaylistManager, whose results come back as local broadcasts
 * handled by PlaylistManagerReceiver. Playback state returns through AudioServiceReceiver
 * broadcasts and a one-second progressUpdater posted on the seek bar. Shuffle and repeat modes are
 * kept in shared preferences and copied into both the local playlist and the service's playlist.
 * onStart binds and registers receivers, while onStop saves, cancels the cache sync, unbinds and
 * unregisters, so service-dependent code checks audioService and cacheService for null.
 */
package velsazo.insurance.faqoflam.net;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import velsazo.insurance.faqoflam.net.AudioService.PlaybackState;
import velsazo.insurance.faqoflam.net.CacheItem.CacheState;
import velsazo.insurance.faqoflam.net.Playlist.AdvanceReason;
import velsazo.insurance.faqoflam.net.Playlist.PlaylistBuilder;
import velsazo.insurance.faqoflam.net.Playlist.PlaylistSource;
import velsazo.insurance.faqoflam.net.Playlist.RepeatMode;
import velsazo.insurance.faqoflam.net.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio498352 extends AndromoActivity
        implements
            View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuCreator
{
        
    private static boolean enabled = true;

    /**
     * One ActivityHelper is shared by every instance of this activity; in this class it is
     * consulted only by isParentReachable.
     */
    private static ActivityHelper helper;
    
    static {
        helper = new ActivityHelper();
    }

    /**
     * Lowercases the fixed type word and appends the suffix, so the result is "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

            
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
        
    }


    /**
     * Registered in onStart for the state, position, now-playing text, track and error actions and
     * unregistered in onStop, so it only updates the screen while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            int positionInt;
            String errorMessage;
            String stateString;
            PlaybackState state;
            String text;

            action = intent.getAction();
            // A broadcast about some other playlist is dropped here, so this screen's buttons and
            // seek bar never mirror another list's playback.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("velsazo.insurance.faqoflam.net.broadcast.STATE_CHANGED".equals(action)) {
                stateString = intent.getStringExtra("velsazo.insurance.faqoflam.net.extra.STATE");
                intent.getIntExtra("velsazo.insurance.faqoflam.net.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws if the extra is missing or names no PlaybackState constant,
                // so the sender must put an exact constant name in the STATE extra.
                state = PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing: the new track's text is shown, the pause button appears, and the
                    // position display is reset to zero before any duration is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so a Stopped broadcast that arrives after a
                        // restart looks the view up again before resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        // The title is blanked only when it shows something other than the
                        // no-track text, so a "no track" message is left in place.
                        if (statusText != null && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi re-reads duration and position from the service and
                        // starts the one-second progress loop, which the Playing state needs.
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        // While paused, the blinker toggles the current-time view on and off;
                        // every other state calls stopBlink, which makes the view visible again.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row's play indicator follows
                // the service; recyclerView is set in onCreate, before any receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("velsazo.insurance.faqoflam.net.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the seek bar's max, which
                    // refreshPlaybackUi sets from getDuration, and TimeFormat turns it into the
                    // m:ss text.
                    positionInt = intent.getIntExtra("velsazo.insurance.faqoflam.net.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(positionInt);
                    setCurrentTime(TimeFormat.format(positionInt));
                }
            } else if ("velsazo.insurance.faqoflam.net.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                text = intent.getStringExtra("velsazo.insurance.faqoflam.net.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no-track string; non-empty text from a stopped
                // service is blanked when the title shows something other than no-track, matching
                // what the Stopped case does.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                    if (statusText != null && (!statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("velsazo.insurance.faqoflam.net.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("velsazo.insurance.faqoflam.net.broadcast.ERROR".equals(action)) {
                errorMessage = intent.getStringExtra("velsazo.insurance.faqoflam.net.extra.ERROR_MESSAGE");
                // Only a non-null message replaces the title, so an error broadcast without one
                // leaves the current title.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }


    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();
            if ("velsazo.insurance.faqoflam.net.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("velsazo.insurance.faqoflam.net.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }


    /**
     * Receives the playlist manager's results; the manager hands the playlist over through its
     * static getCurrentPlaylist rather than in the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            PlaylistStatus playlistStatus;
            RepeatMode repeatMode;
            ShuffleMode shuffleMode;
            String status;
            boolean isServiceRunning;
            Playlist loadedPlaylist;

            action = intent.getAction();
            if ("velsazo.insurance.faqoflam.net.Audio498352.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so the comparison uses the old list: true
                // when the service has no playlist yet or is on this same list.
                isServiceRunning = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes come from preferences first, so the loaded list takes the user's saved
                // shuffle and repeat settings rather than whatever the saved file held.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedPlaylist = Audio498352_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current index and player state
                    // over to the new object; refreshAdapter then binds the rows to it.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // After a load, the playlist is written back at once: savePlaylist sets the
                    // manager's static playlist and starts a SAVE request.
                    savePlaylist();
                    // A service that was idle or on this list gets the freshly loaded object, with
                    // resume position reset so playback does not resume mid-track on it.
                    if (isServiceRunning) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlaybackUi();
                    // refreshPlaybackUi never starts the blinker, so a paused session on this list
                    // restarts it here.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("velsazo.insurance.faqoflam.net.Audio498352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be used, so the playlist is rebuilt from resources; the
                // result comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("velsazo.insurance.faqoflam.net.Audio498352.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED without the save, because expandPlaylist
                // already asks the manager to save after expanding, and without the blink restart.
                isServiceRunning = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedPlaylist = Audio498352_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isServiceRunning) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The refresh spinner started by expandPlaylist is collapsed whether or not a
                // playlist came back.
                stopRefreshAnimation();
            } else if ("velsazo.insurance.faqoflam.net.Audio498352.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("velsazo.insurance.faqoflam.net.Audio498352.PlaylistManager.broadcast.ERROR".equals(action)) {
                status = intent.getStringExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant; of
                    // the error cases, only an expansion failure changes the screen, by stopping
                    // the spinner.
                    playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and with the service's
     * playback state, off the UI thread. The activity field must be set before execute, as
     * cacheConnection does. The Boolean result says whether any record changed, which
     * onPostExecute uses to redraw rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio498352 activity;
        
        @Override
        protected final Object doInBackground(Object[] block) {
            int i;
            int len;
            String key;
            CacheItem cachedItem;
            boolean isCacheAvailable;
            boolean isDownloadAllowed;
            AudioItem current;
            boolean isPlayingSameList;
            AudioItem item;
            CacheState cacheState;
            boolean updated;
            boolean onCurrentItem;
            CacheState newState;

            // The activity's fields are read from the background thread; the loop below reads
            // activity.playlist directly, not this local.
            Playlist currentPlaylist = activity.playlist;
            updated = false;
            // Reconciliation needs both a playlist and a connected cache service.
            if (currentPlaylist != null && activity.cacheService != null) {
                isCacheAvailable = CacheSettings.isCacheEnabled();
                isDownloadAllowed = CacheSettings.isDownloadAllowed();
                if (activity.audioService != null) {
                    // With the service on another list, current becomes AudioItem.empty(), and
                    // every per-item playback check below also requires isPlayingSameList.
                    isPlayingSameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (isPlayingSameList) {
                        current = activity.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }
                    len = activity.playlist.size();
                    updated = false;
                    // isCancelled is checked before each item, so the cancel in onStop ends the
                    // loop early.
                    for (i = 0; i < len && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            key = item.uri;
                            onCurrentItem = item.matchesTrack(current);
                            // Only items with a record in the cache are reconciled; others are
                            // skipped except for the current-item update further down.
                            if (activity.cacheService.isDownloaded(key)) {
                                cachedItem = activity.cacheService.getItem(key);
                                // A record marked stored is unmarked when caching is disabled or
                                // its file is no longer on disk.
                                if (cachedItem.stored) {
                                    if (!(isCacheAvailable && activity.isCachedFileOnDisk(cachedItem.fileName))) {
                                        activity.cacheService.setItemStored(key, false);
                                        updated = true;
                                    }
                                } else if (cachedItem.state == CacheState.DOWNLOADED) {
                                    if (isCacheAvailable && activity.isCachedFileOnDisk(cachedItem.fileName)) {
                                        activity.cacheService.setItemStored(key, true);
                                    } else {
                                        activity.cacheService.setItemStatus(key, CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                // The state is taken from the record fetched above, after any
                                // store or status change made in the steps just before.
                                cacheState = cachedItem.state;
                                // A queued item starts downloading only when downloads are allowed
                                // and the item is cacheable and not a live stream.
                                if (isDownloadAllowed && cacheState == CacheState.QUEUED) {
                                    if ((item.isCacheable()) && (!item.type.isLive())) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if (((cacheState == CacheState.PLAYING) || (cacheState == CacheState.STREAMING))
                                        && (!isPlayingSameList || !onCurrentItem)) {
                                    activity.cacheService.setItemStatus(key, CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state the record is
                            // left as it is.
                            if (isPlayingSameList && onCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheState.STREAMING;
                                    } else {
                                        newState = CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(key, newState);
                                updated = true;
                            }
                        }
                    }
                } else {
                    len = activity.playlist.size();
                    updated = false;
                    for (i = 0; i < len && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            key = item.uri;
                            if (activity.cacheService.isDownloaded(key)) {
                                cachedItem = activity.cacheService.getItem(key);
                                if (cachedItem.stored) {
                                    if (isCacheAvailable && activity.isCachedFileOnDisk(cachedItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemStored(key, false);
                                } else {
                                    if (cachedItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isCacheAvailable && activity.isCachedFileOnDisk(cachedItem.fileName)) {
                                        activity.cacheService.setItemStored(key, true);
                                    } else {
                                        activity.cacheService.setItemStatus(key, CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The result is boxed because this raw AsyncTask passes results as Object.
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated;
            RecyclerView.Adapter adapter;

            updated = (Boolean) result;
            if ((!isCancelled()) && updated) {
                if (activity.recyclerView != null) {
                    adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    /**
     * Last toolbar color given to onToolbarSwatchReady, used as the music controls' background.
     */
    private int toolbarColor;

    /**
     * Copy of the title text, so code can compare it with the no-track string without reading the
     * view; it is also saved and restored across recreation.
     */
    private String statusText;

    /**
     * Taken from the binder in audioConnection; null until the first connection and again after
     * onDestroy.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioReceiver;

    /**
     * Taken from the binder in cacheConnection; isCachedFileOnDisk and the cache menu actions fall
     * back when it is null.
     */
    private AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * A new task is created on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated in onCreateDialog, filled in onPrepareDialog, and read for its scroll position in
     * onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Contents of the track info dialog, set by showTrackInfo and saved in onSaveInstanceState so
     * a recreated activity can show the same dialog again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched; it is saved as "GettingTrackInfo", and a restored value
     * makes onCreate treat track info as requested.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch, cancelled when the loading dialog is cancelled and in onDestroy.
     */
    TrackInfoLoader infoTask;
    /**
     * Compared with a live item's uri by isNewHtml to decide whether to fetch stream metadata;
     * volatile makes a write from any thread visible to the UI thread.
     */
    volatile String lastBadHtml;

    boolean showingTrackInfo;
    /**
     * -1 until onCreate resolves it through ThemeResolver; the share paths use its resolved name
     * as fallback text.
     */
    int sourceId = -1;

    /**
     * Pending ringtone, notification or alarm request code and track index, carried across the
     * permission dialogs and the system settings screen; -1 means nothing is pending.
     */
    private int permissionRequest = -1;
    private int permissionTrack = -1;

    private boolean cacheBound;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Whether the resource playlist has to be expanded by the manager; it decides between loading
     * and direct building in onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true once the service connects or the adapter is refreshed, track 0 is played; onCreate
     * sets it to false.
     */
    private boolean needsRefresh;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action of the options menu; null before the menu is created and when the menu has no
     * refresh entry.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set when a refresh spinner is requested before the menu exists, so onCreateOptionsMenu can
     * start it later; saved across recreation.
     */
    private boolean progressRunning;

    /**
     * Whether the options menu keeps its refresh entry; set when the playlist is expandable.
     */
    private boolean refreshPending;

    /**
     * One Toast is reused, so a new message replaces the text of the one showing instead of
     * queuing another.
     */
    private Toast toast = null;

    /**
     * Color for the transport buttons and time texts; replaced in applyThemeColors.
     */
    private int accentColor = 0xDFFFFFFF;

    /**
     * Color for the shuffle and repeat indicators when off; applyThemeColors sets it to a dimmed
     * form of accentColor when the toolbar theme is available.
     */
    private int iconColor = 0xDFFFFFFF;

    private boolean serviceBound = false;

    /**
     * Set before bindService so a second onStart, or a playTrack call, does not bind again while
     * the first connection is still pending.
     */
    private boolean bindRequested = false;

    /**
     * Feature switches read when building the row context menu and when handling its selections.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    /**
     * Whether the share action appears in the options menu; when false the entry is removed.
     */
    private boolean shareVisible = true;

    /**
     * Flipped on each blinker tick so the current-time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so runnables posted to it run on the UI thread even when
     * showTrackInfo is called from elsewhere.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; consumed once
     * by the service connection or refreshAdapter, which then reset it to -1.
     */
    private int autoPlayTrack = -1;
    

    /**
     * This screen's playlist; after the service connects it may be the very object the service
     * holds.
     */
    private Playlist playlist;

    private AudioCacheApi serviceHolder;
    
    private ServiceConnection audioConnection;

    private ServiceConnection cacheConnection;
    
    /**
     * Drives the pause blink of the current-time view; created in onCreate.
     */
    private BlinkTimer blinker;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Reposts itself every 1000 ms on the seek bar while the service is playing.
     */
    private Runnable progressUpdater;

    /**
     * True only when the service is connected, a local playlist exists and Playlist.isSamePlaylist
     * matches it with the service's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isThisPlaylist;
        
        isThisPlaylist = false;
        if ((audioService != null) && (playlist != null) && 
                (playlist.isSamePlaylist(audioService.getPlaylist()))) {
            isThisPlaylist = true;
        }
        return isThisPlaylist;
    }

    /**
     * A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE returns false,
     * which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean isPhoneCapable() {
        TelephonyManager manager;
        
        manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * With the menu item present the action view is expanded at once; otherwise progressRunning
     * remembers the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * Seeds the manager with an empty playlist carrying the name, modes and id, then asks it to
     * fill that list from the four resource arrays and save it to the JSON file. The result
     * arrives as PLAYLIST_EXPANDED or ERROR, and either stops the spinner started at the end.
     */
    private void expandPlaylist() {
        Intent intent;
        PlaylistBuilder builder;
        
        intent = new Intent("velsazo.insurance.faqoflam.net.Audio498352.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio498352_PlaylistManager.class);
        builder = new PlaylistBuilder(this);
        builder.name = "Audio498352/playlist_934642_714959_498352";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The class name serves as the id, as for the resource-built playlist in onCreate.
        builder.id = this.getClass().getName();
        Audio498352_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio498352_track_files);
        intent.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio498352_track_titles);
        intent.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio498352_track_descriptions);
        intent.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio498352_track_types);
        intent.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.FILENAME", "Audio498352_playlist.json");
        intent.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }
    
    /**
     * From API 23 writing system settings needs the user's grant through Settings.System.canWrite;
     * older releases need no grant.
     */
    private boolean canWriteSettings() {
        boolean write;
        
        write = false;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                write = true;
            }
        } else {
            write = true;
        }
        return write;
    }
    
    /**
     * Second step of the ringtone flow, after write-settings access. It records the request, then
     * either shows a rationale dialog, asks for storage permission directly, or, when storage is
     * already granted, maps the request code to a RingtoneManager type and sets it. For example,
     * request 2 becomes TYPE_NOTIFICATION. The pending fields are cleared once the work is done or
     * declined.
     */
    private void requestStoragePermission(int requestType, int trackIndex) {
        String message;
        int ringtoneType;

        permissionRequest = requestType;
        permissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The code passed is the permissionRequest recorded on entry,
                                // which onRequestPermissionsResult maps back to a ringtone type.
                                ActivityCompat.requestPermissions(
                                        Audio498352.this, new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    }, permissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining, or any other button, drops the pending request so a
                                // later result cannot act on it.
                                permissionRequest = -1;
                                permissionTrack = -1;
                                break;
                        }
                    }
                    
                }, new DialogInterface.OnCancelListener() {
                    
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequest = -1;
                        permissionTrack = -1;
                    }
                    
                });
            } else {
                // Without a rationale the system dialog is shown directly, with the request type
                // as the request code.
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, requestType);
            }
        } else {
            ringtoneType = -1;
            switch (requestType) {
                case PERMISSION_RINGTONE_REQUEST:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    break;
                case PERMISSION_NOTIFICATION_SOUND_REQUEST:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    break;
                case PERMISSION_ALARM_SOUND_REQUEST:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    break;
            }
            // Codes outside the three known types do nothing, but the pending fields are still
            // cleared.
            if (ringtoneType != -1) {
                setRingtone(trackIndex, ringtoneType);
            }
            permissionRequest = -1;
            permissionTrack = -1;
        }
    }

    /**
     * Reads the stored name with SEQUENTIAL as the default; valueOf throws if the stored text
     * names no ShuffleMode. The playlist, service and SEQUENTIAL fallbacks are reached only when
     * getPrefs returns null.
     */
    private ShuffleMode getShuffleMode() {
        SharedPreferences prefs;
        String shuffleString;
        ShuffleMode shuffleMode;
        
        prefs = getPrefs();
        shuffleMode = null;
        if (prefs != null) {
            shuffleString = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(shuffleString);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same scheme as getShuffleMode under "REPEAT_MODE", with OFF as the default and the final
     * fallback.
     */
    private RepeatMode getRepeatMode() {
        SharedPreferences prefs;
        String repeatString;
        RepeatMode repeatMode;
        
        prefs = getPrefs();
        repeatMode = null;
        if (prefs != null) {
            repeatString = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatString);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private SharedPreferences getPrefs() {
        SharedPreferences prefs;
        
        // Both mode keys live in this file, kept apart from the getPreferences file that holds the
        // scroll and track state.
        prefs = getSharedPreferences("velsazo.insurance.faqoflam.net.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the dim icon color, SHUFFLE tints the current drawable
     * with the accent color, and any other value resets to the plain dimmed icon.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleView;
        int color;

        shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK are tinted with the accent color, ONE_TRACK with its own icon; OFF
     * and any other value use the plain icon in the dim color.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatView;

        repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, reordering each on
     * SHUFFLE. When the service's list is equal to the local one it is not shuffled a second time.
     * The new mode is then persisted and the optional message shown.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String messageString) {
        Playlist servicePlaylist;
        
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.equals(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        // the rows show the reordered playlist
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        updateShuffleIndicator(shuffleMode);

        // commit writes synchronously, so getShuffleMode reads the new value at once.
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor;
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((messageString != null) && (messageString.length() > 0)) {
            showToast(messageString);
        }
    }

    /**
     * Pushes the mode to the service through its setter and to the local playlist, then persists
     * it under "REPEAT_MODE" and shows the optional message.
     */
    private void setRepeatMode(RepeatMode repeatMode, String messageString) {
        SharedPreferences.Editor editor;
        SharedPreferences prefs;
        
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        prefs = getPrefs();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((messageString != null) && (messageString.length() > 0)) {
            showToast(messageString);
        }
    }

    /**
     * The manager saves whatever its static current playlist holds, so setCurrentPlaylist must run
     * before the SAVE request starts.
     */
    private void savePlaylist() {
        Intent intent;
        
        intent = new Intent(
                "velsazo.insurance.faqoflam.net.Audio498352.PlaylistManager.action.SAVE", null,
                this, Audio498352_PlaylistManager.class);
        intent.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.FILENAME", "Audio498352_playlist.json");
        Audio498352_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The pause button shows only when the caller says playback is on and the service is on this
     * playlist; in every other case the play button shows. Both views are looked up lazily on
     * first use.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean isThisPlaylist;
        
        isThisPlaylist = false;
        if (isPlaying && isPlayingThisPlaylist()) {
            isThisPlaylist = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON file, passing the maximum age in milliseconds; the
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent;
        
        intent = new Intent(
                "velsazo.insurance.faqoflam.net.Audio498352.PlaylistManager.action.LOAD", null, 
                this, Audio498352_PlaylistManager.class);
        intent.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.FILENAME", "Audio498352_playlist.json");
        intent.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    private void showToast(String toastString) {
        // Null or empty text shows nothing.
        if ((toastString != null) && (toastString.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastString);
                toast.show();
            }
        }
    }

    private boolean isNewHtml(String html) {
        // True for any non-null value that differs from lastBadHtml, including when lastBadHtml is
        // null.
        return html != null && !html.equals(lastBadHtml);
    }

    private boolean isCachedFileOnDisk(String fileName) {
        // Needs a connected cache service and a non-empty name; the path comes from the service's
        // getFilePath and is checked on disk.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Stores the fetched track info and opens the info dialog. It clears the running task and
     * pending item first and posts the dialog work to the UI thread through handler. With
     * non-empty stream info, the song title is added to the item title after a blank line and the
     * listener statistics become the stream section; otherwise only the item title and description
     * are used.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                
                @Override
                public void run() {
                    removeDialog(DIALOG_LOADING_TRACK_INFO);
                    String shoutcastString;
                    // The check compares by reference against ShoutcastInfo.empty().
                    if ((info != null) && (info != ShoutcastInfo.empty())) {
                        String lineSep = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                item.title + lineSep + lineSep + info.getSongTitle()
                                : item.title;
                        shoutcastString =
                                    getString(info.status != 0 ? 
                                            R.string.metadata_status_online :
                                                R.string.metadata_status_offline) + lineSep +
                                    getString(R.string.metadata_current_listeners,
                                                info.currentListeners, info.uniqueListeners) + lineSep +
                                    getString(R.string.metadata_peak_listeners,
                                                info.peakListeners) + lineSep +
                                    getString(R.string.metadata_max_listeners,
                                                info.maxListeners) + lineSep +
                                    getString(R.string.metadata_bitrate,
                                                info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastString = "";
                    }

                    trackInfoShoutcast = shoutcastString;
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info starts scrolled to the top, unlike a dialog restored from saved
                    // state.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Gives the service a new playlist object while keeping its place. When the service holds a
     * different object for the same list, the index is taken from the service's list if that slot
     * still holds the service's current item; otherwise the new list is searched by item, then by
     * uri. For example, no current index while playing uri U, found at slot 5, selects 5. A
     * service on a different list is left untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        int index;
        
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // The inequality is tested against the playlist field; both callers assign
                // newPlaylist to that field first.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found in the new list, -1, fails isValidIndex and leaves the
                    // new list's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // A service with no playlist at all also reaches this point and is given the new list
            // directly.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Saves the first fully visible row under "listIndex" in the activity's own preferences, plus
     * the playlist's player state and current index. With no fully visible row, NO_POSITION, row 0
     * is saved; refreshAdapter scrolls back to it.
     */
    private void savePlaylistState() {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        int lastVisible;

        if (layoutManager != null) {
            lastVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastVisible == RecyclerView.NO_POSITION) {
                lastVisible = 0;
            }
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", lastVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
         
                    editor.commit();
                }
            }
        }
    }
   
    /**
     * Rebuilds the playback controls from the service. With the service on this playlist the seek
     * bar is enabled, its max, progress, times and title are set once the service is prepared, a
     * seek listener is installed and the progress loop is started while playing. Otherwise
     * everything is reset to the no-track state.
     */
    private void refreshPlaybackUi() {
        String text;
        int currentTime;
        int trackLength;

        // The seek bar is looked up on every call because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when no title is known or it
                    // shows no-track, so a displayed error or blank title stays.
                    if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        text = audioService.getNowPlayingText();
                        setTrackTitle(text);
                    }
                    currentTime = audioService.getCurrentPosition();
                    // -1 from the service means no position, shown as 0 and "0:00"; the same
                    // mapping applies to a -1 duration below.
                    if (currentTime == -1) {
                        seekBar.setProgress(0);
                        text = "0:00";
                    } else {
                        seekBar.setProgress(currentTime);
                        text = TimeFormat.format(currentTime);
                    }
                    setCurrentTime(text);
                    trackLength = audioService.getDuration();
                    if (trackLength == -1) {
                        text = "0:00";
                    } else {
                        text = TimeFormat.format(trackLength);
                    }
                    setTotalTime(text);

                    if (audioService.isPlaying()) {
                        // Starts the one-second loop; progressUpdater reposts itself while the
                        // service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        
                    }
                    
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        
                    }
                    
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
    
                        // Only user drags seek; the setProgress calls made by this class arrive
                        // with fromUser false, so they never feed back into seekTo.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    // While the service is on another list the time label follows
                                    // the drag but the service is not moved.
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }
                    
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                // Rows are redrawn so no row keeps a playing mark after the reset.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void stopBlink() {
        // The view is forced visible because stopping mid-blink could leave it hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so later checks and saved state
        // still see the title.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }
    private void setCurrentTime(String text) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Picks the accent color, either the given swatch or, for -1, the toolbar theme's foreground
     * color, and derives iconColor as a dimmed form of it. Transport buttons and time and title
     * texts get the accent; the shuffle and repeat indicators get iconColor. The locals named like
     * the cached view fields shadow them, so those fields are not set here.
     */
    private void applyThemeColors(int swatchColor) {
        ImageView iconView;
        int toolbarTheme;
        TextView titleView;
        TextView currentTimeView;
        TextView totalTimeView;

        if (swatchColor == -1) {
            toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeAttrs.getForegroundColor(ThemeAttrs.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = swatchColor;
        }
        iconColor = accentColor;
        toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconColor = ThemeAttrs.getDimmedColor(ThemeAttrs.getThemedContext(this, toolbarTheme), accentColor);
        }

        iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }

        currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }

        iconView = (ImageView) findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    /**
     * Sets the track as ringtone, notification or alarm sound through SetRingtoneService. It
     * requires mounted external storage, a playlist and a valid index, and refuses live streams
     * and, on devices without telephony, the ringtone type. Each refusal is shown as a long toast;
     * getRingtoneTypeName supplies the type's name in those messages.
     */
    private void setRingtone(int index, int ringtoneType) {
        AudioItem item;
        Intent intent;
        String format;
        
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        format = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, format, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if ((!isPhoneCapable()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    intent = new Intent(this, SetRingtoneService.class);
                    // The item, the playlist's asset folder and the ringtone type go to the
                    // service, which reports back with RINGTONE_SET or ERROR broadcasts.
                    intent.putExtra("velsazo.insurance.faqoflam.net.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("velsazo.insurance.faqoflam.net.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("velsazo.insurance.faqoflam.net.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            format = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, format, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setRingtone.
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        int id;
        
        if (view != null) {
            id = view.getId();
            // Play hands this playlist to the service and starts its play action at the playlist's
            // current index, or 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("velsazo.insurance.faqoflam.net.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("velsazo.insurance.faqoflam.net.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it plays this list; otherwise they
                // just move the local selection and redraw the rows.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes, using the stored mode rather
                // than the indicator's look.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast naming the new mode.
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }


    /**
     * Builds the share text for an item. With a title, non-empty album, artist and year follow in
     * parentheses in that order, and a remote item's uri is appended; for example title "Song"
     * with album "Live" and artist "Band" gives "Song (Live, Band)". Without a title the uri alone
     * is used. The result is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem audioItem) {
        String itemDescription = "";
        boolean hasAlbum, hasArtist, hasYear;

        if (audioItem != null) {
            itemDescription = audioItem.title;
            if (itemDescription == null || itemDescription.length() == 0) {
                itemDescription = audioItem.uri;
                if (itemDescription == null || itemDescription.length() == 0) {
                    itemDescription = "";
                } else {
                    itemDescription = audioItem.uri;
                }
            } else {
                String albumTitle = audioItem.album;
                String artistName = audioItem.artist;
                String yearString = audioItem.year;
    
                hasAlbum = (albumTitle != null) && (albumTitle.length() > 0);
                hasArtist = (artistName != null) && (artistName.length() > 0);
                hasYear = (yearString != null) && (yearString.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    itemDescription += " (";
                }
                if (hasAlbum) {
                    itemDescription += albumTitle;
                    if (hasArtist) {
                        itemDescription += ", " + artistName;
                    }
                    if (hasYear) {
                        itemDescription += ", " + yearString;
                    }
                } else if (hasArtist) {
                    itemDescription += artistName;
                    if (hasYear) {
                        itemDescription += ", " + yearString;
                    }
                } else if (hasYear) {
                    itemDescription += yearString;
                }
                if (hasAlbum || hasArtist || hasYear) {
                    itemDescription += ")";
                }
                if (audioItem.isRemote()) {
                    if (itemDescription.length() > 0) {
                        itemDescription += " ";
                    }
                    itemDescription += audioItem.uri;
                }
            }
        } else {
            itemDescription = "";
        }
        itemDescription = getString(R.string.listening_to,
                itemDescription);
        return itemDescription;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index;
        int id;
        
        // The item id is the row index set in onCreateItemContextMenu; -1 falls through to the
        // superclass.
        index = item.getItemId();
        if (index != -1) {
            id = item.getGroupId();
            Intent intent = null;
            switch (id) {
                case 1:
                    // Ringtone, notification and alarm first make sure system settings may be
                    // written, then go through the storage permission step; each path ends in
                    // setRingtone or is dropped.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_RINGTONE_REQUEST, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_RINGTONE_REQUEST, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_NOTIFICATION_SOUND_REQUEST, index);
                        } else {
                            requestWriteSettingsPermission(
                                    PERMISSION_NOTIFICATION_SOUND_REQUEST, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_ALARM_SOUND_REQUEST, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_ALARM_SOUND_REQUEST, index);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        String text;
                        int errorStringId;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // A row is shared as plain text through the chooser; the source
                                // name is the fallback when the description comes back empty.
                                text = describeItem(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            ThemeResolver.resolveName(this, sourceId));
                                }
        
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                errorStringId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            errorStringId = R.string.error_no_playlist;
                            Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            trackItem.type.isLive();
                            // The loading dialog starts the fetch for pendingItem in
                            // onPrepareDialog.
                            pendingItem = trackItem;
                            showDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    }
                    break;
                default:
                    // Groups 11 to 19 are cache and playback actions whose entries are not added
                    // in onCreateItemContextMenu; any unknown group goes to the superclass.
                    switch (id) {
                        case 11: // Download and play when cached
                            if (playlist != null) {
                                AudioItem trackItem = playlist.getItem(index);
                                if ((trackItem != null) && (trackItem.isCacheable()) && (!trackItem.type.isLive())) {
                                    PendingIntent autoplayIntent;
                                    int errorStringId;
                                    // Each PendingIntent gets its own request code from
                                    // PendingIntentIds, keeping the autoplay and the playlist load
                                    // intents separate.
                                    int requestCode = PendingIntentIds.next();
                                    Intent itemIntent, serviceIntent;
                                    String loadFileName;
                                    Playlist thisPlaylist = playlist;
                                    String title = trackItem.title;
                                    // The autoplay intent plays this row of this playlist once the
                                    // download completes, carrying a second PendingIntent that
                                    // reloads the playlist from its file.
                                    itemIntent = new Intent("velsazo.insurance.faqoflam.net.audio.action.PLAY",
                                            null, this, AudioService.class);
                                    itemIntent.putExtra("velsazo.insurance.faqoflam.net.extra.TRACK_INDEX",
                                            index);
                                    itemIntent.putExtra("velsazo.insurance.faqoflam.net.extra.PLAYER_TYPE",
                                            0);
                                    if (thisPlaylist != null) {
                                        itemIntent.putExtra("velsazo.insurance.faqoflam.net.extra.PLAYLIST_ID",
                                                thisPlaylist.id);
                                    }
                                    itemIntent.putExtra("velsazo.insurance.faqoflam.net.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio498352_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        itemIntent.putExtra("velsazo.insurance.faqoflam.net.extra.TITLE",
                                                title);
                                    }
                                    loadFileName = "Audio498352_playlist.json";
                                    serviceIntent = Audio498352_PlaylistManager.createLoadIntent(
                                            this, loadFileName);
                                    itemIntent.putExtra(
                                            "velsazo.insurance.faqoflam.net.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this,
                                                    PendingIntentIds.next(),
                                                    serviceIntent, 0));
                                    autoplayIntent = PendingIntent.getService(this,
                                            requestCode, itemIntent, 0);
                                    if (autoplayIntent != null) {
                                        // With the cache service bound the download is requested
                                        // directly; otherwise the service is started with the same
                                        // request encoded as intent extras.
                                        if (cacheService != null) {
                                            cacheService.download(trackItem.uri,
                                                    false, true, autoplayIntent);
                                        } else {
                                            Intent downloadIntent =
                                                    new Intent("velsazo.insurance.faqoflam.net.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(),
                                                    AudioCacheService.class);
                                            downloadIntent.putExtra(
                                                    "velsazo.insurance.faqoflam.net.extra.FROM_URI", trackItem.uri);
                                            downloadIntent.putExtra(
                                                    "velsazo.insurance.faqoflam.net.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra(
                                                    "velsazo.insurance.faqoflam.net.extra.AUTOPLAY_INTENT", autoplayIntent);
                                            startService(downloadIntent);
                                        }
                                        getEventName();
                                        getActivityTitleForAnalytics();
                                        return true;
                                    }
                                    // Reached only when PendingIntent.getService returned null.
                                    errorStringId = R.string.error_unable_to_start_audio_service;
                                    Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                            break;
                        case 12: // Download to cache
                            if (playlist != null) {
                                AudioItem trackItem = playlist.getItem(index);
                                if ((trackItem != null) && (trackItem.isCacheable()) && (!trackItem.type.isLive())) {
                                    if (cacheService != null) {
                                        cacheService.downloadFile(trackItem.uri);
                                    } else {
                                        Intent downloadIntent =
                                                new Intent("velsazo.insurance.faqoflam.net.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                        downloadIntent.putExtra(
                                                "velsazo.insurance.faqoflam.net.extra.FROM_URI", trackItem.uri);
                                        downloadIntent.putExtra(
                                                "velsazo.insurance.faqoflam.net.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                    }
                                    return true;
                                }
                            }
                            break;
                        case 13: // Cancel download
                            if (playlist != null && cacheService != null) {
                                AudioItem trackItem = playlist.getItem(index);
                                if (trackItem != null) {
                                    cacheService.cancelDownload(trackItem.uri);
                                    return true;
                                }
                            }
                            break;
                        // Plain and progressive play both go through playTrack.
                        case 14: // Play
                        case 15: // Play progressive download
                            playTrack(index);
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        case 16: // Pause
                            if ((audioService != null) && (playlist != null)) {
                                // Pause and stop act only when the row is the current track of the
                                // list the service is playing; autoplay is switched off first.
                                if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentTrack(index))) {
                                    audioService.resumePosition = 0;
                                    audioService.setAutoPlay(false);
                                    intent = new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                            }
                            break;
                        case 17: // Stop
                            if ((audioService != null) && (playlist != null)) {
                                if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentTrack(index))) {
                                    audioService.resumePosition = 0;
                                    audioService.setAutoPlay(false);
                                    intent = new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                            }
                            break;
                        case 18: // Rewind to start
                            if ((audioService != null) && (playlist != null)) {
                                boolean clear = false;
                                // The current track is rewound in the service and its cached
                                // progress cleared; any other row with a bound cache only has its
                                // saved progress cleared.
                                if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentTrack(index))) {
                                    clear = true;
                                    audioService.resumePosition = 0;
                                    audioService.setAutoPlay(false);
                                    audioService.seekTo(0);
                                    if (cacheService != null) {
                                        cacheService.setProgress(playlist.getUri(index), 0);
                                    }
                                } else if (cacheService != null) {
                                    clear = true;
                                    cacheService.setProgress(playlist.getUri(index), 0);
                                }
                                if (clear) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                        return true;
                                    }
                                }
                            }
                            break;
                        case 19: // Delete cached file
                            if (playlist != null) {
                                AudioItem trackItem = playlist.getItem(index);
                                if (trackItem != null) {
                                    // Deletion goes to the bound cache service, or else through a
                                    // DELETE intent to a started service.
                                    if (cacheService != null) {
                                        cacheService.deleteItem(trackItem.uri);
                                    } else {
                                        Intent downloadIntent =
                                                new Intent("velsazo.insurance.faqoflam.net.AudioCache.action.DELETE",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                        downloadIntent.putExtra(
                                                "velsazo.insurance.faqoflam.net.extra.FROM_URI", trackItem.uri);
                                        startService(downloadIntent);
                                    }
                                    return true;
                                }
                            }
                            break;
                        default:
                            return super.onContextItemSelected(item);
                    }
                    break;
            }
            // Handled groups return true even when the action could not be carried out.
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Selects the row in the local playlist, then, when the adapter has an item there and the
     * service exists, hands the playlist over and starts playback at that index. With no service
     * nothing plays, though the selection has moved.
     */
    private void playTrack(int index) {
        Intent intent;
        PlaylistAdapter adapter;
        AudioItem item;
        
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("velsazo.insurance.faqoflam.net.extra.TRACK_INDEX",
                        index);
                startService(intent);
                // titleView is dropped so setTrackTitle looks the view up again.
                titleView = null;
                if (serviceBound) {
                    refreshPlaybackUi();
                } else {
                    // If the service is not yet bound, the play intent is also used to bind;
                    // onServiceConnected then refreshes the screen.
                    bindRequested = true;
                    bindService(intent, audioConnection,
                            Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    private String getRingtoneTypeName(int soundType) {
        int description = 0;

        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                description = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                description = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                description = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(description);
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] parentClasses =
            getResources().getStringArray(R.array.activity_000_classes);
        return parentClasses;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String eventLabel;
        
        eventLabel = this.getString(R.string.Audio498352_activity_title);
        return eventLabel;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String eventCategory;
        
        eventCategory = "Audio";
        return eventCategory;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        boolean isReachable;
        // The static helper decides reachability for the "material" style.
        isReachable = helper.isParentReachable(this, "material");
        return isReachable;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        boolean enabled;

        enabled = true;
        return enabled;
    }

    @Override
    protected void onActivityResult(int requestType, int resultCode,
            Intent intent) {
        // PERMISSION_DEFAULT (50) is the code used for the system write-settings screen; on
        // return, a granted write permission continues to the storage step with the remembered
        // request.
        if (requestType == PERMISSION_DEFAULT) {
            if (canWriteSettings()) {
                if ((permissionRequest != -1) && (permissionTrack != -1)) {
                    requestStoragePermission(permissionRequest, permissionTrack);
                }
            } else {
                permissionRequest = -1;
                permissionTrack = -1;
            }
        }
        super.onActivityResult(requestType, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int swatchColor) {
        LinearLayout musicControlsView;

        // -1 leaves the controls' background as it is; the swatch color is applied in any case.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(swatchColor);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        int trackIndex;
        int requestType;

        // Each granted request maps its code to a RingtoneManager type and sets the remembered
        // track; a denial does nothing.
        switch (requestCode) {
            case PERMISSION_RINGTONE_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    trackIndex = permissionTrack;
                    requestType = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(trackIndex, requestType);
                }
                break;
            case PERMISSION_NOTIFICATION_SOUND_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    trackIndex = permissionTrack;
                    requestType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(trackIndex, requestType);
                }
                break;
            case PERMISSION_ALARM_SOUND_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    trackIndex = permissionTrack;
                    requestType = RingtoneManager.TYPE_ALARM;
                    setRingtone(trackIndex, requestType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending fields are cleared after every result, granted or not, including codes handled
        // by the superclass.
        permissionRequest = -1;
        permissionTrack = -1;
    }

    /**
     * First step of the ringtone flow on API 23 and later: records the request and offers the
     * system write-settings screen for this package, whose result returns to onActivityResult.
     */
    private void requestWriteSettingsPermission(int request, int trackIndex) {
        String message;

        this.permissionRequest = request;
        this.permissionTrack = trackIndex;
        message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent;

                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI opens this app's own entry in the write-settings screen.
                    intent.setData(Uri.parse("package:velsazo.insurance.faqoflam.net"));
                    startActivityForResult(intent, PERMISSION_DEFAULT);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    permissionRequest = -1;
                    permissionTrack = -1;
                    break;
                }
            }
            
        }, new DialogInterface.OnCancelListener() {
            
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequest = -1;
                permissionTrack = -1;
            }
            
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener yesNoSelection,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, yesNoSelection)
                .setNegativeButton(android.R.string.cancel, yesNoSelection).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen in order: music controls from the view stub, button listeners, the
     * recycler, the two service connections, the blinker and progress loop, restored state, then
     * the playlist source, ads and default theme colors. Binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean trackInfoRequested;

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio498352_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps whatever id the inflated layout gives its root.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceId == -1) {
            sourceId = ThemeResolver.resolve(this);
        }
        
        this.audioConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name,
                    IBinder iBinder) {

                // The service instance is read through the ServiceBinder's reference, so binding
                // works only with a binder of that type.
                audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef
                        .get();
                serviceBound = true;
                refreshPlaybackUi();
                // A session already paused on this list resumes its blink, which refreshPlaybackUi
                // does not start.
                if (audioService != null && isPlayingThisPlaylist()) {
                    if (audioService.getState() == PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

                if ((playlist != null) && (audioService != null)) {
                    Playlist sp = audioService.getPlaylist();
                    // A service with no playlist or an empty one takes this screen's list; a
                    // service on the same list gives its own object to the screen and adapter, so
                    // both share the current index and state.
                    if ((sp == null) || (sp.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(sp)) {
                        // After this, changes the service makes to the playlist show in the rows
                        // without copying.
                        playlist = sp;
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(sp);
                        }
                    }
                    // A pending auto-play index wins over needsRefresh, and both are cleared once
                    // used; with a service on a different list, neither the playlists nor the
                    // pending play are touched here.
                    int track = autoPlayTrack;
                    if (track >= 0) {
                        playTrack(track);
                        autoPlayTrack = -1;
                        needsRefresh = false;
                    } else if (needsRefresh) {
                        playTrack(0);
                        needsRefresh = false;
                    }
                }
                // Indicators are set from the stored modes now that a service fallback is
                // available.
                ShuffleMode sm = getShuffleMode();
                updateShuffleIndicator(sm);
                RepeatMode rm = getRepeatMode();
                updateRepeatIndicator(rm);
            }
            
            @Override
            public void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };
        
        this.cacheConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name,
                    IBinder iBinder) {

                // The cache is pointed at its data file and asked to load this screen's cache data
                // before the sync task starts.
                cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef
                        .get();
                cacheBound = true;

                cacheService.selectCacheFile("audio_cache.dat");
                cacheService.requestLoad("Audio498352_cache.dat");
                // A new task is made on each connection, since an AsyncTask can execute only once.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio498352.this;
                cacheSyncTask.execute();
            }
            
            @Override
            public void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                // The reference to cacheService itself is kept, so code that checks only
                // cacheService for null may still call it after a disconnect.
                serviceHolder = null;
            }
        };
        
        blinker = new BlinkTimer(new Runnable() {
            
            @Override
            public void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
            
        });
        progressUpdater = new Runnable() {
            
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        
                        // -1 is passed to setProgress, which ProgressBar clamps to 0, and the
                        // label shows "0:00".
                        int seekPosition = audioService.getCurrentPosition();
                        if (seekPosition != -1) {
                            seekBar.setProgress(seekPosition);
                            setCurrentTime(TimeFormat.format(seekPosition));
                        } else {
                            seekBar.setProgress(seekPosition);
                            setCurrentTime("0:00");
                        }
                        // The loop stops by itself once the service is no longer playing.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
            
        };

        if (savedInstanceState != null) {
            // A restored pendingItem counts as a track info request even when the dialog was not
            // showing, which changes the load age chosen below.
            trackInfoRequested = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoRequested;
            // The saved keys match those written in onSaveInstanceState; a missing key reads as
            // null, false or the given default.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoRequested = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRequested = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // An absent extra leaves -1, meaning no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsRefresh = false;
        // When the manager is not already loading, an expandable list is loaded from its saved
        // file, otherwise the playlist is built directly from the resource arrays and shown at
        // once.
        if (!Audio498352_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio498352_track_types,
                    R.array.Audio498352_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                long maxAge;
                if (!showingTrackInfo && !trackInfoRequested) {
                    // 86400000 ms is 24 hours (24 x 60 x 60 x 1000); with a track info request
                    // pending a maximum age of 0 is passed instead.
                    maxAge = 86400000L;
                } else {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                PlaylistBuilder builder = new PlaylistBuilder(this);
                builder.name = "Audio498352/playlist_934642_714959_498352";
                PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio498352_track_files,
                        R.array.Audio498352_track_titles,
                        R.array.Audio498352_track_descriptions,
                        R.array.Audio498352_track_types);
                resourceBuilder.source = PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // With the manager already loading, a fresh start recomputes the flags, and an
                // expansion in progress shows the spinner; the result reaches the receiver
                // registered in onStart.
                refreshPending =
                        playlistExpandable =
                                Playlist.isExpandable(this, R.array.Audio498352_track_types,
                                        R.array.Audio498352_track_files);
            }
            if (Audio498352_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Default theme colors are applied until onToolbarSwatchReady supplies swatch colors.
        applyThemeColors(-1);
    }

    /**
     * Request codes for the three ringtone types; they are used both as permission request codes
     * and as requestStoragePermission types.
     */
    private static final int PERMISSION_RINGTONE_REQUEST = 1;

    private static final int PERMISSION_NOTIFICATION_SOUND_REQUEST = 2;

    private static final int PERMISSION_ALARM_SOUND_REQUEST = 3;

    static final int DIALOG_TRACK_INFO = 2;

    static final int DIALOG_LOADING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, kept apart from the three ringtone codes.
     */
    private static final int PERMISSION_DEFAULT = 50;

    /**
     * Creates the two managed dialogs. The info view is inflated here and kept in trackInfoView
     * for onPrepareDialog; OK and cancel clear showingTrackInfo so the dialog is not restored
     * after recreation. Cancelling the loading dialog cancels a running fetch and removes the
     * dialog, so it is built fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case DIALOG_LOADING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Keeps share as an always-shown action with its icon, or removes it, and keeps the refresh
     * entry only when a refresh is possible. A spinner requested before the menu existed is
     * started now that the item is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem;
        if (shareVisible) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi;
        MenuItem subItem;
        SubMenu subMenu;
        mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            subMenu = mi.getSubMenu();
            if (subMenu != null) {
                subItem = subMenu.findItem((getShuffleMode() ==
                        ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            subMenu = mi.getSubMenu();
            if (subMenu != null) {
                int itemId;
                switch (getRepeatMode()) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                subItem = subMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled;
        Intent intent;
        
        isHandled = true;
        // Shuffle entries set isHandled to false after acting, so the superclass also sees them;
        // repeat entries act only when a playlist exists.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                isHandled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                isHandled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    isHandled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    isHandled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    isHandled = false;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so the rebuilt list reopens at
                // the same row.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share: {
                String text;
                // A prepared service shares its now-playing text plus, for a remote item, the uri;
                // otherwise the playlist's current item is described; the source name is the final
                // fallback.
                if (audioService != null && audioService.isPrepared()) {
                    text = "";
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                } else {
                    text = "";
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            ThemeResolver.resolveName(this, sourceId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                isHandled = false;
                break;
        }
        if (!isHandled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * On returning to the screen an expandable playlist is refreshed based on the manager's stored
     * status: EXPANDED expands again and SAVED reloads with the 24-hour limit; other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status =
                    Audio498352_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and track state are saved each time the screen leaves the foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * For the info dialog, fills each section and hides its heading, divider and text when that
     * field is empty; the description restores its saved scroll after layout. For the loading
     * dialog, starts the fetch that suits pendingItem, or posts the error runnable when there is
     * none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView contentView;
                String titleString, artistString, albumString, yearString, shoutcastString, descriptionString;

                contentView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (contentView != null) {
                    titleString = trackInfoTitle;
                    if (titleString == null || titleString.length() == 0) {
                        titleString = getString(R.string.track_has_no_title);
                    }
                    contentView.setText(titleString);
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                contentView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                artistString = trackInfoArtist;
                if (artistString != null && artistString.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null) {
                        contentView.setText(trackInfoArtist);
                        contentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                contentView = (TextView) trackInfoView.findViewById(R.id.album_text);
                albumString = trackInfoAlbum;
                if (albumString != null && albumString.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null) {
                        contentView.setText(trackInfoAlbum);
                        contentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                contentView = (TextView) trackInfoView.findViewById(R.id.year_text);
                yearString = trackInfoYear;
                if (yearString != null && yearString.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null) {
                        contentView.setText(trackInfoYear);
                        contentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                contentView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                shoutcastString = trackInfoShoutcast;
                if (shoutcastString != null && shoutcastString.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null) {
                        contentView.setText(trackInfoShoutcast);
                        contentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                contentView = (TextView) trackInfoView.findViewById(R.id.description_text);
                descriptionString = trackInfoDescription;
                if (descriptionString != null && descriptionString.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null) {
                        contentView.setText(trackInfoDescription);
                        contentView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the text has been laid out and
                            // the view has its height.
                            scrollView.post(new Runnable() {
                                
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_LOADING_TRACK_INFO) {
            final AudioItem trackItem = pendingItem;
            if (trackItem != null) {
                if (trackItem.type.isLive()) {
                    // A live item whose uri equals lastBadHtml gets no metadata request; its basic
                    // info is shown straight away.
                    if (isNewHtml(trackItem.uri)) {
                        pendingItem = trackItem;
                        ShoutcastMetadataTask task = new ShoutcastMetadataTask(new Audio498352_ShoutcastCallback(this, trackItem));
                        infoTask = task;
                        task.execute(new String[] {trackItem.uri});
                    } else {
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = trackItem;
                    TrackInfoCallback listener = new Audio498352_TrackInfoCallback(this, trackItem);
                    // Asset items are read through a file descriptor, with the playlist folder
                    // prefixed when it is non-empty; other items are fetched from their uri.
                    if (trackItem.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        infoTask = task;
                        try {
                            String path = trackItem.uri;
                            // A lookup restored before the playlist is loaded has no folder.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && (!"".equals(folder))) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor afd =
                                    getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[] {afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio498352_BasicTrackInfoRunnable(this, trackItem));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[] {trackItem.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Audio498352_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Binds the audio and cache services once per start and registers the three receivers, then
     * refreshes the controls. If the audio service is not yet connected this shows the no-track
     * state, and onServiceConnected refreshes again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if ((!serviceBound) && (!bindRequested)) {
            bindRequested = true;
            Intent intent = new Intent("velsazo.insurance.faqoflam.net.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("velsazo.insurance.faqoflam.net.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            // The cache bind shares the audio bind's guard, so it happens in the same onStart as
            // the audio bind.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only when null; onStop unregisters it and sets it back to null,
        // so registrations never pile up.
        if (audioReceiver == null) {
            IntentFilter playerIntentFilter = new IntentFilter("velsazo.insurance.faqoflam.net.broadcast.STATE_CHANGED");
            playerIntentFilter.addAction("velsazo.insurance.faqoflam.net.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerIntentFilter.addAction("velsazo.insurance.faqoflam.net.broadcast.POSITION_CHANGED");
            playerIntentFilter.addAction("velsazo.insurance.faqoflam.net.broadcast.TRACK_CHANGED");
            playerIntentFilter.addAction("velsazo.insurance.faqoflam.net.broadcast.ERROR");
            playerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, playerIntentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("velsazo.insurance.faqoflam.net.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("velsazo.insurance.faqoflam.net.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("velsazo.insurance.faqoflam.net.Audio498352.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("velsazo.insurance.faqoflam.net.Audio498352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("velsazo.insurance.faqoflam.net.Audio498352.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("velsazo.insurance.faqoflam.net.Audio498352.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("velsazo.insurance.faqoflam.net.Audio498352.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services, unregisters the receivers and drops view references that are looked
     * up lazily, then collapses the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        
        if (playlistExpandable) {
            if (!Audio498352_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        
        if (cacheSyncTask != null) {
            // Cancelling with interrupt lets the sync loop stop at its next isCancelled check.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            // A bind still waiting for its connection is released too. Clearing both flags lets
            // the next onStart bind again.
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager
                    .unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager
                    .unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These views are looked up again on next use, so no stale reference outlives the stop.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the activity is being recreated with a retained instance; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys onCreate reads back: the pending fetch, the track info contents, the menu
     * flags and the title text. The info dialog's scroll position is read from its view at save
     * time.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled so its callback does not reach a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Creates the adapter on first use, with this activity as click listener and context menu
     * creator, or gives the existing adapter the current playlist, then scrolls to the saved row.
     * With a connected service a pending auto-play or refresh starts only when the service is
     * stopped, or paused on another list, so an active session is not interrupted; the pending
     * request is cleared either way.
     */
    private void refreshAdapter() {
        PlaylistAdapter adapter;
        SharedPreferences prefs;
        int lastVisible;

        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio498352);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            lastVisible = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastVisible);
            }
        }
        // Without a playlist or a connected service, auto-play waits for onServiceConnected, which
        // checks the same flags.
        if ((playlist == null) || (audioService == null)) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isSamePlaylist))) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            needsRefresh = false;
        } else if (needsRefresh) {
            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isSamePlaylist))) {
                playTrack(0);
            }
            needsRefresh = false;
        }
    }

}
