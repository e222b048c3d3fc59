/*
 * An IntentService that loads, expands and saves playlists one intent at a time on its worker
 * thread. It passes results back through local broadcasts and the static currentPlaylist. Each
 * step writes a PlaylistStatus both to a field and to SharedPreferences under "STATUS", so static
 * helpers such as isLoading can query progress from any ContextWrapper. EXPAND and SAVE work on
 * currentPlaylist, so a LOAD or a setCurrentPlaylist call must come first. CANCEL is handled in
 * onStartCommand, which sets volatile flags that the worker checks after loading or expanding.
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

public class Audio498346_PlaylistManager extends IntentService
{
  /**
   * Static and shared by every instance. It is replaced on a successful LOAD or EXPAND or by
   * setCurrentPlaylist, and read by EXPAND and SAVE.
   */
  private static Playlist currentPlaylist;
  /**
   * These fields are volatile because onStartCommand and onDestroy write them on the main thread
   * while onHandleIntent reads them on the worker thread.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistFile fileLoader;
  private android.support.v4.content.LocalBroadcastManager localBroadcaster;
  /**
   * In-memory copy of the last persisted status; broadcastError and the PLAYLIST_NOT_LOADED
   * broadcast read it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio498346_PlaylistManager()
  {
    super("Audio498346_PlaylistManager");
  }

  /**
   * A max age of 0 makes loadPlaylist accept a saved playlist of any age. Without this extra,
   * onHandleIntent would fall back to a 24-hour limit.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("velsazo.insurance.faqoflam.net.Audio498346.PlaylistManager.action.LOAD", null, context, Audio498346_PlaylistManager.class);
    intent.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null when the read fails, is cancelled or is too old, having set the matching status:
   * ERROR_LOADING, NOT_FOUND or STALE. On success it sets FRESH and notifies AudioService. A
   * cancelled read returns null and leaves the status as it was.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.fileLoader = new Playlist.PlaylistFile();
    Playlist playlist = null;
    if (this.fileLoader != null)
    {
      PlaylistStatus failureStatus;
      try
      {
        // The start time is taken before load, so time spent reading does not add to the
        // playlist's age.
        long startTime = System.currentTimeMillis();
        this.fileLoader.load(this, filename);
        // A failed read is an ERROR_LOADING; a cancelled one returns null without changing the
        // status.
        if (this.fileLoader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        if ((this.fileLoader.isCancelled()) || (this.fileLoader.hasFailed()))
          return playlist;
        // Example: with maxAgeMillis 86,400,000 and a file timestamp 90,000,000 ms before
        // startTime, age is 90,000,000, which is over the limit, so the result is STALE. A
        // timestamp later than startTime gives a negative age and is also STALE.
        long age = startTime - this.fileLoader.timestamp;
        // a maximum age of zero or less accepts a playlist of any age
        if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = this.fileLoader.createPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // The catches only record the status; the single setStatus after the try applies it for
        // both exceptions.
        failureStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        failureStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(failureStatus);
    }
    return playlist;
  }

  /**
   * Reads the status that setStatus persisted, so a component other than this service can query
   * it; UNKNOWN is returned when the key is absent. valueOf throws IllegalArgumentException if the
   * stored string is not a constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    SharedPreferences preferences = context.getSharedPreferences("velsazo.insurance.faqoflam.net.Audio498346.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return PlaylistStatus.UNKNOWN;
  }

  public static String getActionPrefix()
  {
    return "velsazo.insurance.faqoflam.net.Audio498346.PlaylistManager.";
  }

  /**
   * Lets other code supply the playlist that a later EXPAND or SAVE intent will use.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Saves only when the playlist is non-null and the filename is neither null nor empty. Success
   * broadcasts PLAYLIST_SAVED with the filename. Invalid input or an IOException falls through to
   * ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.fileLoader = new Playlist.PlaylistFile(playlist);
      if (this.fileLoader == null)
        return;
      try
      {
        this.fileLoader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcast = new Intent();
        broadcast.setAction("velsazo.insurance.faqoflam.net.Audio498346.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.FILENAME", filename);
        this.localBroadcaster.sendBroadcast(broadcast);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit writes synchronously, so a readStatus call made after this returns sees the new value.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences preferences = getSharedPreferences("velsazo.insurance.faqoflam.net.Audio498346.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * The broadcast carries this.status, so callers set the failure status before calling this. The
   * filename and playlist id extras are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("velsazo.insurance.faqoflam.net.Audio498346.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory("android.intent.category.DEFAULT");
    broadcast.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      broadcast.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      broadcast.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.localBroadcaster.sendBroadcast(broadcast);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper context)
  {
    // EXPANDING also counts as loading.
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast goes through localBroadcaster, so it must be created here before any intent
    // is handled.
    this.localBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader that is still reading or writing is marked cancelled, except while the status is
    // SAVING. A pending or running expander is cancelled as well.
    if ((this.status != PlaylistStatus.SAVING) && (this.fileLoader != null) && ((this.fileLoader.isLoading()) || (this.fileLoader.isSaving())))
      this.fileLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("velsazo.insurance.faqoflam.net.Audio498346.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is persisted before the filename is validated. A null or empty filename then
        // switches it to ERROR_LOADING and sends an error broadcast.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.FILENAME");
        // When the extra is absent, the default is 86,400,000 ms, i.e. 24 hours.
        long maxAgeMillis = intent.getLongExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // Cancellation is checked after loadPlaylist returns and wins over its outcome. Even a
        // playlist that loaded becomes CANCELLED_LOADING and is not published.
        if ((this.cancelled) || ((this.fileLoader != null) && (this.fileLoader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist != null)
        {
          Intent broadcast = new Intent();
          broadcast.setAction("velsazo.insurance.faqoflam.net.Audio498346.PlaylistManager.broadcast.PLAYLIST_LOADED");
          broadcast.addCategory("android.intent.category.DEFAULT");
          // currentPlaylist is set before the broadcast is sent, so a receiver that calls
          // getCurrentPlaylist gets the new playlist.
          currentPlaylist = playlist;
          broadcast.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.FILENAME", filename);
          broadcast.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.localBroadcaster.sendBroadcast(broadcast);
          return;
        }
        // Covers the STALE, NOT_FOUND and ERROR_LOADING results; the STATUS extra tells receivers
        // which one occurred.
        Intent broadcast = new Intent();
        broadcast.setAction("velsazo.insurance.faqoflam.net.Audio498346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.STATUS", this.status.name());
        broadcast.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.FILENAME", filename);
        this.localBroadcaster.sendBroadcast(broadcast);
        return;
      }
      if ("velsazo.insurance.faqoflam.net.Audio498346.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion needs a current playlist. Without one the status becomes ERROR_EXPANDING and
        // an error broadcast is sent with no extras besides the status.
        Playlist playlist = currentPlaylist;
        if (playlist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = playlist.id;
        int filesResId = intent.getIntExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.FILENAME");
        boolean saveAfterExpanding = false;
        // The save flag holds only when the extra is true and the filename is not "". A null
        // filename passes this test, and savePlaylist then reports ERROR_SAVING.
        if ((!"".equals(filename)) && (intent.getBooleanExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
          saveAfterExpanding = true;
        Playlist expandedPlaylist = null;
        // A cancel that arrived before this point skips building the expanded playlist.
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
        }
        else
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // The expander is kept in a field so onStartCommand or onDestroy can cancel it during
            // the build. The playlist's metadata is copied onto it, then tracks are added from the
            // four string arrays read from the given resource ids.
            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
            if (this.expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              this.expander.author = playlist.author;
              this.expander.subtitle = playlist.subtitle;
              this.expander.description = playlist.description;
              this.expander.artwork = playlist.artwork;
              expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // Cancellation is checked before the null result, so a cancelled build is reported as
        // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        // On success: EXPANDED is persisted, AudioService is notified, currentPlaylist is
        // replaced, the broadcast is sent, and only then the optional save runs. A save failure
        // therefore cannot hold back the PLAYLIST_EXPANDED broadcast.
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(expandedPlaylist);
        Intent broadcast = new Intent();
        broadcast.setAction("velsazo.insurance.faqoflam.net.Audio498346.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        currentPlaylist = expandedPlaylist;
        broadcast.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
        this.localBroadcaster.sendBroadcast(broadcast);
        if (saveAfterExpanding)
          savePlaylist(expandedPlaylist, filename);
        return;
      }
      if ("velsazo.insurance.faqoflam.net.Audio498346.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // SAVE always writes currentPlaylist; savePlaylist sets SAVING again itself.
        savePlaylist(currentPlaylist, intent.getStringExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.FILENAME"));
        return;
      }
      if ("velsazo.insurance.faqoflam.net.Audio498346.PlaylistManager.action.CANCEL".equals(action));
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread as soon as the intent arrives, while onHandleIntent
    // waits behind the intent being processed. CANCEL therefore sets the flags here, marks the
    // loader and expander cancelled and stops the service.
    if ((intent != null) && ("velsazo.insurance.faqoflam.net.Audio498346.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.fileLoader != null)
        this.fileLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    // The CANCEL intent is still passed to super, so it is also queued and later reaches
    // onHandleIntent, where it changes nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
