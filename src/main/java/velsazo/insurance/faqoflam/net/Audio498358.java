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
import android.support.v7.app.AlertDialog;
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

/**
 * The fourth audio screen: its playlist, the controls of the playback service, track info and the
 * cache actions.
 */
public class Audio498358 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    private static boolean initialized = true;

    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    // save state keys
    private static final String TRACK_INFO_DIALOG_SHOWING = "ShowingTrackInfo";
    private static final String TRACK_INFO_DIALOG_TASK_DATA = "GettingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    // persistence keys
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String LIST_INDEX = "listIndex";
    private static final String SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * The same file name is used for saving, loading and expanding, so all three operate on one
     * file.
     */
    private static final String PLAYLIST_NAME = "Audio498358_playlist.json";

    /**
     * -1 means not yet resolved. onCreate resolves it once.
     */
    int themeKey = -1;

    /**
     * Used with startActivityForResult. It is kept apart from the permission request codes 1 to 3.
     */
    private static final int SETTINGS_WRITE_PERMISSION_REQUEST_CODE = 50;

    static final int info_dialog_id = 2;
    static final int get_track_info_dialog_id = 3;

    // context menu groups; the first three also serve as permission request codes
    private static final int ringtone_menu_group = 1;
    private static final int notification_menu_group = 2;
    private static final int alarm_menu_group = 3;
    private static final int share_menu_group = 4;
    private static final int track_info_menu_group = 6;

    private static final int auto_cache_menu_group = 11;
    private static final int cache_menu_group = 12;
    private static final int cancel_cache_menu_group = 13;
    private static final int delete_cache_menu_group = 19;

    private static final int pause_menu_group = 16;
    private static final int stop_menu_group = 17;
    private static final int reset_menu_group = 18;

    private int activeIconColor = 0xDFFFFFFF;
    private int inactiveIconColor = 0xDFFFFFFF;
    private boolean cacheBound;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private LocalBroadcastManager broadcastManager;
    private MenuItem refreshItem;

    private Playlist currentPlaylist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private View trackInfoView;
    private SeekBar seekBar;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioCacheService audioCacheService;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean playlistExpandable;

    private boolean autoPlayPending;
    /**
     * -1 means no track was requested by the launching intent.
     */
    private int autoPlayTrack = -1;
    private AudioCacheApi cacheApi;

    private boolean blinkVisible = false;

    private final Handler handler = new Handler();
    private int lastRotation = -1;

    // save state data
    private boolean resumedFlag;
    private boolean refreshAnimationPending;
    private boolean refreshActionNeeded;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private String statusText;
    String trackInfoTitle;
    String trackInfoDescription;
    String trackInfoShoutcast;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * The uri of the last live stream whose metadata is skipped. It is kept across recreation in
     * saved state.
     */
    volatile String lastBadHtml;

    private int toolbarColor;

    private Toast toast = null;

    AudioItem pendingItem;
    TrackInfoLoader pendingTask;
    /**
     * -1 in both fields means no ringtone, notification or alarm request is in progress.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    private PlaylistCacheTask cacheTask;

    /**
     * Each tick flips the current-time view's visibility. blinkVisible holds the state for the
     * next tick, and nothing happens before the view has been found.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Runs every 1000 ms while the service is playing and does not reschedule once playback stops.
     * A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar == null) return;
            int currentTime = audioService.getCurrentPosition();
            if (currentTime != -1) {
                seekBar.setProgress(currentTime);
                setCurrentTimeText(TimeFormat.format(currentTime));
            } else {
                seekBar.setProgress(currentTime);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * The audio service is shared by all playlists. On connect the UI is drawn first. Then this
     * playlist is offered to the service, and any pending autoplay request is carried out once.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }
            if (currentPlaylist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                // If the service has nothing loaded, it gets this playlist with autoplay off, so
                // connecting never starts sound by itself.
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // If the service already holds this playlist, its instance is adopted so the
                    // list shows the service's current track and state. A different playlist in
                    // the service is left alone.
                    if (currentPlaylist.isSamePlaylist(playlist)) {
                        currentPlaylist = playlist;
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                // An explicit track from the launching intent wins over autoPlayPending. Both are
                // cleared after use, so a reconnect does not replay.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio498358_cache.dat");
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio498358.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheApi = null;
        }

    };

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every context item is added with the playlist position as its item id and the action as
        // its group. The group picks what to do and the id says which track. An id of -1 is not a
        // track and goes to the superclass.
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            case ringtone_menu_group: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(ringtone_menu_group, position);
                    } else {
                        requestSettingsPermission(ringtone_menu_group, position);
                    }
                }
            } break;
            case notification_menu_group: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(notification_menu_group, position);
                    } else {
                        requestSettingsPermission(notification_menu_group, position);
                    }
                }
            } break;
            case alarm_menu_group :
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(alarm_menu_group, position);
                    } else {
                        requestSettingsPermission(alarm_menu_group, position);
                    }
                }
                break;
            case share_menu_group: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (currentPlaylist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        AudioItem item2 = currentPlaylist.getItem(position);
                        if (item2 == null) {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else {
                            String listeningMessage = buildListeningText(item2);
                            if (listeningMessage.length() == 0) {
                                listeningMessage = getString(R.string.listening_to, ThemeResolver.resolveName(this, themeKey));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningMessage);
                        }
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            } break;

            case track_info_menu_group: {
                // pendingItem must be set before showDialog, because onPrepareDialog reads it to
                // start the lookup.
                if (currentPlaylist != null) {
                    AudioItem item2 = currentPlaylist.getItem(position);
                    if (item2 != null) {
                        item2.type.isLive();
                        pendingItem = item2;
                        showDialog(get_track_info_dialog_id);
                    }
                }
            } break;

            case auto_cache_menu_group: {
                if (currentPlaylist != null) {
                    AudioItem item2 = currentPlaylist.getItem(position);
                    if (item2 != null && item2.isCacheable() && !item2.type.isLive()) {
                        // download the track and start playing it once it is cached
                        int requestId = PendingIntentIds.next();
                        Playlist playlist = currentPlaylist;
                        String title = item2.title;
                        // The cache service is handed a PendingIntent that starts AudioService's
                        // PLAY action for this position and playlist, so playback can begin once
                        // the download is done.
                        Intent start = new Intent("velsazo.insurance.faqoflam.net.audio.action.PLAY", null, this, AudioService.class);
                        start.putExtra("velsazo.insurance.faqoflam.net.extra.TRACK_INDEX", position);
                        start.putExtra("velsazo.insurance.faqoflam.net.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            start.putExtra("velsazo.insurance.faqoflam.net.extra.PLAYLIST_ID", playlist.id);
                        }
                        start.putExtra("velsazo.insurance.faqoflam.net.extra.PLAYLIST_MANAGER_PREFIX", Audio498358_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            start.putExtra("velsazo.insurance.faqoflam.net.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio498358_PlaylistManager.createLoadIntent(this, PLAYLIST_NAME);
                        // The playlist load intent for PLAYLIST_NAME travels inside the play
                        // intent as its own PendingIntent.
                        start.putExtra("velsazo.insurance.faqoflam.net.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, PendingIntentIds.next(), loadIntent, 0));
                        // Each PendingIntent gets a fresh request code. With flags 0, intents that
                        // differ only in extras would otherwise resolve to one existing
                        // PendingIntent carrying the older track index.
                        PendingIntent autoPlay = PendingIntent.getService(this, requestId, start, 0);
                        if (autoPlay != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // goes out as a DOWNLOAD intent with AUTOPLAY set.
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.uri, false, true, autoPlay);
                            } else {
                                Intent download = new Intent("velsazo.insurance.faqoflam.net.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("velsazo.insurance.faqoflam.net.extra.FROM_URI", item2.uri);
                                download.putExtra("velsazo.insurance.faqoflam.net.extra.AUTOPLAY", true);
                                download.putExtra("velsazo.insurance.faqoflam.net.extra.AUTOPLAY_INTENT", autoPlay);
                                startService(download);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            }

            case cache_menu_group: {
                if (currentPlaylist != null) {
                    AudioItem item2 = currentPlaylist.getItem(position);
                    if (item2 != null && item2.isCacheable() && !item2.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item2.uri);
                            return true;
                        } else {
                            Intent download = new Intent("velsazo.insurance.faqoflam.net.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("velsazo.insurance.faqoflam.net.extra.FROM_URI", item2.uri);
                            download.putExtra("velsazo.insurance.faqoflam.net.extra.AUTOPLAY", false);
                            startService(download);
                            return true;
                        }
                    }
                }
                break;
            }

            case cancel_cache_menu_group: {
                if (currentPlaylist != null && audioCacheService != null) {
                    AudioItem item2 = currentPlaylist.getItem(position);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                        return true;
                    }
                }
                break;
            }

            case delete_cache_menu_group: {
                if (currentPlaylist != null) {
                    AudioItem item2 = currentPlaylist.getItem(position);
                    if (item2 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(item2.uri);
                            return true;
                        } else {
                            Intent delete = new Intent("velsazo.insurance.faqoflam.net.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("velsazo.insurance.faqoflam.net.extra.FROM_URI", item2.uri);
                            startService(delete);
                            return true;
                        }
                    }
                }
            } break;

            case pause_menu_group: {
                if (audioService != null && currentPlaylist != null) {
                    // Pause, stop and reset act only if this playlist is the one in the service
                    // and the chosen row is its current track. Otherwise the menu choice falls
                    // through and does nothing.
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentTrack(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pause);
                        return true;
                    }
                }
            } break;
            case stop_menu_group: {
                if (audioService != null && currentPlaylist != null) {
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentTrack(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stop);
                        return true;
                    }
                }
            } break;
            case reset_menu_group: {
                    boolean handled = false;
                    if (audioService != null && currentPlaylist != null) {
                        // On the playing track, the reset rewinds the player and also zeroes the
                        // cached progress for that uri.
                        if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentTrack(position)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(currentPlaylist.getUri(position), 0);
                            }
                            handled = true;
                        } else {
                            // for a track that isn't the one playing, only the cache keeps its progress
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(currentPlaylist.getUri(position), 0);
                                handled = true;
                            }
                        }
                        // The list is redrawn only when something was reset. Without a cache
                        // service, a track that is not playing changes nothing.
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            return true;
                        }
                    }
            } break;
            // Groups 14 and 15 both play the selected position.
            case 14:
            case 15:
                // play the selected track
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        // A group that matched but took no action, such as a disabled feature or a missing
        // playlist, still reports the item as handled.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio498358_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id declared in its own layout.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // optimise by specifying when the RecylerView *can't* change size
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeKey == -1) {
            themeKey = ThemeResolver.resolve(this);
        }

        boolean restartPending = false;
        // Restores the dialog and refresh state. A saved pendingItem marks a track-info lookup
        // that must start again.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_DIALOG_SHOWING);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(TRACK_INFO_DIALOG_TASK_DATA);
            if (pendingItem != null) {
                restartPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The title is restored directly, because the service may not be connected yet to
            // supply one.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimationPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshActionNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // No new load or expansion is started while the manager is already busy. Its broadcast
        // will deliver the playlist.
        if (!Audio498358_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio498358_track_types, R.array.Audio498358_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                long maxAgeMillis;
                // When restoring the info dialog or a pending lookup, the maximum age is 0.
                // Otherwise it is one day, 24 * 60 * 60 * 1000 = 86,400,000 ms.
                if (showingTrackInfo || restartPending) {
                    maxAgeMillis = 0;
                } else {
                    maxAgeMillis = 24 * 60 * 60 * 1000L; // 1-day
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A fixed playlist is built directly from the resource arrays with the stored
                // modes, and no manager is involved.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This key must stay equal to the one in expandPlaylist.
                builder.name = "Audio498358/playlist_934642_714959_498358";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio498358_track_files, R.array.Audio498358_track_titles, R.array.Audio498358_track_descriptions, R.array.Audio498358_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                currentPlaylist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // After recreation, the saved value of playlistExpandable is kept. It is recomputed
            // only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio498358_track_types, R.array.Audio498358_track_files);
                refreshActionNeeded = playlistExpandable;
            }
            if (Audio498358_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyToolbarColors(-1);
    }

    /**
     * Both branches end up in the handler runnable. It removes the progress dialog and fills the
     * info fields, and then shows the info dialog. Pending state is cleared first, so a save
     * before the runnable runs does not restart the lookup.
     */
    void updateTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            // The handler was created with the activity, so the dialog work runs on the main
            // thread whichever thread calls this.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(get_track_info_dialog_id);
                    // A null info, or the same object as ShoutcastInfo.empty(), means no stream
                    // metadata. Only the item title is shown and the metadata section is left
                    // empty.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // With a stream name, the title becomes the item title, two line
                        // separators, then the stream name.
                        String lf = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lf + lf + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 reads as offline, and any other value as online.
                        String onLine = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast = new StringBuilder()
                                .append(onLine)
                                .append(lf)
                                .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                                .append(lf)
                                .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                                .append(lf)
                                .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                                .append(lf)
                                .append(getString(R.string.metadata_bitrate, info.bitrate))
                                .toString();
                    }
                    // These are blank so onPrepareDialog hides the artist, album and year rows for
                    // this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(info_dialog_id);
                    isNewTrackHtml(item.uri);
                }
            });
        }
    }

    /** The lookup task is done. */
    void removeTrackInfoCallbacks() {
        pendingTask = null;
    }

    /** The track info dialog opens at its top. */
    void updateTrackInfoText() {
        trackInfoScrollY = 0;
    }

    /** No track waits for its info any more. */
    void dismissTrackInfo() {
        pendingItem = null;
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml. A null uri is never treated as
     * new.
     */
    private boolean isNewTrackHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio498358_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Rows get items only for a valid index. Each item's id is the row position that
     * onContextItemSelected reads back. The ringtone choice appears only on devices with
     * telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist == null) return;
        if (currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(track_info_menu_group, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(ringtone_menu_group, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(notification_menu_group, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(alarm_menu_group, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(share_menu_group, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * This is the second step of the settings, storage, then apply chain.
     * requestSettingsPermission sends the user to the system write-settings screen with code 50.
     * If writing is allowed on return, the saved group and position move on to the storage
     * permission step. Otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SETTINGS_WRITE_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        AudioService audioService = this.audioService;
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.resumePosition = 0;
                    Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play starts at the playlist's current index, or 0 without a playlist.
                    play.putExtra("velsazo.insurance.faqoflam.net.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    play.putExtra("velsazo.insurance.faqoflam.net.extra.PLAYER_TYPE", 0);
                    startService(play);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pause);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                break;
            case R.id.prev:
                // When the service is on this playlist, the service moves. Otherwise only the
                // local cursor moves and the list is redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent prev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prev);
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(next);
                } else if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Each tap cycles the repeat mode from OFF to ONE_TRACK to ALL_TRACKS and back to
                // OFF.
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case info_dialog_id: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case get_track_info_dialog_id: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and clears pendingItem.
                // onSaveInstanceState then has nothing to save, so a recreation does not restart
                // it.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (Audio498358.this.pendingTask != null) {
                            Audio498358.this.pendingTask.cancel(true);
                            Audio498358.this.pendingTask = null;
                            Audio498358.this.pendingItem = null;
                            Audio498358.this.removeDialog(get_track_info_dialog_id);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh action exists only for expandable playlists. A spin requested before the
        // menu existed is started here.
        if (refreshActionNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimationPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The shuffle choices are not marked handled. The superclass also sees them, and its
            // return value decides the result.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved before expanding, so refreshList can scroll back to it
            // after the new list arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share: {
                String listeningMessage = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // The title is used unless it is empty or equals the no-track text. A remote
                    // track's uri is then appended after a space.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningMessage = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (listeningMessage.length() > 0) {
                            listeningMessage += " ";
                        }
                        listeningMessage += item2.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    // Without a track in the service, the playlist's current item is shared, when
                    // it has one.
                    listeningMessage = buildListeningText(currentPlaylist.getCurrentItem());
                }
                if (listeningMessage.length() == 0) {
                    // fall back to a generic message
                    listeningMessage = getString(R.string.listening_to, ThemeResolver.resolveName(this, themeKey));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningMessage);
                startActivity(sendIntent);
                handled = true;
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        resumedFlag = false;
    }

    /**
     * Called each time one of the managed dialogs is shown. The info dialog is filled from the
     * trackInfo fields, and the progress dialog starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case info_dialog_id: {
                // Each optional section (heading, divider and text) is shown only when its field
                // is non-empty, and is hidden completely otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog has been laid out.
                                // Before layout there is no content height to scroll into.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
            } break;
            case get_track_info_dialog_id: {
                // pendingItem is restored from saved state in onCreate. A lookup cut off by
                // recreation can therefore start again here without the user choosing the track
                // again.
                AudioItem autoPlay = pendingItem;
                // Nothing to look up. The failure runnable is posted rather than run inline, so it
                // runs after this prepare call has returned.
                if (autoPlay == null) {
                    if (handler != null) {
                        handler.post(new TrackInfoFailureRunnable(this));
                    }
                    return;
                }
                if (autoPlay.type.isLive()) {
                    // A live stream whose uri equals lastBadHtml is not queried again. Its info is
                    // shown at once with empty metadata.
                    if (isNewTrackHtml(autoPlay.uri)) {
                        pendingItem = autoPlay;
                        ShoutcastResultListener callback = new ShoutcastResultListener(this, autoPlay);
                        ShoutcastMetadataTask metadata = new ShoutcastMetadataTask(callback);
                        // pendingTask is kept so cancelling the progress dialog, or onDestroy, can
                        // cancel the running lookup.
                        pendingTask = metadata;
                        metadata.execute(new String[]{autoPlay.uri});
                    } else {
                        updateTrackInfo(autoPlay, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = autoPlay;
                    TrackInfoLoadedCallback callback = new TrackInfoLoadedCallback(this, autoPlay);
                    if (autoPlay.isAsset()) {
                        AssetTrackInfoTask asset = new AssetTrackInfoTask(callback);
                        pendingTask = asset;
                        try {
                            String uri = autoPlay.uri;
                            // A lookup restored before the playlist is loaded has no folder.
                            String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                            // Asset paths are relative to the playlist folder. For example, folder
                            // "audio" and uri "a.mp3" open "audio/a.mp3", while a null or empty
                            // folder opens "a.mp3" as is.
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            asset.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            // If the asset cannot be opened, the pending state is cleared before
                            // the error is posted, so a later save or recreation does not retry
                            // it.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoResetRunnable(this, autoPlay));
                            }
                        }
                    } else {
                        // Anything that is neither live nor an asset is read through
                        // ArtworkLoadTask using its uri.
                        RemoteTrackInfoTask artwork = new RemoteTrackInfoTask(callback);
                        pendingTask = artwork;
                        artwork.execute(new String[]{autoPlay.uri});
                    }
                }
            } break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem mi = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem mi = subMenu.findItem(itemId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes here are the menu group ids. Group 1 means ringtone, 2 notification and 3
     * alarm, and any other code goes to the superclass. Only the first grant result is checked,
     * because every request made by this activity asks for the single WRITE_EXTERNAL_STORAGE
     * permission. The item position comes from pendingItemIndex, not from the callback.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ringtone_menu_group: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrNotification(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case notification_menu_group: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrNotification(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case alarm_menu_group: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrNotification(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
            } break;
            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared after every permission result, including one handed to
        // the superclass and including a denial. Any later ringtone, notification or alarm attempt
        // therefore starts the whole permission chain again.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * On a return to an expandable playlist, the manager's saved status decides the next step.
     * EXPANDED rebuilds from resources, and SAVED reloads the file with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio498358_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 24 * 60 * 60 * 1000L; // 1-DAY
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        resumedFlag = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * pendingItem is saved only while a lookup is in progress. onCreate treats its presence as a
     * lookup to restart.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable(TRACK_INFO_DIALOG_TASK_DATA, pendingItem);
        }
        savedInstanceState.putString(LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(TRACK_INFO_DIALOG_SHOWING, showingTrackInfo);
        // The scroll offset is read from the live dialog. When the dialog is not showing, no
        // offset is saved and it restores as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshAnimationPending);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, refreshActionNeeded);
        savedInstanceState.putBoolean(IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binding is skipped while bound or already binding, so repeated starts do not bind twice.
     * Each receiver is registered only while its field is null. onStop unregisters it and clears
     * the field.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is re-read on every start, so a change made elsewhere takes effect on
        // return.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent start = new Intent("velsazo.insurance.faqoflam.net.audio.action.START", null, this, AudioService.class);
                start.putExtra("velsazo.insurance.faqoflam.net.extra.PLAYER_TYPE", 0);
                bindService(start, playerConnection, BIND_AUTO_CREATE);
                bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("velsazo.insurance.faqoflam.net.broadcast.STATE_CHANGED");
            intentFilter.addAction("velsazo.insurance.faqoflam.net.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("velsazo.insurance.faqoflam.net.broadcast.POSITION_CHANGED");
            intentFilter.addAction("velsazo.insurance.faqoflam.net.broadcast.TRACK_CHANGED");
            intentFilter.addAction("velsazo.insurance.faqoflam.net.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("velsazo.insurance.faqoflam.net.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("velsazo.insurance.faqoflam.net.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("velsazo.insurance.faqoflam.net.Audio498358.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("velsazo.insurance.faqoflam.net.Audio498358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("velsazo.insurance.faqoflam.net.Audio498358.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("velsazo.insurance.faqoflam.net.Audio498358.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("velsazo.insurance.faqoflam.net.Audio498358.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * An expandable playlist is saved unless the manager is already saving or expanding, since an
     * expansion saves by itself. The cache task is cancelled and the service unbound. Receivers
     * stop here, so broadcasts sent while stopped are not seen.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio498358_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still waiting for its connection is released too.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // View references are dropped. The setters and refreshPlaybackUi look them up again after
        // the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
        // A colour of -1 means no swatch, and the controls keep their background.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("velsazo.insurance.faqoflam.net.Audio498358.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playFlag has to be computed before currentPlaylist is replaced below. It records
                // whether the service had no playlist or was on the previous one, and only then
                // does the loaded list get pushed to the service.
                boolean playFlag = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                // the previous currentPlaylist will still have an old repeat mode so
                // update it with the current repeat mode
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio498358_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeat;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved again with the current shuffle and repeat modes
                    // applied above.
                    savePlaylist();
                    if (playFlag) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("velsazo.insurance.faqoflam.net.Audio498358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("velsazo.insurance.faqoflam.net.Audio498358.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // As with PLAYLIST_LOADED, playFlag is taken from the old currentPlaylist before
                // the expanded one replaces it.
                boolean playFlag = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                // the previous currentPlaylist will still have an old repeat mode so
                // update it with the current repeat mode
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio498358_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeat;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // No savePlaylist here, unlike PLAYLIST_LOADED. expandPlaylist asks the
                    // manager to save after expanding.
                    if (playFlag) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.resumePosition = 0;
                    }
                }
                // The refresh spinner stops even when no expanded playlist is available, so a
                // failed expansion cannot leave it running.
                stopRefreshAnimation();
            } else if ("velsazo.insurance.faqoflam.net.Audio498358.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("velsazo.insurance.faqoflam.net.Audio498358.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must be a PlaylistStatus name, or valueOf throws. Only an
                    // expansion error stops the refresh spinner; save and load errors change
                    // nothing on screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("velsazo.insurance.faqoflam.net.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("velsazo.insurance.faqoflam.net.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about any other playlist in the shared service are ignored entirely.
            if (!isPlayingThisPlaylist()) return;

            if ("velsazo.insurance.faqoflam.net.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("velsazo.insurance.faqoflam.net.extra.STATE");
                intent.getIntExtra("velsazo.insurance.faqoflam.net.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name. Enum.valueOf throws on null or on
                // an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // make sure the current time view isn't left invisible by the blinker
                        resetTitleBlink();
                        // On stop the title is blanked, unless it already shows the no-track text.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("velsazo.insurance.faqoflam.net.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("velsazo.insurance.faqoflam.net.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }

            } else if ("velsazo.insurance.faqoflam.net.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("velsazo.insurance.faqoflam.net.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no-track string.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // once stopped, the status text is cleared instead of showing the new text
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ("velsazo.insurance.faqoflam.net.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("velsazo.insurance.faqoflam.net.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text. A broadcast without a message leaves
                // the title as it was.
                String errorMessage = intent.getStringExtra("velsazo.insurance.faqoflam.net.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private static String getAnalyticsEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * A title colour of -1 means none was supplied, and the toolbar theme's primary colour is
     * used. The inactive colour is derived from the active one, so it must be computed afterwards.
     */
    private void applyToolbarColors(int titleTextColor) {
        if (titleTextColor != -1) {
            activeIconColor = titleTextColor;
        } else {
            int toolbarThemeAttr = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                Context styleId = ThemeAttrs.getThemedContext(this, toolbarThemeAttr);
                activeIconColor = ThemeAttrs.getForegroundColor(styleId);
            }
        }
        inactiveIconColor = activeIconColor;
        int toolbarThemeAttr = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            Context styleId = ThemeAttrs.getThemedContext(this, toolbarThemeAttr);
            inactiveIconColor = ThemeAttrs.getDimmedColor(styleId, activeIconColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeIconColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeIconColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeIconColor);
        }
    }

    /**
     * The first fully visible row is saved, with -1 (no row fully visible) stored as 0. commit
     * writes synchronously, so the value is on disk before the activity goes on pausing.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            index = index == -1 ? 0 : index;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, index);
                    if (currentPlaylist != null) {
                        editor.putString(PLAYER_STATE, currentPlaylist.playerState.name());
                        editor.putInt(CURRENT_TRACK, currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * If the menu does not exist yet, the request is remembered. onCreateOptionsMenu starts the
     * animation once the refresh item exists.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshAnimationPending = false;
        } else {
            refreshAnimationPending = true;
        }
    }

    /**
     * The pending flag is cleared even without a menu item, so a later menu creation does not
     * start a spinner for finished work.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimationPending = false;
    }

    /**
     * The manager reads the playlist from its static current playlist, which must be set before
     * the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent save = new Intent("velsazo.insurance.faqoflam.net.Audio498358.PlaylistManager.action.SAVE", null, this, Audio498358_PlaylistManager.class);
        save.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        Audio498358_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(save);
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                if (!servicePlaylist.equals(currentPlaylist)) {
                    // When a different playlist is playing in the service, this returns early.
                    // setPlaylist below is then skipped and the service keeps its own list.
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's own index is trusted only while it still points at the item
                    // the service is actually on. Otherwise the item is looked up in the new list,
                    // first as an item and then by uri. A null current item yields -1.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            newIndex = playlist.indexOf(item);
                            if (newIndex == -1) {
                                newIndex = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // Indexes of -1, or ones the new list does not hold, leave the new playlist's
                    // current index as it was.
                    if (playlist.isValidIndex(newIndex)) {
                        playlist.setCurrentIndex(newIndex);
                    }
                }
                // The playback state is copied whenever the service had a playlist, matching or
                // not, so list rows show the service's state.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * The time view is forced visible when the blinker stops, so it is never left hidden between
     * ticks.
     */
    private void resetTitleBlink() {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and this
     * playlist is the one in the service.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playTrack = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite =  Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * The order of checks is fixed. First external storage must be mounted, then a playlist and a
     * valid item must exist, then the item must not be live. A ringtone additionally needs
     * telephony, while notification and alarm sounds do not.
     */
    private void setRingtoneOrNotification(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(position)) {
                    item = currentPlaylist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent ringtone = new Intent(this, SetRingtoneService.class);
                            ringtone.putExtra("velsazo.insurance.faqoflam.net.SetRingtoneService.AUDIO_ITEM", item);
                            ringtone.putExtra("velsazo.insurance.faqoflam.net.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            ringtone.putExtra("velsazo.insurance.faqoflam.net.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtone);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing telephony service counts as having telephony, so the ringtone option is not hidden
     * in that case.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Keeps the group and position so onActivityResult can continue after the system settings
     * screen. Any answer other than the positive button, and a cancel, drops them.
     */
    private void requestSettingsPermission(int menuItem, int position) {
        pendingRequestCode = menuItem;
        pendingItemIndex = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE : {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    } break;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:velsazo.insurance.faqoflam.net"));
                        // The result comes back to onActivityResult with code 50, whether or not
                        // the user changed the setting.
                        startActivityForResult(intent, SETTINGS_WRITE_PERMISSION_REQUEST_CODE);
                    } break;
                    default: {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Runs the requested action at once if storage permission is already granted. If not, it asks
     * for it, first with an explanation if the platform suggests one. The result arrives in
     * onRequestPermissionsResult with the menu group as request code.
     */
    private void requestStoragePermission(int menuItem, int position) {
        pendingRequestCode = menuItem;
        pendingItemIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE : {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            } break;
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingRequestCode still holds the menu group at this point, so
                                // the grant result maps back to ringtone, notification or alarm.
                                ActivityCompat.requestPermissions(Audio498358.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            } break;
                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, menuItem);
            }
        } else {
            // Only groups 1 to 3 lead here. After running the action the pending request is
            // cleared, because no callback will follow.
            switch (menuItem) {
                case ringtone_menu_group: setRingtoneOrNotification(position, RingtoneManager.TYPE_RINGTONE); break;
                case notification_menu_group: setRingtoneOrNotification(position, RingtoneManager.TYPE_NOTIFICATION); break;
                case alarm_menu_group: setRingtoneOrNotification(position, RingtoneManager.TYPE_ALARM); break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Only the three RingtoneManager types used here have labels. Any other type throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        int res;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: res = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: res = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: res = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return Audio498358.this.getString(res);
    }

    /**
     * The expander built here carries only the key, source, modes and id. The manager reads the
     * track arrays from the resource ids in the intent, and saves to PLAYLIST_NAME when it is
     * done.
     */
    private void expandPlaylist() {
        Intent expand = new Intent("velsazo.insurance.faqoflam.net.Audio498358.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio498358_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio498358/playlist_934642_714959_498358";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // This key and id must match the ones built in onCreate, so the expanded playlist counts
        // as the same playlist.
        Audio498358_PlaylistManager.setCurrentPlaylist(builder.build());
        expand.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.FILES_RES_ID", R.array.Audio498358_track_files);
        expand.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio498358_track_titles);
        expand.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio498358_track_descriptions);
        expand.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio498358_track_types);
        expand.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        expand.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        startRefreshAnimation();
    }

    /**
     * The maximum age travels to the manager unchanged. onCreate passes 0 or one day, and
     * onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent load = new Intent("velsazo.insurance.faqoflam.net.Audio498358.PlaylistManager.action.LOAD", null, this, Audio498358_PlaylistManager.class);
        load.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        load.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(load);
    }

    /**
     * The adapter is created once and later only gets the new playlist. The saved first-visible
     * row is restored, and a pending autoplay is carried out at most once.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio498358));
        } else {
            PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playFlag = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only if the service is stopped, or is paused on some other
                // playlist. Audio that is playing, or paused on this playlist, is not interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !playFlag)) {
                    playTrackAt(autoPlayTrack);
                }
                // The request is cleared even when nothing was played, so it cannot fire on a
                // later refresh.
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playFlag = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playFlag)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The playlist cursor moves before the service is told, so the service receives a playlist
     * already pointing at the chosen track.
     */
    private void playTrackAt(int position) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The row must exist in the adapter and the service must be connected. Otherwise only the
        // cursor moves and nothing plays.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.resumePosition = 0;
                audioService.setAutoPlay(false);
                Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                play.putExtra("velsazo.insurance.faqoflam.net.extra.TRACK_INDEX", position);
                startService(play);
                // The title view reference is dropped so the next setTrackTitle looks it up again.
                trackTitleView = null;
                // If not yet bound, the play intent is also used to bind. onServiceConnected then
                // redraws the controls.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(play, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * The seek bar is looked up afresh on each call, because onStop drops the cached reference.
     * The controls are live only while the service plays this playlist. Otherwise they reset to
     * 0:00 and the no-track text.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // Seek bar units are the service's position units. The max is the duration and
                    // the progress is the position, so no conversion is needed.
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when nothing meaningful is shown. An error or
                    // now-playing text set by a broadcast survives a refresh.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormat.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // The once-a-second progress updater is started only while playing. It stops
                    // rescheduling itself as soon as playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. Dragging while the service plays another playlist
                        // updates the time label but does not seek.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {

                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
        }
    }

    private void setCurrentTimeText(String string) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(string);
        }
    }

    private void setTotalTimeText(String string) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(string);
        }
    }

    /**
     * Shuffling reorders currentPlaylist at once. Switching back to SEQUENTIAL only changes the
     * mode and does not reorder anything here. The mode is stored in getPrefs under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        Playlist audioPlaylist = null;

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only if it is not the same as currentPlaylist,
                // which was shuffled just above. This avoids shuffling one list twice.
                if (currentPlaylist == null || !audioPlaylist.equals(currentPlaylist)) {
                    audioPlaylist.shuffle();
                }
            }
        }

        // the rows show the reordered playlist
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The service is told as well, so a change applies to audio that is already playing. The mode
     * is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shuffle and repeat modes live in this shared file, while the list position and track live in
     * getPreferences. The two stores are separate.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("velsazo.insurance.faqoflam.net.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A single toast is reused so quick mode changes replace the text instead of queuing toasts.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
                case SHUFFLE:
                    color = activeIconColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndictor = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndictor != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatIndictor.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
                case ONE_TRACK:
                    repeatIndictor.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    break;
                case ALL_TRACKS:
                    repeatIndictor.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndictor.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    color = activeIconColor;
                    break;
                default:
                    repeatIndictor.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndictor.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndictor.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stored preference first, with SEQUENTIAL as the default. A stored name that is not a
     * ShuffleMode makes valueOf throw. The playlist and service fallbacks apply only when there
     * are no preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same rules as getShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * statusText always follows what the title shows. The Stopped and now-playing handlers compare
     * against it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * For example, title "Song", artist "A" and album "B" give "Song (A, B)". A remote item then
     * has " " and its uri appended. An empty title shares just the uri. The text is finally
     * wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem item2) {
        String listeningMessage = "";
        if (item2 != null) {
            String title = item2.title;
            if (title != null && title.length() > 0) {
                String artist = item2.artist;
                String album = item2.album;
                String year = item2.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Missing parts are skipped without leaving stray commas. For example, album "B"
                // alone gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) title += ", " + album;
                        if (hasYear) title += ", " + year;
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item2.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item2.uri;
                }
                listeningMessage = title;
            } else {
                if (item2.uri != null && item2.uri.length() > 0) {
                    listeningMessage = item2.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningMessage);
    }

    /**
     * Runs in the background to reconcile cache entries for every track of currentPlaylist with
     * the files on disk and with the player state. The activity field must be set before execute,
     * because it is read without a null check. The result is true if any entry changed.
     */
    final class PlaylistCacheTask extends AsyncTask {

        Audio498358 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean update = false;
            if (activity.currentPlaylist != null && activity.audioCacheService != null) {
                boolean useCache = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean servicePlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, an empty item stands in for the
                    // current track, so no row is treated as current.
                    AudioItem streamItem = servicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.currentPlaylist.size();
                    for (int index = 0; index < size; index++) {
                        if (isCancelled()) break;
                        AudioItem curItem = activity.currentPlaylist.getItem(index);
                        if (curItem != null) {
                            String key = curItem.uri;
                            boolean isCurrent = curItem.matchesTrack(streamItem);
                            if (activity.audioCacheService.isDownloaded(key)) {
                                CacheItem item = activity.audioCacheService.getItem(key);
                                // A stored entry stays stored only while caching is enabled and
                                // its file name is non-empty and exists on disk. If any of these
                                // fails, the stored flag is cleared.
                                if (item.stored) {
                                    boolean okay = useCache && activity.audioCacheService != null && item.fileName != null
                                            && item.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(item.fileName)).exists();
                                    if (!okay) {
                                        activity.audioCacheService.setItemStored(key, false);
                                        update = true;
                                    }
                                } else {
                                    // A finished download that was never marked stored is marked
                                    // now if its file exists. Otherwise it is reset to NONE so it
                                    // can be fetched again.
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean okay = useCache && activity.audioCacheService != null && item.fileName != null
                                                && item.fileName.length() > 0
                                                && new File(activity.audioCacheService.getFilePath(item.fileName)).exists();
                                        if (okay) {
                                            activity.audioCacheService.setItemStored(key, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                        }
                                        update = true;
                                    }
                                }
                                CacheItem.CacheState state = item.state;
                                // With auto-download on, queued tracks start downloading here.
                                // Live sources and tracks that cannot be streamed are skipped.
                                if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                    if (curItem.isCacheable() && !curItem.type.isLive()) {
                                        activity.audioCacheService.downloadFile(curItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any track other than the
                                    // service's current track in this playlist is stale, and
                                    // becomes STOPPED.
                                    if (!servicePlaylist || !isCurrent) {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        update = true;
                                    }
                                }
                            }
                            if (servicePlaylist) {
                                if (isCurrent) {
                                    // The current track's entry follows the player. STREAMING
                                    // takes priority over PLAYING when the service is streaming,
                                    // and paused gives PAUSED. A stopped player leaves the entry
                                    // as it was.
                                    if (activity.audioService.isPlaying()) {
                                        CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
                                        if (activity.audioService.isStreaming()) {
                                            state = CacheItem.CacheState.STREAMING;
                                        }
                                        activity.audioCacheService.setItemStatus(key, state);
                                        update = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                        update = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the file checks run. Play states and
                    // auto-download are left as they are.
                    int size = activity.currentPlaylist.size();
                    for (int index = 0; index < size; index++) {
                        if (isCancelled()) break;
                        AudioItem curItem = activity.currentPlaylist.getItem(index);
                        if (curItem != null) {
                            String key = curItem.uri;
                            if (activity.audioCacheService.isDownloaded(key)) {
                                CacheItem item = activity.audioCacheService.getItem(key);
                                if (item.stored) {
                                    boolean okay = useCache && activity.audioCacheService != null && item.fileName != null
                                            && item.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(item.fileName)).exists();
                                    if (!okay) {
                                        activity.audioCacheService.setItemStored(key, false);
                                        update = true;
                                    }
                                } else {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean okay = useCache && activity.audioCacheService != null && item.fileName != null
                                                && item.fileName.length() > 0
                                                && new File(activity.audioCacheService.getFilePath(item.fileName)).exists();
                                        if (okay) {
                                            activity.audioCacheService.setItemStored(key, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                        }
                                        update = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(update);
        }

        @Override
        protected void onPostExecute(Object object) {
            // A cancelled task (onStop cancels it) does not touch the list, even if entries
            // changed.
            if (!isCancelled()) {
                boolean update = ((Boolean) object).booleanValue();
                if (update) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
