package velsavo.intchat.client.templates.IC_MESSAGES;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * Tab UI of the conversation view: every tab has a close button at its right side, the selected
 * tab its own colours, and an unselected tab is filled with its tab background (a flashing
 * conversation sets it).
 */
class ConversationView_TabbedPaneUI extends BasicTabbedPaneUI
{
	/**
	 * Both values are in pixels. Each tab is widened by their sum, 13.
	 */
	private static final int CLOSE_SIZE = 9;
	private static final int CLOSE_INDENT = 4;

	private Color selectedTabColor;
	private Color selectedTabLightBorderColor;

	/**
	 * Tab index whose close button is under the pointer, -1 for none
	 */
	private int closeOverIdx = -1;

	private MouseAdapter closeListener;

	public void setSelectedTabColor(Color color)
	{
		selectedTabColor = color;
	}

	public void setSelectedTabLightBorderColor(Color color)
	{
		selectedTabLightBorderColor = color;
	}

	/**
	 * True while the pointer is over a tab's close button; the conversation view's tabbed pane then
	 * refuses to select the tab.
	 */
	public boolean isOverCloseButton()
	{
		return closeOverIdx != -1;
	}

	@Override
	protected void installListeners()
	{
		// Added before the basic listeners, so a press has updated closeOverIdx before the basic
		// handler selects the tab.
		closeListener = new MouseAdapter()
		{
			@Override
			public void mouseMoved(MouseEvent e)
			{
				updateCloseOver(e);
			}

			@Override
			public void mousePressed(MouseEvent e)
			{
				updateCloseOver(e);
			}

			@Override
			public void mouseExited(MouseEvent e)
			{
				closeOverIdx = -1;
				tabPane.repaint();
			}

			@Override
			public void mouseClicked(MouseEvent e)
			{
				updateCloseOver(e);
				// Only a left click on an enabled pane closes a tab. The panel's user state
				// listener is removed first, so the closed tab gets no more updates.
				if (closeOverIdx != -1 && e.getButton() == MouseEvent.BUTTON1 && tabPane.isEnabled())
				{
					Component c = tabPane.getComponentAt(closeOverIdx);
					if (c instanceof ConversationPanel)
						((ConversationPanel)c).removeUserStateChangedListener();
					tabPane.remove(closeOverIdx);
					// The index is reset because the indexes of the remaining tabs shift after the
					// removal.
					closeOverIdx = -1;
				}
			}
		};
		tabPane.addMouseListener(closeListener);
		tabPane.addMouseMotionListener(closeListener);
		super.installListeners();
	}

	@Override
	protected void uninstallListeners()
	{
		tabPane.removeMouseListener(closeListener);
		tabPane.removeMouseMotionListener(closeListener);
		super.uninstallListeners();
	}

	private void updateCloseOver(MouseEvent e)
	{
		int tabIndex = tabForCoordinate(tabPane, e.getX(), e.getY());
		int over = (tabIndex != -1 && closeButtonRectFor(tabIndex).contains(e.getPoint())) ? tabIndex : -1;
		if (over != closeOverIdx)
		{
			closeOverIdx = over;
			tabPane.repaint();
		}
	}

	/**
	 * The close button's box at the right side of a laid-out tab.
	 */
	private Rectangle closeButtonRectFor(int tabIndex)
	{
		// rects holds the last layout, so tabIndex must already be laid out.
		Rectangle r = rects[tabIndex];
		// Example: a tab at x 10 with width 80 and height 20 gives a 9 by 9 box at x 77, 5 pixels
		// below the tab's top.
		return new Rectangle(r.x + r.width - CLOSE_SIZE - CLOSE_INDENT, r.y + (r.height - CLOSE_SIZE) / 2, CLOSE_SIZE, CLOSE_SIZE);
	}

	@Override
	protected int calculateTabWidth(int tabPlacement, int tabIndex, FontMetrics metrics)
	{
		return super.calculateTabWidth(tabPlacement, tabIndex, metrics) + CLOSE_SIZE + CLOSE_INDENT;
	}

	@Override
	protected int getTabLabelShiftX(int tabPlacement, int tabIndex, boolean isSelected)
	{
		// The label stays centred in the part of the tab left of the close button.
		return super.getTabLabelShiftX(tabPlacement, tabIndex, isSelected) - (CLOSE_SIZE + CLOSE_INDENT) / 2;
	}

	@Override
	protected void paintTabBackground(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean isSelected)
	{
		// An unselected tab is filled with its own background, so the flash colour set by
		// ConversationPanel shows up here.
		g.setColor((isSelected && selectedTabColor != null) ? selectedTabColor : tabPane.getBackgroundAt(tabIndex));
		g.fillRect(x, y, w, h);
	}

	@Override
	protected void paintTabBorder(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean isSelected)
	{
		// The basic border draws its upper left edge with lightHighlight.
		Color light = lightHighlight;
		if (isSelected && selectedTabLightBorderColor != null)
			lightHighlight = selectedTabLightBorderColor;
		super.paintTabBorder(g, tabPlacement, tabIndex, x, y, w, h, isSelected);
		// lightHighlight is shared by all tabs, so it is restored right after the selected tab has
		// been drawn.
		lightHighlight = light;

		Rectangle r = closeButtonRectFor(tabIndex);
		// The stroke is set on a copy, so the caller's Graphics keeps its stroke. The copy is
		// disposed after use.
		Graphics2D g2 = (Graphics2D)g.create();
		g2.setColor(closeOverIdx == tabIndex ? Color.red : tabPane.getForegroundAt(tabIndex));
		g2.setStroke(new BasicStroke(2f));
		// The -1 keeps the cross inside the 9 by 9 box.
		g2.drawLine(r.x, r.y, r.x + r.width - 1, r.y + r.height - 1);
		g2.drawLine(r.x, r.y + r.height - 1, r.x + r.width - 1, r.y);
		g2.dispose();
	}
}
