/*
 * Runs the app's view animations from one lazily created singleton. It animates a panel that
 * slides off while a circular reveal grows, a source selector window that fades up, and a bin
 * overlay with show, hide, open, close and delete steps. It also drives a dim overlay for pre-4.3
 * devices and sliding track info. Each kind of animation keeps its running animator in a field
 * that is non-null only while it runs, and a second request during that time is logged and
 * dropped. The exceptions are hideBin and deleteBin, which queue behind the shared binAnimator
 * until another bin animation's end listener starts them.
 */
package com.elvatro;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import com.belmenix.micromusic.ApplicationPlayer;
import com.belmenix.micromusic.R;

import io.codetail.animation.SupportAnimator;
import io.codetail.animation.ViewAnimationUtils;

public class AnimationHelper {

    /**
     * Set on the first getInstance call; the constructor reads display and resource values through
     * the application context, so that context must exist by then.
     */
    public static AnimationHelper instance;

    /**
     * Durations in milliseconds: animDuration for expand and hide, selectorDuration for the source
     * selector; the bin and track info methods use their own literal durations.
     */
    public static int animDuration = 300;
    public static int selectorDuration = 200;

    private static float density;
    /**
     * screenWidth is re-read before every expand and hide so a changed display width is used;
     * controlsHeight and density are read once in the constructor.
     */
    private static int screenWidth, controlsHeight;

    WindowManager windowManager;

    /**
     * Each is non-null from creation until its end listener runs; expand and hide each cancel the
     * other's field if it is set.
     */
    ValueAnimator expandAnimator, hideAnimator;

    /**
     * binAnimator is shared by every bin method, so only one bin animation is tracked at a time;
     * the pending fields hold a hide or delete waiting behind it.
     */
    AnimatorSet sourceSelectorAnimator, binAnimator;
    AnimatorSet pendingBinHideAnimator, pendingBinDeleteAnimator;

    /**
     * Created only by addDimOverlay below API 18; dimBackground and undimBackground use it only on
     * those versions.
     */
    View dimOverlay;

    ObjectAnimator trackInfoShowAnimator, trackInfoHideAnimator;


    public static AnimationHelper getInstance() {
        // Created on first use and then returned unchanged.
        if(instance==null) instance = new AnimationHelper();
        return instance;
    }

    private AnimationHelper() {
        windowManager = (WindowManager) ApplicationPlayer.getContext().getSystemService(Context.WINDOW_SERVICE);

        updateScreenWidth();
        controlsHeight = ApplicationPlayer.getContext().getResources().getDimensionPixelSize(R.dimen.main_controls_height);
        density = ApplicationPlayer.getContext().getResources().getDisplayMetrics().density;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void expand(final View panel, final View reveal) {
        // Guarded by expandAnimator alone; a running hide does not block an expand, but it is
        // cancelled after this slide starts.
        if(expandAnimator!=null) Log.w("n7.AnimationHelper","ExpandAnimation already running. Ignoring."); else {

            updateScreenWidth();

            // The reveal radius grows from 0 to the screen width, centred at 92% of the width and
            // half the controls height; for example, a 1080 px screen and 168 px controls give
            // centre (993, 84).
            SupportAnimator animator = ViewAnimationUtils.createCircularReveal(reveal,
                    (int) (screenWidth*0.92), (int) (controlsHeight*0.5), 0f, screenWidth);

            animator.setDuration(animDuration);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.start();


            // The panel slides left by one full screen width, from 0 to -screenWidth.
            expandAnimator = ObjectAnimator.ofFloat(panel, "translationX", 0, -screenWidth);
            expandAnimator.setDuration(animDuration);
            expandAnimator.setInterpolator(new TimeInterpolator() {
        @Override
        public float getInterpolation(float input) {
            // Holds the panel still for the first half, then moves it linearly: input 0.75 maps to
            // 0.5, so the panel is halfway out at three quarters of the duration while the reveal
            // covers it.
            if(input<0.5f) return 0;
            else return 2.0f * (input-0.5f);
        }
    });
    expandAnimator.addListener(new AnimatorListenerAdapter() {

        // Reset on start so that a cancel coming from hide() skips hiding the panel;
        // onAnimationEnd still runs after a cancel and clears the field either way.
        private boolean cancelled;

        @Override
        public void onAnimationStart(Animator animation) {
            ((ViewGroup) reveal.getParent()).setVisibility(View.VISIBLE);
            // The reveal and its parent become visible only when the slide starts, which is just
            // after the reveal animation was started.
            reveal.setVisibility(View.VISIBLE);
            cancelled = false;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if(! cancelled) {
                Log.d("n7.AnimationHelper", "Called expand:onAnimationEnd()");
                // The panel leaves the layout only after an uncancelled slide, so a hide that
                // interrupts it leaves the panel visible.
                panel.setVisibility(View.GONE);
            }
            // Cleared so the next expand call is accepted.
            expandAnimator = null;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            cancelled = true;
        }
    });

    expandAnimator.start();

    // Cancelled after this slide has started, so hide's end listener sees the cancel, leaves the
    // reveal visible and clears hideAnimator.
    if(hideAnimator!=null) {
        Log.w("n7.AnimationHelper","Canceling hide animation.");
        hideAnimator.cancel();
    }
}
}

    public void hide(final View panel, final View reveal) {
        // Mirrors expand: the reveal shrinks from the screen width to 0 while the panel slides
        // back from -screenWidth to 0, and a running expand is cancelled.
        if(hideAnimator!=null) Log.w("n7.AnimationHelper","HideAnimation already running. Ignoring."); else {

            updateScreenWidth();

            SupportAnimator animator = ViewAnimationUtils.createCircularReveal(reveal,
                    (int) (screenWidth*0.92), (int) (controlsHeight*0.5), screenWidth, 0f);

            animator.setDuration(animDuration);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.start();


            hideAnimator = ObjectAnimator.ofFloat(panel, "translationX", -screenWidth, 0);
            hideAnimator.setDuration(animDuration);
            hideAnimator.setInterpolator(new TimeInterpolator() {
                @Override
                public float getInterpolation(float input) {
                    // Moves the panel at double speed and then holds it: input 0.25 gives 0.5 and
                    // anything past 0.5 gives 1, so the panel is back in place before the reveal
                    // finishes shrinking.
                    if(input>0.5f) return 1f;
                    else return input * 2.0f;
                }
            });
            hideAnimator.addListener(new AnimatorListenerAdapter() {

                private boolean cancelled;

                @Override
                public void onAnimationStart(Animator animation) {
                    // Needed because a completed expand set the panel to GONE.
                    panel.setVisibility(View.VISIBLE);
                    cancelled = false;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The reveal and its parent are hidden only if expand did not cancel this
                    // slide.
                    if(! cancelled) {
                        Log.d("n7.AnimationHelper", "Called hide:onAnimationEnd()");
                        ((ViewGroup) reveal.getParent()).setVisibility(View.GONE);
                        reveal.setVisibility(View.GONE);
                    }
                    hideAnimator = null;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    cancelled = true;
                }
            });

            hideAnimator.start();

            // Cancelling expand here lets its end listener skip hiding the panel and clear
            // expandAnimator.
            if(expandAnimator!=null) {
                Log.w("n7.AnimationHelper","Canceling expand animation.");
                expandAnimator.cancel();
            }
        }
    }

    public void showSourceSelector(final View selector, final View container) {

        // Show and hide share sourceSelectorAnimator, so neither starts while the other is
        // running.
        if(sourceSelectorAnimator!=null) {
            Log.w("n7.AnimationHelper","Show/Hide source selector animation already running. Ignoring.");
        } else {

            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(selector, "alpha", 0f, 1f);
            alphaAnimator.setDuration(selectorDuration);

            ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(
                    selector, "translationY", (100f*density), 0f);
            translationAnimator.setDuration(selectorDuration);
            translationAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

            sourceSelectorAnimator = new AnimatorSet();
            sourceSelectorAnimator.playTogether(alphaAnimator, translationAnimator);

            sourceSelectorAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Cleared so the next show or hide is accepted.
                    sourceSelectorAnimator = null;
                }
            });

            // The container is added to the window before the animation starts.
            windowManager.addView(container, container.getLayoutParams());
            // The container must carry window layout params, because addView above reuses
            // container.getLayoutParams().
            sourceSelectorAnimator.start();
        }
    }

    public void hideSourceSelector(final View selector) {

        if(sourceSelectorAnimator!=null) {
            Log.w("n7.AnimationHelper", "Show/Hide source selector animation already running. Ignoring.");
        } else {

            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(selector, "alpha", 1f, 0f);
            alphaAnimator.setDuration(selectorDuration);

            ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(
                    selector, "translationY", 0f, (100f * density));
            translationAnimator.setDuration(selectorDuration);
            translationAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

            sourceSelectorAnimator = new AnimatorSet();
            sourceSelectorAnimator.playTogether(alphaAnimator,translationAnimator);

            sourceSelectorAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Removes the selector's parent from the window only after the fade and drop
                    // finish, undoing showSourceSelector's addView when that parent is the
                    // container passed there.
                    windowManager.removeView((View) selector.getParent());
                    sourceSelectorAnimator = null;
                }
            });

            sourceSelectorAnimator.start();
        }
    }

    public void showBin(final View bin, View dim, final View item) {
        if(binAnimator!=null) {
            Log.w("n7.AnimationHelper", "Bin animation already running. Ignoring showBin().");
        } else {

            // A non-null tag on item marks the bin as showing. hideBin clears it when its
            // animation ends.
            item.setTag(new Object());
            // The bin is made visible before the animation starts, so it appears at once under the
            // fading dim.
            bin.setVisibility(View.VISIBLE);

            // Dim fades to half opacity, matching the 0.5 start value hideBin uses.
            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(dim, "alpha", 0f, 0.5f);
            alphaAnimator.setDuration(200);

            // The item rises from 100 dp below into place over 200 ms together with the dim.
            ObjectAnimator itemAnimator = ObjectAnimator.ofFloat(item, "translationY", (int) (100f * density), 0f);
            itemAnimator.setDuration(200);

            binAnimator = new AnimatorSet();
            binAnimator.playTogether(alphaAnimator, itemAnimator);

            binAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    binAnimator = null;
                    // A hideBin queued while this ran starts now; a queued deleteBin is not
                    // started from here.
                    if (pendingBinHideAnimator != null) pendingBinHideAnimator.start();
                }
            });

            binAnimator.start();
        }
    }

    /**
     * The animation is built before binAnimator is checked so it can be queued; only the end
     * listeners of showBin, openBin and closeBin start a queued hide.
     */
    public void hideBin(final View bin, View dim, final View item) {

        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(dim, "alpha", 0.5f, 0f);
        alphaAnimator.setDuration(200);

        ObjectAnimator itemAnimator = ObjectAnimator.ofFloat(item, "translationY", 0f, (int) (100f * density));
        itemAnimator.setDuration(200);

        AnimatorSet anim = new AnimatorSet();
        anim.playTogether(alphaAnimator,itemAnimator);

        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // On end the bin is hidden and binAnimator, the pending hide and showBin's item
                // tag are all cleared, so the next showBin is accepted.
                bin.setVisibility(View.GONE);
                binAnimator = null;
                pendingBinHideAnimator = null;
                item.setTag(null);
            }
        });

        if(binAnimator!=null) {
            Log.w("n7.AnimationHelper","Bin animation already running. Scheduling hideBin() to run later.");
            // Replaces any hide already queued, so only the latest queued request runs.
            pendingBinHideAnimator = anim;
        } else {
            binAnimator = anim;
            anim.start();
        }
    }

    /**
     * Rotates the icon closed, then fades the dim and drops the item together. If another bin
     * animation runs, this waits. Only openBin's end starts a queued delete.
     */
    public void deleteBin(final View bin, View dim, View icon, View item, final Animator.AnimatorListener listener) {
        // Rotates from the 280-degree open pose back to 360, the same turn closeBin makes.
        ObjectAnimator rotation = ObjectAnimator.ofFloat(icon, "rotation", 280f, 360f);
        rotation.setDuration(200);

        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(dim, "alpha", 1f, 0f);
        alphaAnimator.setDuration(200);

        ObjectAnimator itemAnimator = ObjectAnimator.ofFloat(item, "translationY", 0f, (int) (100f * density));
        itemAnimator.setDuration(200);

        AnimatorSet setAnim = new AnimatorSet();
        setAnim.playTogether(alphaAnimator,itemAnimator);

        AnimatorSet anim = new AnimatorSet();
        // Rotation plays first, then the fade and drop together, so the whole delete takes 400 ms.
        anim.playSequentially(rotation, setAnim);

        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Removes the bin view from the window manager; an IllegalArgumentException from
                // an already removed view is swallowed.
                try {
                    windowManager.removeView(bin);
                } catch (IllegalArgumentException ignored) {
                    // The view has already been removed
                }
                // The caller's listener gets the start and end callbacks of the whole sequence, so
                // it must not be null.
                listener.onAnimationEnd(animation);
                binAnimator = null;
                pendingBinDeleteAnimator = null;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                listener.onAnimationStart(animation);
            }
        });

        if(binAnimator!=null) {
            Log.w("n7.AnimationHelper","Bin animation already running. Scheduling deleteBin() to run later.");
            // Replaces any delete already queued; only openBin's end listener starts it.
            pendingBinDeleteAnimator = anim;
        } else {
            binAnimator = anim;
            anim.start();
        }

    }

    public void openBin(final View bin, View binIcon) {
        if(binAnimator!=null) {
            Log.w("n7.AnimationHelper","Bin animation already running. Ignoring openBin().");
        } else {
            // A long-press haptic tick marks the bin opening.
            bin.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

            // 280 degrees is the open pose. closeBin and deleteBin rotate back from 280 to 360.
            ObjectAnimator rotation = ObjectAnimator.ofFloat(binIcon, "rotation", 360f, 280f);
            rotation.setDuration(200);

            // The bin brightens from 0.5 to full opacity while the icon turns to its open pose.
            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(bin, "alpha", 0.5f, 1f);
            alphaAnimator.setDuration(200);

            binIcon.setTag(new Object()); // Tag our binIcon view to mark the bin as open

            binAnimator = new AnimatorSet();
            binAnimator.playTogether(rotation, alphaAnimator);
            binAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    binAnimator = null;
                    // Both queued animations are started; if a hide and a delete are both waiting,
                    // they begin together.
                    if (pendingBinHideAnimator != null) pendingBinHideAnimator.start();
                    if (pendingBinDeleteAnimator != null) pendingBinDeleteAnimator.start();
                }
            });
            binAnimator.start();
        }
    }

    public void closeBin(final View bin, View binIcon) {
        if(binAnimator!=null) {
            Log.w("n7.AnimationHelper","Bin animation already running. Ignoring closeBin().");
        } else{

            // Reverses openBin: the icon turns from 280 back to 360 and the bin fades back to 0.5.
            ObjectAnimator rotation = ObjectAnimator.ofFloat(binIcon, "rotation", 280f, 360f);
            rotation.setDuration(200);

            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(bin, "alpha", 1f, 0.5f);
            alphaAnimator.setDuration(200);

            // Cleared right away, before the animation runs, so the bin reads as closed at once.
            binIcon.setTag(null); // Untag our binIcon view

            binAnimator = new AnimatorSet();
            binAnimator.playTogether(rotation, alphaAnimator);
            binAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    binAnimator = null;
                    // Only a queued hide is started here; a queued delete waits for openBin's end.
                    if(pendingBinHideAnimator != null) pendingBinHideAnimator.start();
                }
            });
            binAnimator.start();
        }
    }

    public void addDimOverlay(Context context) {
        // On API 18 and newer this does nothing, because dimBackground sets the window's dimAmount
        // instead of using an overlay.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR2) {
            FrameLayout dimContainer = new FrameLayout(context);
            // A full-screen translucent window that takes neither focus nor touches, so the dim
            // view above the app never blocks input.
            WindowManager.LayoutParams containerLp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);
            dimContainer.setLayoutParams(containerLp);
            dimOverlay = new View(context);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            dimOverlay.setLayoutParams(lp);
            dimOverlay.setBackgroundColor(Color.BLACK);
            // Starts GONE; dimBackground shows it and fades it in.
            dimOverlay.setVisibility(View.GONE);
            dimContainer.addView(dimOverlay);
            windowManager.addView(dimContainer, containerLp);
        }
    }

    public void dimBackground(WindowManager.LayoutParams lp) {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // This only changes the given params, so the dim appears once the caller applies them
            // to its window.
            lp.dimAmount = 0.77f;
        } else {
            // This branch needs addDimOverlay to have run first; otherwise dimOverlay is null.
            dimOverlay.setVisibility(View.VISIBLE);
            ObjectAnimator animator = ObjectAnimator.ofFloat(dimOverlay, "alpha", 0f, 0.77f);
            animator.setDuration(500);
            animator.start();
        }
    }

    public void undimBackground(WindowManager.LayoutParams lp) {
        // Reset on every version; below API 18 the overlay fade does the visible undim.
        lp.dimAmount = 0f;
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR2) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(dimOverlay, "alpha", 0.77f, 0f);
            animator.setDuration(500);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The overlay returns to GONE after fading from 0.77 to 0.
                    dimOverlay.setVisibility(View.GONE);
                }
            });
            animator.start();
        }
    }

    public void showTrackInfo(final View view, boolean alternative) {
        // Show and hide have separate guards, so a show may run on a view while its hide is still
        // running.
        if(trackInfoShowAnimator!=null) {
            Log.w("n7.AnimationHelper","Show trackinfo animation already running. Ignoring");
        } else {
            // Slides in from the left by default or from the right when alternative is true; with
            // density 2.625 the offset is 525 px.
            if(!alternative) trackInfoShowAnimator = ObjectAnimator.ofFloat(view, "translationX", (int) (-200*density), 0);
            else trackInfoShowAnimator = ObjectAnimator.ofFloat(view, "translationX", (int) (200*density), 0);

            trackInfoShowAnimator.setDuration(130);
            trackInfoShowAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            trackInfoShowAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // The view is made visible when the slide starts, undoing hideTrackInfo's
                    // GONE.
                    view.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    trackInfoShowAnimator = null;
                }
            });
            trackInfoShowAnimator.start();
        }
    }

    public void hideTrackInfo(final View view, boolean alternative) {
        if(trackInfoHideAnimator!=null) {
            Log.w("n7.AnimationHelper","Hide trackinfo animation already running. Ignoring");
        } else {
            // Slides out to the left by default or to the right when alternative is true, the
            // reverse of showTrackInfo.
            if(!alternative) trackInfoHideAnimator = ObjectAnimator.ofFloat(view, "translationX", 0, (int) (-200*density));
            else trackInfoHideAnimator = ObjectAnimator.ofFloat(view, "translationX", 0, (int) (200*density));

            trackInfoHideAnimator.setDuration(130);
            trackInfoHideAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            trackInfoHideAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The view leaves the layout once it is off to the side, and the guard is
                    // cleared.
                    view.setVisibility(View.GONE);
                    trackInfoHideAnimator = null;
                }
            });
            trackInfoHideAnimator.start();
        }

    }

    private void updateScreenWidth() {
        // Stores the display width in pixels in the shared static; it is called by the constructor
        // and before each expand and hide.
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
    }

}
