/*
 * Pages the help screens sideways: the children sit in a row, a drag scrolls the content directly,
 * and when the finger lifts a Scroller animates to a page. onInterceptTouchEvent decides whether a
 * gesture becomes a drag. onTouchEvent moves the content and picks the target page. snapToScreen
 * starts the animation and reports the page. computeScroll then advances the animation frame by
 * frame. mCurScreen is the one piece of page state they share, and onMeasure applies it again so
 * that a new measure keeps the current page in view.
 */
package cn.solrelin.bsxxl.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import cn.solrelin.bsxxl.activity.HelpActivity;

/**
 * Horizontal pager of the help pages: lays its pages side by side, follows a swipe or fling and
 * snaps to a page. Each page change sends the help screen's mHandler the new page number, 1 to 3.
 */
public class ScrollLayout extends ViewGroup {
	/**
	 * Speed in pixels per second (velocity is computed per 1000 ms) above which a lift moves one
	 * page, however short the drag was.
	 */
	private static final int SNAP_VELOCITY = 600;
	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	/**
	 * 0-based index of the page in view; the handler message adds 1 to it.
	 */
	private int mCurScreen;
	private float mLastMotionX;
	private int mTouchSlop;
	/**
	 * Set once a gesture is to be taken from the children; cleared when the finger lifts or the
	 * gesture is cancelled.
	 */
	private boolean bDragging;

	public ScrollLayout(Context context) {
		super(context);
		mScroller = new Scroller(context);
		// Smallest horizontal travel that counts as a drag, so small finger movements still reach
		// the children.
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			measureChild(getChildAt(i), widthMeasureSpec, heightMeasureSpec);
		}
		// Keeps the current page aligned after a size change: page 2 at width 480 scrolls to x =
		// 960.
		scrollTo(mCurScreen * getMeasuredWidth(), 0);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = 0;
		// Pages sit left to right with no gap. Snapping multiplies the page index by the layout's
		// own width, so each page is expected to be exactly that wide.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Each page keeps the size and top margin that HelpActivity gives it.
			int top = ((MarginLayoutParams) child.getLayoutParams()).topMargin;
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			left += child.getMeasuredWidth();
		}
	}

	private void snapToScreen(int whichScreen) {
		// Clamps the target to a real page: with 3 pages, -1 becomes 0 and 5 becomes 2.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int delta = whichScreen * getWidth() - getScrollX();
		// The duration in ms equals the distance in pixels, so a 480 px snap takes 480 ms.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta));
		// The redraw calls computeScroll, which runs the animation.
		invalidate();
		// Only a real change is reported, so snapping back to the same page sends no message.
		if (whichScreen != mCurScreen) {
			mCurScreen = whichScreen;
			((HelpActivity) getContext()).mHandler.sendEmptyMessage(mCurScreen + 1);
		}
	}

	@Override
	public void computeScroll() {
		// computeScrollOffset returns false once the animation has ended, which stops the
		// postInvalidate loop.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mLastMotionX = ev.getX();
			// A touch that lands while a snap is still running is taken at once, so the user can
			// catch a moving page.
			bDragging = !mScroller.isFinished();
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE
				&& Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
			bDragging = true;
		}
		// Returning true sends the rest of the gesture to onTouchEvent instead of the child.
		return bDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The tracker is obtained lazily and recycled at lift, so each gesture measures only its
		// own movements.
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				// Stops the snap where it is, so the drag goes on from the position on screen.
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// The content follows the finger: moving the finger 10 px left scrolls 10 px right.
			scrollBy((int) (mLastMotionX - x), 0);
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			float velocityX = mVelocityTracker.getXVelocity();
			// A positive velocity is the finger moving right, which brings the previous page into
			// view.
			if (velocityX > SNAP_VELOCITY && mCurScreen > 0) {
				snapToScreen(mCurScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY && mCurScreen < getChildCount() - 1) {
				snapToScreen(mCurScreen + 1);
			} else {
				// Otherwise the nearest page wins. At width 480, scrollX 700 gives (700 + 240) /
				// 480 = 1, and scrollX 730 gives 2.
				snapToScreen((getScrollX() + getWidth() / 2) / getWidth());
			}
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			bDragging = false;
			break;
		}
		return true;
	}
}
