package velsavo.intchat.client.templates;

import velsavo.intchat.client.api.MessageTypeTemplate;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 *  A user-interface class for the internal TabbedPane.
 *
 */
class TabbedPaneUI extends BasicTabbedPaneUI
{
	/**
	 * Only the top edge of the content area gets a border strip, 4 pixels high. The left and right
	 * edge painters below are empty to match.
	 */
	private static final Insets CONTENT_BORDER_INSETS = new Insets(4, 0, 0, 0);
	
    private Color selectedTabColor;
	private Color selectedTabLightBorderColor;
	
	/**
	 * Tab index for click on the tab's triangle button
	 */
    volatile int triangleIdx = -1;
    /**
     * Tab index for cursor over the tab's triangle button
     */
    volatile int triangleOverIdx = -1;
    /**
     * The tab height
     */
    volatile int lastTabHeight = 0;
   
    /**
     * Creates and returns the UI class for the TabbedPane.
     * 
     * @param c The component
     *            
     * @return The UI class for the TabbedPane
     */
    public static ComponentUI createUI(JComponent c)
    {
        return new TabbedPaneUI();
    }
	
	/**
	 * Contains information about drawing the triangle button
	 */
	private final class TriangleButton
	{
		static final int width = 13;
		static final int height = 13;

		// The relative dimensions of the actual triangle:
		static final int triangleBase = 10;
		static final int triangleHeight = 5;

		// The relative position (indent) of the triangle button within the
		// complete button:
		static final int indentTop = 1;
		static final int indentRight = 4;
	}

    
    /**
     * Installs the default values
     */
    @Override
	protected void installDefaults()
    {
        super.installDefaults();
        // Tabs start and end flush with the tab area's left and right sides.
        tabAreaInsets.left = 0;
        tabAreaInsets.right = 0;
        // Zero pad insets keep the selected tab the same size as the others.
        selectedTabPadInsets = new Insets(0,0,0,0);
        // Both fields point to the same zero Insets object, so a change to one changes the other.
        // The space for the triangle button is added in calculateTabWidth instead.
        tabInsets = selectedTabPadInsets;
    }

	@Override
	protected void paintTabBorder(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean isSelected )
	{
        int overlay;
		// Tabs outside the first run stop short of their bottom by the run overlay. Tabs in the
		// first run use the full height.
		if (getRunForTab(tabPane.getTabCount(), tabIndex) > 0)
		{
			overlay = getTabRunOverlay(tabPlacement);
		}
		else
		{
			overlay = 0;
		}

		final int CORNER = 2; // the size of chamfering on the corners

		// set shape with chamfered corners
		int[] xPoints = { x, x, x + CORNER, x + w - CORNER, x + w, x + w };
		int[] yPoints = { y + h - overlay, y + CORNER, y, y, y + CORNER, y + h - overlay };
		Polygon shape = new Polygon(xPoints, yPoints, xPoints.length);

		// get component for tab and paint gradient
        tabPane.getComponentAt(tabIndex);

        Color topColor;
        Color bottomColor;

        if (isSelected)
		{
			// A selected tab falls back to its own background color when no selected color is set.
			topColor = (selectedTabColor != null) ? selectedTabColor : tabPane.getBackgroundAt(tabIndex);
            bottomColor = topColor;
		}
		else
		{
			topColor = lightHighlight;
			bottomColor = shadow;
		}

		// Vertical gradient from the top of the tab to its bottom. A selected tab has equal end
		// colors, so it is filled flat.
		GradientPaint gp = new GradientPaint(x, y, topColor, x, y + h, bottomColor);
		Graphics2D g2d = (Graphics2D)g;
		g2d.setPaint(gp);
		g2d.fillPolygon(shape);
		
		// white upper left border
		xPoints = new int[] { x, x, x + CORNER, x + w - CORNER - 1 };
		yPoints = new int[] { y + h - overlay, y + CORNER, y, y };
		g.setColor( (isSelected && selectedTabLightBorderColor != null) ? selectedTabLightBorderColor : lightHighlight);
		g.drawPolyline(xPoints, yPoints, xPoints.length);
		
		// dark right and bottom border
		xPoints = new int[] { x + w - CORNER - 1, x + w - 1, x + w - 1 };
		yPoints = new int[] { y, y + CORNER, y + h - overlay };
		g.setColor(darkShadow);
		g.drawPolyline(xPoints, yPoints, xPoints.length);
		
		// grey inner right and upper border
		g.setColor(shadow);
		xPoints = new int[] { x + w - CORNER - 1, x + w - 2, x + w - 2 };
		yPoints = new int[] { y + 1, y + CORNER, y + h - overlay };
		g.drawPolyline(xPoints, yPoints, xPoints.length);

		// Paint the triangle button indicating the presence of the tab's
		// popup menu:
		Graphics2D g2 = (Graphics2D)g.create();
		// While the triangle is pressed, the triangle is drawn one pixel right and down.
		if (triangleDownIdx() == tabIndex)
		{
			// move x and y to get move effect when the triangle button is clicked
			g2.translate(1, 1);
		}
		g2.setColor(tabPane.getForegroundAt(tabIndex));
		g2.setStroke(new BasicStroke(2f));
		
		// The triangle box sits at the tab's right edge. It must match triangleButtonRectFor, or
		// clicks and drawing will not line up. For x=0, w=100: xOffset = 100-13-4 = 83.
		int xOffset = x + w - TriangleButton.width - TriangleButton.indentRight;
		int yOffset = y + TriangleButton.indentTop;
		Polygon p = new Polygon();
		// Points (1,4), (11,4), (6,9) give a downward triangle with base 10 and height 5, matching
		// triangleBase and triangleHeight.
		p.addPoint(xOffset+1, yOffset+4);
		p.addPoint(xOffset+11, yOffset+4);
		p.addPoint(xOffset+6, yOffset+9);

		g2.fillPolygon(p);
		
		g2.dispose();
	}
	    
    /**
     * Gets the text label shift from normal. Returns no shift.
     * 
     * @param tabPlacement The tab placement
     * @param tabIndex The tab index
     * @param isSelected True if tab is selected
     * 
     * @return The text label shift from normal
     */
	@Override
    protected int getTabLabelShiftY(int tabPlacement, int tabIndex, boolean isSelected)
    {
        return 0;
    }
    
    /**
     * Paints a focus indicator around the tab.<br>
     * This implementation does nothing!
     * 
     * @param g The Graphics object
     * @param tabPlacement The tab placement
     * @param rects The tab rects
     * @param tabIndex The tab index
     * @param iconRect The icon rect
     * @param textRect The text rect
     * @param isSelected True if tab is selected
     */
	@Override
	protected void paintFocusIndicator(Graphics g, int tabPlacement, Rectangle[] rects, int tabIndex, Rectangle iconRect, Rectangle textRect, boolean isSelected)
	{
		// just do nothing in this place
	}


	@Override
	protected Insets getContentBorderInsets(int tabPlacement)
	{
		return CONTENT_BORDER_INSETS;
	}
	
	@Override 
	protected void paintContentBorderLeftEdge(Graphics g, int tabPlacement, int selectedIndex, int x, int y, int w, int h)
	{
		// no border
	}

	@Override 
	protected void paintContentBorderRightEdge(Graphics g, int tabPlacement, int selectedIndex, int x, int y, int w, int h)
	{
		// no border
	}
	
	@Override 
	protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex)
	{
		if (selectedIndex > -1)
		{
			g.setColor(tabPane.getBackgroundAt(selectedIndex));
		}
		super.paintContentBorder(g, tabPlacement, selectedIndex);
	}

    @Override
	protected void paintText(Graphics g, int tabPlacement, Font font, FontMetrics metrics, int tabIndex, 
		String title, Rectangle textRect, boolean isSelected)
	{
		// Shifts the text 8 pixels left to leave room for the triangle on the right. This changes
		// the caller's rectangle.
		textRect.x -= 8;
		super.paintText(g, tabPlacement, font, metrics, tabIndex, title, textRect, isSelected);
	}
	
    @Override
	protected void paintIcon(Graphics g, int tabPlacement, int tabIndex, Icon icon, Rectangle iconRect, boolean isSelected)
	{
		// Shifts the icon 8 pixels left, the same as the text.
		iconRect.x -= 8;
		super.paintIcon(g, tabPlacement, tabIndex, icon, iconRect, isSelected);
	}

    @Override
    protected int calculateTabHeight(int tabPlacement, int tabIndex, int fontHeight)
    {
        // Two extra pixels per tab. lastTabHeight holds whichever tab was measured last.
        lastTabHeight = super.calculateTabHeight(tabPlacement, tabIndex, fontHeight) + 2;
        return lastTabHeight;
    }
    
    /**
     * Computes the width of the specified tab using the
     * information gathered on initialization.
     *
     * @param tabPlacement The placement of the tab
     * @param tabIndex index of the tab that we calculate the width for
     * @param metrics the FontMetrics used to size the tabs
     * @return the width of the tab
     */
    @Override
    protected int calculateTabWidth(int tabPlacement, int tabIndex,
            FontMetrics metrics)
    {
    	// Example: with a font height of 16, each tab is 16 + 13 + 4 = 33 pixels wider than the
    	// default.
		// Tab width: default width plus font height plus triangle button width plus right indent
		return super.calculateTabWidth(tabPlacement, tabIndex, metrics) + metrics.getHeight() + TriangleButton.width + TriangleButton.indentRight;
    }
    
    /**
     * Returns the tab index whose triangle button is currently pressed.
	 * 
     * @return The tab index
     */
    int triangleDownIdx()
    {
        return triangleIdx;
    }
    
    /**
     * Gets the triangle button border rectangle of the specified tab.
     * The rectangle lies inside the tab's bounds.<br>
     * This method should not be used when computing the layout, since
     * the tab's rectangles are not set properly.
     * 
     * @param tabIndex The tab index
     * 
     * @return The triangle button border rectangle
     */
    private Rectangle triangleButtonRectFor(int tabIndex)
    {
		// Reads the layout's rects array, so tabIndex must already be laid out. This is the same
		// box the triangle is painted in.
		return new Rectangle(rects[tabIndex].x + rects[tabIndex].width - TriangleButton.width - TriangleButton.indentRight, 
			rects[tabIndex].y + TriangleButton.indentTop, TriangleButton.width, TriangleButton.height);
    }
   
    /**
     * Installs mouse listeners
     */
    @Override
	protected void installListeners()
    {
        super.installListeners();
        // One instance handles both clicks and motion, so all of them share triangleIdx and
        // triangleOverIdx.
        MouseLis mlis = new MouseLis();
        tabPane.addMouseListener(mlis);
        tabPane.addMouseMotionListener(mlis);
    }
    
    /**
     * This class implements mouse and mouse motion listeners
     *
     */
    class MouseLis extends MouseAdapter implements MouseMotionListener
    {

        @Override
        public void mouseReleased(MouseEvent e)
        {
            // Any release, wherever it happens, clears the pressed state.
            triangleIdx = -1;
            tabPane.repaint();
        }
        
        @Override
        public void mouseClicked(MouseEvent e)
        {
            if (!tabPane.isEnabled())
            {
                return;
            }
            if (e.getButton() != MouseEvent.BUTTON1)
            {
                return;
            }
            int tabIndex = tabForCoordinate(tabPane, e.getX(), e.getY());
            if (tabIndex == -1)
            {
                return;
            }
            // The popup opens only for a left click inside the triangle of a tab whose component
            // is a MessageTypeTemplate.
            Rectangle r = triangleButtonRectFor(tabIndex);
            if (r.contains(new Point(e.getX(), e.getY())))
            {
			    Component c = tabPane.getComponentAt(tabIndex);
				
                if (c instanceof MessageTypeTemplate) {
                    final MessageTypeTemplate mtt = (MessageTypeTemplate) c;
                    JPopupMenu menu = new JPopupMenu();
					JMenuItem menuItem = new JMenuItem( 
						ResourceBundle.getBundle("avoware/intchat/client/i18n/IntChatClientIntPack").getString("intchattabbedpane_settingsmenuitem"));
                    menuItem.addActionListener(new ActionListener() {
                        @Override
						public void actionPerformed(ActionEvent evt)
                        {
                            if (mtt != null)
                            {
                                mtt.showSettingsDialog();
                            }
                        }
                    });
                    menu.add(menuItem);
					// The settings item is shown but disabled when the template has no settings
					// dialog.
					menuItem.setEnabled(mtt != null && mtt.hasSettingsDialog());
                    menu.show(tabPane, e.getX(), e.getY());
                }
            }
        }
        
        @Override
        public void mousePressed(MouseEvent e)
        {
            if (!tabPane.isEnabled())
            {
                return;
            }
            if (e.getButton() != MouseEvent.BUTTON1)
            {
                return;
            }
            int tabIndex = tabForCoordinate(tabPane, e.getX(), e.getY());
            if (tabIndex == -1)
            {
                return;
            }
            Rectangle r = triangleButtonRectFor(tabIndex);
            if (r.contains(new Point(e.getX(), e.getY())))
            {
                // This index drives the one-pixel pressed shift in paintTabBorder.
                triangleIdx = tabIndex;
            }
            else
            {
                triangleIdx = -1;
            }
            tabPane.repaint();
        }
        
        @Override
        public void mouseDragged(MouseEvent e)
        {
            // Drag events go to both handlers. The press handler only changes state when the event
            // reports button 1.
            mouseMoved(e);
            mousePressed(e);
        }
        
        @Override
        public void mouseMoved(MouseEvent e)
        {
            if (tabPane == null || !tabPane.isEnabled())
            {
                return;
            }
			
            int tabIndex = tabForCoordinate(tabPane, e.getX(), e.getY());
            if (tabIndex == -1)
            {
                return;
            }
            Rectangle r = triangleButtonRectFor(tabIndex);
            if (r.contains(new Point(e.getX(), e.getY())))
            {
                triangleOverIdx = tabIndex;
            }
            else
            {
                triangleOverIdx = -1;
            }
            // Repaints on every move, even when the hover index is unchanged.
            tabPane.repaint();
        }
    }
	
}
