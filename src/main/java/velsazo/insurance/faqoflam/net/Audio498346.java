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

import java.io.File;
import java.io.IOException;

/*
    Displays a list of tracks and lets the user play them.
    It also shows information about the current track (or indicates that no track is playing).

    The AutoPlayTrack extra can be used to specify the index of the track that should
    be played as soon as this activity is started (-1 means don't auto-play).
*/
@SuppressWarnings({"deprecation", "WeakerAccess"})
public class Audio498346 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuCreator {

    private static boolean enabled = true;

    /**
     * Analytics
     */
    private static AndromoActivity.ActivityHelper activityHelper =
        new AndromoActivity.ActivityHelper();

    // Get the event name we should use for analytics for this activity
    private static String getEventName() {
        // Lower-cases the fixed type name and appends a suffix, so the result is always
        // "audio_event" no matter the activity state.
        return "Audio".toLowerCase() + "_event";
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Checks whether the cached file of a cache item still exists
    private boolean isCachedFilePresent(String fileName) {
        // The checks run left to right and stop at the first false, so getFilePath is only asked
        // for a path when the cache service is bound and the name is non-null and non-empty; only
        // then is the resolved file looked up on disk. Before the cache service connects this
        // always returns false, which the sync task treats as a missing file.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Reconciles the cache records of every playlist item with what is really on storage and with
    // the playback state, on a worker thread. It is created and executed in the cache connection
    // callback, and onStop cancels it. The activity field must be assigned before execute(),
    // because doInBackground reads it without a null check. The result is a Boolean that tells
    // onPostExecute whether the list rows need redrawing.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Back-reference to the owning activity; the task reads its playlist, services and
         * recyclerView through this field rather than through the enclosing instance.
         */
        Audio498346 activity;

        @Override
        /*
            Returns true if anything changed.
        */
        protected final Object doInBackground(Object[] params) {
            // Becomes true as soon as any setItemStored or setItemStatus call is made during the
            // scan, and is the task's only result.
            boolean changed = false;
            // Both the local playlist and the bound cache service are needed; if either is
            // missing, no item is examined and false is returned.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Both settings are read once per run, so every item in this pass is judged by the
                // same values; with the cache disabled, every stored file is treated as absent.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isDownloadAllowed();
                // With a bound playback service the scan also corrects the playing, streaming and
                // paused markers; without one, the else branch below only checks downloaded files.
                if (activity.audioService != null) {
                    // There is a service
                    boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays a different playlist, AudioItem.empty() is used as
                    // the current item, so matchesTrack below finds no current track in this list
                    // and every PLAYING or STREAMING marker is reset.
                    AudioItem audioItem = playlistActive ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    // isCancelled is checked before every item, so a cancel(true) from onStop ends
                    // the scan between items instead of finishing the whole list.
                    for (int i = 0; (i < n) && !isCancelled(); i++) {
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null) {
                            // Cache records are keyed by the track's uri, so two playlist entries
                            // with the same uri share one record.
                            String key = listItem.uri;
                            boolean isCurrentItem = listItem.matchesTrack(audioItem);
                            if (activity.audioCacheService.isDownloaded(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                // A stored item is expected to have its file on disk; if storage
                                // is unavailable or the file is missing, the stored flag is
                                // cleared so the record no longer claims the file is kept.
                                if (cacheItem.stored) {
                                    // The user has specified that this file should be stored
                                    // permanently, so check if the file still exists
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        // The file for this item seems to have been deleted,
                                        // so reset the stored flag for the cache item.
                                        activity.audioCacheService.setItemStored(key, false);

                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check if the file exists
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        // This item is not marked as stored but actually is
                                        activity.audioCacheService.setItemStored(key, true);
                                    } else {
                                        // A downloaded but unstored item whose file is present is
                                        // promoted to stored; if the file is missing or the cache
                                        // is disabled, its state drops back to NONE. Either way
                                        // the record changed, hence the flag below.
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }

                                    // Reached for both outcomes of the DOWNLOADED check, since
                                    // each of them writes to the cache record.
                                    changed = true;
                                }
                                CacheItem.CacheState itemStatus = cacheItem.state;
                                // Queued items are only started while downloads are allowed, and
                                // only for cacheable items that are not live streams; other queued
                                // items keep their QUEUED state.
                                if (downloadAllowed && (itemStatus == CacheItem.CacheState.QUEUED)) {
                                    // There is no download in progress, so start one
                                    if (listItem.isCacheable() && !listItem.type.isLive()) {
                                        activity.audioCacheService.downloadFile(listItem.uri);
                                    }
                                } else if ((itemStatus == CacheItem.CacheState.PLAYING) || (itemStatus == CacheItem.CacheState.STREAMING)) {
                                    // Handle items that are marked as playing but are not actually playing:
                                    if (!playlistActive || !isCurrentItem) {
                                        // A PLAYING or STREAMING marker is kept only on the
                                        // service's current track of this same playlist; any other
                                        // item carrying it is set to STOPPED, for example a track
                                        // left marked after the service moved on to the next one.
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);

                                        changed = true;
                                    }
                                }
                            }

                            // Update the item that is playing:
                            if (playlistActive && isCurrentItem) {
                                // The current track's marker is derived from the service state:
                                // playing and streaming gives STREAMING, playing otherwise gives
                                // PLAYING, paused gives PAUSED, and any other state leaves the
                                // record as it is.
                                CacheItem.CacheState cacheStatusOfCurrentItem;
                                if (activity.audioService.isPlaying()) {
                                    // If the current song is playing, mark it as playing, except if
                                    // it is a stream, in which case mark it as streaming:
                                    if (activity.audioService.isStreaming()) {
                                        cacheStatusOfCurrentItem = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheStatusOfCurrentItem = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // Skips the status write for a current item that is
                                        // neither playing nor paused, so such an item neither gets
                                        // a marker nor sets the changed flag here.
                                        continue;
                                    }
                                    // If the current song is paused, mark it as paused
                                    cacheStatusOfCurrentItem = CacheItem.CacheState.PAUSED;
                                }
                                // Runs whether or not the item had a cache record, so the current
                                // track always gets its marker, and the list is refreshed for it.
                                activity.audioCacheService.setItemStatus(key, cacheStatusOfCurrentItem);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // There is no service, so only check the downloaded files
                    int n = activity.playlist.size();
                    // Same cancellation check as the branch above; this loop only fixes stored
                    // flags and downloaded states, because without the service nothing is known
                    // about playback.
                    for (int i = 0; (i < n) && !isCancelled(); i++) {
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null) {
                            String key = listItem.uri;
                            // Items with no download record have nothing to reconcile.
                            if (!activity.audioCacheService.isDownloaded(key)) {
                                continue;
                            }
                            CacheItem matchingItem = activity.audioCacheService.getItem(key);
                            // A stored item whose file is still present and whose cache is enabled
                            // needs no change; any other stored item loses its stored flag.
                            if (matchingItem.stored) {
                                // Check if the file exists
                                if (storageAvailable && activity.isCachedFilePresent(matchingItem.fileName)) {
                                    // Everything is okay, so nothing needs to be changed
                                    continue;
                                }
                                // We should reset the stored flag for the cache item.
                                activity.audioCacheService.setItemStored(key, false);
                            } else {
                                // Unstored items only matter once downloaded; the file check then
                                // promotes them to stored or resets them to NONE, as in the branch
                                // above.
                                if (matchingItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    // Nothing to do if this file has not been downloaded
                                    continue;
                                }
                                // Check if the file exists
                                if (storageAvailable && activity.isCachedFilePresent(matchingItem.fileName)) {
                                    // This item is not marked as stored but actually is
                                    activity.audioCacheService.setItemStored(key, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }
                            }
                            // Only reached after one of the three writes above, since each case
                            // without a change ends the iteration early with continue.
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The raw AsyncTask returns an Object, so the flag is boxed here and unboxed in
            // onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        /*
            changed will be true if anything changed.
        */
        protected final void onPostExecute(Object response) {
            // doInBackground returns a Boolean on every path, so this cast holds.
            Boolean changed = (Boolean) response;
            // A task cancelled by onStop skips the redraw, so the adapter is not touched after the
            // activity has stopped.
            if (!isCancelled()) {
                // Update the cache information if necessary
                if (changed && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        // Notify the adapter
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // The running reconciliation task, or null; each cache connection starts a new one and onStop
    // cancels and clears it.
    private CacheSyncTask cacheSyncTask;

    // Service that is used to download files
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheStatusListener;


    // Applies the playback service's local broadcasts to the control bar and the list. Every
    // broadcast is dropped while this activity's playlist is not the one the service holds, so
    // state from another playlist never shows up here.
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistActive()) {
                return;
            }
            // STATE_CHANGED drives the play/pause buttons, the blink timer and the seek bar; every
            // state ends with a list refresh below.
            if ("velsazo.insurance.faqoflam.net.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("velsazo.insurance.faqoflam.net.extra.STATE");
                intent.getIntExtra("velsazo.insurance.faqoflam.net.extra.PLAYER_TYPE", 0);
                // The STATE extra must carry the exact name of a PlaybackState constant;
                // Enum.valueOf throws for any other string, including null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
                switch (state) {
                    // A track that is being prepared starts from zero: seek bar and elapsed time
                    // are reset and the pause button is shown, so the user can stop a slow start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop clears the seekBar field, so it is looked up again before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // The title is blanked only when it shows something other than the
                        // no-track text, so that message stays after a stop.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi sets the seek bar maximum to the new duration and
                        // starts the once-per-second progress updates.
                        updatePlaybackUi();
                        // Show the "pause" button instead of the "play" button
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        // Show the "play" button instead of the "pause" button
                        updatePlayPauseButtons(false);
                        // Start the blink timer
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Refreshed after every state so the row icons follow the new state; recyclerView
                // is set in onCreate and assumed present here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // Notify the adapter
                    adapter.notifyDataSetChanged();
                }
            } else if ("velsazo.insurance.faqoflam.net.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the units of the seek bar's maximum, which comes from
                    // getDuration, and TimeFormat turns it into the elapsed time text; a missing
                    // extra gives 0.
                    int seekPosition = intent.getIntExtra("velsazo.insurance.faqoflam.net.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("velsazo.insurance.faqoflam.net.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("velsazo.insurance.faqoflam.net.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no-track message. A non-empty text while the
                // service is stopped blanks the title instead, unless the title already shows the
                // no-track message.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            // Nothing should currently be playing
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("velsazo.insurance.faqoflam.net.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a broadcast without the message
                // leaves the title as it is.
                String errorMessage = intent.getStringExtra("velsazo.insurance.faqoflam.net.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("velsazo.insurance.faqoflam.net.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing
            } else if ("velsazo.insurance.faqoflam.net.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing
            }
        }
    }

    // Applies the playlist manager's results. A loaded or expanded playlist replaces the local one
    // while keeping the user's shuffle and repeat modes, a missing saved playlist triggers an
    // expansion, and an expansion error stops the refresh indicator.
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("velsazo.insurance.faqoflam.net.Audio498346.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist was loaded successfully
                boolean isPlaylistActive = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // The active check above compares against the playlist being replaced, and a
                // service that holds no playlist counts as active. The modes are read before the
                // swap and copied onto the new playlist, so the loaded file does not override the
                // user's choice.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                // The manager hands over its result through a static holder rather than the
                // intent; null means there is nothing to apply and the local playlist stays as it
                // was.
                Playlist audioServicePlaylist = Audio498346_PlaylistManager.getCurrentPlaylist();
                if (audioServicePlaylist != null) {
                    playlist = audioServicePlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // Copies the service's current track index and player state onto the new list
                    // before the adapter shows it, so the playing row stays marked.
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // Update the indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Save the locally-expanded playlist
                    savePlaylist();
                    // Only a service that was already using this playlist, or that had none, is
                    // switched to the new one, and its resume position is cleared.
                    if (isPlaylistActive) {
                        // Set as the current playlist in the audio service
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    // The control bar is redrawn after the service may have received the new
                    // playlist, so the active check inside sees the new state.
                    updatePlaybackUi();

                    if ((audioService != null) && isCurrentPlaylistActive() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        // Ensure that the blink timer is running
                        startBlink();
                    }
                }
            } else if ("velsazo.insurance.faqoflam.net.Audio498346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist does not exist "on disk", so try to expand and save it
                expandPlaylist();
            } else if ("velsazo.insurance.faqoflam.net.Audio498346.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, except that no save is requested here, because
                // the expand request already asks the manager to save after expanding. The refresh
                // indicator is stopped even when no playlist was handed over.
                boolean isPlaylistActive = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist audioServicePlaylist = Audio498346_PlaylistManager.getCurrentPlaylist();
                if (audioServicePlaylist != null) {
                    playlist = audioServicePlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // Update the indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlaylistActive) {
                        // Set as the current playlist in the audio service
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Stop the refresh icon
                hideRefreshProgress();
            } else if ("velsazo.insurance.faqoflam.net.Audio498346.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The playlist was saved successfully
                // Do nothing
            } else if ("velsazo.insurance.faqoflam.net.Audio498346.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be the exact name of a PlaylistStatus constant; a missing
                // extra skips the switch.
                String s = intent.getStringExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.STATUS");
                if (s != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_SAVING:
                            // Do nothing
                            break;
                        case ERROR_LOADING:
                            // Do nothing
                            break;
                        case ERROR_EXPANDING:
                            // Expanding is both loading and saving so both failed
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Makes the service playlist match the given playlist and hands it to the service
    private void syncWithServicePlaylist(Playlist playlist) {
        // Hands the given playlist to the playback service while keeping the service's position in
        // it. A service playlist with a different identity is left untouched and the method
        // returns early. When the service has no playlist, the given one is installed directly.
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // Both callers pass the playlist field, so the parameter and this.playlist are the
                // same object; the index copy only runs when the service holds a different
                // instance.
                if (!servicePlaylist.equals(this.playlist)) {
                    // A service playing another playlist keeps it, and setPlaylist below is not
                    // reached.
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Keep the current track index
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if it points at the item the service is
                    // playing; otherwise that item is searched in the new list, first by equality
                    // and then by uri. Example: service index 3, but the playing track now sits at
                    // position 5 in the reloaded list, so indexOf gives 5.
                    if ((currentTrackIndex == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentTrackIndex = playlist.indexOf(item);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // If the item is not found (index -1), the new playlist keeps its own current
                    // index.
                    if (playlist.isValidIndex(currentTrackIndex)) {
                        playlist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The service's playback state is copied so saveListState records it with the new
                // playlist.
                playlist.playerState = audioService.getState();
            }
            // Reached both when the service had no playlist and after the index copy, so the
            // service always ends up holding this exact instance.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
        }
    }

    // The current playlist, or null if it hasn't been loaded yet.
    private Playlist playlist;

    // The scrollable list:
    protected RecyclerView recyclerView;
    // Used to restore the scroll position from "listIndex" and to read the first fully visible row
    // in saveListState.
    protected LinearLayoutManager layoutManager;

    // The current state and help text:
    private String statusText;
    // Found lazily by setTrackTitle; onStop and playTrack set it to null so the next call looks it
    // up again.
    private TextView trackTitleView;

    // Exactly one of the two buttons is visible at a time; updatePlayPauseButtons switches them
    // and looks them up if they are still null.
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Created when the activity is constructed, so posted runnables run on the main thread; dialog
    // updates from background callbacks go through it.
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private boolean retainingInstance;

    // Foreground service:
    private AudioService audioService;
    // Receives the playback service once bindService succeeds. On connect the control bar is
    // redrawn, the service is given this playlist if it has none, and any pending autoplay request
    // is carried out.
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through a reference whose get() may yield null; the
            // null checks below allow for that.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist checks, so it reflects whatever playlist the service
            // already holds.
            updatePlaybackUi();

            if ((audioService != null) && isCurrentPlaylistActive()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlink();
            }

            // When the playlist is still being loaded by the manager, it is null here and
            // PlaylistManagerReceiver hands it to the service later.
            if (playlist != null) {
                if (audioService != null) {
                    // Set the current playlist in the service if it hasn't been loaded
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, adopts this one without
                    // autoplay.
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        // When the service already plays the same playlist, this activity switches
                        // to the service's instance, so both share one current index and one track
                        // order, and the adapter is pointed at it too.
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                // Notify the adapter
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // The AutoPlayTrack extra is played once and then cleared, so a later
                    // reconnect does not start it again; otherwise a pending load starts track 0.
                    if (pendingAutoPlayTrack >= 0) {
                        playTrack(pendingAutoPlayTrack);
                        pendingAutoPlayTrack = -1;
                        playlistLoadPending = false;
                    } else {
                        if (playlistLoadPending) {
                            playTrack(0);
                            playlistLoadPending = false;
                        }
                    }
                }
            }

            // Restore the playlist mode
            updateShuffleIndicator(getShuffleMode());
            // The indicators are drawn from the stored modes, since getShuffleMode and
            // getRepeatMode read the preferences first.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    // Cache service:
    private boolean cacheBound;
    // Receives the cache service; on connect it selects and loads the cache data and starts a new
    // reconciliation task for the current playlist.
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The cache file is selected before the per-activity data is requested, and the sync
            // task is started in the same callback.
            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio498346_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The back-reference is assigned before execute(), as doInBackground requires.
            cacheSyncTask.activity = Audio498346.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The listener field is dropped along with the binding.
            cacheStatusListener = null;
        }
    };

    // Used to blink the elapsed time while paused:
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the current blinkVisible value and then flips it, so the elapsed
            // time alternates between visible and invisible; stopBlink makes it visible again.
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


    // Used to update the seek bar
    private Runnable progressRunnable = new Runnable() {
        // Moves the seek bar and the elapsed time once per second. It reschedules itself only
        // while the service is playing, so the chain ends on pause or stop, and updatePlaybackUi
        // starts it again.
        @Override
        public void run() {
            // Update the seek bar and times
            if (audioService != null) {
                if (seekBar != null) {
                    // -1 means the service has no position yet.
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        // ProgressBar clamps progress to its range, so -1 shows as an empty bar,
                        // and the time text reads 0:00.
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    // Schedule the next update
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    private TextView currentTimeView;
    private boolean blinkVisible = false;

    // Looks the view up on first use, so calls made before the controls exist change nothing.
    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private TextView totalTimeView;

    // Same lazy lookup as setCurrentTimeText, for the total duration text.
    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    // Looked up again on every updatePlaybackUi call and set to null in onStop.
    private SeekBar seekBar;

    // The view of the track info dialog:
    private View trackInfoView;
    // True while the track info dialog (id 2) is shown; saved with the instance state, and while
    // it is set, onCreate asks the playlist manager for a load with max age 0.
    boolean showingTrackInfo;
    // Scroll offset of the description in the track info dialog; taken from the view in
    // onSaveInstanceState and applied after the next layout in onPrepareDialog.
    int trackInfoScrollY;
    // The text strings used for the track info dialog:
    String trackInfoTitle;
    // These texts are filled by fillTrackInfo and saved with the instance state, so a recreated
    // activity can show the same dialog again without a new lookup.
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // The item whose track info is being fetched:
    AudioItem pendingItem;
    // The task that fetches the track info:
    TrackInfoLoader pendingTask;
    // Uri for which no SHOUTcast lookup is started: isNewLastBadHtml returns false for it, and
    // dialog 3 then shows empty stream info. It is saved under the "LastBad7Html" key.
    volatile String lastBadHtml;

    @Override
    protected boolean isToolbarEnabled() {
        // Tells the base activity to set up a toolbar for this screen.
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // audio_main must contain the views looked up later, including the recycler, the
        // music_controls stub and the ad layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Uses the same title resource that onCreate sets on the toolbar.
        return getString(R.string.Audio498346_activity_title);
    }

    // Used to request permission:
    private static final int REQUEST_SET_RINGTONE = 1;
    // Request codes 1 to 3 are used both as runtime permission request codes and to pick the
    // ringtone type once access is granted.
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    // Activity result code for the system write-settings screen; onActivityResult resumes the
    // pending request when it matches.
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Request and track remembered across the settings screen and the permission dialog; -1 means
    // none, and every outcome resets both.
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;

    // Handle when user taps on an item in the list view:
    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) come from rows no longer bound
        // and are dropped.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    // Remote object:
    private boolean serviceBound = false;
    // Set while a bind is in progress, so onStart does not bind twice and onStop unbinds even if
    // the connection never completed.
    private boolean serviceBinding = false;

    // Toggle the contents of the context menu:
    private boolean showAddToRingtone = true;
    // These flags are fixed at true; each one gates a context menu entry and its handler.
    private boolean showNotificationSound = true;
    private boolean showAlarmSound = true;
    private boolean showShare = true;
    private boolean showShareAction = true;

    // Remembers that refresh progress should be shown once the refresh menu item exists;
    // onCreateOptionsMenu applies it then.
    private boolean refreshInProgress;
    private MenuItem refreshMenuItem;
    // Only expandable playlists keep the refresh menu item; the value is restored from the saved
    // state.
    private boolean needRefresh;

    // Refreshed from PodcastPreferences in every onStart.
    private PlayerType streamType = PlayerType.STREAM;

    // Builds the long-press menu for one row. Each entry uses its group id to select the action
    // and carries the row position as its item id, which onContextItemSelected reads back. The
    // track info entry needs an item at that position, and the ringtone entry needs telephony.
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Add the option to show more info
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (showAddToRingtone) {
                    if (hasTelephony()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (showNotificationSound) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (showAlarmSound) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (showShare) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    // Matched against the menu group id in onContextItemSelected, next to groups 1 to 4 and 6,
    // even though their names say order.
    private static final int MENU_ITEM_ORDER_PLAY = 14;
    private static final int MENU_ITEM_ORDER_REPLAY = 15;
    private static final int MENU_ITEM_ORDER_PAUSE = 16;
    private static final int MENU_ITEM_ORDER_STOP = 17;
    private static final int MENU_ITEM_ORDER_RESET_POSITION = 18;
    private static final int MENU_ITEM_ORDER_DELETE = 19;
    // Used in menu groups rather than an order:
    private static final int MENU_ITEM_GROUP_TRACK_INFO = 6;
    private static final int MENU_ITEM_ORDER_DOWNLOAD = 11;
    private static final int MENU_ITEM_ORDER_DOWNLOAD_NO_PLAY = 12;
    private static final int MENU_ITEM_ORDER_CANCEL_BACKGROUND_DOWNLOAD = 13;

    // Handle when user selects an item from the context menu:
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position stored when the entry was added.
        int position = item.getItemId();
        // Entries with id -1 are not row entries and go to the superclass.
        if (position != -1) {
            int groupId = item.getGroupId();
            // Group 6 (track info) is handled after the switch; every other group is handled by
            // the switch.
            if (groupId != MENU_ITEM_GROUP_TRACK_INFO) {
                switch (groupId) {
                    case 1:
                        // On API 23 and later, changing the ringtone first needs write-settings
                        // access, granted on a system screen; setAudioWithPermission then checks
                        // the storage permission. The same two steps apply to the notification and
                        // alarm cases below.
                        if (showAddToRingtone) {
                            if (canWriteSettings()) {
                                setAudioWithPermission(REQUEST_SET_RINGTONE, position);
                            } else {
                                showWriteSettingsDialog(REQUEST_SET_RINGTONE, position);
                            }
                            return true;
                        }
                        break;
                    case 2:
                        // Set the selected item as the notification sound
                        if (showNotificationSound) {
                            if (canWriteSettings()) {
                                setAudioWithPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                            } else {
                                showWriteSettingsDialog(REQUEST_SET_NOTIFICATION_SOUND, position);
                            }
                            return true;
                        }
                        break;
                    case 3:
                        // Set the selected item as the alarm sound
                        if (showAlarmSound) {
                            if (canWriteSettings()) {
                                setAudioWithPermission(REQUEST_SET_ALARM_SOUND, position);
                            } else {
                                showWriteSettingsDialog(REQUEST_SET_ALARM_SOUND, position);
                            }
                            return true;
                        }
                        break;
                    case 4:
                        if (showShare) {
                            // Stays null when there is no playlist or no item, so only a toast is
                            // shown and the switch falls through to return true.
                            Intent shareIntent = null;
                            if (playlist != null) {
                                // Get the audio item
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    // Create the title
                                    String title = describeTrack(audioItem);
                                    // describeTrack already wraps its text in the listening_to
                                    // string; the app name from ThemeResolver is used only if that
                                    // result is empty.
                                    if (title.length() == 0) {
                                        title = getString(R.string.listening_to, ThemeResolver.resolveName(this, themeId));
                                    }

                                    // Create the intent
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                                } else {
                                    // Show error
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                // Show error
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            // Start the "share" activity
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    // Both entries start the track at this position from its beginning.
                    case MENU_ITEM_ORDER_PLAY:
                    case MENU_ITEM_ORDER_REPLAY:
                        playTrack(position);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    case MENU_ITEM_ORDER_PAUSE:
                        // Pausing applies only to the current track of the playlist the service is
                        // playing; the entry is consumed either way.
                        if ((audioService != null) && (playlist != null)
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);

                            return true;
                        }
                        return true;
                    case MENU_ITEM_ORDER_STOP:
                        // Same guard as the pause entry: only the current track of the active
                        // playlist is stopped.
                        if ((audioService != null) && (playlist != null)
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);

                            return true;
                        }
                        return true;
                    case MENU_ITEM_ORDER_RESET_POSITION:
                        if (audioService != null) {
                            if (playlist != null) {
                                boolean needsUpdate = false;
                                // For the current track the service seeks to 0 and the stored
                                // progress is cleared; for any other track only the stored
                                // progress is cleared, which needs the cache service.
                                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
                                    audioService.resumePosition = 0;
                                    audioService.setAutoPlay(false);
                                    audioService.seekTo(0);
                                    if (audioCacheService != null) {
                                        audioCacheService.setProgress(playlist.getUri(position), 0);
                                    }
                                    needsUpdate = true;
                                } else if (audioCacheService != null) {
                                    // Reset the stored playback position
                                    audioCacheService.setProgress(playlist.getUri(position), 0);
                                    needsUpdate = true;
                                }

                                // The list is redrawn so the row loses its progress mark; the
                                // entry is consumed whether or not anything changed.
                                if (needsUpdate) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        // Notify the adapter
                                        adapter.notifyDataSetChanged();
                                        return true;
                                    }
                                }
                            }
                        }
                        return true;
                    case MENU_ITEM_ORDER_DELETE:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    // A bound cache service deletes directly; otherwise the delete
                                    // is sent as a started-service intent carrying the uri.
                                    audioCacheService.deleteItem(audioItem.uri);
                                } else {
                                    // The cache service isn't bound, so let it handle the request as a started service
                                    Intent intent = new Intent("velsazo.insurance.faqoflam.net.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("velsazo.insurance.faqoflam.net.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                }
                                return true;
                            }
                        }
                        return true;
                    case MENU_ITEM_ORDER_DOWNLOAD:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            // Live streams and non-cacheable items are not downloaded; the entry
                            // is still consumed.
                            if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLive()) {
                                // Every PendingIntent gets its own request code from
                                // PendingIntentIds, because PendingIntents that differ only in
                                // their extras would otherwise resolve to the same one.
                                int autoplayRequestCode = PendingIntentIds.next();

                                String songTitle = audioItem.title;

                                // Create the intent that plays the track once it is downloaded
                                Intent autoplayIntent = new Intent("velsazo.insurance.faqoflam.net.audio.action.PLAY", null, this, AudioService.class);
                                // The play intent names the track index, the playlist id, the
                                // playlist manager prefix and, if non-empty, the title, so it
                                // carries everything needed to start this track after the
                                // download.
                                autoplayIntent.putExtra("velsazo.insurance.faqoflam.net.extra.TRACK_INDEX", position);
                                autoplayIntent.putExtra("velsazo.insurance.faqoflam.net.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    autoplayIntent.putExtra("velsazo.insurance.faqoflam.net.extra.PLAYLIST_ID", playlist.id);
                                }
                                autoplayIntent.putExtra("velsazo.insurance.faqoflam.net.extra.PLAYLIST_MANAGER_PREFIX", Audio498346_PlaylistManager.getActionPrefix());
                                if (songTitle != null) {
                                    if (!songTitle.isEmpty()) {
                                        autoplayIntent.putExtra("velsazo.insurance.faqoflam.net.extra.TITLE", songTitle);
                                    }
                                }
                                // Add the intent that loads the playlist
                                Intent loadPlaylistIntent = Audio498346_PlaylistManager.createLoadIntent(this, "Audio498346_playlist.json");
                                // A second PendingIntent that loads the saved playlist file is
                                // nested in the play intent, so whoever sends the play intent can
                                // also load the playlist.
                                autoplayIntent.putExtra("velsazo.insurance.faqoflam.net.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, PendingIntentIds.next(), loadPlaylistIntent, 0));
                                PendingIntent autoplayServicePendingIntent = PendingIntent.getService(this, autoplayRequestCode, autoplayIntent, 0);
                                if (autoplayServicePendingIntent != null) {
                                    if (audioCacheService != null) {
                                        // The bound path and the started-service fallback both ask
                                        // for autoplay with the same PendingIntent.
                                        audioCacheService.download(audioItem.uri, false, true, autoplayServicePendingIntent);
                                    } else {
                                        // The cache service isn't bound, so let it handle the request as a started service
                                        Intent intent = new Intent("velsazo.insurance.faqoflam.net.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("velsazo.insurance.faqoflam.net.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("velsazo.insurance.faqoflam.net.extra.AUTOPLAY", true);
                                        intent.putExtra("velsazo.insurance.faqoflam.net.extra.AUTOPLAY_INTENT", autoplayServicePendingIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    return true;
                                }
                                // Handle error in creating the pending intent
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        return true;
                    case MENU_ITEM_ORDER_DOWNLOAD_NO_PLAY:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLive()) {
                                // Downloads without playback; the fallback intent sets AUTOPLAY to
                                // false and carries no PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri);
                                    return true;
                                }
                                // The cache service isn't bound, so let it handle the request as a started service
                                Intent intent = new Intent("velsazo.insurance.faqoflam.net.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("velsazo.insurance.faqoflam.net.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("velsazo.insurance.faqoflam.net.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                        return true;
                    case MENU_ITEM_ORDER_CANCEL_BACKGROUND_DOWNLOAD:
                        // Cancelling needs a bound cache service; without one the entry is
                        // consumed without effect.
                        if ((playlist != null) && (audioCacheService != null)) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        return true;
                    default:
                        // Groups not handled in this switch, such as entries added by the base
                        // activity, go to the superclass.
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLive();
                    // The item is kept in pendingItem and progress dialog 3 is shown;
                    // onPrepareDialog then starts the lookup that matches the item's type.
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedState) {
        // Sets up the controls and the list, restores the track info and refresh state, and then
        // either builds the playlist in place or asks the playlist manager for it. Services and
        // receivers are connected later, in onStart.
        super.onCreate(savedState);

        // Get the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set activity title
        setToolbarTitle(R.string.Audio498346_activity_title);

        // Inflate the player controls layout
        ViewStub mediaControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is missing when the layout has no controls; then none of the control lookups
        // below find their views and each is skipped.
        if (mediaControlsStub != null) {
            mediaControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id of the inflated layout's root view instead of giving it the
            // stub's id.
            mediaControlsStub.setInflatedId(View.NO_ID);
            View inflated = mediaControlsStub.inflate();
            if (inflated == null) {
                // Hide all controls
                mediaControlsStub.setVisibility(View.GONE);
            }
        }

        // Hook up click events
        if (playButton == null) {
            // The fields may already be set, so the lookup only runs when they are null.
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
        // Previous, next, shuffle and repeat are wired to the same onClick, which switches on the
        // view id.
        ImageButton buttonView;
        buttonView = (ImageButton) findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }
        buttonView = (ImageButton) findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }
        buttonView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }
        buttonView = (ImageButton) findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }

        // The recycler must exist in the layout; later code uses it without null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Set the layout manager
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the theme resource ID
        if (themeId == -1) {
            // -1 means not resolved yet; ThemeResolver gives the id used by the share fallbacks.
            themeId = ThemeResolver.resolve(this);
        }

        boolean showTrackInfo = false;
        // The keys read here match those written in onSaveInstanceState.
        if (savedState != null) {
            showTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastBadHtml = savedState.getString("LastBad7Html");
            pendingItem = savedState.getParcelable("GettingTrackInfo");
            // A lookup interrupted by recreation counts as a shown dialog, so the playlist load
            // below uses max age 0.
            if (pendingItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                // Restore the status text
                setTrackTitle(statusText);
            }

            // Restore the refresh in progress setting:
            refreshInProgress = savedState.getBoolean("StartProgressWhenActionReady");

            // Restored together with refreshInProgress, so the refresh item reappears and can show
            // progress again.
            needRefresh = savedState.getBoolean("NeedRefreshAction");

            // Restore the playlist is expandable setting:
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        // Check which track should be played automatically
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay; otherwise this index is played once the service connects or
            // the playlist reaches the adapter.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playlistLoadPending = false;

        // If the manager is already loading (for example after a rotation), no second request is
        // sent and its broadcast will deliver the playlist.
        if (!Audio498346_PlaylistManager.isLoading(this)) {
            // Expandability depends on the track types and files arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio498346_track_types, R.array.Audio498346_track_files);

            if (playlistExpandable) {
                // Ask the playlist manager to load the playlist
                needRefresh = true;
                // Normally a saved playlist up to 24 hours old (86,400,000 ms) is accepted; while
                // the track info dialog is shown or a lookup is being restored, the age limit is
                // 0.
                startPlaylistLoad(!showingTrackInfo && !showTrackInfo ? 86400000L : 0L);
            } else {
                // The playlist is not expandable, so build it here
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist uses the same name and id (the class name), so both ways of
                // building the list give a playlist with the same identity.
                builder.name = "Audio498346/playlist_934642_714959_498346";
                Playlist.PlaylistBuilder trackBuilder = builder.withResources(this, R.array.Audio498346_track_files, R.array.Audio498346_track_titles, R.array.Audio498346_track_descriptions, R.array.Audio498346_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                // Built in place, so the adapter can be set at once and no load broadcast is
                // expected.
                playlist = trackBuilder.build();

                // Set the list adapter
                refreshPlaylistAdapter();
            }
        } else {
            // With no saved state, the flags are recomputed; after recreation the restored values
            // are kept.
            if (savedState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio498346_track_types, R.array.Audio498346_track_files);
            }

            // Configure the load progress
            if (Audio498346_PlaylistManager.isExpanding(this)) {
                // Shows the refresh progress while an expansion is still running in the manager.
                showRefreshProgress();
            }
        }

        // The volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad layout view
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is recorded once, at creation.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies a palette
        // color.
        applyThemeColors(-1);
    }

    // Asks the playlist manager to load the saved playlist file if it is not older than the given
    // age. The answer comes back as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast, and
    // only while playlistManagerReceiver is registered.
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        Intent managerIntent = new Intent("velsazo.insurance.faqoflam.net.Audio498346.PlaylistManager.action.LOAD", null, this, Audio498346_PlaylistManager.class);
        managerIntent.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.FILENAME", "Audio498346_playlist.json");
        managerIntent.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(managerIntent);
    }

    // Creates dialog 2 (track info) and dialog 3 (progress while info is fetched). showDialog
    // reuses a created dialog, and onPrepareDialog fills it on every show.
    @Override
    protected Dialog onCreateDialog(int id) {
        // Check the dialog ID
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Create the dialog
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            // Clearing the flag on both OK and cancel keeps a recreated activity
                            // from reopening the dialog.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
            case 3:
                // Create a progress dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel the task
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    // Dialog 2 is filled from the trackInfo texts. Dialog 3 starts the lookup for pendingItem:
    // SHOUTcast for live streams, the asset file for assets, or a remote request otherwise.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Check the dialog ID
        if (id == 2) {
            // Nothing is filled while the flag is false or before the view has been inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                // Do not show the dialog
                return;
            }

            // Configure the track info dialog:

            // Title
            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                // Set the title text
                String titleText = getString(R.string.track_has_no_title);
                if (trackInfoTitle != null) {
                    if (trackInfoTitle.length() > 0) {
                        titleText = trackInfoTitle;
                    }
                }
                titleTextView.setText(titleText);
            }

            // Artist
            View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView;
            artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section's heading, line and text are shown together only for a non-empty value
            // and hidden together otherwise; the album, year, SHOUTcast and description sections
            // below follow the same rule.
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                // Show the artist header, line and body
                if (artistHeaderView != null) {
                    artistHeaderView.setVisibility(View.VISIBLE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    // Set the artist text
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeaderView != null) {
                    artistHeaderView.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            // Album
            View albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView;
            albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                // Show the album header, line and body
                if (albumHeaderView != null) {
                    albumHeaderView.setVisibility(View.VISIBLE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    // Set the album text
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeaderView != null) {
                    albumHeaderView.setVisibility(View.GONE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            // Year
            View yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView;
            yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                // Show the year header, line and body
                if (yearHeaderView != null) {
                    yearHeaderView.setVisibility(View.VISIBLE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    // Set the year text
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeaderView != null) {
                    yearHeaderView.setVisibility(View.GONE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            // SHOUTcast
            View shoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView;
            shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                // Show the SHOUTcast header, line and body
                if (shoutcastHeaderView != null) {
                    shoutcastHeaderView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    // Set the SHOUTcast text
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeaderView != null) {
                    shoutcastHeaderView.setVisibility(View.GONE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            // Description
            View descriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView;
            descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                // Show the description header, line and body
                if (descriptionHeaderView != null) {
                    descriptionHeaderView.setVisibility(View.VISIBLE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    // Set the description text
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);

                    // Set the scroll Y position
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    // The scroll is posted so it runs after layout, when the new description's
                    // height is known; set too early, the offset would be cut to the old content.
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeaderView != null) {
                    descriptionHeaderView.setVisibility(View.GONE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // The item is read into a local, because the lookup paths below reset pendingItem.
            final AudioItem itemToCheck = pendingItem;
            if (itemToCheck != null) {
                if (itemToCheck.type.isLive()) {
                    // A live stream is asked for SHOUTcast metadata unless its uri was recorded in
                    // lastBadHtml; then the dialog shows only the title and description.
                    if (isNewLastBadHtml(itemToCheck.uri)) {
                        // Use an async task to get track info
                        // from a remote SHOUTcast server
                        pendingItem = itemToCheck;
                        // The callback gets the activity and the item; pendingTask lets the
                        // progress dialog's cancel listener and onDestroy stop it.
                        ShoutcastMetadataTask shoutcastMetadataTask = new ShoutcastMetadataTask(new Audio498346_ShoutcastCallback(this, itemToCheck));
                        pendingTask = shoutcastMetadataTask;
                        shoutcastMetadataTask.execute(new String[] {itemToCheck.uri});
                        return;
                    }
                    // ShoutcastInfo.empty() makes fillTrackInfo leave the SHOUTcast section empty.
                    showTrackInfo(itemToCheck, ShoutcastInfo.empty());
                    return;
                }
                pendingItem = itemToCheck;
                TrackInfoCallback trackInfoListener = new Audio498346_TrackInfoCallback(this, itemToCheck);
                // Assets are opened from the APK and parsed locally by AssetTrackInfoTask.
                if (itemToCheck.isAsset()) {
                    // Use an async task to extract the track info from the asset
                    AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(trackInfoListener);
                    pendingTask = assetTrackInfoTask;
                    try {
                        // Prepend the folder so we can open the asset file
                        String fileName = itemToCheck.uri;
                        // A lookup restored before the playlist is loaded has no folder.
                        String audioPath = playlist != null ? playlist.folder : null;
                        // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
                        // empty folder opens "a.mp3" alone.
                        String assetPath = audioPath != null && !"".equals(audioPath) ? audioPath + "/" + fileName : fileName;
                        assetTrackInfoTask.execute(
                            new AssetFileDescriptor[] {
                                getAssets().openFd(assetPath)
                            });
                        return;
                    } catch (IOException e) {
                        // openFd throws IOException when the asset cannot be opened, for example
                        // when it is missing or stored compressed.
                        e.printStackTrace();
                        pendingTask = null;
                        // Clear the pending item
                        pendingItem = null;
                        // The UI steps are posted so the progress dialog is removed only after
                        // onPrepareDialog has returned, and not while it is still being prepared.
                        // What is known about the item is shown.
                        if (handler != null) {
                            handler.post(new Audio498346_BasicTrackInfoRunnable(this, itemToCheck));
                        }
                        return;
                    }
                }
                // Any other item is fetched by uri with RemoteTrackInfoTask, reporting to the same
                // callback.
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackInfoListener);
                pendingTask = remoteTask;
                remoteTask.execute(new String[]{itemToCheck.uri});
                return;
            }
            // Without an item the lookup cannot start, so an error runnable is posted.
            if (handler != null) {
                handler.post(new Audio498346_TrackInfoErrorRunnable(this));
            }
        }
    }

    // False for a null uri and for the uri recorded in lastBadHtml; true otherwise.
    private boolean isNewLastBadHtml(String urlToCheck) {
        return (urlToCheck != null) && !urlToCheck.equals(lastBadHtml);
    }

    // Called with a finished lookup's result. The pending task and item are cleared at once, and
    // the UI steps are posted to the main thread: remove the progress dialog, fill the texts,
    // reset the scroll and show dialog 2.
    void showTrackInfo(AudioItem item, ShoutcastInfo errorInfo) {
        // Clear the pending request
        pendingTask = null;
        pendingItem = null;
        // Make sure the UI is updated in the UI thread
        if (handler != null) {
            final ShoutcastInfo info = errorInfo;
            final AudioItem audioItem = item;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Close the progress dialog
                    removeDialog(3);
                    // Filled before showDialog(2), because onPrepareDialog reads these texts.
                    fillTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;

                    // Show the dialog
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewLastBadHtml(audioItem.uri);
                }
            });
        }
    }

    // With no stream info, or with the very ShoutcastInfo.empty() instance, the title is just the
    // item title. Otherwise a non-empty song title is appended after a blank line, and the status
    // lines list online or offline, listeners, peak, maximum and bitrate. Artist, album and year
    // are always cleared, and the description comes from the item.
    private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo info) {
        if ((info == null) || (info == ShoutcastInfo.empty())) {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        } else {
            String newLine = System.getProperty("line.separator");
            // Example: item "Station X" and song "Tune" give "Station X", an empty line, then
            // "Tune"; an empty song title leaves just "Station X".
            trackInfoTitle = (info.getSongTitle().length() > 0) ?
                (audioItem.title + newLine + newLine + info.getSongTitle())
                    : (audioItem.title);

            // Show the stream status
            String status = "";
            // A status of 0 counts as offline; any other value as online.
            status += getString(info.status != 0 ?
                R.string.metadata_status_online : R.string.metadata_status_offline);
            status += newLine;
            status += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            status += newLine;
            status += getString(R.string.metadata_peak_listeners, info.peakListeners);
            status += newLine;
            status += getString(R.string.metadata_max_listeners, info.maxListeners);
            status += newLine;
            status += getString(R.string.metadata_bitrate, info.bitrate);
            trackInfoShoutcast = status;
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    // Inflates the list menu, pins Share to the action bar when it is enabled, and keeps Refresh
    // only for expandable playlists.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Inflate the menu using the options menu layout resource
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            // Get the Share menu
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the menu
            menu.removeItem(R.id.share);
        }

        // A refresh requested before the menu existed shows its progress now that the item can be
        // found.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            // Remove the "refresh" item
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Show the menu
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Expands the refresh item's action view when the item exists; otherwise refreshInProgress
    // stays true so onCreateOptionsMenu can start the progress later.
    private void showRefreshProgress() {
        boolean needAction = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            needAction = true;
        }
        refreshInProgress = needAction;
    }

    // Handles refresh, shuffle, repeat, go-to-current, stop and share. Items not marked handled
    // are passed to the superclass.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Respond to menu item selections
        switch (item.getItemId()) {
            // The scroll position is saved first so the rebuilt adapter can scroll back to it.
            case R.id.refresh:
                // Reload the playlist after saving the current state
                saveListState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            // The shuffle items change the mode but leave handled false, so the item is also
            // passed to the superclass.
            case R.id.shuffle_mode_off:
                // Make the playlist sequential
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                // Make the playlist shuffle
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items need a loaded playlist; without one nothing changes and the
                // superclass gets the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Only shows a toast that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // The share text is the now-playing text, plus the uri for remote items, while the
            // service has a prepared track. Otherwise it describes the playlist's current track,
            // and if both are empty it falls back to the app name.
            case R.id.share:
                // Get the track title
                String message = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null) {
                        if (title.length() > 0) {
                            if (!title.equals(getString(R.string.no_track))) {
                                message = getString(R.string.listening_to, title);
                            }
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            // Example: now-playing "Song" on a remote item gives the listening_to
                            // text for "Song", a space, then the item's uri.
                            message += audioItem.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            // Describe the current track
                            message = describeTrack(playlist.getCurrentItem());
                        }
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ThemeResolver.resolveName(this, themeId));
                }

                // Share the track
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);

                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // An item is reported as handled when this method handled it or when the superclass did.
        if (handled) {
            return true;
        } else {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
    }

    // Builds the "listening to" text for a track
    private String describeTrack(AudioItem audioItem) {
        // Builds a description in the form: title, details in parentheses, then the uri for remote
        // items, and wraps it in the listening_to string. Examples: artist "A" and album "B" give
        // "Song (A, B)"; only year "Y" gives "Song (Y)"; no details give "Song".
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The title is never empty here, so a remote item always gets a space before its
                // uri.
                description = audioItem.isRemote()
                        ? (title.length() > 0 ? title + " " : title) + audioItem.uri
                        : title;
            } else {
                // Without a title only the uri is used, and with neither the listening_to string
                // wraps an empty description.
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    description = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    // On return from the stopped state, expandable playlists are resumed from the manager's stored
    // status: EXPANDED starts a new expansion and SAVED loads the file with the 24-hour age limit;
    // other statuses start nothing.
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();
            // Check for a saved playlist
            PlaylistStatus status = Audio498346_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    // The pause button is shown only when asked for and when this activity's playlist is the one
    // the service holds. Example: the service plays another playlist, so true still shows the play
    // button.
    private void updatePlayPauseButtons(boolean showPauseButton) {
        boolean showPause = showPauseButton && isCurrentPlaylistActive();
        // Show the "pause" button instead of the "play" button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // False until the service is bound and the playlist exists; true only when both refer to the
    // same playlist.
    private boolean isCurrentPlaylistActive() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Before API 23, write access to system settings comes with the manifest, so no extra grant is
    // needed.
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Changing system settings needs a separate grant from API 23 on
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // A device without a TelephonyManager counts as having telephony; only PHONE_TYPE_NONE rules
    // it out.
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // Display the "write settings" confirmation dialog:
    private void showWriteSettingsDialog(int activityRequestCode, int trackNr) {
        // Remembers the request and track, then asks the user; OK opens the system screen for the
        // package named in the data uri, and onActivityResult continues the flow. Cancel, back or
        // dismissal clear the pending request.
        pendingPermissionRequest = activityRequestCode;
        pendingPermissionTrack = trackNr;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                            Intent changeIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            changeIntent.setData(Uri.parse("package:velsazo.insurance.faqoflam.net"));
                            startActivityForResult(changeIntent, REQUEST_WRITE_SETTINGS);
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    // Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
    // row. When the service is bound, a pending autoplay track is played if the service is
    // stopped, or paused on another playlist, and is then cleared either way.
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // Set a PlaylistAdapter instance as the adapter. Pass it the Activity and the playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio498346));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved scroll position
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // "listIndex" is written by saveListState, to the same preferences file.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                if (pendingAutoPlayTrack >= 0) {
                    boolean isCurrentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()
                        || (audioService.isPaused() && !isCurrentlyPlaying)) {
                        playTrack(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1;
                } else {
                    if (!playlistLoadPending) {
                        // Without a pending autoplay track or a pending load, there is nothing
                        // left to start.
                        return;
                    }
                    boolean isCurrentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()
                        || (audioService.isPaused() && !isCurrentlyPlaying)) {
                        playTrack(0);
                    }
                }
                // Cleared only when the service was bound; otherwise onServiceConnected handles
                // the pending request.
                playlistLoadPending = false;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // The scroll position and current track are saved every time the activity leaves the
    // foreground.
    @Override
    protected void onPause() {
        super.onPause();

        // Save the current state
        saveListState();

        retainingInstance = false;
    }

    // Saves an expandable playlist, cancels the sync task, unbinds both services and unregisters
    // the three receivers. View references are dropped so the next start looks them up again.
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist
        if (playlistExpandable) {
            // No new save is sent while the manager is still saving.
            if (!Audio498346_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // Cancel the cache sync task
        if (cacheSyncTask != null) {
            // cancel(true) interrupts the worker, and the loop's isCancelled check and
            // onPostExecute's check stop any further work.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service, also while its connection is still awaited
        if (serviceBound || serviceBinding) {
            // Unbinds even when only a bind is in progress, so a connection that completes later
            // is not kept.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister broadcast receivers
        if (audioServiceReceiver != null) {
            // Each receiver is unregistered and cleared, so onStart registers a new instance.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Both are looked up again later; the seek bar in updatePlaybackUi, the title in
        // setTrackTitle.
        trackTitleView = null;
        seekBar = null;

        // A refresh still running in the manager no longer shows progress; its broadcast will not
        // be received until onStart.
        hideRefreshProgress();
    }

    // Collapses the refresh action view if it exists and clears the pending flag, so a later
    // onCreateOptionsMenu does not show it again.
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    // The playlist is published through the manager's static holder before the SAVE intent is
    // sent; the intent itself carries only the file name.
    private void savePlaylist() {
        Intent managerIntent = new Intent("velsazo.insurance.faqoflam.net.Audio498346.PlaylistManager.action.SAVE", null, this, Audio498346_PlaylistManager.class);
        managerIntent.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.FILENAME", "Audio498346_playlist.json");
        Audio498346_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    // Binds to both services and registers the three local receivers, then redraws the control bar
    // from the current state. onStop undoes each step.
    @Override
    protected void onStart() {
        super.onStart();

        // Reread each time, so a change made while the activity was stopped takes effect.
        streamType = PodcastPreferences.getPlayerType(this);

        // Connect to the playback service
        if (!serviceBound && !serviceBinding) {
            // Set before binding, so a second onStart does not bind again and onStop can unbind
            // before the connection arrives.
            serviceBinding = true;

            Intent serviceIntent = new Intent("velsazo.insurance.faqoflam.net.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("velsazo.insurance.faqoflam.net.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound in the same block as the playback service, so both
            // bindings start together.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if the field is null, so repeated starts do
        // not register duplicates.
        if (audioServiceReceiver == null) {
            // Register the broadcast receiver with the intent values to be matched
            IntentFilter playbackIntentFilter = new IntentFilter("velsazo.insurance.faqoflam.net.broadcast.STATE_CHANGED");
            playbackIntentFilter.addAction("velsazo.insurance.faqoflam.net.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playbackIntentFilter.addAction("velsazo.insurance.faqoflam.net.broadcast.POSITION_CHANGED");
            playbackIntentFilter.addAction("velsazo.insurance.faqoflam.net.broadcast.TRACK_CHANGED");
            playbackIntentFilter.addAction("velsazo.insurance.faqoflam.net.broadcast.ERROR");
            // The filters also require CATEGORY_DEFAULT, so only broadcasts that carry this
            // category match.
            playbackIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, playbackIntentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            // Register the broadcast receiver with the intent values to be matched
            IntentFilter ringtoneIntentFilter = new IntentFilter("velsazo.insurance.faqoflam.net.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("velsazo.insurance.faqoflam.net.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Register the broadcast receiver with the intent values to be matched
            IntentFilter playlistManagerIntentFilter = new IntentFilter("velsazo.insurance.faqoflam.net.Audio498346.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("velsazo.insurance.faqoflam.net.Audio498346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("velsazo.insurance.faqoflam.net.Audio498346.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("velsazo.insurance.faqoflam.net.Audio498346.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("velsazo.insurance.faqoflam.net.Audio498346.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }

        // Update the track info
        updatePlaybackUi();
    }

    // Redraws the control bar. When no service is bound or it plays another playlist, everything
    // resets to the no-track state and the list is refreshed. Otherwise the seek bar gets the
    // service's duration and position, the progress updates start while playing, and user drags
    // seek the service.
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylistActive()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                // Show the "play" button instead of the "pause" button
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                // Stop the blink timer
                stopBlink();
                // Refresh the adapter so that the play icon, etc. is updated
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The now-playing text is shown only when no title view has been found yet, no
                    // text has been set, or the no-track message is showing; other text such as an
                    // error message stays.
                    if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                        // Show the track title
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    // -1 means no position, which shows as 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int max = audioService.getDuration();
                    // A duration of -1 shows as 0:00.
                    if (max != -1) {
                        setTotalTimeText(TimeFormat.format(max));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Make sure the progress timer is running
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on every call. Only drags by the user
                // seek, and only while this playlist is the active one; the elapsed time text
                // follows the drag whenever a service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistActive()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Show or hide the play/pause buttons
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    // Starts the blink timer that toggles the elapsed time view while playback is paused.
    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    // Only acts once the time view has been found; it stops the timer and makes the view visible
    // again, so a stop during a hidden phase does not leave it hidden.
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // The text is stored in statusText even when the view cannot be found yet, because other
    // checks and the saved state read statusText.
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // Saves the track info dialog state, the refresh flags, the expandability flag and the title
    // text under the keys onCreate reads.
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        if (pendingItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        View scrollView;
        // The scroll offset is written only while the dialog is shown; otherwise the key is absent
        // and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        savedState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedState.putBoolean("NeedRefreshAction", needRefresh);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // onPause sets this back to false, so it is true only between this call and the next
        // pause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    // Puts the check marks in the shuffle and repeat submenus on the items that match the stored
    // modes.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the menu item checks according to the playlist mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                int id = ((mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                              R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                item = submenu.findItem(id);
                if (item != null) {
                    // Check the mode
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatSubmenu = item.getSubMenu();
            if (repeatSubmenu != null) {
                // Check the mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                // OFF and any other value check the repeat-off item.
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = repeatSubmenu.findItem(menuItemId);
                if (item != null) {
                    // Check the mode
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // The stored preference comes first, with SEQUENTIAL as its default; as long as a valid name
    // is stored, the mode is never null, so the playlist and service fallbacks only apply when no
    // preferences object is returned. Enum.valueOf throws if the stored name is not a constant.
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            String modeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            // Get the mode from the playlist, or get it from the audio service
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    // Same order as getShuffleMode: preference "REPEAT_MODE" with default OFF, then the playlist,
    // then the service, then OFF.
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            // Get the mode from the playlist, or get it from the audio service
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    // Sets the mode on the local playlist and on the service's playlist, reshuffling each when
    // turning shuffle on, then refreshes the rows and the indicator, stores the mode and shows the
    // optional toast. Turning shuffle off only changes the mode field and does not reorder either
    // list here.
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastLabel) {
        // Change the mode of the local playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Change the mode of the service playlist
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            // Don't shuffle twice if both playlists have the same order
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds the same object as the local playlist, it was already
                // shuffled above and a second shuffle would reorder it again.
                if (playlist == null ? true : !audioServicePlaylist.equals(playlist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        // the rows show the reordered playlist
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // Show the current mode
        updateShuffleIndicator(mode);

        // Store the new mode
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                // commit writes synchronously, so the next getShuffleMode reads the new value.
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        // Optional: show a toast msg
        if (toastLabel != null) {
            if (toastLabel.length() > 0) {
                showToast(toastLabel);
            }
        }
    }

    // One Toast is reused so rapid toggles replace its text instead of queuing several toasts.
    private Toast toast = null;

    // The service receives the new mode directly, whichever playlist it holds, as does the local
    // playlist; then the indicator, preference and toast follow as in setPlaylistMode.
    private void setRepeatMode(Playlist.RepeatMode mode, String toastLabel) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Show the current mode
        updateRepeatIndicator(mode);

        // Store the new mode
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        // Optional: show a toast msg
        if (toastLabel != null) {
            if (toastLabel.length() > 0) {
                showToast(toastLabel);
            }
        }
    }

    // The modes live in one named preferences file rather than in the activity's own preferences,
    // which hold the list position.
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("velsazo.insurance.faqoflam.net.AudioActivity", Context.MODE_PRIVATE);
    }

    // Null or empty text shows nothing.
    private void showToast(String replacement) {
        if (replacement != null) {
            if (replacement.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(replacement);
                    toast.show();
                }
            }
        }
    }

    // Sequential mode restores the plain icon with the dimmed tint; shuffle tints the current icon
    // with the accent color.
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton buttonView = ((ImageButton) findViewById(R.id.indicator_shuffle));
        if (buttonView != null) {
            // Adjust the image based on the mode
            switch (mode) {
                case SEQUENTIAL:
                    buttonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    buttonView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    buttonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    buttonView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // OFF shows the repeat icon dimmed, ONE_TRACK the single-repeat icon in the accent color, and
    // ALL_TRACKS the repeat icon in the accent color.
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicatorView = ((ImageView) findViewById(R.id.indicator_repeat));
        if (indicatorView != null) {
            // Adjust the image based on the mode
            switch (mode) {
                case OFF:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // The request and track are stored first, because the dialog callbacks and
    // onRequestPermissionsResult read them. Without the storage permission, the user sees an
    // explanation first when Android asks for one, or gets the system prompt at once; with it, the
    // ringtone service starts right away and the pending request is cleared.
    private void setAudioWithPermission(int permissionCode, int trackNr) {
        pendingPermissionRequest = permissionCode;
        pendingPermissionTrack = trackNr;

        // This is a "dangerous" permission so access is checked at runtime
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Request the permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored request code is passed on, so
                                // onRequestPermissionsResult receives it back and maps it to a
                                // ringtone type.
                                ActivityCompat.requestPermissions(Audio498346.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                // Immediately ask the user for permission
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionCode);
            }
        } else {
            // The permission is already granted, so finish handling the current op
            switch (permissionCode) {
                // Each request code selects its RingtoneManager type.
                case REQUEST_SET_RINGTONE:
                    startSetRingtoneService(trackNr, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    startSetRingtoneService(trackNr, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    startSetRingtoneService(trackNr, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    // Starts SetRingtoneService for one track only when external storage is mounted, the playlist
    // exists, the index is valid and the track is not a live stream. A ringtone (but not a
    // notification or alarm sound) also needs telephony. Every failure shows a toast.
    private void startSetRingtoneService(int trackNr, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem trackToSet = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackNr)) {
                    trackToSet = playlist.getItem(trackNr);
                }
                if (trackToSet != null) {
                    // Check the audio item
                    if (trackToSet.type.isLive()) {
                        // getTypeLabel names the sound type in the message, for example the
                        // ringtone label for TYPE_RINGTONE.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone can only be set on a device with telephony
                        if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            // Start set ringtone service
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            // The service gets the item, the playlist folder and the
                            // RingtoneManager type.
                            serviceIntent.putExtra("velsazo.insurance.faqoflam.net.SetRingtoneService.AUDIO_ITEM", trackToSet);
                            serviceIntent.putExtra("velsazo.insurance.faqoflam.net.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("velsazo.insurance.faqoflam.net.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String errorPattern = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
            Toast.makeText(this, errorPattern, Toast.LENGTH_LONG).show();
        }
    }

    // On return from the write-settings screen, access is checked again; if it was granted and a
    // request is pending, the flow restarts at the storage permission check, and otherwise the
    // pending request is cleared.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Finish handling the current op
                    if (pendingPermissionRequest != -1) {
                        if (pendingPermissionTrack != -1) {
                            setAudioWithPermission(pendingPermissionRequest, pendingPermissionTrack);
                        }
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
            case REQUEST_SET_NOTIFICATION_SOUND:
            case REQUEST_SET_ALARM_SOUND: {
                // The request might have been interrupted, in which case the arrays are empty
                if (grantResults.length > 0) {
                    // Only the first result is checked, since only WRITE_EXTERNAL_STORAGE was
                    // requested.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        switch (requestCode) {
                            case REQUEST_SET_RINGTONE:
                                startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                                break;
                            case REQUEST_SET_NOTIFICATION_SOUND:
                                startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                                break;
                            case REQUEST_SET_ALARM_SOUND:
                                startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                                break;
                            default:
                                break;
                        }
                    }
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Always end the request
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    // Maps a RingtoneManager type to its label and throws IllegalArgumentException for any other
    // value; the callers in this class pass only the three handled types.
    private String getTypeLabel(int type) {
        int resId = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    // Asks the playlist manager to rebuild the playlist from the resource arrays and to save the
    // result. A builder with the same name, id and modes, but without the tracks, is published
    // through the static holder; the array ids go in the intent. The answer arrives as
    // PLAYLIST_EXPANDED or ERROR.
    private void expandPlaylist() {
        // Ask the playlist manager to expand the playlist
        Intent managerIntent = new Intent("velsazo.insurance.faqoflam.net.Audio498346.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio498346_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio498346/playlist_934642_714959_498346";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio498346_PlaylistManager.setCurrentPlaylist(builder.build());

        managerIntent.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.FILES_RES_ID", R.array.Audio498346_track_files);
        managerIntent.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio498346_track_titles);
        managerIntent.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio498346_track_descriptions);
        managerIntent.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio498346_track_types);
        managerIntent.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.FILENAME", "Audio498346_playlist.json");
        managerIntent.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);

        // Show the refresh progress
        showRefreshProgress();
    }

    // Stores the first fully visible row, and with a playlist also its player state and current
    // index, in the activity's own preferences; refreshPlaylistAdapter reads "listIndex" back. -1
    // (nothing fully visible) is stored as 0.
    private void saveListState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                // Nothing is visible
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Makes the given index current and, with a bound service and an item at that position in the
    // adapter, hands the playlist to the service and sends a play intent with the index. If the
    // service is not bound yet, it binds with the same intent and leaves the UI update to
    // onServiceConnected.
    private void playTrack(int index) {
        // Set the playlist index
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The row is read from the adapter, so an index with no row plays nothing, although the
        // playlist's current index was already moved.
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("velsazo.insurance.faqoflam.net.extra.TRACK_INDEX", index);
            startService(intent);

            // Set to null so the next setTrackTitle finds the view again.
            trackTitleView = null;
            if (!serviceBound) {
                // Bind to the audio service
                serviceBinding = true;
                // The play intent doubles as the bind intent, so the service receives the track
                // index in both paths.
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Refresh the state
            updatePlaybackUi();
        }
    }

    // -1 means no autoplay; set from the AutoPlayTrack extra in onCreate and cleared once the
    // track starts.
    private int pendingAutoPlayTrack = -1;
    private boolean playlistLoadPending;

    // The current theme resource ID.
    int themeId = -1;
    // The background color of the music controls:
    private int toolbarColor;
    // The color of inactive indicators:
    private int tintColor = 0xDFFFFFFF;
    // The color of the controls and active indicators:
    private int accentColor = 0xDFFFFFFF;

    // Whether the playlist manager has to expand the playlist:
    private boolean playlistExpandable;

    // Dispatches the control bar buttons. Play, pause and stop need a bound service. Previous and
    // next go to the service while this playlist is active and otherwise only move the local
    // playlist. Shuffle and repeat cycle the stored modes.
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // The playlist's current index is played; with no playlist, index 0 is
                        // sent.
                        int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("velsazo.insurance.faqoflam.net.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("velsazo.insurance.faqoflam.net.extra.PLAYER_TYPE", 0);
                        startService(playIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    // When another playlist is playing, the local selection moves instead and the
                    // list is redrawn without starting playback.
                    if (isCurrentPlaylistActive()) {
                        // Let the service go to the previous track
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    } else {
                        // Go to the previous track in the local playlist
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                // Notify the adapter
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isCurrentPlaylistActive()) {
                        // Let the service go to the next track
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else {
                        // Go to the next track in the local playlist
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                // Notify the adapter
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggle shuffle mode
                    Playlist.ShuffleMode sortMode = getShuffleMode();
                    // Any mode other than SEQUENTIAL is switched back to SEQUENTIAL.
                    if (sortMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Toggle repeat mode
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                    // toast for each step.
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // -1 means no toolbar color was extracted, so the control bar keeps its background; the accent
    // color is applied either way.
    @Override
    protected void onToolbarSwatchReady(int defaultColor, int accentColor) {
        // Color the music controls
        if (defaultColor != -1) {
            toolbarColor = defaultColor;
            LinearLayout barButtons = (LinearLayout) findViewById(R.id.music_controls);
            if (barButtons != null) {
                barButtons.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    // Sets accentColor to the palette color, or with -1 to the toolbar theme's foreground color,
    // and tintColor to a dimmed accent when a toolbar theme exists. Play, pause, previous, next
    // and the texts get the accent; shuffle and repeat start with the dimmed tint.
    private void applyThemeColors(int paletteSwatchColor) {
        if (paletteSwatchColor == -1) {
            // Take the color from the toolbar theme
            int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            // With no toolbar theme and -1 passed, accentColor keeps its previous value.
            if (toolbarTheme != 0) {
                paletteSwatchColor = ThemeAttrs.getForegroundColor(ThemeAttrs.getThemedContext(this, toolbarTheme));
                accentColor = paletteSwatchColor;
            }
        } else {
            accentColor = paletteSwatchColor;
        }
        // Without a toolbar theme the inactive indicators use the same color as the accent.
        tintColor = accentColor;
        int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeAttrs.getDimmedColor(ThemeAttrs.getThemedContext(this, toolbarTheme), accentColor);
        }
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView labelView;
        labelView = (TextView) findViewById(R.id.track_title);
        if (labelView != null) {
            labelView.setTextColor(accentColor);
        }
        labelView = (TextView) findViewById(R.id.time_current);
        if (labelView != null) {
            labelView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        labelView = (TextView) findViewById(R.id.time_total);
        if (labelView != null) {
            labelView.setTextColor(accentColor);
        }
    }

    // The local broadcast manager:
    private LocalBroadcastManager localBroadcastManager;
    // The receiver that waits for messages about audio playback:
    private AudioServiceReceiver audioServiceReceiver;
    // The receiver that waits for messages about setting the ringtone:
    private SetRingtoneReceiver setRingtoneReceiver;
    // The receiver that waits for messages about the states of the playlist manager:
    private PlaylistManagerReceiver playlistManagerReceiver;

    @Override
    protected void onDestroy() {
        // A running track info lookup is cancelled so its callback does not post UI work for a
        // destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        // The service reference is dropped here; unbinding itself already happened in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected boolean isDetailActivity() {
        // This is not a detail activity
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the ad into the same layout used in onCreate.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the possible parent activities come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }
}
