/*
 * Draws page dots for a ViewFlow: a ring for every child of the flow and one filled dot that
 * follows the flow's scroll. ViewFlow.setFlowIndicator links the two. After that the flow calls
 * onScrolled on every scroll change and onSwitched on every page change, and both store the
 * position in m_fCurrent and redraw.
 */
package com.zalravel.tzt.android.widget.viewflow;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zalravel.lxsckh.R;

/** One dot per page of its ViewFlow: the current page filled, the others stroked. */
public class CircleFlowIndicator extends View {
	private Paint m_pFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint m_pStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float m_fRadius;
	private ViewFlow m_pViewFlow;
	// current page, fractional while scrolling
	private float m_fCurrent = 0;

	public CircleFlowIndicator(Context context, float fDensity) {
		super(context);
		// When built in code, both colours are white, the radius is 4 dp and the ring stroke is 1
		// dp wide.
		onInit(Color.WHITE, Color.WHITE, 4 * fDensity, fDensity);
	}

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float fDensity = getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.tztCircleFlowIndicator);
		onInit(a.getColor(R.styleable.tztCircleFlowIndicator_tztfillColor, Color.WHITE),
				a.getColor(R.styleable.tztCircleFlowIndicator_tztstrokeColor, Color.WHITE),
				a.getDimension(R.styleable.tztCircleFlowIndicator_tztradius, 4 * fDensity), fDensity);
		a.recycle();
	}

	private void onInit(int nFillColor, int nStrokeColor, float fRadius, float fDensity) {
		m_pFillPaint.setStyle(Paint.Style.FILL);
		m_pFillPaint.setColor(nFillColor);
		m_pStrokePaint.setStyle(Paint.Style.STROKE);
		m_pStrokePaint.setStrokeWidth(fDensity);
		m_pStrokePaint.setColor(nStrokeColor);
		m_fRadius = fRadius;
	}

	public void setViewFlow(ViewFlow pViewFlow) {
		m_pViewFlow = pViewFlow;
		invalidate();
	}

	public void onScrolled(int h, int v, int oldh, int oldv) {
		if (m_pViewFlow != null && m_pViewFlow.getWidth() > 0) {
			// Turns the scroll offset into pages: in a 1080 px flow, h = 540 gives 0.5, which puts
			// the filled dot halfway between dots 0 and 1. The width check avoids a division by
			// zero.
			m_fCurrent = h / (float) m_pViewFlow.getWidth();
			invalidate();
		}
	}

	public void onSwitched(View view, int position) {
		m_fCurrent = position;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int nCount = m_pViewFlow != null ? m_pViewFlow.getChildCount() : 0;
		float fSpace = 4 * m_fRadius;
		// Centres the row, with dot centres 4 radii apart: radius 8, 3 dots and width 200 give
		// (200 - 2 * 32) / 2 = 68 for the first centre.
		float fLeft = (getWidth() - fSpace * (nCount - 1)) / 2;
		float fTop = getHeight() / 2f;
		for (int i = 0; i < nCount; i++)
			canvas.drawCircle(fLeft + i * fSpace, fTop, m_fRadius, m_pStrokePaint);
		if (nCount > 0)
			canvas.drawCircle(fLeft + m_fCurrent * fSpace, fTop, m_fRadius, m_pFillPaint);
	}
}
