/*
 * Custom view that draws the alert screen and turns touches into alert button actions. The view
 * holds no layout of its own: onDraw passes the Canvas to AlertScreenHelper.paint, and the helper
 * calls back through IScreenPainter to set colour, font and stroke, measure text and draw
 * rectangles and text, always with that Canvas as the target. Touches are mapped to an alert
 * through the helper's getAlertAtPoint and are recorded, checked or cleared through its alert
 * button time methods. Sizes come from dimension resources once setActivity has run, and from the
 * view's measured size.
 */
package org.zaldetia.alertclient.android.screen.alert;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.zaldetia.alertclient.R;
import org.zaldetia.alertclient.android.screen.painter.IScreenPainter;

public class AlertView extends View implements IScreenPainter
{
    private Activity activity;

	/**
	 * Shared by every drawing call, so colour, style and stroke width stay set from one call to
	 * the next until they are changed.
	 */
	Paint paint;
	// Resources 
	Resources resources;
	/**
	 * Stays null until setAlertScreenHelper is called; until then nothing is drawn and touches are
	 * not consumed.
	 */
	private AlertScreenHelper screenHelper;
	private boolean m_bIsTouchScreen = false;
	final int VERTICAL_SPACE_BETWEEN_BUTTONS = 12;
	private int m_iButtonSpacing = -1;

	public AlertView(Context context)
	{
		super(context);
		initialise();
	}

	public AlertView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialise();
	}

	public AlertView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initialise();
	}

	private void initialise()
	{
		// Stroke width 3 is the default line width; setFont resets it to 3.
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeWidth(3);

		// Cached so lookupColour can resolve colour resources during drawing.
		resources = this.getResources();
	}
	
    @Override  
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {  
        final int height = this.measureHeight(heightMeasureSpec);  
        final int width = this.measureWidth(widthMeasureSpec);  
      
        // The view always takes exactly the size its parent offers; for example, an AT_MOST spec
        // of 800 pixels measures as 800.
        this.setMeasuredDimension(width, height);
    }  

    // Use whatever size we are given, whatever the measure mode
    private int measureHeight(int measureSpec) {  
        return MeasureSpec.getSize(measureSpec);      
    }  

    private int measureWidth(int measureSpec) {  
        return MeasureSpec.getSize(measureSpec);      
    }

    /**
     * Dimension getters below return 0 until this is set; AlertFragment passes its activity in.
     */
    public void setActivity(Activity activity)
    {
        this.activity = activity;
    }

	// Cache the alert screen helper so we can get all the different colours, sizes, line widths etc
	public void setAlertScreenHelper(AlertScreenHelper alertScreenHelper)
	{
		screenHelper = alertScreenHelper;
		// From here on the helper's drawing calls go through this view's painter methods.
		screenHelper.setScreenPainter(this);
		screenHelper.resetScreenSizeInformation();
	}

	
    @Override
    protected void onDraw(Canvas canvas)
    {
    	if (screenHelper != null)
    	{
    		// The Canvas passed here is the target object that fillRect, drawRect and drawText
    		// cast back to Canvas.
    		screenHelper.paint(canvas);
    	}
    }
    
	
	/**
	 * Trackball events are consumed and ignored.
	 */
	public boolean onTrackballEvent (MotionEvent event)
	{
		return true;
	}

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
    	// With no helper attached, touches are left for other views to handle.
    	if (screenHelper == null)
    	{
    		return false;
    	}

    	boolean completeTouchEvent = false;

        switch (event.getAction())
        {
	        case MotionEvent.ACTION_DOWN:
	        {
	        	// First clear the previous alert type
	        	screenHelper.clearAlertButtonTimes(1);
                
                // Handle the Amber button of 'On' shortcut
                screenHelper.setAlertButtonTime(screenHelper.getAlertAtPoint((int)event.getX(), (int)event.getY()));

            	// This does nothing at present.
            	startTouchDurationCheck();
	        	break;
	        }
	        
	        case MotionEvent.ACTION_MOVE:
	        {
	        	// Check if the alert button count has been reset (i.e. we have gone off the button)
	        	screenHelper.checkAlertButtonTime(screenHelper.getAlertAtPoint((int)event.getX(), (int)event.getY()));
	        	break;
	        }
	        
	        case MotionEvent.ACTION_UP:
	        {
	        	completeTouchEvent = true;
	        	// Check if the alert button count has been reset (i.e. we have gone off the button)
	        	screenHelper.checkAlertButtonTime(screenHelper.getAlertAtPoint((int)event.getX(), (int)event.getY()));
	        	break;
	        }

	        case MotionEvent.ACTION_OUTSIDE:
	        case MotionEvent.ACTION_CANCEL:
	        {
	        	completeTouchEvent = true;
	        	break;
	        }
        }

    	// Runs once the gesture has ended, whether it was lifted, cancelled or moved outside.
    	if (completeTouchEvent == true)
    	{
    		screenHelper.clearAlertButtonTimes(2);
    	}

        // True is returned for every action, including ACTION_DOWN, so Android keeps sending this
        // view the MOVE and UP events of the same gesture.
        return true;
    }
    
	
	@Override
	public boolean isKeyPressSupported() 
	{
		// Keys are not used to drive this screen, and both key handlers consume every key so
		// nothing else acts on them.
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		return(true);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) 
	{
		return(true);
	}

	@Override
	public boolean isTouchScreen() 
	{
		return true;
	}

	@Override
	public int getScreenWidth() 
	{
		// Both size getters read 0 until the view has been measured, which is why AlertScreen
		// waits for the view before refreshing.
		return this.getMeasuredWidth();
	}

	@Override
	public int getScreenHeight() 
	{
		return this.getMeasuredHeight();
	}

	@Override
	public void setColour(Object target, int colour) 
	{
		// Colour indexes go through lookupColour, not raw ARGB values.
		paint.setColor(lookupColour(colour));
	}


	@Override
	public void setFont(Object target, int fontSize, boolean drawOutline)
	{
		// drawOutline has no effect; the font call also resets stroke width to 3 and style to
		// FILL, so any setStrokeWidth call must come after setFont to take effect.
		paint.setTextSize(fontSize);
		paint.setStrokeWidth(3);
		paint.setStyle(Style.FILL);
	}

	@Override
	public int getStringWidth(Object target, String string) 
	{
		// A failure here, such as a null string, gives -1 rather than an exception.
		int width = -1;
		Rect bounds = new Rect();
		try
		{
			paint.getTextBounds(string, 0, string.length(), bounds);
			// getTextBounds gives the tight bounds of the glyphs, so leading and trailing spaces
			// add little or nothing to the width.
			width = bounds.width();
		}
		catch (Throwable th)
		{
		}
		return(width);
	}

	@Override
	public void fillRect(Object target, int left, int top, int width, int height) 
	{
		// Width and height become right and bottom edges; left 10, top 20, width 50, height 30
		// fills from (10,20) to (60,50).
		paint.setStyle(Style.FILL);
		((Canvas)target).drawRect(left, top, left + width, top + height, paint);		
	}

	
	@Override
	public void drawRect(Object target, int left, int top, int width, int height)
	{
		// The outline is drawn with the paint's current stroke width, as last set by
		// setStrokeWidth or setFont.
		paint.setStyle(Style.STROKE);
		((Canvas)target).drawRect(left, top, left + width, top + height, paint);
	}

	
	@Override
	public void drawText(Object target, String string, int xPos, int yPos)
	{
		((Canvas)target).drawText(string, xPos, yPos, paint);
	}


	/**
	 * Only works when the view's context is an Activity; otherwise the request is dropped.
	 */
	@Override
	public void repaint(final int p_iX, final int p_iY, final int p_iWidth, final int p_iHeight)
	{
		Context context = getContext();
		if (context instanceof Activity)
		{
			Activity canvas = (Activity)context;
			canvas.runOnUiThread(new Runnable()
			{
				public void run()
				{
					// invalidate takes right and bottom edges, so (10, 20, 100, 40) redraws the
					// area from (10,20) to (110,60); it is posted to the UI thread because drawing
					// updates belong there.
					AlertView.this.invalidate(p_iX, p_iY, p_iX + p_iWidth, p_iY + p_iHeight);
				}				
			});
		}
	}


	private int lookupColour(int colour)
	{
		int lookupColour = Color.BLACK;

		// Indexes not listed, 8 included, fall back to black.
		switch(colour)
		{
			case 0: lookupColour = resources.getColor(R.color.alert_box_red_dark);
					break;

			case 1: lookupColour = resources.getColor(R.color.alert_box_red);
					break;
			
			case 2: lookupColour = resources.getColor(R.color.alert_box_orange_dark);
					break;
			
			case 3: lookupColour = resources.getColor(R.color.alert_box_orange);
					break;

			case 4: lookupColour = resources.getColor(R.color.alert_box_blue_dark);
					break;

			case 5: lookupColour = resources.getColor(R.color.alert_box_blue);
					break;
			
			case 6: lookupColour = resources.getColor(R.color.alert_box_green_dark);
					break;
			
			case 7: lookupColour = resources.getColor(R.color.alert_box_green);
					break;

			case 9: lookupColour = Color.WHITE;
					break;

			case 10: lookupColour = resources.getColor(R.color.alert_box_cornflour_blue);
					 break;
															    
			case 11: lookupColour = resources.getColor(R.color.alert_box_dark_grey);
					 break;
															    
			case 12: lookupColour = resources.getColor(R.color.alert_box_light_grey);
					 break;
		}

		return(lookupColour);
	}
	
	
	@Override
	public int getInitialFontSizeLarge()
	{
		return(128);
	}
	
	@Override
	public int getInitialFontSizeSmall()
	{
		return(96);
	}
	
	@Override
	public int getButtonPageMargin() 
	{
		if (activity != null)
        {
            return activity.getResources().getDimensionPixelSize(R.dimen.button_page_margin);
        }
        else
        {
            return 0;
        }
	}
	

	@Override
	public int getStringHeight(Object target, String string)
	{
		Rect bounds = new Rect();
		// Unlike getStringWidth there is no guard, so a null string throws NullPointerException to
		// the caller.
		paint.getTextBounds(string, 0, string.length(), bounds);
		return(bounds.height()); 
	}

	@Override
	public int getInitialFontSizeStatus() 
	{
		if (activity != null)
        {
            return activity.getResources().getDimensionPixelSize(R.dimen.alert_status_font_size);
        }
        else
        {
            return 0;
        }
	}
	

	@Override
	public int getInitialFontSizeProgress() 
	{
		if (activity != null)
        {
            return activity.getResources().getDimensionPixelSize(R.dimen.alert_progress_font_size);
        }
        else
        {
            return 0;
        }
	}

	@Override
	public int getProgressBarHeight() 
	{
		if (activity != null)
        {
            return activity.getResources().getDimensionPixelSize(R.dimen.alert_progress_bar_height);
        }
        else
        {
            return 0;
        }
	}
	
	@Override
	public int getColourBoxMargin()
	{
		if (activity != null)
        {
            return activity.getResources().getDimensionPixelSize(R.dimen.colour_box_margin);
        }
        else
        {
            return 0;
        }
	}
	
	
	@Override
	public int getButtonSpacing() 
	{
		if (activity != null)
        {
            return activity.getResources().getDimensionPixelSize(R.dimen.alert_button_spacing);
        }
        else
        {
            return 0;
        }
	}
	
	
	@Override
	public void setStrokeWidth(Object target, float lineWidth)
	{
		paint.setStrokeWidth(lineWidth);
	}

	@Override
	public float getBoxBorderWidth()
	{
		if (activity != null)
        {
            // This getter keeps the fractional pixel value, while the others round to whole pixels
            // with getDimensionPixelSize.
            return activity.getResources().getDimension(R.dimen.alert_box_border_width);
        }
        else
        {
            return 0;
        }
	}
	

	private void startTouchDurationCheck()
	{
	}

	// This method is used to offset the starting point of a string correctly for the height of the screen
	// When drawing a string the Y parameter relates to the bottom of the string, but we want to vertically
	// centre it in a row
	@Override
	public int getStringYOffset(int rowHeight)
	{
		// A row of height 60 gives an offset of 30.
		return(rowHeight / 2);
	}


	@Override
	public int getButtonStartY() 
	{
		return(10);
	}
}
