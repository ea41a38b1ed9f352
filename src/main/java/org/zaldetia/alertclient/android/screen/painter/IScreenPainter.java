/*
 * Declares the drawing and layout contract for a screen painter: primitives that draw or fill text
 * and rectangles on an untyped graphics object `g`, spacing and margin metrics, initial font
 * sizes, screen dimensions and string measurement. Callers pass the same `g` to the draw, measure,
 * font, colour and stroke methods. The last two methods report whether touch input and key presses
 * should be used.
 */
package org.zaldetia.alertclient.android.screen.painter;

public interface IScreenPainter
{
	/**
	 * Draws the string at `(iX, iY)` on the graphics object passed as `g`.
	 */
	public abstract void	drawText(Object g, String sString, int iX, int iY);
	/**
	 * Rectangles are given by two corner points, not by a position and size.
	 */
	public abstract void	drawRect(Object g, int iX1, int iY1, int iX2, int iY2);
	public abstract void	fillRect(Object g, int iX1, int iY1, int iX2, int iY2);
	public abstract int		getButtonPageMargin();
	public abstract int		getButtonSpacing();
	public abstract int		getButtonStartY();
	public abstract int		getColourBoxMargin();
	/**
	 * Takes an estimated font height and returns the vertical offset used to place a string.
	 */
	public abstract int		getStringYOffset(int iProbableFontHeight);
	public abstract int		getInitialFontSizeLarge();
	public abstract int		getInitialFontSizeProgress();
	public abstract int		getInitialFontSizeSmall();
	public abstract int		getInitialFontSizeStatus();
	/**
	 * Asks for a redraw of the region given by origin and size.
	 */
	public abstract void		repaint(int iX, int iY, int iWidth, int iHeight);
	public abstract int		getScreenHeight();
	public abstract int		getScreenWidth();
	public abstract int		getStringHeight(Object g, String sMessage);
	public abstract int		getStringWidth(Object g, String sMessage);

	/**
	 * The `bForce` flag is passed on to the implementation together with the style.
	 */
	public abstract void		setFont(Object g, int iStyle, boolean bForce);
	public abstract void		setColour(Object g, int iColour);
	public abstract float		getBoxBorderWidth();
	public abstract void		setStrokeWidth(Object g, float iWidth);
	public abstract int		getProgressBarHeight();
	/**
	 * 
	 * @return boolean true if the system should use touch screen features
	 */
	public abstract boolean	isTouchScreen();
	/**
	 * 
	 * @return boolean true if the system should use keypress features
	 */
	public abstract boolean	isKeyPressSupported();
	
}
