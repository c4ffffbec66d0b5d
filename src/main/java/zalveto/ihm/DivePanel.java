/*
 * One dive's tab: a JTable and a painted graph, both on the same DiveTableModel, plus buttons
 * bound to this panel's @Action methods. Each action changes the model and then calls refresh.
 * refresh fires a data-changed event, and the table listener turns that event into a repaint of
 * the graph. Mix pickers of all panels sit in one static list, so updateMixComboBox can refill
 * them together after the mix list changes. The chosen hardware configuration is pushed into the
 * model at construction and on every later selection.
 */
package zalveto.ihm;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ActionMap;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

import zalveto.ZalveToApp;
import zalveto.dive.DiveSegment;
import zalveto.dive.DiveTableModel;
import zalveto.hardware.HardwareConfig;
import zalveto.hardware.Mix;

/**
 * One dive: the plan table, its profile graph with the results, the deco and row buttons, a
 * surface interval and the hardware configuration.
 */
@SuppressWarnings("serial")
public class DivePanel extends JPanel {

    /**
     * Every mix picker of every panel, refilled by updateMixComboBox.
     */
    private static final List<JComboBox> mixComboBoxes = new ArrayList<JComboBox>();

    /**
     * The same model ZalveToApp reaches through getModel, so menu actions and this panel's buttons
     * change one plan.
     */
    private final DiveTableModel model;
    private JTable jTable1;
    private JPanel graphPanel;
    private JSpinner surfaceIntervalSpinner;
    private JComboBox surfaceIntervalMixComboBox;
    private JComboBox configComboBox;

    public DivePanel(DiveTableModel model) {
        this.model = model;
        // The model must be set first, because initComponents builds the table and the repaint
        // listener on it.
        initComponents();
    }

    public DiveTableModel getModel() {
        return model;
    }

    /**
     * Each picker gets a new DefaultComboBoxModel, whose constructor selects the first mix, so
     * earlier selections are not kept.
     */
    public static void updateMixComboBox() {
        for (JComboBox comboBox : mixComboBoxes) {
            comboBox.setModel(new DefaultComboBoxModel(Mix.getMixes(true)));
        }
    }

    /**
     * Each picker is registered in the static list and stays there, so pickers of older tabs are
     * refilled as well.
     */
    private JComboBox createMixComboBox() {
        JComboBox comboBox = new JComboBox(Mix.getMixes(true));
        mixComboBoxes.add(comboBox);
        return comboBox;
    }

    @Action
    public void deco() {
        model.startDeco();
        refresh();
    }

    @Action
    public void clearDeco() {
        model.clearDeco();
        refresh();
    }

    @Action
    public void insertRow() {
        // The new row goes at the selected index; with no selection (-1) nothing happens.
        if (jTable1.getSelectedRow() >= 0) {
            model.insertRow(jTable1.getSelectedRow());
            refresh();
        }
    }

    @Action
    public void removeRow() {
        if (jTable1.getSelectedRow() >= 0) {
            model.removeRow(jTable1.getSelectedRow());
            refresh();
        }
    }

    @Action
    public void surfaceInterval() {
        // The cast holds because the spinner's model was built from int values; the mix is
        // whatever the picker shows.
        model.surfaceInterval((Integer) surfaceIntervalSpinner.getValue(), (Mix) surfaceIntervalMixComboBox.getSelectedItem());
        refresh();
    }

    private void refresh() {
        // The table is checked before the event, so the listeners repaint from checked data.
        model.checkTable();
        // The graph follows every change of the table.
        model.fireTableDataChanged();
    }

    /**
     * The plan's depth over its runtime, on the scale of DecoInfo.paint, then the results and the
     * tissue loads.
     */
    private void paintGraph(Graphics2D g2, int width, int height) {
        // Rows are drawn in order up to the first one that canBeUsed rejects; later rows are
        // ignored, even usable ones.
        DiveSegment[] data = model.getDiveSegmentData();
        // Both maxima start at 1, so an empty plan still divides by a non-zero scale.
        double maxT = 1, maxD = 1;
        for (int i = 0; i < data.length && data[i].canBeUsed(); i++) {
            maxT = Math.max(maxT, data[i].runtime);
            maxD = Math.max(maxD, data[i].depth);
        }
        g2.setColor(Color.white);
        double lastx = 0, lasty = 0, lastRuntime = 0, lastDepth = 0;
        for (int i = 0; i < data.length && data[i].canBeUsed(); i++) {
            // The travel at its rate, then the rest of the row at its depth.
            double travel = data[i].rate > 0 ? Math.abs(data[i].depth - lastDepth) / data[i].rate : 0;
            // Runtime maps onto the left two thirds of the width, and the end of travel never
            // passes the row's runtime. For example, at width 900 with maxT 20, a row going from 0
            // to 30 m at rate 10 with runtime 20 gives 3 minutes of travel: the slope ends at x
            // 90.
            double x = (Math.min(lastRuntime + travel, data[i].runtime) * (width - width / 3)) / maxT;
            // Depth maps onto the height less 20 pixels, growing downward, so the deepest row lies
            // 20 pixels above the bottom.
            double y = (data[i].depth * (height - 20)) / maxD;
            g2.drawLine((int) lastx, (int) lasty, (int) x, (int) y);
            lastx = (data[i].runtime * (width - width / 3)) / maxT;
            // Then a flat line at the row's depth up to its runtime, x 600 in the example above; a
            // rate of 0 or less makes the travel a vertical jump.
            g2.drawLine((int) x, (int) y, (int) lastx, (int) y);
            lasty = y;
            lastRuntime = data[i].runtime;
            lastDepth = data[i].depth;
        }
        // lastx and lasty, the end of the profile, are passed on so DecoInfo draws on the same
        // scale.
        model.getDecoInfo().paint(g2, width, height, maxT, maxD, lastx, lasty);
        model.getDecoInfo().paintModel(g2, width, height);
    }

    private void initComponents() {
        ResourceMap resourceMap = Application.getInstance(ZalveToApp.class).getContext().getResourceMap(DivePanel.class);
        ActionMap actionMap = Application.getInstance(ZalveToApp.class).getContext().getActionMap(DivePanel.class, this);
        setName("Form"); // NOI18N

        jTable1 = new JTable(model);
        jTable1.setName("jTable1"); // NOI18N
        // Every column is of class DiveSegment, which has no default editor.
        jTable1.setDefaultEditor(DiveSegment.class, new DefaultCellEditor(new JTextField()));
        // Column 5 edits the mix through a registered picker, and column 6 edits the circuit;
        // other columns use the text editor above.
        jTable1.getColumnModel().getColumn(5).setCellEditor(new DefaultCellEditor(createMixComboBox()));
        jTable1.getColumnModel().getColumn(6).setCellEditor(new DefaultCellEditor(new JComboBox(DiveSegment.Circuit.values())));
        // Editing stops when the table loses focus, so a button clicked mid-edit sees the value
        // just typed.
        jTable1.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        jTable1.setPreferredScrollableViewportSize(new Dimension(1000, 200));

        // Painted at the panel's current size on every repaint, so the graph follows resizing.
        graphPanel = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                paintGraph((Graphics2D) g, getWidth(), getHeight());
            }
        };
        graphPanel.setName("graphPanel"); // NOI18N
        graphPanel.setBackground(Color.black);
        graphPanel.setPreferredSize(new Dimension(1000, 380));
        model.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                graphPanel.repaint();
            }
        });

        // Starts at 60 minutes, ranging from 0 to 10000 in steps of 10.
        surfaceIntervalSpinner = new JSpinner(new SpinnerNumberModel(60, 0, 10000, 10));
        surfaceIntervalSpinner.setName("surfaceIntervalSpinner"); // NOI18N
        surfaceIntervalMixComboBox = createMixComboBox();
        surfaceIntervalMixComboBox.setName("surfaceIntervalMixComboBox"); // NOI18N
        configComboBox = new JComboBox(HardwareConfig.getHardwareConfigList());
        configComboBox.setName("configComboBox"); // NOI18N
        // Set once now, so the model has a configuration before any selection event fires.
        model.setHardwareConfig((HardwareConfig) configComboBox.getSelectedItem());
        configComboBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                model.setHardwareConfig((HardwareConfig) configComboBox.getSelectedItem());
            }
        });

        JPanel buttonPanel = new JPanel();
        // Each name must match an @Action method here; the action map is bound to this instance,
        // so a button acts on its own panel.
        for (String action : new String[]{"deco", "clearDeco", "insertRow", "removeRow"}) {
            JButton button = new JButton(actionMap.get(action));
            button.setName(action + "Button"); // NOI18N
            buttonPanel.add(button);
        }
        buttonPanel.add(new JLabel(resourceMap.getString("surfaceIntervalLabel.text"))); // NOI18N
        buttonPanel.add(surfaceIntervalSpinner);
        buttonPanel.add(surfaceIntervalMixComboBox);
        JButton surfaceIntervalButton = new JButton(actionMap.get("surfaceInterval"));
        surfaceIntervalButton.setName("surfaceIntervalButton"); // NOI18N
        buttonPanel.add(surfaceIntervalButton);
        buttonPanel.add(new JLabel(resourceMap.getString("configLabel.text"))); // NOI18N
        buttonPanel.add(configComboBox);

        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(jTable1), graphPanel);
        // Extra height is shared evenly between the table and the graph.
        splitPane.setResizeWeight(0.5);
        setLayout(new BorderLayout());
        add(splitPane, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);
    }
}
