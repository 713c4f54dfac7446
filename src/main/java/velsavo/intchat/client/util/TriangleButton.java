package velsavo.intchat.client.util;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Polygon;

import javax.swing.JButton;

/**
 * A narrow button showing one or more triangles that point in the button's direction.
 */
public class TriangleButton extends JButton
{
  /** The direction the triangles point to: RIGHT2LEFT points left. */
  public enum Orientation { RIGHT2LEFT }

  /**
   * Each triangle takes 5 pixels, plus a 1-pixel gap.
   */
  private static final int TRIANGLE_WIDTH = 5;
  private static final int TRIANGLE_HEIGHT = 10;

  private Orientation orientation;
  private int count;

  /**
   * @param orientation The direction of the triangles
   * @param count The number of triangles, drawn side by side
   */
  public TriangleButton(Orientation orientation, int count)
  {
    this.orientation = orientation;
    this.count = count;
    setMargin(new Insets(2, 2, 2, 2));
    // The button is not focusable, so a click leaves the focus where it was.
    setFocusable(false);
  }

  @Override
  public Dimension getPreferredSize()
  {
    Insets i = getInsets();
    // For 3 triangles the size is 18 pixels wide and 10 high, plus the insets.
    return new Dimension(i.left + i.right + count * (TRIANGLE_WIDTH + 1), i.top + i.bottom + TRIANGLE_HEIGHT);
  }

  @Override
  protected void paintComponent(Graphics g)
  {
    super.paintComponent(g);
    // When disabled, the triangles are drawn in a darker shade of the background.
    g.setColor(isEnabled() ? getForeground() : getBackground().darker());
    // The triangles sit side by side in the middle of the button; with RIGHT2LEFT the tip is on
    // the left.
    int x = (getWidth() - count * (TRIANGLE_WIDTH + 1)) / 2;
    int y = (getHeight() - TRIANGLE_HEIGHT) / 2;
    for (int n = 0; n < count; n++, x += TRIANGLE_WIDTH + 1)
    {
      Polygon p = new Polygon();
      if (orientation == Orientation.RIGHT2LEFT)
      {
        // The tip is at the left middle; the base runs down the right side from y to y + 10.
        p.addPoint(x, y + TRIANGLE_HEIGHT / 2);
        p.addPoint(x + TRIANGLE_WIDTH, y);
        p.addPoint(x + TRIANGLE_WIDTH, y + TRIANGLE_HEIGHT);
      }
      g.fillPolygon(p);
    }
  }
}
