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
 * Handles LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is acted
 * on in onStartCommand, so it is not queued behind a running job. Each status change is stored in
 * shared preferences, so other components can read it through readStatus.
 */
public class Audio498346_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives a single service instance. It is replaced only after a successful load
   * or expand.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
   * them on the worker thread.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistFile fileLoader;
  private android.support.v4.content.LocalBroadcastManager localBroadcaster;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio498346_PlaylistManager()
  {
    super("Audio498346_PlaylistManager");
  }

  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("velsazo.insurance.faqoflam.net.Audio498346.PlaylistManager.action.LOAD", null, paramContext, Audio498346_PlaylistManager.class);
    localIntent.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.FILENAME", paramString);
    // A maximum age of 0 lets loadPlaylist accept a file of any age. An intent without this extra
    // gets one day instead (see onHandleIntent).
    localIntent.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.fileLoader = new Playlist.PlaylistFile();
    Playlist localPlaylist = null;
    if (this.fileLoader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        long l = System.currentTimeMillis();
        this.fileLoader.load(this, paramString);
        // A failed read is an ERROR_LOADING; a cancelled one returns null without changing the
        // status.
        if (this.fileLoader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        if ((this.fileLoader.isCancelled()) || (this.fileLoader.hasFailed()))
          return localPlaylist;
        // Example: the read starts at 10,000 ms and the file timestamp is 4,000, so age is 6,000.
        // With a maximum age of 5,000 the file is STALE. A timestamp later than the start time
        // also counts as stale.
        long age = l - this.fileLoader.timestamp;
        // a maximum age of zero or less accepts a playlist of any age
        if ((paramLong > 0L) && ((age < 0L) || (age > paramLong)))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        localPlaylist = this.fileLoader.createPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(localPlaylist);
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        // This catch must stay before the IOException one because FileNotFoundException is a
        // subclass of it.
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }

  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus1 = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("velsazo.insurance.faqoflam.net.Audio498346.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      return PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus1;
  }

  public static String getActionPrefix()
  {
    return "velsazo.insurance.faqoflam.net.Audio498346.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    // A null playlist or a null or empty filename skips the write and ends with ERROR_SAVING and
    // an error broadcast.
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.fileLoader = new Playlist.PlaylistFile(paramPlaylist);
      if (this.fileLoader == null)
        return;
      try
      {
        this.fileLoader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction("velsazo.insurance.faqoflam.net.Audio498346.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.FILENAME", paramString);
        this.localBroadcaster.sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  /**
   * The field feeds the STATUS extra of broadcasts. The stored copy is for readStatus. commit()
   * writes synchronously, so a read right after sees the new value.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("velsazo.insurance.faqoflam.net.Audio498346.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }

  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("velsazo.insurance.faqoflam.net.Audio498346.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      localIntent.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    this.localBroadcaster.sendBroadcast(localIntent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    // EXPANDING counts as saving here, and also as loading in isLoading.
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.localBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While the status is SAVING, the loader is left uncancelled, so a write in progress is not
    // marked CANCELLED.
    if ((this.status != PlaylistStatus.SAVING) && (this.fileLoader != null) && ((this.fileLoader.isLoading()) || (this.fileLoader.isSaving())))
      this.fileLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str = paramIntent.getAction();
      if ("velsazo.insurance.faqoflam.net.Audio498346.PlaylistManager.action.LOAD".equals(str))
      {
        setStatus(PlaylistStatus.LOADING);
        String localObject1 = paramIntent.getStringExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.FILENAME");
        // Defaults to one day (86,400,000 ms) when the extra is absent.
        long l = paramIntent.getLongExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((localObject1 == null) || ("".equals(localObject1)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(localObject1, null);
          return;
        }
        Playlist localPlaylist2 = loadPlaylist(localObject1, l);
        // Cancellation is checked whatever the load returned, so a cancelled run reports
        // CANCELLED_LOADING even when a playlist was read.
        if ((this.cancelled) || ((this.fileLoader != null) && (this.fileLoader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(localObject1, null);
          return;
        }
        if (localPlaylist2 != null)
        {
          Intent localIntent = new Intent();
          localIntent.setAction("velsazo.insurance.faqoflam.net.Audio498346.PlaylistManager.broadcast.PLAYLIST_LOADED");
          localIntent.addCategory("android.intent.category.DEFAULT");
          // Set before the broadcast so receivers calling getCurrentPlaylist get the new playlist.
          currentPlaylist = localPlaylist2;
          localIntent.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.FILENAME", localObject1);
          localIntent.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
          this.localBroadcaster.sendBroadcast(localIntent);
          return;
        }
        Intent localIntent = new Intent();
        localIntent.setAction("velsazo.insurance.faqoflam.net.Audio498346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        // STATUS tells why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING
        // when the read was cancelled or failed.
        localIntent.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.STATUS", this.status.name());
        localIntent.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.FILENAME", localObject1);
        this.localBroadcaster.sendBroadcast(localIntent);
        return;
      }
      if ("velsazo.insurance.faqoflam.net.Audio498346.PlaylistManager.action.EXPAND".equals(str))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist1 = currentPlaylist;
        if (localPlaylist1 == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError((String)null, (String)null);
          return;
        }
        // The id of the playlist before expansion, used in the error broadcasts below.
        String localObject1 = localPlaylist1.id;
        // The caller must supply all four array resource ids. Each defaults to 0, which is not a
        // valid resource id for getStringArray.
        int i = paramIntent.getIntExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.FILES_RES_ID", 0);
        int j = paramIntent.getIntExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.TITLES_RES_ID", 0);
        int k = paramIntent.getIntExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int m = paramIntent.getIntExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String str1 = paramIntent.getStringExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.FILENAME");
        boolean bool = false;
        // Saving after expansion needs the flag and a non-empty filename. A null filename passes
        // this test, and savePlaylist then reports ERROR_SAVING.
        if ((!"".equals(str1)) && (paramIntent.getBooleanExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
          bool = true;
        Playlist localObject2 = null;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError((String)null, localPlaylist1.id);
        }
        else
        {
          Resources localResources = getResources();
          if (localResources != null)
          {
            this.expander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.name);
            if (this.expander != null)
            {
              String[] arrayOfString1 = localResources.getStringArray(i);
              String[] arrayOfString2 = localResources.getStringArray(j);
              String[] arrayOfString3 = localResources.getStringArray(k);
              String[] arrayOfString4 = localResources.getStringArray(m);
              this.expander.author = localPlaylist1.author;
              this.expander.subtitle = localPlaylist1.subtitle;
              this.expander.description = localPlaylist1.description;
              this.expander.artwork = localPlaylist1.artwork;
              localObject2 = this.expander.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
            }
          }
        }
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError((String)null, localObject1);
          return;
        }
        if (localObject2 == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError((String)null, localObject1);
          return;
        }
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(localObject2);
        Intent localIntent = new Intent();
        localIntent.setAction("velsazo.insurance.faqoflam.net.Audio498346.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        // Replaced before the broadcast and before the optional save, which writes this new
        // playlist.
        currentPlaylist = localObject2;
        localIntent.putExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.PLAYLIST_ID", localObject2.id);
        this.localBroadcaster.sendBroadcast(localIntent);
        if (bool)
          savePlaylist(localObject2, str1);
        return;
      }
      if ("velsazo.insurance.faqoflam.net.Audio498346.PlaylistManager.action.SAVE".equals(str))
      {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, paramIntent.getStringExtra("velsazo.insurance.faqoflam.net.PlaylistManager.extra.FILENAME"));
        return;
      }
      // CANCEL needs no work here; onStartCommand has already acted on it.
      if ("velsazo.insurance.faqoflam.net.Audio498346.PlaylistManager.action.CANCEL".equals(str));
    }
  }

  /**
   * Runs on the main thread as soon as an intent arrives, so CANCEL can reach a job that
   * onHandleIntent is still running.
   */
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && ("velsazo.insurance.faqoflam.net.Audio498346.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      // onHandleIntent checks this flag after a load and before starting an expansion.
      this.cancelled = true;
      if (this.fileLoader != null)
        this.fileLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
