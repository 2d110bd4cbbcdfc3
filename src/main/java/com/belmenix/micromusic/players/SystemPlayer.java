/*
 * Plays local or URL sources through Android's MediaPlayer behind the MicroPlayer interface. The
 * inherited state field decides what each call does, and a single lock guards it together with
 * dataSource and the MediaPlayer calls, shared by the control methods and the completion and error
 * listeners. play with a source either toggles the current track or resets and synchronously
 * prepares a new one, depending on state and whether the source matches. Every state change is
 * pushed to setState through notifyStateChanged, which most methods call after leaving the lock.
 */
package com.belmenix.micromusic.players;

import android.media.MediaPlayer;
import android.util.Log;
import android.view.ViewGroup;

import com.elvatro.MicroPlayer;

import java.io.IOException;

public class SystemPlayer extends MicroPlayer
{
   /**
    * Guards state, dataSource and the MediaPlayer calls between the control methods and the
    * listener callbacks.
    */
   Object lock = new Object();

   // Source of the prepared track; playing it again toggles pause/resume
   private String dataSource;

   private MediaPlayer mediaPlayer = new MediaPlayer();

   public SystemPlayer(ViewGroup container)
   {
      super(container);

      // Completion marks END_OF_TRACK, so the next play with a source always resets and prepares
      // again, even for the same source.
      mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

         @Override
         public void onCompletion(MediaPlayer mp)
         {
            synchronized (lock)
            {            
               state = MicroPlayerState.END_OF_TRACK;
            }
            notifyStateChanged();
         }
      });

      // Returning false lets MediaPlayer go on to call the completion listener, which then sets
      // END_OF_TRACK.
      mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

         @Override
         public boolean onError(MediaPlayer mp, int what, int extra)
         {
            Log.w("n7.SystemPlayer", "MediaPlayer: onErrorListener called. What: " + what + ", extra: " + extra);
            synchronized (lock)
            {
               state = MicroPlayerState.ERROR;
            }
            notifyStateChanged();
            return false;
         }
      });
   }

   @Override
   public void play()
   {
      // A toggle without a source: PLAYING becomes PAUSED and PAUSED becomes PLAYING. Other states
      // stay unchanged, yet setState is still called. A throw from MediaPlayer leaves ERROR.
      synchronized (lock)
      {
         try
         {
            if (state == MicroPlayerState.PLAYING)
            {
               Log.v("n7.SystemPlayer", "mPlayer: pause()");
               mediaPlayer.pause();
               state = MicroPlayerState.PAUSED;
            }
            else if (state == MicroPlayerState.PAUSED)
            {
               Log.v("n7.SystemPlayer", "mPlayer: start()");
               mediaPlayer.start();
               state = MicroPlayerState.PLAYING;
            }

         }
         catch (Exception e)
         {
            state = MicroPlayerState.ERROR;
            e.printStackTrace();
         }

      }
      notifyStateChanged();
   }

   @Override
   public void pause()
   {
      // Only PLAYING is paused, and setState is called only in that case, after the lock is
      // released.
      boolean paused = false;
      synchronized (lock)
      {
         if (state == MicroPlayerState.PLAYING)
         {
            Log.v("n7.SystemPlayer", "mPlayer: pause()");
            mediaPlayer.pause();
            state = MicroPlayerState.PAUSED;
            paused = true;
         }
      }
      
      if (paused)
      {
         notifyStateChanged();
      }
   }

   @Override
   public void stop()
   {
      // stop followed by reset brings MediaPlayer back to a state where a new source can be set.
      // IDLE then makes the next play with a source prepare afresh.
      synchronized (lock)
      {
         mediaPlayer.stop();
         mediaPlayer.reset();
         state = MicroPlayerState.IDLE;
         notifyStateChanged();
      }
   }

   @Override
   public void play(String sourceData)
   {
      // Compared outside the lock.
      boolean isDataSourceTheSame = this.dataSource != null && this.dataSource.equals(sourceData);

      synchronized (lock)
      {
         try
         {
            switch (state)
            {
            case IDLE:
               prepareAndPlay(sourceData);
               break;
            case PLAYING:
               if (isDataSourceTheSame)
               {
                  Log.v("n7.SystemPlayer", "mPlayer: pause()");
                  mediaPlayer.pause();
                  state = MicroPlayerState.PAUSED;
               }
               else
               {
                  Log.v("n7.SystemPlayer", "mPlayer: reset()");
                  mediaPlayer.reset();
                  state = MicroPlayerState.IDLE;
                  prepareAndPlay(sourceData);
               }
               break;
            case PAUSED:
               if (isDataSourceTheSame)
               {
                  Log.v("n7.SystemPlayer", "mPlayer: start()");
                  mediaPlayer.start();
                  state = MicroPlayerState.PLAYING;
               }
               else
               {
                  Log.v("n7.SystemPlayer", "mPlayer: reset()");
                  mediaPlayer.reset();
                  state = MicroPlayerState.IDLE;
                  prepareAndPlay(sourceData);
               }
               break;
            case ERROR:
               // Recovers to IDLE, then starts the requested source.
               Log.v("n7.SystemPlayer", "mPlayer: reset()");
               mediaPlayer.reset();
               state = MicroPlayerState.IDLE;
               prepareAndPlay(sourceData);
               break;
            case END_OF_TRACK:
               mediaPlayer.reset();
               state = MicroPlayerState.IDLE;
               prepareAndPlay(sourceData);
               break;
            case DESTROYED:
               throw new IllegalStateException("Cannot perform any action after destoryed!");
            default:
               break;
            }
         }
         catch (Exception e)
         {
            state = MicroPlayerState.ERROR;
            e.printStackTrace();
         }
      }

      notifyStateChanged();
   }

   @Override
   public int getDuration()
   {
      synchronized (lock)
      {
         // MediaPlayer is queried only in PLAYING or PAUSED, the states reached after
         // prepareAndPlay. All other states return 0.
         if (state == MicroPlayerState.PLAYING || state == MicroPlayerState.PAUSED)
         {
            Log.v("n7.SystemPlayer", "mPlayer: getDuration()");
            return mediaPlayer.getDuration();
         }
         else
         {
            return 0;
         }
      }
   }

   @Override
   public int getPosition()
   {
      synchronized (lock)
      {
         if (state == MicroPlayerState.PLAYING || state == MicroPlayerState.PAUSED)
         {
            Log.v("n7.SystemPlayer", "mPlayer: getPosition()");
            return mediaPlayer.getCurrentPosition();
         }
         else
         {
            return 0;
         }
      }
   }

   @Override
   public boolean seekTo(int pos)
   {
      // The range check goes through getDuration, so outside PLAYING and PAUSED only 0 passes, and
      // then no seek happens and false is returned. Example: with a duration of 180000, 180000
      // seeks and 180001 returns false.
      boolean seeked = false;

      if ((pos >= 0) &&
      (pos <= getDuration()))
      {

         super.seekTo(pos);

         try
         {
            synchronized (lock)
            {
               if (state == MicroPlayerState.PLAYING || state == MicroPlayerState.PAUSED)
               {
                  Log.v("n7.SystemPlayer", "mPlayer: seekTo()");
                  mediaPlayer.seekTo(pos);
                  seeked = true;
               }
            }
         }
         catch (Throwable t)
         {
            t.printStackTrace();
         }
      }

      return seeked;
   }

   @Override
   public void release()
   {
      super.release();
      try
      {
         // The listeners are detached before release. Afterwards the state is DESTROYED, so a
         // later play with a source ends in ERROR.
         mediaPlayer.setOnCompletionListener(null);
         mediaPlayer.setOnErrorListener(null);
         Log.v("n7.SystemPlayer", "mPlayer: release()");
         mediaPlayer.release();
         state = MicroPlayerState.DESTROYED;
      }
      catch (Exception e)
      {
         e.printStackTrace();   
      }
      
   }

   /**
    * prepare is synchronous and blocks the calling thread until the source is ready. dataSource is
    * recorded only after prepare succeeds, so a failed load keeps the previous value. Every caller
    * is in IDLE or has just reset MediaPlayer, which setDataSource requires.
    */
   private void prepareAndPlay(String sourceData) throws IOException
   {
      synchronized (lock)
      {
         Log.v("n7.SystemPlayer", "mPlayer: setDataSource()");
         mediaPlayer.setDataSource(sourceData);

         Log.v("n7.SystemPlayer", "mPlayer: prepare()");
         mediaPlayer.prepare();
         dataSource = sourceData;

         Log.v("n7.SystemPlayer", "mPlayer: start()");
         mediaPlayer.start();
         state = MicroPlayerState.PLAYING;
      }
   }

   /**
    * Passes the current state to the inherited setState. Only stop calls it while still holding
    * the lock.
    */
   final void notifyStateChanged()
   {
      setState(state);
   }

  
}
