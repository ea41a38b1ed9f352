/*
 * Draws a coloured vertical bar in the left padding of a text view as a status marker. The colour
 * starts as `lock_notif_white` and is changed with `setStatusColor`; when it equals `Color.WHITE`,
 * no bar is drawn. The 25 dp left padding leaves room for the bar, which spans 6 dp to 20 dp
 * horizontally.
 */
package org.zaldetia.alertclient.android.screen.reportstatus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.appcompat.widget.AppCompatTextView;

import org.zaldetia.alertclient.R;

public class StatusTextView extends AppCompatTextView
{
	private static final String TAG = StatusTextView.class.getSimpleName();

	private Paint rectPaint;
	private Rect textBoundingRect;

	/**
	 * Applied as the paint's stroke width.
	 */
	private int thickness = 50;
	private int rectLeft, rectTop, rectRight, rectBottom;

	private Context context;

	private int colorStatus;
	private String userText;

	public StatusTextView(Context context)
	{
		super(context);
		initCustomView(context);
	}

	public StatusTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initCustomView(context);
	}

	public StatusTextView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initCustomView(context);
	}

	private void initCustomView(Context context)
	{
		this.context = context;

		colorStatus = context.getColor(R.color.lock_notif_white);

		textBoundingRect = new Rect();
		rectPaint = new Paint();
		rectPaint.setStyle(Paint.Style.FILL);

		rectPaint.setAntiAlias(true);
		rectPaint.setStrokeWidth(thickness);

		rectPaint.setTypeface(Typeface.DEFAULT);
		// This text size is used only when measuring text bounds with `rectPaint`.
		rectPaint.setTextSize(20);
		rectPaint.setColor(colorStatus);


		// Left, top, right and bottom padding, converted from dp to pixels.
		setPadding(
				(int) convertDpToPixel(25, context),
				(int) convertDpToPixel(7, context),
				(int) convertDpToPixel(10, context),
				(int) convertDpToPixel(7, context)
		);

		getRectBoundingSize();
	}

	private void getRectBoundingSize()
	{
		rectPaint.getTextBounds(getText().toString(), 0, getText().toString().length(), textBoundingRect);

		// The bar's horizontal extent is fixed here. Its bottom is recomputed on every draw.
		rectLeft = (int) convertDpToPixel(6, context);
		rectRight = (int) convertDpToPixel(20, context);
		rectTop =  getPaddingTop();
		rectBottom = rectTop + getBottom();
	}

	private boolean viewHasText()
	{
		return !getText().toString().equals("");
	}

	private void drawRectangleTextBorder(Canvas canvas, Paint rectPaint)
	{
		canvas.drawRect(new Rect(rectLeft, rectTop, rectRight, rectBottom), rectPaint);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// White means no status marker is drawn
		if (colorStatus == Color.WHITE)
			return;

		// No bar is drawn for empty text.
		if (viewHasText())
		{
			// Sets the bottom inset equal to the top padding. Example: a height of 100 px and a
			// top padding of 14 px give a bar from 14 px to 86 px.
			rectBottom = getHeight() - rectTop;
			rectPaint.setColor(colorStatus);
			drawRectangleTextBorder(canvas, rectPaint);
		}
	}

	public float convertDpToPixel(float dp, Context context)
	{
		// Scales by `densityDpi` divided by 160, the default density. For example, 25 dp at 320
		// dpi gives 50 px.
		return  dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
	}

	public void setStatusColor(int statusColor)
	{
		// Does not invalidate the view. The adapter sets the colour in `getView` before the row is
		// drawn.
		this.colorStatus = statusColor;
	}
}
