/* Stand-in for IDV's ucar.unidata.util.GuiUtils (IDV is served by no registry): the layout helpers this plug-in calls. */
package ucar.unidata.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class GuiUtils {

    public static JPanel left(Component component) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(component, BorderLayout.WEST);
        return panel;
    }

    public static JPanel right(Component component) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(component, BorderLayout.EAST);
        return panel;
    }

    /**
     * This stub lays out the row with a Swing BoxLayout, whereas IDV's GuiUtils builds its boxes
     * with a GridBagLayout, so spacing and stretching can differ.
     */
    public static JPanel hbox(Component[] components) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        for (Component component : components) {
            panel.add(component);
        }
        return panel;
    }

    public static JPanel leftVbox(List components) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        for (Object component : components) {
            panel.add(left((Component) component));
        }
        return panel;
    }
}
