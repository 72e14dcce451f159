/*
 * A Swing preview for picking a region: the projection is evaluated once for every preview pixel
 * to find its 10-degree longitude/latitude cell. Painting draws a gray pixel wherever a cell
 * changes between neighbours, which forms the graticule, and outlines the current box in red. A
 * mouse press and release set a new box in preview pixel coordinates and fire a
 * "BOUNDING_BOX_CHANGED" property change, so listeners must register for that name. The box starts
 * as, and resets to, the whole preview.
 */
package mias.unidata.data.insat3d.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

import mias.visad.data.insat3d.LongitudeLatitudeCoordinateSystem;

import visad.VisADException;

/**
 * The region preview: latitude and longitude lines every 10 degrees over the
 * preview grid, and a box that the user drags with the mouse.
 */
public class InsatDataSelectionPanel extends JComponent implements MouseListener
{
    private static final double GRID_SPACING = 10.0;
    
    private final int width, height;
    /**
     * In preview pixel coordinates, from (0,0) to (width,height).
     */
    private Rectangle2D.Float bounding_box;
    private Color bgColor = Color.WHITE;
    /**
     * Set on press and read on release, so a release always pairs with the last press.
     */
    private int drag_start_x, drag_start_y;
    /* 10-degree cell of each preview pixel: [0] longitude, [1] latitude, or null off the earth */
    private Integer[][] grid_cells;
    
    public InsatDataSelectionPanel(LongitudeLatitudeCoordinateSystem proj, int width, int height)
                throws VisADException
    {
        this.width = width;
        this.height = height;
        setPreferredSize(new Dimension(width, height));
        initGridCells(proj);
        bounding_box = new Rectangle2D.Float(0, 0, width, height);
        addMouseListener(this);
    }

    /**
     * Finds the 10 degree cell of latitude and longitude of every preview pixel.
     */
    private void initGridCells(LongitudeLatitudeCoordinateSystem proj) throws VisADException
    {
        // Pixels are flattened row by row, index y * width + x: with width 100, pixel (3, 2) is
        // 203.
        double[][] pixels = new double[2][width * height];
        for(int y=0; y < height; y++)
        {
            for(int x=0; x < width; x++)
            {
                pixels[0][y * width + x] = x;
                pixels[1][y * width + x] = y;
            }
        }
        // Pixels off the earth come back as NaN and keep null cells.
        double[][] lonlat = proj.toReference(pixels);
        grid_cells = new Integer[2][width * height];
        for(int i=0; i < width * height; i++)
        {
            if(!Double.isNaN(lonlat[0][i]) && !Double.isNaN(lonlat[1][i]))
            {
                // floor keeps negative degrees in their own cell: -5 gives -1 and 5 gives 0, where
                // an int cast would put both in cell 0.
                grid_cells[0][i] = (int) Math.floor(lonlat[0][i] / GRID_SPACING);
                grid_cells[1][i] = (int) Math.floor(lonlat[1][i] / GRID_SPACING);
            }
        }
    }

    public Rectangle2D.Float getBoundingBox()
    {
        return bounding_box;
    }

    public void resetBoundingBox()
    {
        setBoundingBox(new Rectangle2D.Float(0, 0, width, height));
    }

    private void setBoundingBox(Rectangle2D.Float new_box)
    {
        Rectangle2D.Float old_box = bounding_box;
        bounding_box = new_box;
        // A property change whose old and new boxes are equal is not delivered, so resetting an
        // already full box notifies no one.
        firePropertyChange("BOUNDING_BOX_CHANGED", old_box, new_box);
        repaint();
    }

    public void setBgColor(Color color)
    {
        // There is no repaint here; the colour shows on the next paint.
        bgColor = color;
    }

    protected void paintComponent(Graphics g)
    {
        g.setColor(bgColor);
        g.fillRect(0, 0, width, height);
        // A pixel lies on a grid line where its cell differs from the next pixel's
        g.setColor(Color.GRAY);
        for(int y=0; y < height; y++)
        {
            for(int x=0; x < width; x++)
            {
                int i = y * width + x;
                // Each pixel is compared with its right and lower neighbours only; the last column
                // and last row skip the missing neighbour.
                if((x + 1 < width && crossesLine(i, i + 1)) || (y + 1 < height && crossesLine(i, i + width)))
                    g.drawLine(x, y, x, y);
            }
        }
        g.setColor(Color.RED);
        // The width and height are cut by 1 so that the outline falls inside the box's pixels.
        g.drawRect((int) bounding_box.getX(), (int) bounding_box.getY(),
                   (int) bounding_box.getWidth() - 1, (int) bounding_box.getHeight() - 1);
    }

    private boolean crossesLine(int i, int j)
    {
        for(int k=0; k < 2; k++)
        {
            // A line is drawn where either the longitude or the latitude cell changes; a pair with
            // an off-earth pixel never counts.
            if(null != grid_cells[k][i] && null != grid_cells[k][j] && !grid_cells[k][i].equals(grid_cells[k][j]))
                return true;
        }
        return false;
    }

    public void mousePressed(MouseEvent e)
    {
        drag_start_x = clamp(e.getX(), width);
        drag_start_y = clamp(e.getY(), height);
    }

    public void mouseReleased(MouseEvent e)
    {
        int end_x = clamp(e.getX(), width);
        int end_y = clamp(e.getY(), height);
        // A release that shares the press's x or y would give zero width or height, so a plain
        // click leaves the box as it was.
        if(end_x != drag_start_x && end_y != drag_start_y)
        {
            // The box is normalised so a drag in any direction works: press (50,40) and release
            // (10,60) give x 10, y 40, width 40, height 20.
            setBoundingBox(new Rectangle2D.Float(Math.min(drag_start_x, end_x), Math.min(drag_start_y, end_y),
                                                 Math.abs(end_x - drag_start_x), Math.abs(end_y - drag_start_y)));
        }
    }

    private static int clamp(int value, int limit)
    {
        // The upper limit is inclusive, so a drag can reach the full width or height.
        return Math.max(0, Math.min(value, limit));
    }

    public void mouseClicked(MouseEvent e)
    {
    }

    public void mouseEntered(MouseEvent e)
    {
    }

    public void mouseExited(MouseEvent e)
    {
    }
}
