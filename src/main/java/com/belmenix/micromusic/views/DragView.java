/*
 * A floating image view in its own overlay window that the user can drag, throw, tap, or drop onto
 * a bin shown along the bottom of the screen. Two Rebound springs hold the window centre's X and Y
 * in screen pixels; touch events set their end values, and onSpringUpdate writes the current
 * values into the shared windowParams as a top-left position. The bin is a second overlay view,
 * added in init and on attach and removed on detach. expand and collapse switch windowParams
 * between full width with focus and wrap content without it. An AnimationStateListener hears
 * onShown on a tap, onHidden after a drop into the bin, and onDismissed on moves and configuration
 * changes.
 */
package com.belmenix.micromusic.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.WindowManager;

import com.elvatro.AnimationHelper;
import com.elvatro.AnimationStateListener;
import com.elvatro.TrackTracker;
import com.elvatro.Utils;
import com.belmenix.micromusic.R;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;

public class DragView extends ProgressImageView implements SpringListener {

    /**
     * Values are the window centre in screen px; onSpringUpdate subtracts half the view size to
     * get the top-left corner.
     */
    private Spring springX;
    private Spring springY;

    private View binContainer;
    private View binBackground;
    private View binIcon;
    private View lidView;
    /**
     * Height of the bin window, 100 dp; a touch whose raw Y lies within this distance of the
     * display bottom counts as over the bin.
     */
    private int binHeight;

    private float density;
    /**
     * Distance from the touch point to the view centre at ACTION_DOWN, kept so the view stays
     * under the finger at the same spot instead of jumping to its centre.
     */
    private int touchOffsetX;
    private int touchOffsetY;
    /**
     * Display width from the previous configuration, used with the new width to rescale the window
     * X in onConfigurationChanged.
     */
    private int displayWidth;

    private float touchDownX;
    private float touchDownY;
    /**
     * Largest distance in px from the down point during the current gesture; a gesture that stays
     * below tapSlop counts as a tap.
     */
    private float maxTravel;
    /**
     * init overwrites this with 20 dp, so 100 only holds until then.
     */
    private int tapSlop = 100;
    /**
     * While true, touches neither drag nor throw the view; only the tap path on ACTION_UP still
     * runs.
     */
    private boolean expanded;

    /**
     * The tap and delete paths call it without a null check, so it must be set before the first
     * touch.
     */
    AnimationStateListener listener;

    /**
     * Obtained on each ACTION_DOWN while not expanded and recycled on the matching ACTION_UP.
     */
    private VelocityTracker velocityTracker;
    private float velocityX;
    private float velocityY;
    private WindowManager windowManager;
    private WindowManager.LayoutParams windowParams;
    private Point displaySize;

    /**
     * A spring with tension 140 and friction 7 is used while dragging; restConfig, Rebound's
     * default, takes over for throws.
     */
    private SpringConfig activeConfig;
    private SpringConfig restConfig;

    public DragView(Context context) {
		super(context);
		init(context);
	}

	public DragView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DragView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

    @SuppressLint({"RtlHardcoded", "InflateParams"})
    private void init(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        binHeight = (int) (100 * density);
        // With density 3 this is 60 px of travel before a gesture stops being a tap.
        tapSlop = (int) (20 * density);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        displaySize = new Point();
        windowManager.getDefaultDisplay().getSize(displaySize);
        displayWidth = displaySize.x;
        // The view's window: wrap content, not focusable, and FLAG_DIM_BEHIND with dimAmount 0, so
        // nothing is dimmed until the dim amount is raised; collapse resets it to 0.
        windowParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_DIM_BEHIND
                ,
                PixelFormat.TRANSLUCENT);
        // Top-left gravity makes x and y plain offsets from the display's top-left corner; the
        // view starts at 0, 100 dp.
        windowParams.gravity = Gravity.TOP | Gravity.LEFT;
        windowParams.x = 0;
        windowParams.y = (int) (100 * density);
        windowParams.dimAmount = 0.0f;
        SpringSystem springSystem = SpringSystem.create();
        activeConfig = SpringConfig.fromOrigamiTensionAndFriction(140, 7);
        restConfig = SpringConfig.defaultConfig;
        // Both springs report to this view, so each step of either one runs onSpringUpdate.
        springX = springSystem.createSpring().setSpringConfig(activeConfig).addListener(this);
        springY = springSystem.createSpring().setSpringConfig(activeConfig).addListener(this);

        binContainer = LayoutInflater.from(getContext()).inflate(R.layout.view_bottom_bin2, null);
        lidView = binContainer.findViewById(R.id.lid);
        binIcon = binContainer.findViewById(R.id.bin);
        binBackground = binContainer.findViewById(R.id.bin_bg);

        // Bin window: full width, binHeight tall, at the bottom, not touchable so touches pass
        // through it, and not focusable.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, binHeight,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                ,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        binContainer.setLayoutParams(params);
        // Hidden until the first drag move makes it visible.
        binContainer.setVisibility(View.GONE);
        // Added straight away; onAttachedToWindow adds it again only when it has no parent, as
        // after onDetachedFromWindow removed it.
        windowManager.addView(binContainer, params);

        AnimationHelper.getInstance().addDimOverlay(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (binContainer.getParent() == null) {
            windowManager.addView(binContainer, binContainer.getLayoutParams());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (binContainer.getParent() != null) {
            windowManager.removeView(binContainer);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // displaySize is refreshed in place while displayWidth keeps the old width until further
        // down, so the rescale of x below can use both.
        windowManager.getDefaultDisplay().getSize(displaySize);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            windowParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        } else {
            windowParams.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        }

        // Keeps the same share of the width: x 540 on a 1080 px display becomes 1920 * 540 / 1080
        // = 960 on a 1920 px one; the product is taken in int before the cast to float.
        windowParams.x = (int)((float)(displaySize.x * windowParams.x) / displayWidth);

        if (listener != null) {
            listener.onDismissed();
        }

        invalidate();

        displayWidth = displaySize.x;

        TrackTracker.getInstance().onConfigurationChanged(newConfig);

        Utils.updateTutorialLayout(newConfig);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // With X at w/2 and Y springing from 0 to h/2, onSpringUpdate sets windowParams.x to 0 and
        // moves windowParams.y from -h/2 to 0; each ACTION_DOWN reseeds the current values from
        // the window position.
        springX.setCurrentValue(w / 2).setEndValue(w / 2);
        springY.setCurrentValue(0).setEndValue(h / 2);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = true;

        // Actions other than down, move and up, including cancel, go to the superclass.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                maxTravel = 0;
                touchDownX = event.getRawX();
                touchDownY = event.getRawY();

                if (!expanded) {
                    // A 60 px view at window x 200 touched at raw X 240 gives an offset of 240 -
                    // 200 - 30 = 10, so moves aim the spring at rawX - 10.
                    touchOffsetX = (int) (event.getRawX() - windowParams.x - getWidth() / 2);
                    touchOffsetY = (int) (event.getRawY() - windowParams.y - getHeight() / 2);
                    springX.setCurrentValue(windowParams.x + getWidth() / 2);
                    springY.setCurrentValue(windowParams.y + getHeight() / 2);
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.clear();
                    // Feeding raw coordinates makes the tracker's velocities screen px, the same
                    // space as the spring values.
                    event.setLocation(event.getRawX(), event.getRawY());
                    velocityTracker.addMovement(event);
                }
            }

            break;
            case MotionEvent.ACTION_MOVE: {
                // Straight-line distance from the down point, kept as the maximum so a finger that
                // wanders out and back still does not count as a tap.
                maxTravel = (float)Math.max(Math.sqrt((event.getRawX() - touchDownX) * (event.getRawX() - touchDownX) + (event.getRawY() - touchDownY) * (event.getRawY() - touchDownY)), maxTravel);

                if (!expanded) {
                    event.setLocation(event.getRawX(), event.getRawY());
                    velocityTracker.addMovement(event);
                    binContainer.setVisibility(View.VISIBLE);
                    // Tags set by AnimationHelper serve as markers: a null tag on binIcon shows
                    // the bin, a null lid tag inside the bin zone opens the lid, and a non-null
                    // lid tag outside it closes the lid.
                    if (binIcon.getTag() == null) {
                        AnimationHelper.getInstance().showBin(binContainer, binBackground, binIcon);
                    }
                    // The bin zone starts binHeight above the display bottom; on a 1920 px tall
                    // display at density 3 that is raw Y 1620 and below.
                    if (event.getRawY() >= (displaySize.y - binHeight) && lidView.getTag() == null) {
                        AnimationHelper.getInstance().openBin(binBackground, lidView);
                    }
                    if (event.getRawY() < (displaySize.y - binHeight) && lidView.getTag() != null) {
                        AnimationHelper.getInstance().closeBin(binBackground, lidView);
                    }
                    // Moves switch back to the stiffer config, since a throw leaves both springs
                    // on restConfig.
                    springX.setSpringConfig(activeConfig);
                    springY.setSpringConfig(activeConfig);
                    springX.setEndValue(event.getRawX() - touchOffsetX);
                    springY.setEndValue(event.getRawY() - touchOffsetY);
                }
            }

            break;
            case MotionEvent.ACTION_UP: {
                if (!expanded) {
                    velocityTracker.addMovement(event);
                    // Units of 1000 give velocities in px per second.
                    velocityTracker.computeCurrentVelocity(1000);
                    velocityX = velocityTracker.getXVelocity();
                    velocityY = velocityTracker.getYVelocity();
                    velocityTracker.recycle();
                }

                // A tap: the gesture never moved more than tapSlop from the down point, so the bin
                // is hidden and onShown fires whether or not the view is expanded.
                if (maxTravel < tapSlop) {
                    binContainer.setVisibility(View.GONE);
                    listener.onShown();
                    break;
                }

                if (!expanded) {
                    // Released over the bin: the view hides as the delete animation starts and
                    // onHidden fires when it ends.
                    if (event.getRawY() > (displaySize.y - binHeight)) {
                        AnimationHelper.getInstance().deleteBin(binContainer, binBackground, lidView, binIcon, new AnimatorListenerAdapter() {

                            @Override
                            public void onAnimationStart(Animator animation) {
                                setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                listener.onHidden();
                            }
                        });
                    } else {
                        if (binContainer.getVisibility() == View.VISIBLE) {
                            AnimationHelper.getInstance().hideBin(binContainer, binBackground, binIcon);
                        }

                        // The target is the release point less the touch offset plus 0.15 s of
                        // velocity: release at X 500 with offset 10 and 2000 px/s gives 490 + 300
                        // = 790.
                        float throwEndX = event.getRawX() - touchOffsetX + (velocityX * 0.15f);
                        float throwEndY = event.getRawY() - touchOffsetY + (velocityY * 0.15f);

                        Log.d("n7.DragView", "Throw velocity: " + velocityX + ", " + velocityY);
                        Log.d("n7.DragView", "Throw end: " + throwEndX + ", " + throwEndY);

                        // The view snaps to a side, 10 dp inside the right edge when the target is
                        // past the middle, otherwise 10 dp from the left edge.
                        if (throwEndX > displaySize.x / 2) {
                            // Past the right edge, Y becomes where the line from the down point to
                            // the target crosses x = displaySize.x.
                            if (throwEndX > displaySize.x) {
                                // Morph throwEndY off screen
                                throwEndY = (throwEndY * touchDownX + displaySize.x * (touchDownY - throwEndY) - touchDownY * throwEndX) / (touchDownX - throwEndX);
                            }
                            throwEndX = displaySize.x - 10 * density;
                        } else {
                            // Past the left edge, Y becomes where that line crosses x = 0.
                            if (throwEndX < 0) {
                                // Morph throwEndY off screen
                                throwEndY = (touchDownY * 0 - touchDownY * throwEndX + throwEndY * touchDownX) / (touchDownX - throwEndX);
                            }
                            throwEndX = 10 * density;
                        }

                        // Within 50 dp of the top, Y is pinned to 10 dp; above zero, X first
                        // becomes where the line from the down point through the target crosses y
                        // = 0, using the already snapped X, and it is not snapped to a side again.
                        if (throwEndY < 50 * density) {
                            if (throwEndY < 0) {
                                // Morph throwEndX off screen
                                throwEndX = (throwEndX * touchDownY - touchDownX * throwEndY) / (touchDownY - throwEndY);
                            }
                            throwEndY = 10 * density;
                        }
                        // Keeps the target at least 100 dp above the display bottom, the same
                        // height as the bin.
                        if (throwEndY > displaySize.y - 100 * density) {
                            throwEndY = displaySize.y - 100 * density;
                        }

                        Log.d("n7.DragView", "Throw end after morph: " + throwEndX + ", " + throwEndY);

                        springX.setSpringConfig(restConfig);
                        springY.setSpringConfig(restConfig);

                        // Throw
                        springX.setEndValue(throwEndX);
                        springY.setEndValue(throwEndY);

                        AnimationHelper.getInstance().hideBin(binContainer, binBackground, binIcon);
                    }
                }
            }

            break;
            default: {
                handled = super.onTouchEvent(event);
            }
        }

        return handled;
    }

    /**
     * Returns the field itself, so the spring and expand or collapse changes are visible through
     * it.
     */
    public WindowManager.LayoutParams getWindowParams() {
        return windowParams;
    }

    public void setListener(AnimationStateListener listener) {
        this.listener = listener;
    }

    public void expand() {
        expanded = true;
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        AnimationHelper.getInstance().dimBackground(windowParams);
        // XOR clears FLAG_NOT_FOCUSABLE when it is set, letting the expanded window take focus;
        // collapse sets it again with OR.
        windowParams.flags ^= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        invalidate();
    }

    public void collapse() {
        expanded = false;
        windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.dimAmount = 0.0f;
        AnimationHelper.getInstance().undimBackground(windowParams);
        windowParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        invalidate();
    }

    public boolean isExpanded() {
        return expanded;
    }

    @Override
	protected void onDraw(Canvas canvas) {
        canvas.save();

        // Shifts the drawing by how far the window lies past the left, right or top display edge:
        // x -20 translates by -20, and x 1050 with a 60 px view on a 1080 px display translates by
        // +30.
        if (!expanded) {
            if (windowParams.x < 0) {
                canvas.translate(windowParams.x, 0);
            } else if (windowParams.x + getWidth() > displaySize.x) {
                canvas.translate(windowParams.x + getWidth() - displaySize.x, 0);
            }
            if (windowParams.y < 0) {
                canvas.translate(0, windowParams.y);
            }
        }

        super.onDraw(canvas);

        canvas.restore();
	}

    /**
     * Only onSpringUpdate is used; the other SpringListener callbacks are left empty.
     */
    @Override
    public void onSpringActivate(Spring spring) {
    }

    @Override
    public void onSpringAtRest(Spring spring) {
    }

    @Override
    public void onSpringEndStateChange(Spring spring) {
    }

    @Override
    public void onSpringUpdate(Spring spring) {
        // Move the window to follow the springs
        int oldWindowparamsX = windowParams.x;
        int oldWindowparamsY = windowParams.y;

        // Centre values from the springs become the window's top-left corner.
        windowParams.x = (int)springX.getCurrentValue() - getWidth() / 2;
        windowParams.y = (int)springY.getCurrentValue() - getHeight() / 2;

        // Only whole-pixel changes invalidate and notify onDismissed, so spring steps that round
        // to the same int do nothing.
        if (oldWindowparamsX != windowParams.x || oldWindowparamsY != windowParams.y) {
            invalidate();

            if (listener != null) {
                listener.onDismissed();
            }
        }
    }

}
