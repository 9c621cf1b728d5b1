package com.valmedex.swing.border;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A border whose title is a live component, such as a check box, drawn in the top edge of another
 * border. The title component belongs to no container: the border paints it, passes it the mouse
 * presses, releases and clicks made on it in the container, and repaints the container when it
 * changes.
 */
public class ComponentTitledBorder implements Border
{
    /** Distance of the title from the left edge of the wrapped border. */
    private static final int TITLE_OFFSET = 5;

    private final Component titleComponent;
    private final JComponent container;
    private final Border border;
    /** Paints the title component, which is not in the container. */
    private final CellRendererPane rendererPane = new CellRendererPane();

    public ComponentTitledBorder(Component titleComponent, JComponent container, Border border)
    {
        this.titleComponent = titleComponent;
        this.container = container;
        this.border = border;
        final MouseAdapter forwarder = new MouseAdapter() {
            /** True from a press on the title to the following release. */
            private boolean pressedOnTitle;

            @Override
            public void mousePressed(MouseEvent e)
            {
                // A press outside the title sets this false, so its release is not passed on.
                pressedOnTitle = getTitleRect().contains(e.getPoint());
                if (pressedOnTitle) forward(e, e.getID());
            }

            @Override
            public void mouseReleased(MouseEvent e)
            {
                if (!pressedOnTitle) return;
                pressedOnTitle = false;
                // Released away from the title: the press is called off, as on a button that the
                // pointer has left.
                if (!getTitleRect().contains(e.getPoint())) forward(e, MouseEvent.MOUSE_EXITED);
                forward(e, e.getID());
            }

            @Override
            public void mouseClicked(MouseEvent e)
            {
                if (getTitleRect().contains(e.getPoint())) forward(e, e.getID());
            }
        };
        // The title is not a child of the container, so mouse events over it reach the container
        // and are passed on from here.
        container.addMouseListener(forwarder);
        if (titleComponent instanceof AbstractButton) {
            ((AbstractButton) titleComponent).addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e)
                {
                    // The border paints the title, so a change of its state shows only after the
                    // container repaints.
                    ComponentTitledBorder.this.container.repaint();
                }
            });
        }
    }

    /**
     * Enables or disables every component inside the container, nested ones included; the title
     * component is left as it is.
     */
    public void setInnerEnabled(boolean enabled)
    {
        setEnabled(container, enabled);
    }

    private static void setEnabled(Container parent, boolean enabled)
    {
        for (Component c : parent.getComponents()) {
            c.setEnabled(enabled);
            // The title is not among the container's components, so the recursion never reaches
            // it.
            if (c instanceof Container) setEnabled((Container) c, enabled);
        }
    }

    public Insets getBorderInsets(Component c)
    {
        final Insets insets = border.getBorderInsets(c);
        final int titleHeight = titleComponent.getPreferredSize().height;
        // Room for the whole title: with title height 20 and top inset 2, the wrapped border
        // starts at 9 and the top inset is max(9 + 2, 20) = 20.
        return new Insets(Math.max(borderTop(titleHeight, insets) + insets.top, titleHeight), insets.left, insets.bottom, insets.right);
    }

    public boolean isBorderOpaque()
    {
        return false;
    }

    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
    {
        final Rectangle title = getTitleRect();
        title.translate(x, y);
        final int top = borderTop(title.height, border.getBorderInsets(c));
        // Moved down by top and shortened by as much, so it ends at the component's bottom.
        border.paintBorder(c, g, x, y + top, width, height - top);
        // The title covers the top edge of the wrapped border.
        g.setColor(c.getBackground());
        g.fillRect(title.x, title.y, title.width, title.height);
        rendererPane.paintComponent(g, titleComponent, (Container) c, title);
    }

    /**
     * Where the wrapped border starts, so that its top edge runs through the middle of the title.
     */
    private static int borderTop(int titleHeight, Insets insets)
    {
        // With title height 20 and top inset 2 this gives 9, so the 2-pixel edge spans 9 to 11
        // around the title's middle at 10; a title lower than the inset gives 0.
        return Math.max(0, (titleHeight - insets.top) / 2);
    }

    /**
     * The title's place in the container, at its preferred size.
     */
    private Rectangle getTitleRect()
    {
        final Dimension size = titleComponent.getPreferredSize();
        final Insets insets = border.getBorderInsets(container);
        // Taken from the wrapped border's insets in the container, at y 0; paintBorder adds the
        // offset it is given.
        return new Rectangle(insets.left + TITLE_OFFSET, 0, size.width, size.height);
    }

    /**
     * Passes a mouse event on to the title component, in its own coordinates, and repaints the
     * container so that any change shows.
     */
    private void forward(MouseEvent e, int id)
    {
        final Rectangle title = getTitleRect();
        // The title has no parent to give it bounds, so they are set before each event, as the
        // component may check the event against its size.
        titleComponent.setBounds(title);
        titleComponent.dispatchEvent(new MouseEvent(titleComponent, id, e.getWhen(), e.getModifiersEx(),
                e.getX() - title.x, e.getY() - title.y, e.getClickCount(), e.isPopupTrigger(), e.getButton()));
        container.repaint();
    }
}
