/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a saved playlist and checks its
 * age, EXPAND rebuilds the current playlist with tracks from four string-array resources, and SAVE
 * writes the current playlist to a file. Each step records its PlaylistStatus both in a field and
 * in private SharedPreferences, so the static isLoading, isExpanding and isSaving helpers can
 * query progress without a service instance. Results go out as local broadcasts. A loaded or
 * expanded playlist is kept in the static currentPlaylist, which later EXPAND and SAVE requests
 * read. CANCEL is caught in onStartCommand, where it flags the running loader or expander and
 * stops the service.
 */
package com.lanlania.laguRamadhan;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio508293_PlaylistManager extends IntentService
{
  private static final String EXTRA_FILES_RES_ID="com.lanlania.laguRamadhan.PlaylistManager."+"extra.FILES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID="com.lanlania.laguRamadhan.PlaylistManager."+"extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID="com.lanlania.laguRamadhan.PlaylistManager."+"extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID="com.lanlania.laguRamadhan.PlaylistManager."+"extra.TITLES_RES_ID";
  public static final String EXTRA_FILENAME="com.lanlania.laguRamadhan.PlaylistManager."+"extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS="com.lanlania.laguRamadhan.PlaylistManager."+"extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_STATUS="com.lanlania.laguRamadhan.PlaylistManager."+"extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID="com.lanlania.laguRamadhan.PlaylistManager."+"extra.PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING="com.lanlania.laguRamadhan.PlaylistManager."+"extra.SAVE_AFTER_EXPANDING";
  private static final String ACTION_LOAD="com.lanlania.laguRamadhan.Audio508293.PlaylistManager."+"action.LOAD";
  private static final String ACTION_EXPAND="com.lanlania.laguRamadhan.Audio508293.PlaylistManager."+"action.EXPAND";
  private static final String ACTION_SAVE="com.lanlania.laguRamadhan.Audio508293.PlaylistManager."+"action.SAVE";
  private static final String ACTION_CANCEL="com.lanlania.laguRamadhan.Audio508293.PlaylistManager."+"action.CANCEL";
  private static final String PLAYLIST_PREFS_NAME="com.lanlania.laguRamadhan.Audio508293.PlaylistManager";
  private static final String PLAYLIST_PREFS_FIELD_STATUS="STATUS";
  private static final String BROADCAST_ACTION_PREFIX="com.lanlania.laguRamadhan.Audio508293.PlaylistManager.broadcast.";
  public static final String BROADCAST_ACTION_ERROR=BROADCAST_ACTION_PREFIX+"ERROR";
  public static final String BROADCAST_ACTION_PLAYLIST_LOADED=BROADCAST_ACTION_PREFIX+"PLAYLIST_LOADED";
  public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED=BROADCAST_ACTION_PREFIX+"PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED=BROADCAST_ACTION_PREFIX+"PLAYLIST_EXPANDED";
  public static final String BROADCAST_ACTION_PLAYLIST_SAVED=BROADCAST_ACTION_PREFIX+"PLAYLIST_SAVED";
  static final int DEFAULT_MAX_PLAYLIST_AGE_HOURS=24;
  /**
   * 24 hours times AlarmManager.INTERVAL_HOUR (3,600,000 ms) gives 86,400,000 ms, the limit LOAD
   * uses when its intent carries no max-age extra.
   */
  public static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS=DEFAULT_MAX_PLAYLIST_AGE_HOURS*AlarmManager.INTERVAL_HOUR;
  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent replaces and reads them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so it outlives one service instance; LOAD and EXPAND replace it on success, and EXPAND
   * and SAVE take their input from it.
   */
  private static Playlist currentPlaylist;
  
  public Audio508293_PlaylistManager()
  {
    super("Audio508293_PlaylistManager");
  }
  
  /**
   * A max age of 0 makes loadPlaylist accept the saved file however old it is, so this intent
   * never yields a STALE result.
   */
  static Intent createLoadIntent(Context context,String filename)
  {
    Intent result=new Intent(ACTION_LOAD,null,context,Audio508293_PlaylistManager.class);
    result.putExtra(EXTRA_FILENAME,filename);
    result.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
    return result;
  }
  
  /**
   * Returns the playlist only when the load finished uncancelled, without failure and within the
   * age limit; otherwise it returns null with status ERROR_LOADING, NOT_FOUND or STALE, or still
   * LOADING when cancelled, for onHandleIntent to report.
   */
  private Playlist loadPlaylist(String filename,long maxAgeMillis)
  {
    Playlist playlist=null;
    playlistLoader=new Playlist.PlaylistLoader();
    if(playlistLoader!=null)
    {
      try
      {
        // The clock is read before loading, so age is measured from the start of the load.
        long now=System.currentTimeMillis();
        playlistLoader.load(this,filename);
        if(playlistLoader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        if(!playlistLoader.isCancelled()&&!playlistLoader.hasFailed())
        {
          // With the 86,400,000 ms default, a file stamped 25 hours earlier has age 90,000,000 and
          // is STALE; a timestamp later than now gives a negative age, also STALE under any
          // positive limit.
          long age=now-playlistLoader.timestamp;
          // A non-positive max age accepts a saved playlist of any age.
          if(maxAgeMillis<=0||(age>=0&&age<=maxAgeMillis))
          {
            playlist=playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch(FileNotFoundException e)
      {
        // A missing file is reported as NOT_FOUND, not ERROR_LOADING, because
        // FileNotFoundException is caught ahead of its IOException superclass.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch(IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * Reads the persisted status, so it reflects the last setStatus call of any instance; UNKNOWN is
   * returned when nothing was stored. valueOf turns the enum name written by writeStatus back into
   * the constant.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status=PlaylistStatus.UNKNOWN;
    SharedPreferences prefs=context.getSharedPreferences(PLAYLIST_PREFS_NAME,MODE_PRIVATE);
    if(prefs!=null)
    {
      if(prefs.contains(PLAYLIST_PREFS_FIELD_STATUS))
      {
        status=PlaylistStatus.valueOf(prefs.getString(PLAYLIST_PREFS_FIELD_STATUS,PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }
  
  /**
   * Matches the start of the ACTION_* names and of BROADCAST_ACTION_PREFIX, though not of the
   * EXTRA_* keys.
   */
  public static String getActionPrefix()
  {
    return "com.lanlania.laguRamadhan.Audio508293.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist=playlist;
  }
  
  /**
   * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
   * status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING on
   * IOException.
   */
  private void savePlaylist(Playlist playlist,String filename)
  {
    if(playlist==null||filename==null||"".equals(filename))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename,null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Replaces the shared loader, so a CANCEL now acts on this save, while onDestroy leaves it
    // alone as long as the status is SAVING.
    playlistLoader=new Playlist.PlaylistLoader(playlist);
    if(playlistLoader==null)
    {
      return;
    }
    try
    {
      playlistLoader.save(this,filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
      return;
    }
    catch(IOException e)
    {
      e.printStackTrace();
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename,null);
    return;
  }
  
  /**
   * Keeps the field and the stored preference in step; commit writes synchronously, so readStatus
   * sees the new value once this returns.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status=newStatus;
    writeStatus(PLAYLIST_PREFS_FIELD_STATUS,newStatus);
  }
  
  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent=new Intent();
    intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME,filename);
    broadcastManager.sendBroadcast(intent);
  }
  
  private void writeStatus(String field,PlaylistStatus newStatus)
  {
    SharedPreferences prefs=getSharedPreferences(PLAYLIST_PREFS_NAME,MODE_PRIVATE);
    if(prefs!=null)
    {
      SharedPreferences.Editor editor=prefs.edit();
      if(editor!=null)
      {
        editor.putString(field,newStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * The broadcast carries the current status, so callers set the specific failure status first;
   * filename and playlist id are added only when non-null.
   */
  private void broadcastError(String filename,String playlistId)
  {
    Intent intent=new Intent();
    intent.setAction(BROADCAST_ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS,status.name());
    if(filename!=null)
    {
      intent.putExtra(EXTRA_FILENAME,filename);
    }
    if(playlistId!=null)
    {
      intent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return(currentPlaylist);
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    boolean expanding=false;
    PlaylistStatus playlistStatus=readStatus(context);
    if(playlistStatus==PlaylistStatus.EXPANDING)
    {
      expanding=true;
    }
    return expanding;
  }
  
  /**
   * EXPANDING counts as loading here and as saving in isSaving, so during an expansion all three
   * helpers return true.
   */
  static boolean isLoading(ContextWrapper context)
  {
    boolean loading=false;
    PlaylistStatus playlistStatus=readStatus(context);
    if(playlistStatus==PlaylistStatus.LOADING||playlistStatus==PlaylistStatus.EXPANDING)
      {
        loading=true;
      }
    return loading;
  }
  
  static boolean isSaving(ContextWrapper context)
  {
    boolean saving=false;
    PlaylistStatus playlistStatus=readStatus(context);
    if(playlistStatus==PlaylistStatus.SAVING||playlistStatus==PlaylistStatus.EXPANDING)
      {
        saving=true;
      }
    return saving;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager=LocalBroadcastManager.getInstance(this);
  }
  
  /**
   * A pending or running loader is marked cancelled unless a save is in progress; a pending or
   * running expander is cancelled regardless of status.
   */
  @Override
  public void onDestroy()
  {
    if(status!=PlaylistStatus.SAVING)
    {
      if(playlistLoader!=null)
      {
        if(playlistLoader.isPending()||playlistLoader.isRunning())
        {
          playlistLoader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    if(playlistExpander!=null)
    {
      if(playlistExpander.isPending()||playlistExpander.isRunning())
      {
        playlistExpander.cancel();
      }
    }
    super.onDestroy();
  }
  
  /**
   * Runs one intent at a time in arrival order; CANCEL has no branch here because onStartCommand
   * acts on it.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if(intent!=null)
    {
      final String action=intent.getAction();
      if(ACTION_LOAD.equals(action))
      {
        // LOADING is stored before any check, so isLoading reports true while the load runs.
        setStatus(PlaylistStatus.LOADING);
        String filename=intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra the 24-hour default applies; createLoadIntent sets 0 instead.
        long maxAgeMillis=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
        if(filename==null||"".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename,null);
        }
        else
        {
          Playlist playlist=loadPlaylist(filename,maxAgeMillis);
          // Cancellation wins over any result: if the flag or either worker was cancelled, a
          // loaded playlist is not published and CANCELLED_LOADING is reported.
          if(cancelled||(playlistLoader!=null&&playlistLoader.isCancelled())||(playlistExpander!=null&&playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename,null);
          }
          else
          {
            if(playlist!=null)
            {
              if(playlist!=null)
              {
                Intent broadcastIntent=new Intent();
                broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist=playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME,filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
              }
            }
            else
            {
              // status is whichever of STALE, NOT_FOUND or ERROR_LOADING loadPlaylist left, so
              // receivers can tell why nothing loaded.
              Intent broadcastIntent=new Intent();
              broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra(EXTRA_STATUS,status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME,filename);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
        }
      }
      else if(ACTION_EXPAND.equals(action))
      {
        // EXPAND needs a playlist already in currentPlaylist; it is read once into a local for the
        // rest of this request.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist=null;
        Playlist incomingPlaylist=currentPlaylist;
        if(incomingPlaylist!=null)
        {
          String incomingPlaylistId=incomingPlaylist.id;
          // Each of the four extras must name a string-array resource; a missing extra defaults to
          // 0, which getStringArray rejects with Resources.NotFoundException.
          int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID,0);
          int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
          int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
          int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
          String filename=intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename turns saving off; a null filename still reads the flag, and
          // savePlaylist then fails with ERROR_SAVING.
          boolean saveAfterExpanding=(("".equals(filename))?false:intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false));
          if(cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null,incomingPlaylist.id);
          }
          else if(incomingPlaylist!=null)
          {
            Resources resources=getResources();
            if(resources!=null)
              {
                // The expander keeps the incoming id and name and copies its description, author,
                // source and artwork; only the tracks come from the resource arrays.
                playlistExpander=new Playlist.PlaylistExpander(incomingPlaylist.id,incomingPlaylist.name);
                if(playlistExpander!=null)
                {
                  String[] files=resources.getStringArray(filesResId);
                  String[] titles=resources.getStringArray(titlesResId);
                  String[] descriptions=resources.getStringArray(descriptionsResId);
                  String[] trackTypes=resources.getStringArray(trackTypesResId);
                  playlistExpander.description=incomingPlaylist.description;
                  playlistExpander.author=incomingPlaylist.author;
                  playlistExpander.source=incomingPlaylist.source;
                  playlistExpander.artwork=incomingPlaylist.artwork;
                  playlist=playlistExpander.addTracks(files,titles,descriptions,trackTypes).build();
                }
              }
            }
          // A CANCEL that reached the expander is reported as CANCELLED_EXPANDING even if a
          // playlist was built.
          if(playlistExpander!=null&&playlistExpander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null,incomingPlaylistId);
          }
          else if(playlist!=null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // Receives the expanded playlist. currentPlaylist is replaced with the result only
            // below.
            AudioService.onPlaylistExpanded(playlist);
            if(playlist!=null)
            {
              Intent broadcastIntent=new Intent();
              broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist=playlist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            // Saving runs after the EXPANDED broadcast and overwrites the status with SAVING, then
            // SAVED or ERROR_SAVING.
            if(saveAfterExpanding)
            {
              savePlaylist(playlist,filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null,incomingPlaylistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null,null);
        }
      }
      else if(ACTION_SAVE.equals(action))
      {
        // SAVE writes whatever currentPlaylist holds; with none set, savePlaylist reports
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist,intent.getStringExtra(EXTRA_FILENAME));
      }
    }
  }
  
  /**
   * Runs on the main thread before IntentService queues the intent, so CANCEL reaches a loader or
   * expander still running in onHandleIntent; the cancel intent is then queued too, where
   * onHandleIntent ignores it.
   */
  @Override
  public int onStartCommand(Intent intent,int flags,int startId)
  {
    if(intent!=null)
    {
      final String action=intent.getAction();
      if(ACTION_CANCEL.equals(action))
      {
        // The flag stays set for the rest of this instance and is checked by the LOAD and EXPAND
        // branches.
        cancelled=true;
        if(playlistLoader!=null)
        {
          playlistLoader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(playlistExpander!=null)
        {
          playlistExpander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent,flags,startId);
  }
}
