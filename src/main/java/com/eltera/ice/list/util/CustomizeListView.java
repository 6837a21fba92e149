package com.eltera.ice.list.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.eltera.ice.EventList;
import com.eltera.ice.MainList;
import com.eltera.ice.R;

/**
 * ListView with a pull-down header (layout "head"). Pulling the first row down shows the header;
 * releasing it once it is fully shown calls OnRefreshListener.onRefresh, and onRefreshComplete
 * hides it again. Scroll events go to the hosting MainList or EventList, which load row
 * thumbnails from the first visible data row once the list is idle.
 */
public class CustomizeListView extends ListView implements AbsListView.OnScrollListener {
	// The header moves by a third of the finger's travel.
	private static final int RATIO = 3;

	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;

	public interface OnRefreshListener {
		public void onRefresh();
	}

	private OnRefreshListener refreshListener;

	private View headView;
	private ImageView arrowImageView;
	private TextView tipsTextView;
	private int headContentHeight;

	private int state = DONE;
	private boolean isRecorded;
	private int startY;

	public CustomizeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headView = LayoutInflater.from(context).inflate(R.layout.head, this, false);
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		tipsTextView = (TextView) headView.findViewById(R.id.head_tipsTextView);

		// The header is measured with UNSPECIFIED before any layout to get its natural height. A
		// top padding of minus that height then hides it.
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headContentHeight = headView.getMeasuredHeight();
		headView.setPadding(0, -headContentHeight, 0, 0);
		// Adding the header here puts it before any setAdapter call, which older platforms
		// require. It is not selectable and has no data.
		addHeaderView(headView, null, false);

		setOnScrollListener(this);
		changeHeaderViewByState();
	}

	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	/**
	 * This changes views, so it must run on the UI thread.
	 */
	public void onRefreshComplete() {
		state = DONE;
		changeHeaderViewByState();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only a MainList or EventList context receives scroll callbacks; any other context gets
		// none.
		if (getContext() instanceof MainList) {
			((MainList) getContext()).onScrollStateChanged(view, scrollState);
		} else if (getContext() instanceof EventList) {
			((EventList) getContext()).onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The hosts index their data rows, so the header row is not counted.
		int position = Math.max(firstVisibleItem - getHeaderViewsCount(), 0);
		if (getContext() instanceof MainList) {
			((MainList) getContext()).setPosition(position);
		} else if (getContext() instanceof EventList) {
			((EventList) getContext()).setPosition(position);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int y = (int) event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Only a press while the header row is at the top can start a pull.
				if (getFirstVisiblePosition() == 0) {
					isRecorded = true;
					startY = y;
				}
				break;

			case MotionEvent.ACTION_MOVE:
				// A pull can also start when the list reaches its top during the same gesture.
				if (!isRecorded && getFirstVisiblePosition() == 0) {
					isRecorded = true;
					startY = y;
				}
				// While refreshing, moves fall through to the list's normal scrolling.
				if (isRecorded && state != REFRESHING) {
					// The finger moves 300 px down with RATIO 3, so pulled = 100. With a header 80
					// px high that is RELEASE_TO_REFRESH, and the padding of 20 shows the whole
					// header plus 20 px.
					int pulled = (y - startY) / RATIO;
					if (pulled > 0) {
						state = pulled >= headContentHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
						changeHeaderViewByState();
						headView.setPadding(0, pulled - headContentHeight, 0, 0);
						// Holding the selection at row 0 keeps the list at its top while the
						// header grows. Returning true keeps the ListView from scrolling by the
						// same move.
						setSelection(0);
						return true;
					} else if (state != DONE) {
						state = DONE;
						changeHeaderViewByState();
					}
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// This is cleared so the next gesture records its own start point.
				isRecorded = false;
				if (state == PULL_TO_REFRESH || state == RELEASE_TO_REFRESH) {
					// Only a real release past full height refreshes. A cancel, or a release short
					// of full height, goes back to DONE.
					if (state == RELEASE_TO_REFRESH && event.getAction() == MotionEvent.ACTION_UP) {
						state = REFRESHING;
						changeHeaderViewByState();
						if (refreshListener != null) {
							// Without a listener the header stays in REFRESHING until
							// onRefreshComplete is called.
							refreshListener.onRefresh();
						}
					} else {
						state = DONE;
						changeHeaderViewByState();
					}
					// The list saw the press but not the pull, so it is cancelled rather than
					// taken as a tap on the row under the finger.
					MotionEvent cancel = MotionEvent.obtain(event);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(cancel);
					cancel.recycle();
					return true;
				}
				break;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * DONE hides the header; PULL_TO_REFRESH and RELEASE_TO_REFRESH point the arrow down and up;
	 * REFRESHING shows the whole header without the arrow.
	 */
	private void changeHeaderViewByState() {
		switch (state) {
			case DONE:
				headView.setPadding(0, -headContentHeight, 0, 0);
				arrowImageView.setVisibility(View.VISIBLE);
				arrowImageView.setRotation(0);
				tipsTextView.setText(R.string.pulldownRefresh);
				break;
			case PULL_TO_REFRESH:
				arrowImageView.setVisibility(View.VISIBLE);
				arrowImageView.setRotation(0);
				tipsTextView.setText(R.string.pulldownRefresh);
				break;
			case RELEASE_TO_REFRESH:
				arrowImageView.setVisibility(View.VISIBLE);
				arrowImageView.setRotation(180);
				tipsTextView.setText(R.string.releaseRefresh);
				break;
			case REFRESHING:
				headView.setPadding(0, 0, 0, 0);
				arrowImageView.setVisibility(View.GONE);
				tipsTextView.setText(R.string.refreshing);
				break;
		}
	}
}
