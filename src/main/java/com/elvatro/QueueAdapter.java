/*
 * Binds a list of queue tracks to swipeable rows, marks the now-playing row, and turns a
 * swipe-open into an animated removal from the shared Queue with an undo snack bar. setTracks
 * replaces the list and clears the playing mark. getView binds each row, sending a tap to the
 * PlayerController and a full swipe to removeRow. removeRow collapses the row, removes the track
 * from Queue and flags the holder so the view is not reused. On undo it re-adds the track and
 * stores it in pendingRemoval, so the next getView binding that track expands its row back in.
 */
package com.elvatro;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.github.mrengineer13.snackbar.SnackBar;
import com.belmenix.common.AutoImageView;
import com.belmenix.micromusic.R;
import com.belmenix.micromusic.model.Queue;
import com.belmenix.micromusic.model.Track;

import java.util.LinkedList;

public class QueueAdapter extends BaseAdapter {

	
	private LayoutInflater inflater;
	private LinkedList<Track> tracks;
	/**
	 * Parent view that the undo snack bar is shown in.
	 */
	ViewGroup container;
	/**
	 * Full row height in pixels, used as the target height of the expand animation.
	 */
	final int rowHeight;

	public QueueAdapter(final Context context, final ViewGroup container, PlayerController controller) {


		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.container = container;
		this.rowHeight = context.getResources().getDimensionPixelSize(R.dimen.row_height);
		this.controller = controller;
		accentColor = context.getResources().getColor(R.color.main_accent);
	}

	
	/**
	 * Index of the row marked as playing, or -1 when no row is marked.
	 */
	private int playingPosition = -1;
	private int accentColor;
	/**
	 * Repaints only visible rows, mapping each position to a child index by subtracting the first
	 * visible position. For example, position 12 with first visible 10 is child 2. Off-screen rows
	 * give null and are skipped, and getView paints them correctly when they scroll in. Passing -1
	 * only clears the old mark.
	 */
	public void updateNowPlaying(final ListView listView, int position) {
		
		
		final int firstVisiblePosition = listView.getFirstVisiblePosition();
		if(playingPosition!=-1)
		{
			final View oldView = listView.getChildAt(playingPosition - firstVisiblePosition);
			if(oldView!=null){
			Object tag = oldView.getTag();
			if(tag instanceof ViewHolder){
				ViewHolder holder = (ViewHolder) tag;
				holder.nowPlayingOverlay.setVisibility(View.GONE);
				holder.title.setTextColor(Color.BLACK);
			}
			}
		}
		playingPosition = position;
		if(playingPosition!=-1)
		{
			final View newView = listView.getChildAt( position-firstVisiblePosition);
			if(newView!=null){
				Object tag = newView.getTag();
				if(tag instanceof ViewHolder){
					ViewHolder holder = (ViewHolder) tag;
					holder.nowPlayingOverlay.setVisibility(View.VISIBLE);
					holder.title.setTextColor(accentColor);
				}
			}
		}
		
	
	}
	public void setTracks(LinkedList<Track> tracks) {

		this.tracks = tracks;
		// The playing mark is cleared so an index from the previous list is not highlighted in the
		// new one.
		playingPosition=-1;
		
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {

		// A list that was never set counts as empty rather than failing.
		return tracks == null ? 0 : tracks.size();
	}

	@Override
	public Object getItem(int position) {

		return tracks == null ? null : tracks.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	PlayerController controller;
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View view;

		ViewHolder holder;
		// A recycled view is reused only when its holder is not flagged removed. A removed row was
		// collapsed to GONE, so a fresh row is inflated instead.
		if ((convertView != null) && (convertView.getTag() != null)&& ((ViewHolder)convertView.getTag()).removed==false) {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		} else {
			view = inflater.inflate(R.layout.row_queue, parent, false);
			holder = new ViewHolder();
			holder.image = (AutoImageView) view.findViewById(R.id.image);
			holder.title = (TextView) view.findViewById(R.id.title);
			holder.subtitle = (TextView) view.findViewById(R.id.subtitle);
			holder.nowPlayingOverlay = (ImageView) view.findViewById(R.id.now_playing_overlay);
			holder.swipeLayout = (SwipeLayout) view;
			holder.deleteOverlay = view.findViewById(R.id.delete_overlay);
			holder.rippleHolder = view.findViewById(R.id.ripple_holder);

			holder.deleteOverlay.setVisibility(View.GONE);
			holder.nowPlayingOverlay.setVisibility(View.GONE);
			holder.removed = false;
			view.setTag(holder);
			Utils.setRippleBackground(holder.rippleHolder, R.drawable.ripple_button_rect);

		}
		final Track data = tracks.get(position);
		holder.title.setText(data.track);
		holder.subtitle.setText(data.artist + " - " + data.album);

		holder.image.setDefaultResId(Utils.getPlaceholderIcon(data.album));

		holder.image.setImageUrl(data.artworkPath);
		// A recycled row drops the listener of its earlier binding.
		holder.swipeLayout.removeAllSwipeListener();
		// Only a full swipe-open acts, removing the position captured in this binding; the other
		// callbacks do nothing.
		holder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {

			@Override
			public void onStartClose(SwipeLayout layout) {
				
			}

			@Override
			public void onClose(SwipeLayout layout) {

			}

			@Override
			public void onOpen(SwipeLayout layout) {

				removeRow(layout, position);
			}

			@Override
			public void onHandRelease(SwipeLayout layout, float leftOffset, float topOffset) {
			}

			@Override
			public void onUpdate(SwipeLayout layout, int surfaceLeft, int surfaceTop) {
			}

			@Override
			public void onStartOpen(SwipeLayout layout) {
			}

		});
		// A track just restored by undo grows back in. Clearing pendingRemoval, which is compared
		// by reference, stops later bindings from animating again.
		if (data == pendingRemoval) {
			expand(view, null);
			pendingRemoval = null;
		}
		holder.rippleHolder.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				controller.playIndex(position);
				
			}
		});
		// Both branches set the overlay and colour because a recycled view may still carry the
		// other state.
		if(position== playingPosition){
			holder.nowPlayingOverlay.setVisibility(View.VISIBLE);
			holder.title.setTextColor(accentColor);
		}
		else {
			holder.nowPlayingOverlay.setVisibility(View.GONE);
			holder.title.setTextColor(Color.BLACK);
		}
		return view;
	}

	/**
	 * Track restored by the last undo, waiting for its expand animation in getView.
	 */
	Track pendingRemoval;

	/**
	 * The delete overlay shows while the row collapses. The track is removed from the shared Queue
	 * only when the animation ends, and the undo snack bar is built then.
	 */
	private void removeRow(final View layout, final int position) {

		collapse(layout, new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

				ViewHolder holder = (ViewHolder) layout.getTag();
				holder.deleteOverlay.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

				// The removed track is kept so that undo can re-insert the same object at the same
				// position.
				final Track data = Queue.getInstance().removeTrack(position);
				new SnackBuilder(layout.getContext(), container).withMessageId(R.string.removed_toast).withActionMessageId(R.string.undo).withStyle(SnackBar.Style.BUBBLE)
						.withClearQueued(false).withOnClickListener(new SnackBarAction() {

							@Override
							public void onAction(Parcelable parcelable) {

								// The track is recorded before it is re-added, so the row that
								// binds it can expand in.
								pendingRemoval = data;
								Queue.getInstance().addTrack(data, position);
							}
						}).show(false);
				ViewHolder holder = (ViewHolder) layout.getTag();
				// This prevents getView from reusing the collapsed, GONE view for another track.
				holder.removed=true;
				notifyDataSetChanged();
			}

		});

	}

	/**
	 * Shrinks the view from its measured height toward zero over 200 ms, hiding it on the final
	 * frame instead of setting zero height. For example, a 120 px row at time 0.25 becomes 120 -
	 * 30 = 90 px.
	 */
	private void collapse(final View v, Animation.AnimationListener listener) {

		final int initialHeight = v.getMeasuredHeight();

		Animation anim = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {

				if (interpolatedTime == 1) {
					v.setVisibility(View.GONE);
				} else {
					v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
					v.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {

				// Returning true tells the framework that the animation changes the view's bounds,
				// since its height is changed each frame.
				return true;
			}
		};
		if (null != listener) {
			anim.setAnimationListener(listener);
		}
		anim.setDuration(200);
		v.startAnimation(anim);
	}

	/**
	 * Grows the view from zero to rowHeight over 200 ms, not to a measured height. For example, a
	 * row height of 96 px at time 0.5 gives 48 px. The final frame makes the view visible at full
	 * height.
	 */
	private void expand(final View v, Animation.AnimationListener listener) {

		Animation anim = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {

				if (interpolatedTime == 1) {
					v.setVisibility(View.VISIBLE);
					v.getLayoutParams().height = rowHeight;
					v.requestLayout();
				} else {
					v.getLayoutParams().height = (int) (rowHeight * interpolatedTime);
					v.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {

				return true;
			}
		};
		if (null != listener) {
			anim.setAnimationListener(listener);
		}		
		anim.setDuration(200);
		v.startAnimation(anim);
	}
}
