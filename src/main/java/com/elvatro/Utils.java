/*
 * Static helpers shared across the app: stored auth values and their expiry, the player
 * notification, quiet close, dismiss and disconnect helpers, placeholder icons, ripple
 * backgrounds, the no-internet snack bar, and a one-time first-run message and tutorial overlay.
 * The snack state lives in two static fields that the snack tasks and listeners read and write,
 * and showNoInternetSnack and hideNoInternetSnack post their work through MainThreadRunner. The
 * tutorial overlay view is kept statically so updateTutorialLayout can adjust it on configuration
 * changes.
 */
package com.elvatro;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.github.mrengineer13.snackbar.SnackBar;
import com.belmenix.micromusic.ApplicationPlayer;
import com.belmenix.micromusic.R;
import com.belmenix.micromusic.ServicePlayer;
import com.belmenix.micromusic.model.Track;

import io.codetail.graphics.drawables.DrawableHotspotTouch;
import io.codetail.graphics.drawables.LollipopDrawable;
import io.codetail.graphics.drawables.LollipopDrawablesCompat;

import java.io.Closeable;
import java.net.HttpURLConnection;
import java.util.List;

public class Utils {

	/**
	 * Current snack; NoInternetSnackTask sets it, and HideSnackTask and both snack listeners clear
	 * it.
	 */
	static SnackBar snackBar;
	/**
	 * Set when the user clicks the snack action; blocks showNoInternetSnack until
	 * hideNoInternetSnack resets it.
	 */
	static boolean isSnackDismissed = false;

	/**
	 * Auth token, refresh token and code are kept in EncryptedPreferences under fixed keys; each
	 * getter returns null when unset and each setter calls commit.
	 */
	public static String getSpotifyAuth(Context context) {
		return EncryptedPreferences.getInstance(context, new byte[]{}).getString("SpotifyAuth", null);
	}

	public static void setSpotifyAuth(Context context, String spotifyAuth) {
		EncryptedPreferences.getInstance(context, new byte[]{}).edit().putString("SpotifyAuth", spotifyAuth).commit();
	}

	public static String getSpotifyRefreshAuth(Context context) {
		return EncryptedPreferences.getInstance(context, new byte[]{}).getString("SpotifyRefreshAuth", null);
	}

	public static void setSpotifyRefreshAuth(Context context, String value) {
		EncryptedPreferences.getInstance(context, new byte[]{}).edit().putString("SpotifyRefreshAuth", value).commit();
	}

	public static String getSpotifyCode(Context context) {
		return EncryptedPreferences.getInstance(context, new byte[]{}).getString("SpotifyCode", null);
	}

	public static void setSpotifyCode(Context context, String value) {
		EncryptedPreferences.getInstance(context, new byte[]{}).edit().putString("SpotifyCode", value).commit();
	}

	/**
	 * The expiration is kept in the default shared preferences rather than in
	 * EncryptedPreferences.
	 */
	public static void setSpotifyAuthExpiration(Context context, long value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("SpotifyAuthExpiration", value).commit();
	}

	public static long getSpotifyAuthExpiration(Context context) {
		// With no stored value the current time is returned, so a missing expiry reads as expiring
		// now.
		return PreferenceManager.getDefaultSharedPreferences(context).getLong("SpotifyAuthExpiration", System.currentTimeMillis());
	}

	/**
	 * Create a notification for bubble.
	 * @param track currently playing track or null
	 * @param playing whether track is currently playing or paused
	 * @return notification
	 */
	@SuppressWarnings("deprecation")
	public static Notification createPlayerNotification(Track track, boolean playing) {
		Context context = ApplicationPlayer.getContext();
		Intent intent = new Intent(context, ServicePlayer.class);
		intent.setAction("com.belmenix.micromusic.ServicePlayerShow");
        // A tap sends the show action to ServicePlayer.
        final PendingIntent resumeIntent = PendingIntent.getService(context, 0, intent, 0);

        // Minimum priority by default, and ongoing so it stays until the app cancels it.
        Notification.Builder builder = new Notification.Builder(context)
        		.setPriority(Notification.PRIORITY_MIN)
	            .setContentIntent(resumeIntent)
	            .setCategory(Notification.CATEGORY_STATUS)
	            .setWhen(0)
	            .setOngoing(true)
	            .setSmallIcon(R.drawable.ic_notif_b);

        // Raised to default priority only while playing and when pref_show_notification is on,
        // which defaults to true.
        if(playing
        		&& PreferenceManager.getDefaultSharedPreferences(ApplicationPlayer.getContext()).
        	        				getBoolean("pref_show_notification", true)){
            builder.setPriority(Notification.PRIORITY_DEFAULT);
        }

        if (track != null) {
        	builder.setContentTitle(track.track);
	        // String concatenation prints "null" for a missing artist or album.
	        builder.setContentText(track.artist +" - " +track.album);
        } else {
        	// Without a track the notification shows the generic bubble-active texts.
        	builder.setContentTitle(context.getString(R.string.bubble_active));
	        builder.setContentText(context.getString(R.string.bubble_active_line2));
        }
        return builder.build();
	}

	/**
	 * Shortcut method for closing Closeable, without the need of try-catch block.
	 */
	public static void closeQuietly(Closeable closeable) {
		// Null is ignored and any Throwable from close, Errors included, is swallowed.
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Throwable e) { }
		}
	}

	/**
	 * Shortcut method for dismissing dialog without try-catch.
	 */
	public static void dismissQuietly(DialogInterface dialog) {
		if (dialog != null) {
			// A fresh DismissHandler on the main looper does the dismissal, so this returns before
			// the dialog closes and can be called from any thread.
			new DismissHandler(Looper.getMainLooper(), dialog).sendEmptyMessage(0);
		}
	}

    public static void disconnectQuietly(HttpURLConnection con) {
        // Null is ignored and any Throwable from disconnect is swallowed.
        if (con != null) {
            try {
                con.disconnect();
            } catch (Throwable e) { }
        }
    }

	/**
	 * Get resource id of placeholder icon from set of random icons, based on track name.
	 * @return identifier of drawable icon
	 */
	public static int getPlaceholderIcon(String track) {
		// Null, empty or blank names all get ic_album_0.
		if(track != null
				&& !track.trim().equals("")) {
			int hash = track.hashCode();
			// The hash picks one of 7 icons by adding 0 to 6 to ic_album_0, so the ids from
			// ic_album_0 to ic_album_6 must be consecutive; a hash of 15 gives 15 % 7 = 1, so
			// ic_album_0 + 1.
			int number = (Math.abs(hash)) % 7;
			return R.drawable.ic_album_0 + number;
		} else {
			return R.drawable.ic_album_0;
		}
	}

	/**
	 * Set ripple drawable as view's background.
	 * In Lollipop, this is the native ripple from framework.
	 * In Pre-lollipop, the workaround ripple is set.
	 * @param resId of drawable, the ripple resource
	 */
	@SuppressWarnings("deprecation")
	public static void setRippleBackground(View view, int resId) {
		// Before Lollipop the view is made clickable and gets a library drawable; the touch
		// listener that feeds it hotspots is added only when the background really is a
		// LollipopDrawable.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			view.setClickable(true);
			Drawable drawable = loadRippleDrawable(ApplicationPlayer.getContext(), resId);
			view.setBackgroundDrawable(drawable);
			Drawable backgroundDrawable = view.getBackground();
	        if (backgroundDrawable instanceof LollipopDrawable) {
	        	view.setOnTouchListener(new DrawableHotspotTouch(
	                    (LollipopDrawable) backgroundDrawable));
	        }
		} else {
			// Lollipop and later use the resource directly as the native ripple.
			view.setBackgroundResource(resId);
		}
	}

	/**
	 * Null checker for lists. It checks both isEmpty and null.
	 * @return true value if list is null or empty, false otherwise.
	 */
	public static boolean isNullOrEmpty(List<?> list) {
		return list == null || list.isEmpty();
	}

	/**
	 * Show the snack notifying user of no internet access.
	 */
	public static void showNoInternetSnack(ViewGroup container) {
		if(!isSnackDismissed) {
			// Each call posts a new task, which replaces the Utils.snackBar reference with the
			// snack it creates.
			MainThreadRunner.post(new NoInternetSnackTask(container));
		}
	}


	public static void hideNoInternetSnack() {
		// The dismissed flag resets even when no snack is showing, so the next showNoInternetSnack
		// call shows one again.
		isSnackDismissed = false;
		if(snackBar != null) {
			MainThreadRunner.post(new HideSnackTask());
		}
	}


	/**
	 * Load a ripple drawable by the workaround library.
	 * @param resourceId of drawable, the ripple resource
	 * @return Lollipop drawable for the current version of Android
	 */
	private static Drawable loadRippleDrawable(Context context, int resourceId) {
		Drawable drawable = null;
		try {
			drawable = LollipopDrawablesCompat.getDrawable(context.getResources(),
					resourceId, context.getTheme());
		} catch(Resources.NotFoundException e) {
			Log.e("n7.Utils", "Cannot create ripple drawable! Using fallback empty drawable!", e);
			// Only Resources.NotFoundException falls back to R.drawable.empty; any other exception
			// propagates to setRippleBackground.
			drawable = context.getResources().getDrawable(R.drawable.empty);
		}
		return drawable;
	}


	/**
	 * Display a popup that the Spotify functionality is available only for premium users.
	 */
	public static void showPremiumDialog() {
		// Built on the application context, so the window gets TYPE_SYSTEM_ALERT to be shown
		// outside an activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(ApplicationPlayer.getContext());
		builder.setTitle(R.string.warning);
		builder.setMessage(R.string.requires_spotify_premium);
		// OK closes the dialog through DismissDialogListener; the positive button logs out
		// instead.
		builder.setNegativeButton(android.R.string.ok, new DismissDialogListener());
		builder.setPositiveButton(R.string.logout, new LogoutClickListener());
		AlertDialog dialog = builder.create();
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();
	}


	public static void showFirstRunDialog() {
		boolean firstRun = PreferenceManager.getDefaultSharedPreferences(
				ApplicationPlayer.getContext()).getBoolean("pref_after_first_run1", false);
		if(!firstRun) {
			// The stored flag is showMessage's result, so if it returns false the message is
			// offered again on the next call.
			boolean result = TrackTracker.getInstance().showMessage(
					ApplicationPlayer.getContext().getString(R.string.first_run_title),
					ApplicationPlayer.getContext().getString(R.string.first_run_summary));
			PreferenceManager.getDefaultSharedPreferences(ApplicationPlayer.getContext()).
					edit().putBoolean("pref_after_first_run1", result).commit();
		}
	}

	private static View tutorialView;

	/**
	 * Display tutorial to user on how to use The Source.
	 * Windowmanager is used for window system overlay.
	 * @return displayed view overlay for showing source tutorial
	 */
	@SuppressLint("InflateParams")
	public static View showSourceTutorial() {
		boolean firstRun = PreferenceManager.getDefaultSharedPreferences(
				ApplicationPlayer.getContext()).getBoolean("pref_after_first_run2", false);
		if(!firstRun) {
			// The flag is committed before the overlay is added, so the tutorial is attempted at
			// most once even if adding the view fails.
			PreferenceManager.getDefaultSharedPreferences(ApplicationPlayer.getContext()).
					edit().putBoolean("pref_after_first_run2", true).commit();
			tutorialView = LayoutInflater.from(ApplicationPlayer.getContext()).
					inflate(R.layout.view_source_tutorial, null);
			WindowManager windowManager = (WindowManager) ApplicationPlayer.getContext()
                    .getSystemService(Context.WINDOW_SERVICE);

	        // A full-screen TYPE_PHONE overlay that takes no focus and may extend past the screen
	        // limits, with a translucent pixel format.
	        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
	                WindowManager.LayoutParams.MATCH_PARENT,
	                WindowManager.LayoutParams.MATCH_PARENT,
	                WindowManager.LayoutParams.TYPE_PHONE,
	                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
	                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
	                PixelFormat.TRANSLUCENT);
	        windowManager.addView(tutorialView, lp);
	        // A tap anywhere on the overlay removes it.
	        tutorialView.setOnClickListener(new RemoveViewClickListener(windowManager));

	        return tutorialView;
		} else {
			return null;
		}
	}

	/**
	 * Visually adapt the displayed view overlay of tutorial.
	 * @param newConfig Configuration provided by system.
	 */
	public static void updateTutorialLayout(Configuration newConfig) {
		// Acts only while the overlay is attached; once removed, getParent returns null.
		if(tutorialView != null && tutorialView.getParent() != null) {
			WindowManager windowManager = (WindowManager) ApplicationPlayer.getContext()
                    .getSystemService(Context.WINDOW_SERVICE);
			float displayDensity = ApplicationPlayer.getContext().getResources().getDisplayMetrics().density;
			WindowManager.LayoutParams params =
					(WindowManager.LayoutParams) tutorialView.getLayoutParams();

			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) { //landscape
				// Landscape lays the window out in screen coordinates; portrait clears that flag.
				params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
				LinearLayout.LayoutParams linParams =
						(LinearLayout.LayoutParams) tutorialView
						.findViewById(R.id.header).getLayoutParams();
				// Header top margin in dp converted to pixels: 50 dp in landscape is 150 px at
				// density 3.0, and 130 dp in portrait is 390 px.
				linParams.topMargin = (int) (50 * displayDensity);
		    } else { //portrait
		    	params.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		    	LinearLayout.LayoutParams linParams =
						(LinearLayout.LayoutParams) tutorialView
						.findViewById(R.id.header).getLayoutParams();
		    	linParams.topMargin = (int) (130 * displayDensity);
		    }
			// The changed flags and margin take effect only through this update.
			windowManager.updateViewLayout(tutorialView, params);
		}
	}

}
