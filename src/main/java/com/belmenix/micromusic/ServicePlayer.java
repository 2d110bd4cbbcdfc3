/*
 * Runs a floating music player as an overlay window: onCreate builds every view, adds the root
 * layout to the WindowManager, creates the PlayerController, queue adapter and provider manager,
 * and wires all listeners. Taps and key events go to the PlayerController, the Queue singleton or
 * the provider manager, and this class hears back through the listener methods at the bottom:
 * onIndexChanged decodes a bitmask into icon and list updates, and the animation callbacks expand,
 * collapse or stop the service. Search text changes start background threads whose results reach
 * the list through refreshSearchResults on the main thread, with a shared pending-query list
 * guarded by the service's own lock. Holding next or previous repeats a seek runnable every 300
 * ms, sharing seekStep, seekTicks and holdingSeek with the click handlers.
 */
package com.belmenix.micromusic;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belmenix.micromusic.model.Queue;
import com.belmenix.micromusic.model.SearchParams;
import com.belmenix.micromusic.players.MicroPlayerState;
import com.belmenix.micromusic.players.SpotifyPlayer;
import com.belmenix.micromusic.players.SystemPlayer;
import com.belmenix.micromusic.providers.ProviderManager;
import com.belmenix.micromusic.providers.SystemProvider;
import com.belmenix.micromusic.providers.spotify.SpotifyProvider;
import com.belmenix.micromusic.views.CheckableImageView;
import com.belmenix.micromusic.views.DragView;
import com.belmenix.micromusic.views.InterceptingRelativeLayout;
import com.belmenix.micromusic.views.SeekInterceptorLinearLayout;
import com.elvatro.AnimationHelper;
import com.elvatro.AnimationStateListener;
import com.elvatro.AudioFocusManager;
import com.elvatro.IndexChangeListener;
import com.elvatro.LoginCallback;
import com.elvatro.MainThreadRunner;
import com.elvatro.MicroPlayer;
import com.elvatro.NotificationClickListener;
import com.elvatro.PlaybackNotifier;
import com.elvatro.PlayerController;
import com.elvatro.PlayerSwitchListener;
import com.elvatro.QueueAdapter;
import com.elvatro.SearchResults;
import com.elvatro.SearchResultsAdapter;
import com.elvatro.StatusListener;
import com.elvatro.TrackTracker;
import com.elvatro.Utils;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Random;

/**
 * Passed as the listener to the drag bubble and twice into the PlayerController, so bubble
 * animation events, index changes and player switches all come back to the methods below.
 */
public class ServicePlayer extends Service implements IndexChangeListener, PlayerSwitchListener, AnimationStateListener {
    /**
     * Built in initViews only after rootLayout is attached; the playback buttons, seek runnables,
     * notifier and source selector all drive playback through it.
     */
    PlayerController playerController;
    InterceptingRelativeLayout rootLayout;
    ViewGroup controls;
    ListView list;
    ImageView nextButton;
    ImageView prevButton;
    private ImageView playButton;
    private ImageView shuffleButton;
    private ImageView repeatButton;
    private DragView bubble;
    private SeekInterceptorLinearLayout bubbleText;
    private TextView mainTitle;
    private TextView mainSubtitle;
    private ImageView artistsButton;
    private ImageView albumsButton;
    private ImageView tracksButton;
    private ImageView playlistsButton;
    CheckableImageView libraryButton;
    private InputMethodManager inputMethodManager;
    ImageView cancelButton;
    EditText searchEditText;
    View popupView;
    View sourceSelector;
    /**
     * Holds the resource id of the highlighted row, R.id.source_spotify or R.id.source_local, and
     * applySourceSelection switches on it when OK is tapped. It stays 0 until the selector is
     * shown or a row is tapped, and 0 matches no case there.
     */
    int selectedSource;
    TextView spotifySourceText;
    TextView localSourceText;
    private Button emptyShuffleButton;
    private View upArrow;
    View mainSearch;
    private View mainControls;
    private View mainControlsSearch;
    View header;
    private TextView sourceChooserText;
    Button sourceOkButton;
    /**
     * A blank view given full-screen, not-focusable, not-touchable window params and kept GONE; it
     * is handed to transitions.showSourceSelector together with the selector's inner view and
     * removed from the WindowManager in hideSourceSelection.
     */
    private View hackView;
    /**
     * Loaded only in onIndexChanged when the search bit (0x40) is set; the four filter buttons and
     * refreshSearchResults read its fields, so they rely on that event having arrived first.
     */
    SearchParams searchParams;
    /**
     * Written by a search thread while holding the service lock and read on the main thread inside
     * refreshSearchResults.
     */
    SearchResults searchResults;
    SearchResultsAdapter searchAdapter;
    TextWatcher searchWatcher;
    private View emptyView;
    private QueueAdapter queueAdapter;
    private WindowManager windowManager;
    private ImageView sourceButton;
    View searchEmptyView;
    private TextView searchEmptyText;

    AnimationHelper transitions;

    private PlaybackNotifier notifier;

    ProviderManager providerManager;

    /**
     * Milliseconds moved per seek tick; reset to 5000 on each long press and raised to 20000 once
     * seekTicks reaches 20. Ticks run 300 ms apart, so the larger step starts on the 21st tick,
     * about 6 s into the hold, after 20 small steps have moved 100 s.
     */
    int seekStep = 5000;
    int seekTicks = 0;
    /**
     * Set true by a long press and false on the next ACTION_DOWN. Because the long-click handlers
     * return false, releasing still fires onClick, and this flag keeps that click from also
     * skipping a track.
     */
    boolean holdingSeek;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initViews();
        notifier = new PlaybackNotifier();
        notifier.start(this, playerController, new NotificationClickListener() {
            @Override
            public void onNotificationClick() {
                dismissOverlays(true);
            }
        });
        AudioFocusManager.getInstance().refresh();
    }

    @Override
    @SuppressLint({"NewApi", "InlinedApi"})
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null && intent.getAction().equals("com.belmenix.micromusic.ServicePlayerShow")) {
            rootLayout.setVisibility(View.VISIBLE);
            TrackTracker.getInstance().update();
            showBubble();
        } else {
            startForeground(12456421, Utils.createPlayerNotification(null, false));
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (rootLayout != null && windowManager != null) {
            try {
                windowManager.removeView(rootLayout);
            } catch (Exception e) {
            }
        }
        TrackTracker.getInstance().stop();
        if (playerController != null)
            playerController.stop();
        Queue.getInstance().setListener(null);
        Queue.getInstance().saveQueue();
        Utils.hideNoInternetSnack();
        notifier.stop(this);
    }

    @SuppressLint({"InflateParams", "RtlHardcoded", "ClickableViewAccessibility"})
    private void initViews() {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        transitions = AnimationHelper.getInstance();

        // Both layouts are inflated without a parent because each is added directly to the
        // WindowManager as its own window: rootLayout here, sourceSelector in showSourceSelection.
        rootLayout = (InterceptingRelativeLayout) LayoutInflater.from(this).inflate(R.layout.root, null);
        sourceSelector = LayoutInflater.from(this).inflate(R.layout.view_source_selector, null);

        header = rootLayout.findViewById(R.id.header);
        bubble = (DragView) rootLayout.findViewById(R.id.bubble);

        controls = (ViewGroup) rootLayout.findViewById(R.id.controls);
        list = (ListView) rootLayout.findViewById(R.id.list);
        playButton = (ImageView) rootLayout.findViewById(R.id.btn_play);
        nextButton = (ImageView) rootLayout.findViewById(R.id.btn_next);
        prevButton = (ImageView) rootLayout.findViewById(R.id.btn_prev);

        shuffleButton = (ImageView) rootLayout.findViewById(R.id.btn_shuffle);
        repeatButton = (ImageView) rootLayout.findViewById(R.id.btn_repeat);

        bubbleText = (SeekInterceptorLinearLayout) rootLayout.findViewById(R.id.bubble_text);
        mainTitle = (TextView) bubbleText.findViewById(R.id.main_title);
        mainSubtitle = (TextView) bubbleText.findViewById(R.id.main_subtitle);

        libraryButton = (CheckableImageView) rootLayout.findViewById(R.id.library);
        mainSearch = rootLayout.findViewById(R.id.main_search);
        mainControls = rootLayout.findViewById(R.id.main_controls);
        mainControlsSearch = rootLayout.findViewById(R.id.main_controls_search);
        cancelButton = (ImageView) mainSearch.findViewById(R.id.btn_cancel);
        searchEditText = (EditText) mainSearch.findViewById(R.id.edit_search);

        emptyView = rootLayout.findViewById(R.id.empty_view);
        searchEmptyView = rootLayout.findViewById(R.id.search_empty_view);
        upArrow = rootLayout.findViewById(R.id.up_arrow);
        searchEmptyText = (TextView) searchEmptyView.findViewById(R.id.text2);
        emptyShuffleButton = (Button) emptyView.findViewById(R.id.btn_shuffle);

        tracksButton = (ImageView) rootLayout.findViewById(R.id.btn_tracks);
        albumsButton = (ImageView) rootLayout.findViewById(R.id.btn_albums);
        artistsButton = (ImageView) rootLayout.findViewById(R.id.btn_artists);
        playlistsButton = (ImageView) rootLayout.findViewById(R.id.btn_playlists);
        sourceButton = (ImageView) rootLayout.findViewById(R.id.btn_source);

        bubble.setListener(this);

        sourceChooserText = (TextView) sourceSelector.findViewById(R.id.source_chooser_text);
        spotifySourceText = (TextView) sourceSelector.findViewById(R.id.source_spotify);
        localSourceText = (TextView) sourceSelector.findViewById(R.id.source_local);

        Utils.setRippleBackground(spotifySourceText, R.drawable.ripple_button_rect);
        Utils.setRippleBackground(localSourceText, R.drawable.ripple_button_rect);

        // Moves the checkmark to the Spotify row and enables OK only when Spotify differs from the
        // current player; with the Spotify player already active, picking Spotify leaves OK
        // disabled.
        spotifySourceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spotifySourceText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_service_spotify, 0, R.drawable.ic_checkbox, 0);
                localSourceText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_service_local, 0, 0, 0);

                selectedSource = R.id.source_spotify;

                if (playerController.getPlayerClass() != SpotifyPlayer.class)
                    sourceOkButton.setEnabled(true);
                else
                    sourceOkButton.setEnabled(false);
            }
        });

        // Mirror of the Spotify row: checks the local row and enables OK only when the current
        // player is not SystemPlayer.
        localSourceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spotifySourceText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_service_spotify, 0, 0, 0);
                localSourceText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_service_local, 0, R.drawable.ic_checkbox, 0);

                selectedSource = R.id.source_local;

                if (playerController.getPlayerClass() != SystemPlayer.class)
                    sourceOkButton.setEnabled(true);
                else
                    sourceOkButton.setEnabled(false);
            }
        });

        sourceOkButton = (Button) sourceSelector.findViewById(R.id.btn_ok);
        Utils.setRippleBackground(sourceOkButton, R.drawable.ripple_button_rect_pad);
        sourceOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applySourceSelection();
            }
        });

        Button sourceCancelButton = (Button) sourceSelector.findViewById(R.id.btn_cancel);
        Utils.setRippleBackground(sourceCancelButton, R.drawable.ripple_button_rect_pad);
        sourceCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides only when the selector is attached, so a stray tap after it closed does
                // nothing.
                if (sourceSelector.getParent() != null) {
                    hideSourceSelection();
                }
            }
        });

        TrackTracker.getInstance().register(bubble);

        // Attached using the bubble's window layout params.
        windowManager.addView(rootLayout, bubble.getWindowParams());

        // Shows the first-run dialog 2000 ms after startup rather than during view construction.
        MainThreadRunner.runDelayed(new Runnable() {
            @Override
            public void run() {
                Utils.showFirstRunDialog();
            }
        }, 2000);

        // The ResultCallback lets results sent back from elsewhere hide or show the whole overlay;
        // the two this arguments make the service the controller's listener.
        playerController = new PlayerController(bubble, mainTitle, mainSubtitle, playButton,
                searchEmptyText, this, this, new ResultCallback(this), controls);

        // Seeded with the tracks already in the Queue singleton, so a restored queue appears at
        // once.
        queueAdapter = new QueueAdapter(this, controls, playerController);
        queueAdapter.setTracks(Queue.getInstance().getTracks());

        // Spotify is used only when the saved queue names a provider, that provider is not
        // SystemProvider, and Spotify auth is stored; for example a fresh queue with no provider
        // class, or one with no auth, falls back to the local provider and SystemPlayer.
        if (Queue.getInstance().getProviderClass() != null && Queue.getInstance().getProviderClass() != SystemProvider.class &&
                (Utils.getSpotifyAuth(this)) != null) {
            providerManager = new ProviderManager(this, SpotifyProvider.class);
            playerController.switchPlayer(SpotifyPlayer.class);
        } else {
            providerManager = new ProviderManager(this, SystemProvider.class);
            playerController.switchPlayer(SystemPlayer.class);
        }

        list.setAdapter(queueAdapter);
        // The queue's empty view offers the shuffle-all button while no tracks are queued;
        // showSearch and hideSearch swap it out and back.
        list.setEmptyView(emptyView);

        Utils.setRippleBackground(nextButton, R.drawable.ripple_button_circle_cut);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!holdingSeek)
                    playerController.playNext(false);
            }
        });
        // Returns false so Android's own click and long-click detection still run. Lifting or
        // cancelling the touch stops the repeating seek, and each new press clears holdingSeek so
        // a plain tap counts as a skip.
        nextButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                    nextButton.removeCallbacks(forwardSeeker);
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    holdingSeek = false;
                return false;
            }
        });
        // Starts the forward seek immediately and returns false, so the release still fires
        // onClick; holdingSeek makes that click a no-op.
        nextButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                holdingSeek = true;
                seekStep = 5000;
                seekTicks = 0;
                nextButton.post(forwardSeeker);
                return false;
            }
        });

        Utils.setRippleBackground(prevButton, R.drawable.ripple_button_circle_cut);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!holdingSeek)
                    playerController.playPrevious();
            }
        });
        // Same press handling as the next button, but it stops rewindSeeker.
        prevButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                    prevButton.removeCallbacks(rewindSeeker);
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    holdingSeek = false;
                return false;
            }
        });
        // Starts the rewind with the step reset to 5000 ms; returning false lets onClick fire on
        // release, where holdingSeek suppresses it.
        prevButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                holdingSeek = true;
                seekStep = 5000;
                seekTicks = 0;
                prevButton.post(rewindSeeker);
                return false;
            }
        });

        Utils.setRippleBackground(shuffleButton, R.drawable.ripple_button_circle_cut);
        // Only flips the Queue's mode; the button icon is set in onIndexChanged when the shuffle
        // bit arrives.
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Queue.getInstance().getShuffleMode() == Queue.ShuffleMode.OFF) {
                    Queue.getInstance().setShuffleMode(Queue.ShuffleMode.ON);
                } else {
                    Queue.getInstance().setShuffleMode(Queue.ShuffleMode.OFF);
                }
            }
        });

        Utils.setRippleBackground(repeatButton, R.drawable.ripple_button_circle_cut);
        // Cycles OFF to ALL to SINGLE and back to OFF; any other value also goes to OFF. The icon
        // is updated in onIndexChanged, not here.
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Queue.RepeatMode repeatMode = Queue.getInstance().getRepeatMode();
                if (repeatMode == Queue.RepeatMode.OFF) {
                    Queue.getInstance().setRepeatMode(Queue.RepeatMode.ALL);
                } else if (repeatMode == Queue.RepeatMode.ALL) {
                    Queue.getInstance().setRepeatMode(Queue.RepeatMode.SINGLE);
                } else {
                    Queue.getInstance().setRepeatMode(Queue.RepeatMode.OFF);
                }
            }
        });

        Utils.setRippleBackground(playButton, R.drawable.ripple_button_circle_cut);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerController.togglePlayPause();
            }
        });

        // popupView keeps whatever showSourceTutorial returns so dismissOverlays can later remove
        // it from the window. The button's checked state decides between opening and closing
        // search.
        libraryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupView = Utils.showSourceTutorial();

                if (!libraryButton.getChecked())
                    showSearch();
                else
                    hideSearch();
            }
        });

        bubbleText.setPlayer(playerController);

        searchAdapter = new SearchResultsAdapter(this, providerManager, playerController, this, controls);

        // The first tap on a non-empty field clears it, which runs the watcher and loads root
        // categories; a tap on an already empty field closes search.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchEditText.getText() != null && searchEditText.getText().length() > 0) {
                    searchEditText.setText("");
                    searchEditText.requestFocus();
                } else {
                    hideSearch();
                }
            }
        });

        // Back on the overlay closes only the topmost layer, per dismissOverlays(false).
        rootLayout.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    dismissOverlays(false);
                    return true;
                }
                return false;
            }
        });

        // A system dialog event closes every overlay, including the expanded bubble.
        rootLayout.setSystemDialogListener(new StatusListener() {
            @Override
            public void onMessage(String message) {
                dismissOverlays(true);
            }
        });

        // Back inside the search field first closes the source selector if open, otherwise drops
        // focus and closes search. Other keys, and back when neither applies, return false for
        // default handling.
        searchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (sourceSelector.getParent() != null) {
                        hideSourceSelection();
                        return true;
                    }
                    if (mainSearch.hasFocus()) {
                        mainSearch.clearFocus();
                        if (mainSearch.getVisibility() == View.VISIBLE)
                            hideSearch();
                        return true;
                    }
                }
                return false;
            }
        });

        // Each text change switches the list to search results, records the query as pending, and
        // fetches on a new thread. recentQueries is shared between the main thread and those
        // threads and is only touched while holding the service lock.
        searchWatcher = new TextWatcher() {
            private final LinkedList<String> recentQueries = new LinkedList<>();

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                list.setAdapter(searchAdapter);
                final String query = searchEditText.getText().toString();
                // A blank or whitespace-only query such as "  " counts as empty: it is recorded
                // under the marker string and answered with root categories.
                if (query != null && query.trim().length() >= 1) {
                    cancelButton.setImageResource(R.drawable.ic_cancel);
                    synchronized (ServicePlayer.this) {
                        recentQueries.add(query);
                    }
                } else {
                    cancelButton.setImageResource(R.drawable.ic_cancel2);
                    synchronized (ServicePlayer.this) {
                        recentQueries.add("LOCAL_QUERY_SEARCH");
                    }
                }
                // Network calls run off the main thread; one thread starts per keystroke and none
                // is cancelled, so the pending-query check below decides which results appear.
                MainThreadRunner.startThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String queryLogic = query;
                            SearchResults results;
                            // The key is switched to the marker so it matches the entry recorded
                            // for a blank query.
                            if (query == null || query.trim().length() == 0) {
                                results = providerManager.getRootCategories();
                                queryLogic = "LOCAL_QUERY_SEARCH";
                            } else {
                                results = providerManager.getCategory(query);
                            }
                            // Only publish results for a query still pending; drop its now outdated prefixes
                            synchronized (ServicePlayer.this) {
                                // Example: typing a, ab, abc quickly leaves [a, ab, abc] pending.
                                // If abc returns first it is shown and a, ab and abc are removed,
                                // so the late a and ab results are dropped. If ab returns first it
                                // is shown and a is removed, while abc still publishes later.
                                // LinkedList.remove drops one occurrence, so a query typed twice
                                // can publish twice.
                                if (recentQueries.contains(queryLogic)) {
                                    searchResults = results;
                                    refreshSearchResults();
                                    recentQueries.remove(queryLogic);
                                    for (int i = 1; i < queryLogic.length(); i++) {
                                        recentQueries.remove(queryLogic.substring(0, i));
                                    }
                                }
                            }
                            // Runs after any successful fetch, even one whose results were
                            // discarded as outdated.
                            Utils.hideNoInternetSnack();
                        } catch (IOException e) {
                            e.printStackTrace();
                            Utils.showNoInternetSnack(controls);
                        }
                    }
                }, "SearchQuery-Thread");
            }
        };
        searchEditText.addTextChangedListener(searchWatcher);

        Utils.setRippleBackground(sourceButton, R.drawable.ripple_button_circle_cut);
        sourceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSourceSelection();
            }
        });

        // A plain view created here; it gets its window params below and is passed to the selector
        // transitions.
        hackView = new View(this);

        // Full-screen TYPE_PHONE window params, not focusable and not touchable, so input passes
        // through to the windows underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        hackView.setLayoutParams(params);
        hackView.setVisibility(View.GONE);

        Utils.setRippleBackground(tracksButton, R.drawable.ripple_button_circle_cut);
        // Each filter button flips one category flag, persists it in the Queue and re-filters the
        // results already held without a new query. All four rely on searchParams having been
        // loaded by onIndexChanged.
        tracksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchParams.tracksEnabled = !searchParams.tracksEnabled;
                Queue.getInstance().setSearchParams(searchParams);
                refreshSearchResults();
            }
        });

        Utils.setRippleBackground(albumsButton, R.drawable.ripple_button_circle_cut);
        albumsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchParams.albumsEnabled = !searchParams.albumsEnabled;
                Queue.getInstance().setSearchParams(searchParams);
                refreshSearchResults();
            }
        });

        Utils.setRippleBackground(artistsButton, R.drawable.ripple_button_circle_cut);
        artistsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchParams.artistsEnabled = !searchParams.artistsEnabled;
                Queue.getInstance().setSearchParams(searchParams);
                refreshSearchResults();
            }
        });

        Utils.setRippleBackground(playlistsButton, R.drawable.ripple_button_circle_cut);
        playlistsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchParams.playlistsEnabled = !searchParams.playlistsEnabled;
                Queue.getInstance().setSearchParams(searchParams);
                refreshSearchResults();
            }
        });

        emptyShuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loads every track off the main thread, then applies it on the main thread. The
                // start index is random in [0, size); with no tracks nothing changes.
                MainThreadRunner.startThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final LinkedList shuffleList = providerManager.getQueueTracks();
                            MainThreadRunner.run(new Runnable() {
                                @Override
                                public void run() {
                                    if (shuffleList == null || shuffleList.isEmpty())
                                        return;
                                    Queue.getInstance().setTracks(shuffleList);
                                    Queue.getInstance().setShuffleMode(Queue.ShuffleMode.ON);
                                    // nextInt(size) picks an index in [0, size), e.g. 0 to 9 for
                                    // ten tracks; the empty check above matters because nextInt(0)
                                    // throws IllegalArgumentException.
                                    playerController.playIndex(new Random().nextInt(shuffleList.size()));
                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                            Utils.showNoInternetSnack(controls);
                        }
                    }
                }, "Insta-Shuffle-Thread");
            }
        });
    }

    // Repeats while the previous button is held; the step grows after 20 ticks
    Runnable rewindSeeker = new Runnable() {

        @Override
        public void run() {
            try {
                if (seekTicks >= 5 * 4)
                    seekStep = 20000;

                int pos = playerController.getPosition();
                if (pos - seekStep > 0) {
                    playerController.seekTo(pos - seekStep);
                } else {
                    playerController.playPrevious();
                }
                if (prevButton != null && holdingSeek)
                    prevButton.postDelayed(rewindSeeker, 300);
                seekTicks++;
            } catch (Exception e) {
            }
        }
    };

    // Repeats while the next button is held; the step grows after 20 ticks
    Runnable forwardSeeker = new Runnable() {

        @Override
        public void run() {
            try {
                if (seekTicks >= 5 * 4)
                    seekStep = 20000;

                int pos = playerController.getPosition();
                int duration = playerController.getDuration();
                if (pos + seekStep < duration) {
                    playerController.seekTo(pos + seekStep);
                } else {
                    playerController.playNext(false);
                }
                if (nextButton != null && holdingSeek)
                    nextButton.postDelayed(forwardSeeker, 300);
                seekTicks++;
            } catch (Exception e) {
            }
        }
    };

    /**
     * Swaps the queue controls for the search controls, checks the library button, expands the
     * search header and removes both empty views. After the expand animation it runs the watcher
     * on the current text, loading root categories when the field is empty.
     */
    final void showSearch() {
        mainControls.setVisibility(View.GONE);
        mainControlsSearch.setVisibility(View.VISIBLE);
        upArrow.setVisibility(View.INVISIBLE);
        libraryButton.setChecked(true);
        transitions.expand(header, mainSearch);
        list.setEmptyView(null);
        emptyView.setVisibility(View.GONE);
        searchEmptyView.setVisibility(View.GONE);

        MainThreadRunner.runDelayed(new Runnable() {
            @Override
            public void run() {
                searchWatcher.afterTextChanged(searchEditText.getEditableText());
            }
        }, AnimationHelper.animDuration);
    }

    /**
     * Clears search results, restores the queue adapter and its empty view, and hides the
     * keyboard. The header collapses after 100 ms, and only if search is still visible by then.
     */
    public void hideSearch() {
        mainControls.setVisibility(View.VISIBLE);
        mainControlsSearch.setVisibility(View.GONE);
        upArrow.setVisibility(View.VISIBLE);
        libraryButton.setChecked(false);

        searchAdapter.setResults(null, null);
        list.setAdapter(queueAdapter);
        emptyView.setVisibility(View.VISIBLE);
        searchEmptyView.setVisibility(View.GONE);
        list.setEmptyView(emptyView);
        inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

        MainThreadRunner.runDelayed(new Runnable() {
            @Override
            public void run() {
                if (mainSearch.getVisibility() == View.VISIBLE)
                    transitions.hide(header, mainSearch);
            }
        }, 100);
    }

    /**
     * The local switch happens at once; the Spotify switch waits for login, and the provider is
     * replaced only when login succeeds. In both cases the old provider manager is reset before
     * the new one is made. The selector closes immediately, whatever the login outcome.
     */
    final void applySourceSelection() {
        switch (selectedSource) {
            case R.id.source_spotify:
                if (playerController.getPlayerClass() != SpotifyPlayer.class) {
                    SpotifyHelper.login(this, new ResultCallback(this),
                            new LoginCallback() {
                                @Override
                                public void onLoginResult(boolean success) {
                                    if (success) {
                                        providerManager.reset();
                                        providerManager = new ProviderManager(ServicePlayer.this, SpotifyProvider.class);
                                        playerController.switchPlayer(SpotifyPlayer.class);
                                        searchAdapter.setProviders(providerManager);
                                    }
                                }
                            });
                }
                break;
            case R.id.source_local:
                if (playerController.getPlayerClass() != SystemPlayer.class) {
                    providerManager.reset();
                    providerManager = new ProviderManager(this, SystemProvider.class);
                    playerController.switchPlayer(SystemPlayer.class);
                    searchAdapter.setProviders(providerManager);
                }
                break;
        }

        hideSourceSelection();
    }

    /**
     * WindowManager throws when adding a view that is already attached, so a second call only logs
     * a warning. The current player's row is pre-checked and OK starts disabled until a different
     * row is picked; the window dims what lies behind it by 0.77.
     */
    final void showSourceSelection() {
        if (sourceSelector.getParent() != null) {
            Log.w("n7.ServicePlayer", "Source selector view already added. Ignoring call showSourceSelection().");
        } else {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.BOTTOM;
            params.dimAmount = 0.77f;

            Class playerClass = playerController.getPlayerClass();
            if (playerClass == SystemPlayer.class) {
                sourceChooserText.setText(R.string.local);
                sourceChooserText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_service_local, 0, 0, 0);
                spotifySourceText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_service_spotify, 0, 0, 0);
                localSourceText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_service_local, 0, R.drawable.ic_checkbox, 0);

                selectedSource = R.id.source_local;
            } else if (playerClass == SpotifyPlayer.class) {
                sourceChooserText.setText(R.string.spotify);
                sourceChooserText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_service_spotify, 0, 0, 0);
                spotifySourceText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_service_spotify, 0, R.drawable.ic_checkbox, 0);
                localSourceText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_service_local, 0, 0, 0);

                selectedSource = R.id.source_spotify;
            }

            windowManager.addView(sourceSelector, params);
            sourceOkButton.setEnabled(false);

            transitions.showSourceSelector(sourceSelector.findViewById(R.id.view_hack), hackView);
        }
    }

    /**
     * The selector's own view is handed to the hide transition; hackView is removed here, and a
     * failure, such as the view not being attached, is only logged.
     */
    final void hideSourceSelection() {
        transitions.hideSourceSelector(sourceSelector.findViewById(R.id.view_hack));

        try {
            windowManager.removeView(hackView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * updateViewLayout re-applies the bubble's window params after expand, so the window matches
     * the new state; rootLayout must already be attached.
     */
    private void showBubble() {
        controls.setVisibility(View.VISIBLE);
        bubbleText.setVisibility(View.VISIBLE);
        libraryButton.setVisibility(View.VISIBLE);
        bubble.expand();
        windowManager.updateViewLayout(rootLayout, bubble.getWindowParams());
    }

    /**
     * Mirror of showBubble: hides the controls, title and library button, collapses the bubble and
     * re-applies its params.
     */
    private void hideBubble() {
        controls.setVisibility(View.GONE);
        bubbleText.setVisibility(View.GONE);
        libraryButton.setVisibility(View.GONE);
        bubble.collapse();
        windowManager.updateViewLayout(rootLayout, bubble.getWindowParams());
    }

    // Closes the topmost overlay only, or every open overlay when all is true
    private void dismissOverlays(boolean all) {
        if (popupView != null && popupView.getParent() != null) {
            try {
                windowManager.removeView(popupView);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!all) {
                return;
            }
        }
        if (sourceSelector.getParent() != null) {
            hideSourceSelection();
            if (!all) {
                return;
            }
        }
        if (mainSearch.getVisibility() == View.VISIBLE) {
            hideSearch();
            if (!all) {
                return;
            }
        }
        if (controls.getVisibility() == View.VISIBLE) {
            hideBubble();
        }
    }

    /**
     * Posted to the main thread because search threads call it. The search empty view is used when
     * there are no results or every category is empty or filtered off; for example results holding
     * only tracks with tracksEnabled false count as empty. The adapter always receives the latest
     * results and params.
     */
    final void refreshSearchResults() {
        MainThreadRunner.run(new Runnable() {
            @Override
            public void run() {
                if (searchResults == null || (
                        (Utils.isNullOrEmpty(searchResults.albums) || !searchParams.albumsEnabled) &&
                        (Utils.isNullOrEmpty(searchResults.artists) || !searchParams.artistsEnabled) &&
                        (Utils.isNullOrEmpty(searchResults.tracks) || !searchParams.tracksEnabled) &&
                        (Utils.isNullOrEmpty(searchResults.playlists) || !searchParams.playlistsEnabled))) {
                    list.setEmptyView(searchEmptyView);
                } else {
                    searchEmptyView.setVisibility(View.GONE);
                    list.setEmptyView(null);
                }

                searchAdapter.setResults(searchResults, searchParams);
            }
        });
    }

    @Override
    public void onShown() {
        AudioFocusManager.getInstance().refresh();
        TrackTracker.getInstance().update();

        if (libraryButton.getChecked()) {
            hideSearch();
        } else {
            if (controls.getVisibility() == View.GONE) {
                showBubble();
            } else {
                hideBubble();
            }
        }
    }

    @Override
    public void onHidden() {
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDismissed() {
        if (rootLayout.getParent() != null)
            windowManager.updateViewLayout(rootLayout, bubble.getWindowParams());
        TrackTracker.getInstance().updateParams(bubble.getWindowParams());
        TrackTracker.getInstance().update();
    }

    @Override
    public void onIndexChanged(int event) {
        boolean repeat = (event & 1) == 1;
        boolean shuffle = (event & 2) == 2;
        boolean tracks = (event & 8) == 8;
        boolean data = (event & 0x10) == 16;
        boolean playing = (event & 0x20) == 32;
        boolean search = (event & 0x40) == 64;

        if (repeat) {
            final Queue.RepeatMode repeatMode = Queue.getInstance().getRepeatMode();
            if (repeatMode == Queue.RepeatMode.OFF) {
                repeatButton.setImageResource(R.drawable.ic_repeat_none);
            } else if (repeatMode == Queue.RepeatMode.ALL) {
                repeatButton.setImageResource(R.drawable.ic_repeat_all);
            } else {
                repeatButton.setImageResource(R.drawable.ic_repeat_once);
            }
        }

        if (shuffle) {
            if (Queue.getInstance().getShuffleMode() == Queue.ShuffleMode.OFF) {
                shuffleButton.setImageResource(R.drawable.ic_shuffle_none);
            } else {
                shuffleButton.setImageResource(R.drawable.ic_shuffle);
            }
        }
        if (tracks && queueAdapter != null) {
            queueAdapter.setTracks(Queue.getInstance().getTracks());
        }
        if (data && queueAdapter != null) {
            queueAdapter.notifyDataSetChanged();
            // After the data refresh the now-playing highlight is rebuilt from isPlaying, via
            // onStateChanged.
            onStateChanged(playerController.isPlaying() ? MicroPlayerState.PLAYING : MicroPlayerState.IDLE);
        }
        if (playing) {
            // Resets the controller's queue and clears any now-playing highlight with index -1.
            playerController.resetQueue();
            queueAdapter.updateNowPlaying(list, -1);
        }
        if (search) {
            // The only place searchParams is assigned; the filter buttons and refreshSearchResults
            // read it afterwards.
            searchParams = Queue.getInstance().getSearchParams();

            if (searchParams.tracksEnabled) {
                tracksButton.setImageResource(R.drawable.ic_filter_tracks_enabled);
            } else {
                tracksButton.setImageResource(R.drawable.ic_filter_tracks_disabled);
            }

            if (searchParams.albumsEnabled) {
                albumsButton.setImageResource(R.drawable.ic_filter_albums_enabled);
            } else {
                albumsButton.setImageResource(R.drawable.ic_filter_albums_disabled);
            }

            if (searchParams.artistsEnabled) {
                artistsButton.setImageResource(R.drawable.ic_filter_artists_enabled);
            } else {
                artistsButton.setImageResource(R.drawable.ic_filter_artists_disabled);
            }

            if (searchParams.playlistsEnabled) {
                playlistsButton.setImageResource(R.drawable.ic_filter_playlists_enabled);
            } else {
                playlistsButton.setImageResource(R.drawable.ic_filter_playlists_disabled);
            }
        }
    }

    @Override
    public void onPlayerSwitched(Class<? extends MicroPlayer> playerClass) {
        if (playerClass == SystemPlayer.class)
            sourceButton.setImageResource(R.drawable.ic_source_local);
        else if (playerClass == SpotifyPlayer.class)
            sourceButton.setImageResource(R.drawable.ic_source_spotify);

        if (searchWatcher != null && searchEditText != null) {
            searchWatcher.afterTextChanged(searchEditText.getEditableText());
        }
    }

    @Override
    public void onStateChanged(MicroPlayerState state) {
        if (queueAdapter != null) {
            if (state == MicroPlayerState.PLAYING)
                queueAdapter.updateNowPlaying(list, Queue.getInstance().getCurrentIndex());
            else
                queueAdapter.updateNowPlaying(list, -1);
        }
    }

    /**
     * Uses a Handler on the main Looper, so onReceiveResult runs on the main thread where the
     * views may be touched. Result code 0 makes the overlay INVISIBLE, which keeps its layout
     * space; any other code shows it.
     */
    public static class ResultCallback extends ResultReceiver {
        final ServicePlayer player;

        public ResultCallback(ServicePlayer player) {
            super(new Handler(Looper.getMainLooper()));
            this.player = player;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == 0) {
                player.rootLayout.setVisibility(View.INVISIBLE);
            } else {
                player.rootLayout.setVisibility(View.VISIBLE);
            }
        }
    }
}
