/*
 * Drives playback through the Spotify SDK player behind the MicroPlayer interface. login either
 * builds the SDK player or, when offline, registers a connectivity receiver and waits; a
 * successful login or release drops that receiver. Once initialized, the SDK calls back into this
 * object, and those events become MicroPlayerState values through setState while the latest
 * PlayerState is cached for duration, position and the play toggle. Two quality preferences are
 * read at construction and followed while the listener is registered; updateBitrate applies them
 * before each play. Every control method does nothing until a live, not shut down player exists,
 * so login has to come first.
 */
package com.belmenix.micromusic.players;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import com.elvatro.ConnectivityReceiver;
import com.elvatro.MainThreadRunner;
import com.elvatro.MicroPlayer;
import com.elvatro.Utils;
import com.belmenix.micromusic.ApplicationPlayer;
import com.belmenix.micromusic.providers.spotify.SpotifyWebApi;
import com.spotify.sdk.android.player.Config;
import com.spotify.sdk.android.player.ConnectionStateCallback;
import com.spotify.sdk.android.player.Connectivity;
import com.spotify.sdk.android.player.PlaybackBitrate;
import com.spotify.sdk.android.player.Player;
import com.spotify.sdk.android.player.PlayerNotificationCallback;
import com.spotify.sdk.android.player.PlayerNotificationCallback.ErrorType;
import com.spotify.sdk.android.player.PlayerNotificationCallback.EventType;
import com.spotify.sdk.android.player.PlayerState;
import com.spotify.sdk.android.player.PlayerStateCallback;
import com.spotify.sdk.android.player.Spotify;

import java.util.Locale;

public class SpotifyPlayer extends MicroPlayer implements SharedPreferences.OnSharedPreferenceChangeListener, ConnectionStateCallback, PlayerNotificationCallback{

    /**
     * Null until createPlayer runs. Every control method checks that it is non-null and not shut
     * down, so calls made before login have no effect.
     */
    Player player;
    /**
     * Starts as an empty PlayerState so getDuration and play can read it before any event. Each
     * playback event replaces it, and getPosition and seekTo update its position and duration
     * fields.
     */
    PlayerState playerState = new PlayerState();
    /**
     * Set only by stop, so the PAUSE event that follows maps to IDLE. Every PAUSE event clears it.
     */
    private boolean pauseRequested;
    
    /**
     * Holds the receiver registered for connectivity broadcasts after an offline login.
     * unregisterConnectivityReceiver sets it back to null.
     */
    private ConnectivityReceiver connectivityReceiver;
    
    
    /**
     * The quality flags start from the stored preferences and follow them while this listener is
     * registered.
     */
    public SpotifyPlayer(ViewGroup container)
    {
       super(container);
       SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ApplicationPlayer.getContext());  
       // Both flags default to false when the key is absent, and with highQuality false
       // updateBitrate picks the normal bitrate.
       highQuality = sharedPref.getBoolean("pref_spotify_high_quality", false);
       highQualityOnWifi = sharedPref.getBoolean("pref_spotify_high_quality_wifi", false);
       sharedPref.registerOnSharedPreferenceChangeListener(this);
    }
    
    /**
     * Handles three cases. With no live player and no network, it shows the no-internet snack and
     * registers a receiver to wait. With no live player and a network, it hides the snack and
     * builds a new player. With a live player, it logs in again using the current auth.
     */
    public void login(){
        // A shut-down player counts as absent, so a new one is built instead of the old one being
        // reused.
        if (player == null || player.isShutdown()) 
        {
            Connectivity connectivity = getConnectivity(ApplicationPlayer.getContext());
         
            if(connectivity == Connectivity.OFFLINE)
            {
                Utils.showNoInternetSnack(container);
                Log.w("n7.SpotifyPlayer", "Not logging instance. No connection. Scheduling logging when the internet goes up.");
                
                connectivityReceiver = new ConnectivityReceiver(this);
                Log.d("n7.SpotifyPlayer", "Registering connectivity receiver");
                // Registered on the application context for CONNECTIVITY_ACTION broadcasts.
                // onLoggedIn and release both unregister it.
                ApplicationPlayer.getContext().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
            else
            {
                Utils.hideNoInternetSnack();
                createPlayer();
            }
        }
        else
        {
           Log.w("n7.SpotifyPlayer", "Login previous instance.");
           player.login(Utils.getSpotifyAuth(ApplicationPlayer.getContext()));
        }
    }
    
    /**
     * Static entry point that builds a new player directly, without the connectivity check that
     * login makes.
     */
    static public void startPlayer(SpotifyPlayer spotifyPlayer)
    {
       spotifyPlayer.createPlayer(); 
    }
    
    private void createPlayer()
    {
        Log.d("n7.SpotifyPlayer", "Login new instance.");
        // The SDK player is keyed to this object, and release passes the same object to
        // Spotify.destroyPlayer. onInitialized checks the player field assigned from this call,
        // not its argument.
        player = Spotify.getPlayer(new Config(ApplicationPlayer.getContext(), Utils.getSpotifyAuth(ApplicationPlayer.getContext()), "YOUR_SPOTIFY_CLIENT_ID"), SpotifyPlayer.this, new Player.InitializationObserver() {
            @Override
            public void onInitialized(Player initializedPlayer) {
                Log.d("n7.SpotifyPlayer" , "Login onInitialized called.");
                if(player == null)
                {
                   Toast.makeText(ApplicationPlayer.getContext(), "DEBUG: SpotifyPlayer is null on getPlayer!", Toast.LENGTH_LONG).show();
                }
                else
                {
                    // Sets the connectivity once at initialization, then attaches this object for
                    // playback and connection callbacks, which feed handlePlaybackEvent and the
                    // login handlers.
                    player.setConnectivityStatus(getConnectivity(ApplicationPlayer.getContext()));
                    player.addPlayerNotificationCallback(SpotifyPlayer.this);
                    player.addConnectionStateCallback(SpotifyPlayer.this);
                    
                    Log.d("n7.SpotifyPlayer" , "Login procedure completed.");
                }
            }

            @Override
            public void onError(Throwable error) {
                Log.e("n7.SpotifyPlayer" , "Error in initialization: " + error.getMessage());
                Toast.makeText(ApplicationPlayer.getContext(), "DEBUG: onError in SpotifyPlayer init!", Toast.LENGTH_LONG).show();
                
            }
        });
    }
    
    /**
     * Does nothing when no receiver is held. If unregistering throws, the exception is logged and
     * the field keeps its value.
     */
    private void unregisterConnectivityReceiver()
    {
       if(connectivityReceiver != null)
       {
          try
          {
              Log.d("n7.SpotifyPlayer", "Unregistering connectivity receiver");
              ApplicationPlayer.getContext().unregisterReceiver(connectivityReceiver);
              connectivityReceiver = null;
          }
          catch(Exception e)
          {
             Log.w("n7.SpotifyPlayer", "Error unregistering connectivity receiver", e);
          }
       }       
    }
    
    @Override
    public void release() {
        // Runs super first, then logs out any player, destroys the SDK player keyed to this
        // object, and drops any pending connectivity receiver.
        super.release();
        
        if(player!=null)
        {
           player.logout();
        }
        Spotify.destroyPlayer(this);
        unregisterConnectivityReceiver();
    }
    
    /**
     * Maps the active network's type to the SDK's Connectivity. No active network, or one that is
     * not connected, yields OFFLINE. login, initialization and updateBitrate all use this result.
     */
    private Connectivity getConnectivity(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        if (activeNetwork != null && activeNetwork.isConnected()) {
            return Connectivity.fromNetworkType(activeNetwork.getType());
        } else {
            return Connectivity.OFFLINE;
        }
    }
    
    private void handlePlaybackEvent(EventType eventType, PlayerState playerState)
    {
       // The event's state is stored before mapping, so play and getDuration see the latest
       // values. Events not listed below only update this cache.
       this.playerState = playerState;
       switch (eventType) {
       case PLAY:
          setState(MicroPlayerState.PLAYING);
          break;
       case PAUSE:
          // Example: stop sets the flag and pauses, so the resulting PAUSE reports IDLE, while an
          // ordinary pause reports PAUSED. The flag resets either way, so only one PAUSE is
          // affected.
          if(!pauseRequested)
          {
              setState(MicroPlayerState.PAUSED);
          }
          else
          {
              setState(MicroPlayerState.IDLE);
          }
          
          pauseRequested=false;
          break;
       case LOST_PERMISSION:
          setState(MicroPlayerState.ERROR);
          break;
       case END_OF_CONTEXT:
          setState(MicroPlayerState.END_OF_TRACK);
          break;
       case TRACK_START:
          setState(MicroPlayerState.PLAYING);
          break;
       default:
          break;
       }
    }
    
    @Override
    public void onPlaybackError(ErrorType errorType, String message) {
        // The enum name is logged in lower case with underscores turned into spaces, so a name
        // written AB_CD logs as "ab cd". The message argument is not logged.
        Log.w("n7.SpotifyPlayer" , "Player error: " + errorType.name().toLowerCase(Locale.ENGLISH).replaceAll("_", " "));
        setState(MicroPlayerState.ERROR);
    }

    @Override
    public void onPlaybackEvent(EventType eventType, PlayerState playerState) {
        Log.d("n7.SpotifyPlayer", "Player event: " + eventType.name().toLowerCase(Locale.ENGLISH).replaceAll("_", " ") + ", position: " + playerState.positionInMs);
        handlePlaybackEvent(eventType, playerState);
        
    }

    @Override
    public void onConnectionMessage(String message) {
        Log.d("n7.SpotifyPlayer" , "onConnectionMessage(): " + message);
        
    }

    @Override
    public void onLoggedIn() {
        Log.d("n7.SpotifyPlayer" , "onLoggedIn()");
        // A successful login ends the wait for connectivity, so any pending receiver is dropped
        // here.
        unregisterConnectivityReceiver();
    }

    @Override
    public void onLoggedOut() {
        Log.d("n7.SpotifyPlayer" , "onLoggedOut()");
    }

    @Override
    public void onLoginFailed(Throwable arg0) {
        Log.w("n7.SpotifyPlayer" , "onLoginFailed()", arg0);
        String message = arg0.getMessage();        
        
        // A failure that requires Premium shows a dialog and is not retried. Any other failure
        // refreshes the token and logs in again on a separate named thread.
        if(message != null && message.contains("requires a Spotify Premium"))
        {   
           Utils.showPremiumDialog();
        }
        else
        {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    
                    // Cleared if either step throws. The login is still attempted after a failed
                    // refresh.
                    final boolean[] allOk = {true};
                    
                    try
                    {
                        SpotifyWebApi.refreshToken();
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                        allOk[0] = false;
                    }
                    
                    try
                    {
                       // Reads the auth again after the refresh, and skips login when no player
                       // exists.
                       if(player!=null)
                       {
                          player.login(Utils.getSpotifyAuth(ApplicationPlayer.getContext()));
                       }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                        allOk[0] = false;
                    }
                    
                    if(allOk[0] == false)
                    {
                        MainThreadRunner.post(new Runnable() {
                            
                            @Override
                            public void run() {
                                Toast.makeText(ApplicationPlayer.getContext(), "DEBUG: Cannot refresh Spotify credentials, no internet or other error!", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }, "RefreshToken-Thread").start();
        }
        
    }

    @Override
    public void onTemporaryError() {
       Log.w("n7.SpotifyPlayer" , "onTemporaryError()");
       // Shows the same no-internet snack that login uses when offline.
       Utils.showNoInternetSnack(container);
    }

    @Override
    public void play()
    {
        // Reapplies the bitrate so preference or network changes take effect, then toggles
        // playback. The choice reads playerState.playing as cached from the last playback event:
        // playing pauses, anything else resumes.
        if(player != null && !player.isShutdown())
        {
           updateBitrate();
           if(playerState.playing)
           {
              player.pause();
           }
          else
          {
             player.resume();
          }
        }
    }
    
    @Override
    public void pause()
    {
        if(player != null && !player.isShutdown())
        {
           player.pause();
        }
    }
    
    @Override 
    public void play(String sourceData)
    {
        if(player != null && !player.isShutdown())
        {
           updateBitrate();
           // The source string goes to the SDK unchanged. The resulting state arrives later
           // through onPlaybackEvent instead of being set here.
           player.play(sourceData);
        }
    }


    @Override
    public void stop()
    {
        // Pauses and then clears the queue. The state is not set here; it comes from the following
        // PAUSE event, which pauseRequested turns into IDLE.
        if(player != null && !player.isShutdown())
        {
           // The PAUSE event that follows is reported as IDLE instead of PAUSED
           pauseRequested = true;
           player.pause();
           player.clearQueue();
        }
    }
    
    @Override
    public int getDuration()
    {
       // Read from the cached state, not queried from the SDK.
       return playerState.durationInMs;
    }
    
    @Override
    public int getPosition() 
    {
       if(player != null && !player.isShutdown())
       {
           // The returned value is the cached one. If the callback runs after this method returns,
           // it refreshes the cache for later calls, not for this one.
           player.getPlayerState(new PlayerStateCallback() {
            
            @Override
            public void onPlayerState(PlayerState currentState) {
                playerState.positionInMs = currentState.positionInMs;
                playerState.durationInMs = currentState.durationInMs;
                
            }
        });
           
          return playerState.positionInMs;
       }
       else
       {
          // Returns 0 when no live player exists.
          return 0;
       }
    }
    
    /**
     * Returns false and does nothing when there is no live player or the position falls outside
     * 0..duration. Example: with a cached duration of 200000, both 0 and 200000 are accepted,
     * while -1 and 200001 are rejected.
     */
    @Override
    public boolean seekTo(int positionInMs)
    {
       if(player != null && !player.isShutdown())
       {
          // Bounds are inclusive against the cached duration. The position is stored at once, so
          // getPosition reflects the seek before the next callback arrives.
          if((positionInMs >= 0) &&
          (positionInMs <= getDuration()))
          {
             super.seekTo(positionInMs);
             
             player.seekToPosition(positionInMs);
             playerState.positionInMs = positionInMs;
             return true;
          }
       }
       
       return false;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
       // Ignores a null key and any key other than the two quality keys. Each quality key is
       // re-read with a default of false and applied at once through updateBitrate.
       if(key != null)
       {
          if(key.equals("pref_spotify_high_quality"))
          {
              highQuality = sharedPreferences.getBoolean("pref_spotify_high_quality", false);
              updateBitrate();
          }
          else if(key.equals("pref_spotify_high_quality_wifi"))
          {
              highQualityOnWifi = sharedPreferences.getBoolean("pref_spotify_high_quality_wifi", false);
              updateBitrate();
          }
       }
    }
    

    /**
     * Mirror the two quality preferences. They are set in the constructor and in
     * onSharedPreferenceChanged.
     */
    private boolean highQuality;
    private boolean highQualityOnWifi;
    
    /**
     * Picks the normal bitrate when high quality is off, or when the Wi-Fi-only flag is on and the
     * network is mobile; otherwise it picks high. Examples: highQuality false gives normal. Both
     * flags true on mobile gives normal, and on Wi-Fi gives high. highQuality true with the Wi-Fi
     * flag false on mobile gives high.
     */
    private void updateBitrate()
    {      
       if(player != null && !player.isShutdown())
       {
           //Check network type
           
           if(
                  highQuality == false || 
                  (highQualityOnWifi && getConnectivity(ApplicationPlayer.getContext()) == Connectivity.MOBILE)
              ) 
           {
                player.setPlaybackBitrate(PlaybackBitrate.BITRATE_NORMAL);
           }
           else
           {
                player.setPlaybackBitrate(PlaybackBitrate.BITRATE_HIGH);
           }
       }
    }
}
