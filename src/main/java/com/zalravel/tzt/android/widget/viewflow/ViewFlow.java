/*
 * Shows every adapter view as a full-size page, side by side, and moves between them by scrolling
 * this view horizontally. A drag scrolls by the finger delta. On release a Scroller snaps to a
 * page chosen by fling speed or nearness, and computeScroll drives that animation. Only pages
 * within m_nSideBuffer of m_nCurrentScreen are laid out, and an attached CircleFlowIndicator hears
 * of every scroll and page change.
 */
package com.zalravel.tzt.android.widget.viewflow;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

import com.zalravel.lxsckh.R;

/**
 * Horizontal pager: every adapter view is a child of full width, side by side; a swipe scrolls
 * and snaps to a page. Pages are not recycled (the guide has a few pages only).
 */
public class ViewFlow extends AdapterView<Adapter> {
	/**
	 * In pixels per second, the unit set by computeCurrentVelocity(1000); a faster release turns
	 * one page.
	 */
	private static final int SNAP_VELOCITY = 600;
	private Adapter m_pAdapter;
	private CircleFlowIndicator m_pIndicator;
	private Scroller m_pScroller;
	private VelocityTracker m_pVelocityTracker;
	private int m_nCurrentScreen = 0;
	// pages laid out on each side of the current one
	private int m_nSideBuffer = 2;
	private int m_nTouchSlop;
	private float m_fLastMotionX;
	private boolean m_bDragging = false;

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.tztViewFlow);
		// Values below 1 are raised to 1, so the neighbour on each side is always laid out.
		m_nSideBuffer = Math.max(1, a.getInt(R.styleable.tztViewFlow_tztsidebuffer, 2));
		a.recycle();
		onInit();
	}

	private void onInit() {
		m_pScroller = new Scroller(getContext());
		m_nTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Each child is measured to exactly this view's own size, which makes every page full
		// width and height.
		int nWidth = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int nHeight = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).measure(nWidth, nHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int nWidth = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			// Children farther from the current page are skipped and keep their old bounds;
			// setCurrentScreen requests a layout on each page change, so new neighbours get
			// placed.
			if (Math.abs(i - m_nCurrentScreen) > m_nSideBuffer)
				continue;
			View child = getChildAt(i);
			// Child i sits at x = i * width: in a 1080 px view page 2 spans 2160 to 3240 and shows
			// at scrollX 2160.
			child.layout(i * nWidth, 0, (i + 1) * nWidth, child.getMeasuredHeight());
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		m_pScroller.forceFinished(true);
		// The scroll offset is in pixels of the old width, so this keeps the same page in view
		// after a resize.
		scrollTo(m_nCurrentScreen * w, 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			m_fLastMotionX = ev.getX();
			// A touch during a running snap is taken at once, so the user can catch the moving
			// pages.
			m_bDragging = !m_pScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - m_fLastMotionX) > m_nTouchSlop)
				m_bDragging = true;
			break;
		default:
			m_bDragging = false;
			break;
		}
		return m_bDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// With no pages there is nothing to scroll, and a zero width would divide by zero further
		// down.
		if (getChildCount() == 0 || getWidth() == 0)
			return false;
		if (m_pVelocityTracker == null)
			m_pVelocityTracker = VelocityTracker.obtain();
		m_pVelocityTracker.addMovement(ev);
		float x = ev.getX();
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			m_pScroller.abortAnimation();
			m_fLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			int nScrollX = getScrollX() + (int) (m_fLastMotionX - x);
			m_fLastMotionX = x;
			// Clamped to 0 .. (count - 1) * width, so a drag never shows space before the first
			// page or past the last.
			scrollTo(Math.max(0, Math.min(nScrollX, (getChildCount() - 1) * getWidth())), 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			m_pVelocityTracker.computeCurrentVelocity(1000);
			int nVelocityX = (int) m_pVelocityTracker.getXVelocity();
			// Adding half a width rounds to the nearest page: scrollX 1700 at width 1080 gives
			// (1700 + 540) / 1080 = 2.
			int nWhich = (getScrollX() + getWidth() / 2) / getWidth();
			// a fling turns one page in its direction, a slow drag snaps to the nearest page
			if (nVelocityX > SNAP_VELOCITY)
				nWhich = m_nCurrentScreen - 1;
			else if (nVelocityX < -SNAP_VELOCITY)
				nWhich = m_nCurrentScreen + 1;
			snapToScreen(nWhich);
			m_pVelocityTracker.recycle();
			m_pVelocityTracker = null;
			m_bDragging = false;
			break;
		}
		return true;
	}

	public void snapToScreen(int nWhichScreen) {
		nWhichScreen = Math.max(0, Math.min(nWhichScreen, getChildCount() - 1));
		int nDelta = nWhichScreen * getWidth() - getScrollX();
		// The duration in milliseconds equals the distance in pixels, so a 540 px snap takes 540
		// ms.
		m_pScroller.startScroll(getScrollX(), 0, nDelta, 0, Math.abs(nDelta));
		setCurrentScreen(nWhichScreen);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (m_pScroller.computeScrollOffset()) {
			scrollTo(m_pScroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	protected void onScrollChanged(int h, int v, int oldh, int oldv) {
		super.onScrollChanged(h, v, oldh, oldv);
		if (m_pIndicator != null)
			m_pIndicator.onScrolled(h, v, oldh, oldv);
	}

	private void setCurrentScreen(int nScreen) {
		if (nScreen != m_nCurrentScreen)
			requestLayout();
		m_nCurrentScreen = nScreen;
		if (m_pIndicator != null)
			m_pIndicator.onSwitched(getSelectedView(), nScreen);
	}

	public void setFlowIndicator(CircleFlowIndicator pIndicator) {
		m_pIndicator = pIndicator;
		m_pIndicator.setViewFlow(this);
		m_pIndicator.onSwitched(getSelectedView(), m_nCurrentScreen);
	}

	@Override
	public Adapter getAdapter() {
		return m_pAdapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		setAdapter(adapter, 0);
	}

	public void setAdapter(Adapter adapter, int nInitialPosition) {
		m_pAdapter = adapter;
		removeAllViewsInLayout();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View child = adapter.getView(i, null, this);
			LayoutParams lp = child.getLayoutParams();
			// Pages without layout params fill the view; addViewInLayout requests no layout, so
			// one request is made after the loop.
			addViewInLayout(child, -1, lp != null ? lp : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT), true);
		}
		setSelection(nInitialPosition);
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return getChildAt(m_nCurrentScreen);
	}

	@Override
	public void setSelection(int position) {
		m_pScroller.forceFinished(true);
		// With no children the upper bound is -1 and the max gives 0; getSelectedView then returns
		// null.
		setCurrentScreen(Math.max(0, Math.min(position, getChildCount() - 1)));
		// Jumps without animation; before the first layout the width is 0, and onSizeChanged later
		// scrolls to the page.
		scrollTo(m_nCurrentScreen * getWidth(), 0);
	}
}
