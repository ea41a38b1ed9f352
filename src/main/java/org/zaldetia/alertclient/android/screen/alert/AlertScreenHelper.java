package org.zaldetia.alertclient.android.screen.alert;

import java.util.Timer;
import java.util.TimerTask;

import org.zaldetia.alertclient.IApplicationListener;
import org.zaldetia.alertclient.IClientListener;
import org.zaldetia.alertclient.android.location.LocationCheckInf;
import org.zaldetia.alertclient.android.location.LocationInf;
import org.zaldetia.alertclient.android.message.AlertMessage;
import org.zaldetia.alertclient.android.message.ReportMessage;
import org.zaldetia.alertclient.android.misc.GeneralUtils;
import org.zaldetia.alertclient.android.misc.settings.Settings;
import org.zaldetia.alertclient.android.screen.IAndroidScreen;
import org.zaldetia.alertclient.android.screen.IScreenListener;
import org.zaldetia.alertclient.android.screen.painter.IScreenPainter;

public class AlertScreenHelper implements IAlertScreenHelper, IScreenListener
{
	/** The GPS status array indices. */
	public static final int GPS_STATUS_DISABLED = 0;
	public static final int GPS_STATUS_POOR = 1;
	public static final int GPS_STATUS_GOOD = 2;
	public static final int GPS_STATUS_DENIED = 3;
	public static final int GPS_STATUS_NA = 4;
		
	/** The GPS status descriptions. */
	public static final String[] GPS_STATUS =
	{ "Disabled","Poor","Good","Denied","N/A"};
	
	/** The alert button descriptions. */
	public static final String[] ALERT_BUTTONS =
	{"Red Alert","Amber Alert","Delay Amber","Cancel Alert"};

	/** The alert button shortcut keys. */
	public static final String[] ALERT_BUTTON_KEYS =
	{"r","a","d","c"};

	public static final int[] ALERT_BUTTON_COLOUR =
	{AlertScreenHelper.COLOUR_DARK_RED,AlertScreenHelper.COLOUR_DARK_ORANGE,AlertScreenHelper.COLOUR_DARK_BLUE,AlertScreenHelper.COLOUR_DARK_GREEN};
	
	public static final int[] ALERT_BUTTON_COLOUR_SEL =
		{AlertScreenHelper.COLOUR_RED,AlertScreenHelper.COLOUR_ORANGE,AlertScreenHelper.COLOUR_BLUE,AlertScreenHelper.COLOUR_GREEN};

	public static final int ALERT_BUTTON_RED = 0;
	public static final int ALERT_BUTTON_AMBER = 1;
	public static final int ALERT_BUTTON_DELAY = 2;
	public static final int ALERT_BUTTON_CANCEL = 3;

	/** The alert button attributes. */
	public static final int BUTTON_X = 0;
	public static final int BUTTON_Y = 1;
	public static final int BUTTON_W = 2;
	public static final int BUTTON_H = 3;

	public static final int COLOUR_DARK_RED = 0;
	public static final int COLOUR_RED = 1;
	public static final int COLOUR_DARK_ORANGE = 2;
	public static final int COLOUR_ORANGE = 3;
	public static final int COLOUR_DARK_BLUE = 4;
	public static final int COLOUR_BLUE = 5;
	public static final int COLOUR_DARK_GREEN = 6;
	public static final int COLOUR_GREEN = 7;
	public static final int COLOUR_BLACK = 8;
	public static final int COLOUR_WHITE = 9;
	public static final int COLOUR_CORN_FLOWER_BLUE = 10;
	public static final int COLOUR_DARK_SLATE_GRAY = 11;
	public static final int COLOUR_LIGHT_GREY = 12;
    
 	/** The current GPS status. */
	int m_iCurrentGPSStatus = GPS_STATUS_POOR;

	/** The currently selected button. */
	int m_iSelectedButton = ALERT_BUTTON_RED;

	/** The button selected before the progress bar started. */
	int m_iPreviousSelectedButton = ALERT_BUTTON_RED;

	/** The red alert area. */
	int[] m_iRedAlertArea;

	/** The amber alert area. */
	int[] m_iAmberAlertArea;
	
	/** The delay button area. */
	int[] m_iDelayAlertArea;
	
	/** The cancel alert area. */
	int[] m_iCancelAlertArea;
	
	/** The width of the alert buttons. */
	private int m_iButtonWidth = -1;
	
	/** The height of the alert buttons. */
	private int m_iButtonHeight = -1;
	
	/** The number of columns of alert buttons. */
	int m_iColumns = -1;

	/** The timer that drives the progress bar. */
	Timer m_tmrProgress;
	
	/** The progress task lock. */
	final Object m_lockProgress = new Object();

	/** The current progress index. */
	int m_iProgressIndex = -1;
	
	int m_iProgressMax = -1;
	
	/** The text displayed on the progress bar. */
	String m_sProgressText = "";

	/** The alert selected. */
	int m_iSelectedAlertType = -1;

	/** The alert selected key pressed. */
	int m_iAlertKey = -1;

	/** The alert button selected key time. */
	long m_lAlertDownTime;

	/** The alert screen width/height*/
	int[] m_iScreenSize;
	
	/** The main application interface. */
	IClientListener m_ITrackaPhoneACPListener;

	/** The application listener. */
	IApplicationListener m_IApplicationListener;

	/** The alert screen object. */
	protected IAlertScreen m_IAlertScreen;
	
	/** The helper interface. */
	IAlertHelper m_IAlertHelper;
	
	/** The screen painter. */
	protected IScreenPainter m_IScreenPainter;

	/** Whether the progress bar is showing. */
	boolean progressActive;

	/** Set when the progress bar should stop. */
	boolean cancelProgress;
	
	/** Counter to force progress bar after an amount of time */
	long progressStartTime;

	private Settings settings;
	
	/**
	 * The constructor.
	 *
	 * @param p_ITrackaPhoneACPListener The main application interface.
	 * @param p_IApplicationListener The application listener.
	 * @param p_IAlertScreen The alert screen to which this object belongs.
	 * @param p_IAlertHelper The alert helper.
	 */
	public AlertScreenHelper(IClientListener p_ITrackaPhoneACPListener, IApplicationListener p_IApplicationListener, 
			IAlertScreen p_IAlertScreen, IAlertHelper p_IAlertHelper)
	{
		m_ITrackaPhoneACPListener = p_ITrackaPhoneACPListener;
		m_IApplicationListener = p_IApplicationListener;
		settings = m_ITrackaPhoneACPListener.getSettings();
		
		m_IAlertScreen = p_IAlertScreen;
		m_IAlertHelper = p_IAlertHelper;
		// The helper keeps this object as its screen helper, so it can drive the progress bar and
		// repaints.
		m_IAlertHelper.setAlertScreenHelper(this);
		
		initialiseProperties();
	}

	public void setScreenPainter(IScreenPainter p_IScreenPainter )
	{
		m_IScreenPainter=p_IScreenPainter;
	}
	

	/**
	 * Initialise the work areas.
	 */
	private void initialiseProperties()
	{
		m_iRedAlertArea = new int[4];
		m_iAmberAlertArea = new int[4];
		m_iDelayAlertArea = new int[4];
		m_iCancelAlertArea = new int[4];
	}
	
	/**
	 * Reset the following to force recalculation on the next repaint:
	 * <ul>
	 * <li>{@link #m_iButtonWidth}
	 * <li>{@link #m_iButtonHeight}
	 * <li>{@link #m_iProgressMax}
	 * <li>{@link #m_iColumns}
	 * </ul>
	 */
	public void resetScreenSizeInformation()
	{
		m_iButtonWidth = -1;
		m_iButtonHeight = -1;
		m_iProgressMax = -1;
		m_iColumns = -1;
	}

	/**
	 * Determine whether the alert screen has been sized.
	 */
	public boolean hasScreenSizeChanged()
	{
		// The first call always reports a change and records the size; later calls report a change
		// only when the width or height differs.
		boolean changed = true;
		
		if (m_iScreenSize == null)
		{
			m_iScreenSize = new int[2];
			changed = true;
		}
		else if (m_IAlertScreen.getWidth() == m_iScreenSize[0] && m_IAlertScreen.getHeight() == m_iScreenSize[1])
		{
			changed = false;
		}

		if (changed)
		{
			m_iScreenSize[0] = m_IAlertScreen.getWidth();
			m_iScreenSize[1] = m_IAlertScreen.getHeight();
		}
		
		return changed;
	}
	
	/**
	 * Set the GPS status and repaint the screen.
	 *
	 * @param p_iGPSStatus The new GPS status.
	 */
	public void setGPSStatus(int p_iGPSStatus)
	{ 
 		m_iCurrentGPSStatus = p_iGPSStatus;
		m_IAlertScreen.repaint();
	}

	/**
	 * Select the button for an alert type.
	 *
	 * @param p_iAlert The alert type.
	 */
	public void setSelectedAlert(int p_iAlert)
	{
		int iButton = -1;
		
		switch(p_iAlert)
		{
			case 0:
			{
				iButton = ALERT_BUTTON_RED;
				break;
			}
			
			case 1:
			{
				iButton = ALERT_BUTTON_AMBER;
				break;
			}
	
			case 2:
			{
				iButton = ALERT_BUTTON_DELAY;
				break;
			}

			case 3:
			{
				iButton = ALERT_BUTTON_CANCEL;
				break;
			}
		}
		
		if (iButton != -1)
		{
			m_iSelectedButton = iButton;
			m_IAlertScreen.repaint();
		}
	}
			
	/**
	 * Get the current alert button selected.
	 */
	public int getSelectedAlert()
	{
		int iAlert = -1;
		
		switch(m_iSelectedButton)
		{
			case ALERT_BUTTON_RED:
			{
				iAlert = 0;
				break;
			}
			
			case ALERT_BUTTON_AMBER:
			{
				iAlert = 1;
				break;
			}
			
			case ALERT_BUTTON_DELAY:
			{
				iAlert = 2;
				break;
			}

			case ALERT_BUTTON_CANCEL:
			{
				iAlert = 3;
				break;
			}
		}

		return iAlert;
	}
	
	/**
	 * Get the GPS status colour.
	 */
	private int getGPSStatusColor()
	{
		int iGPSStatus = COLOUR_WHITE;
	
		switch(m_iCurrentGPSStatus)
		{
			case GPS_STATUS_DISABLED:
			case GPS_STATUS_NA:
			{
				iGPSStatus = COLOUR_LIGHT_GREY;
				break;
			}
			
			case GPS_STATUS_POOR:
			{
				iGPSStatus = COLOUR_RED;
				break;
			}
		
			case GPS_STATUS_GOOD:
			{
				iGPSStatus = COLOUR_GREEN;
				break;
			}

			case GPS_STATUS_DENIED:
			{
				iGPSStatus = COLOUR_ORANGE;
				break;
			}
		}
		
		return iGPSStatus;
	}	
	
	/**
	 * Return the color for a given alert type.
	 */
	private int getAlertTypeColor(int p_iAlertType)
	{
		int iColor = COLOUR_WHITE;
		
		// Any type AlertMessage counts as red is painted red before the remaining types are
		// mapped.
		if (AlertMessage.isRedAlert(p_iAlertType))
		{
			iColor = COLOUR_RED;
		}
		else
		{
			switch(p_iAlertType)
			{
				case 1:
				{
					iColor = COLOUR_ORANGE;
					break;
				}
				
				case 3:
				{
					iColor = COLOUR_GREEN;
					break;
				}
				
				case 2:
				{
					iColor = COLOUR_BLUE;
					break;
				}
			}
		}
		
		return iColor;
	}
	

	/**
	 * Get the width of an alert button.
	 */
	public int getButtonWidth()
	{
		// A value of -1 means not yet computed; resetScreenSizeInformation restores -1 so the next
		// paint recalculates from the current painter size.
		if (m_iButtonWidth == -1)
		{
			// The margin appears once more than the number of columns, between and around buttons;
			// e.g. width 480, margin 10, two columns gives (480 - 30) / 2 = 225.
			m_iButtonWidth = (m_IScreenPainter.getScreenWidth() -((getColumnCount() + 1) * m_IScreenPainter.getButtonPageMargin()))/getColumnCount(); 
		}
		
		return m_iButtonWidth;
	}

	
	/**
	 * Get the height of an alert button.
	 */
	public int getButtonHeight()
	{
		if (m_iButtonHeight == -1)
		{
			// The area is split into one more row than the buttons use, which leaves one
			// button-height row for the status or progress bar.
			m_iButtonHeight = (m_IScreenPainter.getScreenHeight() - (2 * m_IScreenPainter.getButtonStartY()) 
				- (getRowCount() * m_IScreenPainter.getButtonSpacing())) / (getRowCount() + 1);
		}
		
		return m_iButtonHeight;
	}
	

	/**
	 * Get the alert button a point on the screen.
	 * 
	 * @param p_iX The screen X position.
	 * @param p_iY The screen Y position.
	 */
	public int getAlertAtPoint(int p_iX, int p_iY)
	{
		int iAlertType = -1;
		int[] buttonArea;
		
		for (int i = 0; i < AlertMessage.VISIBLE_ALERT_TYPES.length; i++)
		{
			iAlertType = AlertMessage.VISIBLE_ALERT_TYPES[i];
			buttonArea = getAlertButtonArea(iAlertType);
			
			// Edges are inclusive, so a point on a shared border matches the first button in
			// VISIBLE_ALERT_TYPES order.
			if (p_iX >= buttonArea[BUTTON_X] && p_iX <= buttonArea[BUTTON_X] + buttonArea[BUTTON_W]
				&& p_iY >= buttonArea[BUTTON_Y] && p_iY <= buttonArea[BUTTON_Y] + buttonArea[BUTTON_H])
			{
				return iAlertType;
			}
			
			iAlertType = -1;
		}

		return iAlertType;
	}

	private int[] getAlertButtonArea(int p_iAlertType)
	{
		int[] buttonArea = new int[4];
		
		// Alert types are laid out row by row; with two columns, type 3 lands in row 1, column 1.
		int iRow = (p_iAlertType / getColumnCount()) + 1 - 1;
		int iCol = p_iAlertType % getColumnCount();
		
		buttonArea[BUTTON_W] = getButtonWidth();
		buttonArea[BUTTON_X] = (iCol * buttonArea[BUTTON_W]) + ((iCol + 1) * m_IScreenPainter.getButtonPageMargin());
		buttonArea[BUTTON_H] = getButtonHeight();
		buttonArea[BUTTON_Y] = m_IScreenPainter.getButtonStartY() + (iRow * (m_IScreenPainter.getButtonSpacing() + buttonArea[BUTTON_H]));
		
		return buttonArea;
	}

	/**
	 * Update the GPS status.
	 * 
	 * @param location
	 * @param locationCheck
	 */
	@Override
	public void updateGPSStatus(LocationInf location, LocationCheckInf locationCheck)
	{
		// A missing check, or status 1, counts as disabled; statuses 2 and 3 map to denied and not
		// available.
		if (locationCheck == null || locationCheck.m_iLocationServiceStatus == 1)
		{
			setGPSStatus(GPS_STATUS_DISABLED);
		}
		else if (locationCheck.m_iLocationServiceStatus == 2)
		{
			setGPSStatus(GPS_STATUS_DENIED);
		}
		else if (locationCheck.m_iLocationServiceStatus == 3)
		{
			setGPSStatus(GPS_STATUS_NA);
		}
		else
		{
			if (location == null)
			{
				setGPSStatus(GPS_STATUS_POOR);
			}
			else 
			{
				int iLevel = location.getLocationAccuracyCategory(settings);
				
				// Accuracy categories 0 and 1 count as a good fix; any other category, or no
				// location, counts as poor.
				if (iLevel == 0 || iLevel == 1)
				{	
					setGPSStatus(GPS_STATUS_GOOD);
				}
				else
				{
					setGPSStatus(GPS_STATUS_POOR);
				}
			}
		}
	}
	
	/**
	 * Move the button selection.
	 * @param p_iButton The number of buttons to move by.
	 * @return True if the screen is handling this key event.
	 */
	public boolean scroll(int p_iButton)
	{
		if (m_iSelectedButton != -1)
		{
			m_iSelectedButton += p_iButton;
			
			// The selection is clamped to the first and last button instead of wrapping.
			if (m_iSelectedButton < 0)
			{
				m_iSelectedButton = 0;
			}
			else if (m_iSelectedButton >= ALERT_BUTTONS.length)
			{
				m_iSelectedButton = ALERT_BUTTONS.length - 1;
			}
			m_IAlertScreen.repaint();
		}
		return true;
	}

	/**
	 * Get the number of rows of alert buttons.
	 */
	private int getRowCount()
	{
		// Integer division drops a partial last row when the visible type count is not a multiple
		// of the column count.
		return AlertMessage.VISIBLE_ALERT_TYPES.length/ getColumnCount();
	}

	/**
	 * Get the number of columns of alert buttons: one in portrait, two in landscape.
	 */
	private int getColumnCount()
	{
		if (m_iColumns == -1)
		{
			// A square screen counts as landscape and gets two columns.
			if (m_IScreenPainter.getScreenHeight() > m_IScreenPainter.getScreenWidth())
			{
				m_iColumns = 1;
			}
			else
			{
				m_iColumns = 2;
			}
		}
		
		return m_iColumns;
	}

	/**
	 * Paint the alert screen.
	 *
	 * @param g The graphics object for the screen.
	 */
	public void paint(Object g)
	{
		if (m_IScreenPainter == null)
		{
			return;
		}
		
		m_IScreenPainter.setColour(g, COLOUR_WHITE);
		m_IScreenPainter.fillRect(g, 0, 0, m_IScreenPainter.getScreenWidth(), m_IAlertScreen.getHeight());

		int iLines = 0;
		
		for (int i = 0; i < ALERT_BUTTONS.length; i++)
		{
			// After the loop iLines is the last button row; the increment below moves the bar or
			// status one row below the buttons.
			iLines = (i/getColumnCount()) + 1 - 1;
			int iCol = i % getColumnCount();
			drawAlertButton(g, i);
		}
		iLines++;
        	
		// The progress bar stays in place of the status row for three seconds after progress
		// starts, even once progress is no longer active.
		if (isProgressActive() || GeneralUtils.getSecondsElapsed(progressStartTime) < 3)
		{
			drawProgressBar(g, iLines);
		}
		else
		{
			drawStatus(g, iLines);
		}
	}
		
	/**
	 * Draw the progress bar.
	 * @param g The drawing Graphics object.
	 */
	private void drawProgressBar(Object g, int iRow)
	{
		if (m_iProgressMax == -1)
		{
			m_iProgressMax = m_IScreenPainter.getScreenWidth() - (m_IScreenPainter.getButtonPageMargin() * 2);
		}
		
		// The bar is one percent of the screen height.
		int iProgressBarHeight = (int)(m_IScreenPainter.getScreenHeight() * (double) 0.01f);
		
		int iY = m_IScreenPainter.getButtonStartY() + ((m_IScreenPainter.getButtonSpacing() + getButtonHeight()) * iRow);

		//Colours
		m_IScreenPainter.setColour(g, COLOUR_CORN_FLOWER_BLUE);

		//Border
		m_IScreenPainter.drawRect(g, m_IScreenPainter.getButtonPageMargin(), iY, m_iProgressMax, iProgressBarHeight);
				
		//Colours
		m_IScreenPainter.setColour(g, COLOUR_DARK_SLATE_GRAY);
		
		//Bar
		m_IScreenPainter.fillRect(g, 
			m_IScreenPainter.getButtonPageMargin(), 
			iY, 
			m_iProgressIndex == -1 ? 0 : m_iProgressIndex, 
			iProgressBarHeight);

		//Display progress text.
		int iFontSize = getFontForStringWidth(g, (int)(m_iProgressMax * .80), (int)(getButtonHeight()*.4), 
			m_sProgressText, m_IScreenPainter.getInitialFontSizeProgress(), false);
		
		int iHeight = m_IScreenPainter.getStringHeight(g, m_sProgressText);
		
		m_IScreenPainter.setFont(g, iFontSize, false);
		m_IScreenPainter.setColour(g, COLOUR_DARK_SLATE_GRAY);
		m_IScreenPainter.drawText(g, m_sProgressText, m_IScreenPainter.getButtonPageMargin(), iY + iProgressBarHeight + iHeight + 5);
	}
		
	/**
	 * Draw the alert screen status text and GPS status box  .
	 * @param g The drawing Graphics object.
	 */
	private void drawStatus(Object g, int iRow)
	{
		int iWidth = (m_IScreenPainter.getScreenWidth() - (m_IScreenPainter.getButtonPageMargin() * 3)) / 2;
		int iY = m_IScreenPainter.getButtonStartY() + ((getRowCount()) * (m_IScreenPainter.getButtonSpacing() + getButtonHeight()));

		//Border
		m_IScreenPainter.setStrokeWidth(g, m_IScreenPainter.getBoxBorderWidth());
		m_IScreenPainter.setColour(g, COLOUR_DARK_SLATE_GRAY);
		m_IScreenPainter.drawRect(g, 
			m_IScreenPainter.getButtonPageMargin(), 
			iY, 
			iWidth,
			getButtonHeight());

		int iBoxSize = (int)(iWidth * .2);
		
		if (iBoxSize > (getButtonHeight()-(m_IScreenPainter.getColourBoxMargin()*2)))
		{
			iBoxSize = getButtonHeight()-(m_IScreenPainter.getColourBoxMargin()*2);
		}
		
		//Colour
		m_IScreenPainter.setColour(g, getGPSStatusColor());
		m_IScreenPainter.fillRect(g, m_IScreenPainter.getButtonPageMargin() +  m_IScreenPainter.getColourBoxMargin(),
			iY + (getButtonHeight()/2) - (iBoxSize/2), 
			iBoxSize, iBoxSize);

		
		String sStatus = "GPS " + GPS_STATUS[m_iCurrentGPSStatus];
				
		int iMaxWidth = (int)((iWidth - (m_IScreenPainter.getColourBoxMargin()*2) - iBoxSize - 5) * .80);
		int iFontSize = getFontForStringWidth(g, iMaxWidth, 0, 
			sStatus, m_IScreenPainter.getInitialFontSizeStatus(), false);
		
		int iHeight = m_IScreenPainter.getStringHeight(g, sStatus);
		int iTextX = m_IScreenPainter.getButtonPageMargin() + m_IScreenPainter.getColourBoxMargin() + iBoxSize + 5;
		int iTextY = iY + (getButtonHeight()/2) + (iHeight/2);
		
		m_IScreenPainter.setFont(g, iFontSize, false);
		m_IScreenPainter.setColour(g, COLOUR_DARK_SLATE_GRAY);
		m_IScreenPainter.drawText(g,sStatus, iTextX, iTextY);
			
		//Border
		m_IScreenPainter.setStrokeWidth(g, m_IScreenPainter.getBoxBorderWidth());
		m_IScreenPainter.setColour(g, COLOUR_DARK_SLATE_GRAY);
		m_IScreenPainter.drawRect(g, 
			m_IScreenPainter.getButtonPageMargin() + iWidth + 10, 
			iY, 
			iWidth,
			getButtonHeight());
		 
		if (m_IAlertHelper.getLastAlertMessageReport() != null)
		{
			//Colour
			m_IScreenPainter.setColour(g, getAlertTypeColor(m_IAlertHelper.getLastAlertMessageReport().getAlertType()));
			m_IScreenPainter.fillRect(g, m_IScreenPainter.getButtonPageMargin() + iWidth + m_IScreenPainter.getColourBoxMargin() + 10,
				iY + (getButtonHeight()/2) - (iBoxSize/2),
				iBoxSize, iBoxSize);
			
			String sText2 = null;
			String sText;
			
			//OK 
			if (m_IAlertHelper.getLastAlertMessageReport().isResponseOK())
			{
				sText = "by " + ReportMessage.TX_TYPES[m_IAlertHelper.getLastAlertMessageReport().getTxType()];
				m_IScreenPainter.setColour(g, COLOUR_DARK_SLATE_GRAY);
			}
			else
			{
				sText = "Message failed";
				m_IScreenPainter.setColour(g, COLOUR_RED);
			}

			sText2 = "at " + GeneralUtils.getTime(m_IAlertHelper.getLastAlertMessageReport().getLastRetryTime(), 
				"HH:mm");
			
			String sTemp = sText;
			
			if (sText2 != null)
			{
				sTemp += " " + sText2;
			}
			
			int iFontSize2 =  getFontForStringWidth(g, iMaxWidth, 0, sTemp, iFontSize, false);
			
			// Too wide for one line: split over two lines
			if (iFontSize2 < iFontSize) 
			{
				int iFontSizeA =  getFontForStringWidth(g, iMaxWidth, 0, sText, iFontSize, false);
				int iFontSizeB =  getFontForStringWidth(g, iMaxWidth, 0, sText2, iFontSize, false);
				
				iFontSize2 = iFontSizeA < iFontSizeB ? iFontSizeA : iFontSizeB;
				sText2 = null;
				sTemp = null;
			}
			
			m_IScreenPainter.setFont(g, iFontSize2, false);
			iHeight = m_IScreenPainter.getStringHeight(g, sText);
			iTextX = m_IScreenPainter.getButtonPageMargin() + 10 + iBoxSize + 5 + iWidth + m_IScreenPainter.getColourBoxMargin();
			// For one line the text keeps the baseline of the GPS status text; for two lines the
			// first sits just above the middle of the box.
			iTextY = sTemp == null ? iY +(getButtonHeight()/2) - 1 : iTextY;
			m_IScreenPainter.drawText(g, sTemp != null ? sTemp : sText, iTextX, iTextY);
			
			if (sTemp == null)
			{
				sText2 = "at " + GeneralUtils.getTime(m_IAlertHelper.getLastAlertMessageReport().getLastRetryTime(), 
					"HH:mm");
				iTextY = iY + (getButtonHeight()/2) + iHeight+1;
				m_IScreenPainter.setColour(g, COLOUR_DARK_SLATE_GRAY);
				m_IScreenPainter.drawText(g, sText2, iTextX, iTextY);
			}
		}
	}

	/**
	 * <p>Draw the alert screen text and buttons.
	 * 
	 * @param g The drawing Graphics object.
	 */
	private void drawAlertButton(Object g, int p_iAlertType)
	{
		int[] buttonArea = getAlertButtonArea(p_iAlertType);
		boolean bIsSelected = p_iAlertType == m_iSelectedButton;
		
		m_IScreenPainter.setColour(g, bIsSelected ? ALERT_BUTTON_COLOUR_SEL[p_iAlertType] : ALERT_BUTTON_COLOUR[p_iAlertType]);
		m_IScreenPainter.fillRect(g, buttonArea[BUTTON_X], buttonArea[BUTTON_Y], buttonArea[BUTTON_W], buttonArea[BUTTON_H]);
		
		if (bIsSelected)
		{
			m_IScreenPainter.setStrokeWidth(g, m_IScreenPainter.getBoxBorderWidth());
			m_IScreenPainter.setColour(g, COLOUR_DARK_SLATE_GRAY);
			m_IScreenPainter.drawRect(g, buttonArea[BUTTON_X] - 2, buttonArea[BUTTON_Y] - 2, buttonArea[BUTTON_W] + 4, buttonArea[BUTTON_H] + 4);
		}

		int iFontSize = bIsSelected ? m_IScreenPainter.getInitialFontSizeLarge() : m_IScreenPainter.getInitialFontSizeSmall();

		StringBuilder sb = new StringBuilder(ALERT_BUTTONS[p_iAlertType]);
		
		// Key shortcut hints are shown only on devices with keys and no touch screen.
		if (!m_IScreenPainter.isTouchScreen() && m_IScreenPainter.isKeyPressSupported())
		{
			sb.append(" (").append(ALERT_BUTTON_KEYS[p_iAlertType]).append(")");
		}
		
		// Button text must fit in half the button width, less a 2-pixel inset on each side.
		int iWidth = (int)((buttonArea[BUTTON_W] - 4) * .5);
		iFontSize = getFontForStringWidth(g, iWidth, 0, sb.toString(), iFontSize, bIsSelected);
		int iHeight = m_IScreenPainter.getStringHeight(g, sb.toString());
					
		if (p_iAlertType == ALERT_BUTTON_AMBER 
			&& m_IAlertHelper.isAmberTimerActive())
		{
			int iActualTimeRemaining = (int)(m_IAlertHelper.getAmberTimeRemaining()/1000L);

			if (iActualTimeRemaining > 0)
			{
				sb.append(" - ");
				// Up to a minute shows the seconds; longer times add 60 seconds before the
				// hours-and-minutes form, so a partial minute rounds up.
				sb.append(iActualTimeRemaining <= 60 
					? GeneralUtils.getHHMMSS(iActualTimeRemaining, true) 
					: GeneralUtils.getHHMMSS(iActualTimeRemaining + 60, false));
			}
		}
		
		m_IScreenPainter.setFont(g, iFontSize, bIsSelected);
		m_IScreenPainter.setColour(g, COLOUR_WHITE);
		iWidth = m_IScreenPainter.getStringWidth(g, sb.toString());
		
		// A width of -1 from the painter means the text cannot be measured, so it is not drawn.
		if (iWidth != -1)
		{
			m_IScreenPainter.drawText(g, sb.toString(), 
				buttonArea[BUTTON_X] + (buttonArea[BUTTON_W]/2) - (iWidth/2), 
				buttonArea[BUTTON_Y] + (buttonArea[BUTTON_H]/2) + (iHeight/2));
		}
	}
	
	/**
	 * Find the largest font size, starting from the given one, at which the text fits the limits.
	 */
	private int getFontForStringWidth(Object g, int iMaxWidth, int iMaxHeight, String sText, int iFontSize, boolean bBold)
	{
		m_IScreenPainter.setFont(g, iFontSize, bBold);
		int iWidth = m_IScreenPainter.getStringWidth(g, sText);

		// The loop only shrinks the font, never grows it; a height limit of zero or less means
		// only the width is checked.
		while (iWidth >= iMaxWidth
				|| (iMaxHeight > 0 && m_IScreenPainter.getStringHeight(g, sText) >= iMaxHeight))
		{
			iFontSize--;
			m_IScreenPainter.setFont(g, iFontSize, bBold);
			iWidth = m_IScreenPainter.getStringWidth(g, sText);
		}
		
		return iFontSize;
	}

	/**
	 * <p>Repaint the amber alert button.
	 */
	@Override
	public void repaintAmberButton()
	{
		if (m_IScreenPainter == null)
		{
			return;
		}
		
		int[] buttonArea = getAlertButtonArea(ALERT_BUTTON_AMBER);
		m_IScreenPainter.repaint(buttonArea[BUTTON_X],buttonArea[BUTTON_Y],buttonArea[BUTTON_W],buttonArea[BUTTON_H]);
	}

	/**
	 * Get the selected alert type.
	 */
	@Override
	public int getSelectedAlertType()
	{
		return m_iSelectedAlertType;
	}

	/**
	 * Repaint the screen.
	 */
	@Override
	public void repaint()
	{
		m_IAlertScreen.repaint();
	}
	
	/**
	 * Reset the alert button times.
	 */
	public void clearAlertButtonTimes(int p_iKey)
	{
		m_iAlertKey = -1;
	}

	/**
	 * Reset the time at which an alert button was pressed.
	 * 
	 * @param p_iKeyCode Unused.
	 */
	public void resetAlertButtonTime(int p_iKeyCode)
	{
		m_lAlertDownTime = 0L;
	}
	
	/**
	 * Set the times at which alert buttons were pressed.
	 * 
	 * @param p_iAlertType The alert type pressed.
	 */
	public boolean setAlertButtonTime(final int p_iAlertType)
	{
		m_ITrackaPhoneACPListener.applicationActive(true);
		
		if (p_iAlertType != -1)
		{
			m_iAlertKey = p_iAlertType;
			m_lAlertDownTime = System.currentTimeMillis();
			
			Thread thread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// The thread runs only while the same key is held; clearing or replacing
					// m_iAlertKey ends the loop within about 250 ms.
					while (m_iAlertKey == p_iAlertType)
					{
						GeneralUtils.sleep(250L);
						checkAlertButtonTime(p_iAlertType);
					}
				}
			}, "Alert Button Time Check");
			thread.start();
			
			return true;
		}
		return false;
	}
	
	/**
	 * Check if the alert button has been pressed for more than two seconds.
	 * 
	 * @param p_iAlertType The alert type pressed.
	 */
	public boolean checkAlertButtonTime(int p_iAlertType)
	{	
		if (p_iAlertType != -1)
		{
			if (m_iAlertKey == p_iAlertType)
			{
				long lButtonTime = 0L;
				
				lButtonTime = m_lAlertDownTime;
				// A hold longer than two seconds fires the alert once, because clearing the key
				// afterwards stops the polling thread.
				if ((System.currentTimeMillis() - lButtonTime) > 2000L)
				{
					setSelectedAlert(p_iAlertType);
					// The argument is ignored; this only resets the held key.
					clearAlertButtonTimes(3);
					m_IAlertHelper.reportAlert(p_iAlertType);
				}
			}
			else
			{
				clearAlertButtonTimes(4);
			}
			
			return true;
		}
		
		return false;
	}

	/**
	 * Handle a button press by reporting the selected alert.
	 */
	public void handleButtonPress()
	{
		int iKeyCode = getSelectedAlert();

		if (iKeyCode != -1)
		{
			m_IAlertHelper.reportAlert(iKeyCode);
		}
	}
	
	/**
	 * Are we currently showing progress bar ?
	 */
	public boolean isProgressActive()
	{
		return progressActive;
	}
	
	@Override
	public IAndroidScreen getScreenObject()
	{
		return m_IAlertScreen.getScreenObject();
	}
	
	@Override
	public void refreshMenu()
	{
		m_IAlertScreen.refreshMenu();
	}
	
	public void showMenu()
	{
		m_ITrackaPhoneACPListener.getAlertsMenu();
	}
	
	/**
	 * Start the progress timer.
	 */
	@Override
	public void startProgress(int p_iAlertType) 
	{
		synchronized (m_lockProgress)
		{
			cancelProgress = false;
			// Any earlier timer is cancelled first so two progress tasks never advance the same
			// index at once.
			cancelProgressTimer();

			m_tmrProgress = new Timer("Alert Sending Progress");
			
			if (p_iAlertType != -1)
			{
				m_sProgressText = "Sending " + AlertMessage.ALERT_TYPES[p_iAlertType];
			}
			// The task starts after 1 ms and repeats every 500 ms; the fields set below are
			// written under the same lock the task takes, so the first tick sees them all.
			m_tmrProgress.scheduleAtFixedRate(new ProgressTask(), 1, 500);
			m_iProgressIndex = 0;
			progressStartTime = System.currentTimeMillis();
			m_iPreviousSelectedButton = m_iSelectedButton;
			// No button is selected while sending, and scroll ignores input while the selection is
			// -1; stopProgress restores the saved selection.
			m_iSelectedButton = -1;
			progressActive = true;
		}
	}
	
	/**
	 * The progress bar task.
	 * Manages the progress bar while the alert is being transmitted / received .
	 */
	private class ProgressTask extends TimerTask
	{
		/**
		 * <p>The timed activity.
		 */
		@Override
		public void run()
		{
			synchronized (m_lockProgress)
			{
				if (isProgressActive())
				{
					// Each tick advances by a fifteenth of the bar width; e.g. a max of 300 gives
					// steps of 20, so the bar fills in 15 ticks of 500 ms, about 7.5 seconds, then
					// wraps to zero.
					int iInc = m_iProgressMax / 15;
					
					int iRemainder = m_iProgressMax - m_iProgressIndex;
					
					// A remainder smaller than one step snaps the index to the full width so the
					// bar visibly completes; once full, the remainder is zero and the next step
					// overshoots and wraps back to zero.
					if (iRemainder <= 0 || iRemainder >= iInc)
					{
						m_iProgressIndex += iInc;
					}
					else
					{
						m_iProgressIndex = m_iProgressMax;
					}
					
					if (m_iProgressIndex > m_iProgressMax)
					{
						m_iProgressIndex = 0;
					}
				}

				if (cancelProgress)
				{
					// The bar is kept for at least three seconds after it started, even if
					// stopProgress arrives sooner, so the user always sees the sending state.
					if (GeneralUtils.getSecondsElapsed(progressStartTime) >= 3)
					{
						progressActive = false;
						cancelProgressTimer();
					}
				}
					
				//Repaint the screen.
				m_IAlertScreen.repaint();
			}
		}
	}


	/**
	 * Cancel the progress timer.
	 */
	private void cancelProgressTimer()
	{
		if (m_tmrProgress != null)
		{
			// Errors from cancelling are ignored so the timer reference is always cleared.
			try
 			{
				m_tmrProgress.cancel();
			}
			catch (Exception e)
			{
			}

			m_tmrProgress = null;
		}

	}

	/**
	 * Stop the progress timer.
	 */
	@Override
	public void stopProgress() 
	{
		synchronized (m_lockProgress)
		{
			//Set flag to ensure there's at least one refresh of the progress bar.
			cancelProgress = true;
			m_iSelectedButton = m_iPreviousSelectedButton;
			m_IAlertScreen.repaint();
		}
	}

	/**
	 * Return true if this alert screen is busy.
	 */
	@Override
	public boolean isBusy()
	{
		return false;
	}
	
	/**
	* Return the title of this alert screen.
	*/
	public String getTitle()
	{
		return "Alerts";
	}

	@Override
	public void setLocationMode(int p_iLocationMode, boolean bEnable)
	{
		
	}
	
	/**
	 * The screen state changed; pause or resume.
	 */
	@Override
	public void screenStateChanged(boolean p_bActive)
	{
	}
}
