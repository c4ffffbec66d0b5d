/*
 * Exercises one dive panel as a user would. plan() builds a fresh panel and types 40 m for 25
 * minutes into its table through the cell editors. The tests then press the panel's named buttons,
 * pick circuits and configurations, paint its graph and compare rows and results with worked
 * values. panel and table are static and replaced by each plan(), so type and click act on the
 * latest panel.
 */
package zalveto.ihm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

import zalveto.Dialogs;
import zalveto.decomodel.ZHL16B_GF;
import zalveto.dive.DiveSegment;
import zalveto.dive.DiveTableModel;
import zalveto.hardware.HardwareConfig;
import zalveto.hardware.Mix;

public class DivePanelTest {

    @BeforeClass
    public static void setUp() throws Exception {
        Dialogs.userDir();
        // Twin is made here so that the picker test has a second configuration to pick.
        new HardwareConfig("Twin");
    }

    private static DivePanel panel;
    private static JTable table;

    /** A new dive, 40 m for 25 minutes, typed in the table. */
    private static DiveSegment[] plan() {
        panel = new DivePanel(new DiveTableModel(new ZHL16B_GF()));
        table = Dialogs.named(panel, "jTable1");
        type(0, 0, "25");
        type(0, 2, "40");
        return panel.getModel().getDiveSegmentData();
    }

    /**
     * Starts an edit of the cell and feeds the editor as a user would: a text field gets the
     * string and a combo box gets the item. stopCellEditing commits the text. It is skipped when
     * the combo's pick has already ended the edit, because getCellEditor then returns null.
     */
    private static void type(int row, int col, Object value) {
        table.editCellAt(row, col);
        if (table.getEditorComponent() instanceof JTextField) {
            ((JTextField) table.getEditorComponent()).setText((String) value);
        } else {
            // A picked item ends the edit by itself.
            ((JComboBox) table.getEditorComponent()).setSelectedItem(value);
        }
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
    }

    private static void click(String button) {
        ((JButton) Dialogs.named(panel, button)).doClick();
    }

    @Test
    public void aTypedRowIsFilled() {
        DiveSegment row = plan()[0];
        assertEquals(20, row.rate, 0);
        assertEquals(1, row.type);
        assertEquals(25, row.time, 0);
        assertEquals(Mix.getMix("Air"), row.mix);
        assertSame(DiveSegment.Circuit.OC, row.circuit);
        // At 40 m on air, 5 ata, pO2max is 0.21 x 5 = 1.05 and pN2 is 0.79 x 5 = 3.95.
        assertEquals(0.21, row.pO2min, 0);
        assertEquals(1.05, row.pO2max, 0);
        assertEquals(26, row.OTU);
        assertEquals(3.95, row.pN2, 0);
        // END equals the depth on air. The quantity checked next is 2 x 3 x 17 = 102 plus 23 x 5 x
        // 17 = 1955, giving 2057.
        assertEquals(40, row.END);
        // 2 minutes of descent at 3 ata on average, 23 at 5 ata, 17 l/min.
        assertEquals(2057, row.quantity);
        assertTrue(row.CNS > 0);
        assertEquals(25, panel.getModel().getDecoInfo().getRuntime());
        // getClass gives the class of each column's value: int for column 4 and String for column
        // 14.
        assertSame(int.class, row.getClass(4));
        assertSame(String.class, row.getClass(14));

        // A value that is not a number is refused with a message, and the row keeps 40 m.
        type(0, 2, "forty");
        assertEquals(1, Dialogs.seen.size());
        assertTrue(Dialogs.seen.remove(0).startsWith("This is not a number!"));
        assertEquals(40, row.depth, 0);
    }

    @Test
    public void theButtonsEditThePlan() {
        DiveSegment[] data = plan();
        type(1, 0, "35");
        type(1, 2, "20");
        // Deco fills the rows from index 2 on, with types of 3 and above.
        click("decoButton");
        assertTrue(data[2].type >= 3);
        click("clearDecoButton");
        // Clearing marks those rows with type -1 and keeps the typed rows.
        assertEquals(-1, data[2].type);
        assertEquals(20, data[1].depth, 0);

        table.setRowSelectionInterval(1, 1);
        // Inserting at the selected row 1 shifts the 20 m row down to index 2 and leaves row 1
        // empty; removing row 1 undoes this.
        click("insertRowButton");
        assertFalse(data[1].canBeUsed());
        assertEquals(20, data[2].depth, 0);
        table.setRowSelectionInterval(1, 1);
        click("removeRowButton");
        assertEquals(20, data[1].depth, 0);
        assertFalse(data[2].canBeUsed());
    }

    /**
     * Paints the graph at 1000 by 380 into an image of that size and scans every pixel for an
     * exact RGB match, stopping at the first one found.
     */
    private static boolean draws(Color color) {
        JPanel graph = Dialogs.named(panel, "graphPanel");
        graph.setSize(1000, 380);
        BufferedImage image = new BufferedImage(1000, 380, BufferedImage.TYPE_INT_RGB);
        graph.paint(image.getGraphics());
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                if (image.getRGB(x, y) == color.getRGB()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void theResultsFollowThePlan() {
        plan();
        assertTrue(draws(Color.white));
        assertTrue(draws(Color.red));
        // White and red already show for the typed plan, but green is drawn only once deco has
        // been computed.
        assertFalse(draws(Color.green));
        click("decoButton");
        assertTrue(draws(Color.green));
        String results = panel.getModel().getDecoInfo().getHTML();
        // 40 m for 25 minutes gives 13 minutes of deco and a 41 minute runtime, with entries for
        // both Air and O2.
        for (String text : new String[]{"Depth max = 40m", "Deco time = 13'", "Runtime = 41'", "CNS = ", "OTU = ", "DoNotFly = ", "Air: ", "O2: "}) {
            assertTrue(text, results.contains(text));
        }
    }

    @Test
    public void aClosedCircuitKeepsItsSetPointAndUsesOxygenAndDiluent() {
        DiveSegment[] data = plan();
        // Column 6 takes the circuit. On CCR, the row's pO2 range becomes 0.7 to 1.3.
        type(0, 6, DiveSegment.Circuit.CCR);
        assertEquals(0.7, data[0].pO2min, 0);
        assertEquals(1.3, data[0].pO2max, 0);
        // PN2 is taken at the row's lowest pO2, 0.7 from the surface: the loop is all diluent.
        assertEquals(3.95, data[0].pN2, 0);
        // On the loop, gas use splits into oxygen and diluent: here 38 of O2 and 60 of air.
        assertEquals(Integer.valueOf(38), panel.getModel().getDecoInfo().getGasConso().get("O2"));
        assertEquals(Integer.valueOf(60), panel.getModel().getDecoInfo().getGasConso().get("Air"));
        click("decoButton");
        // Deco rows keep the CCR circuit, and the stop's lower pO2 rises to 1.4.
        assertSame(DiveSegment.Circuit.CCR, data[2].circuit);
        assertEquals(4, data[2].type);
        assertEquals(1.4, data[2].pO2min, 0);
    }

    @Test
    public void theConfigurationPickerSetsTheDivesConfiguration() {
        plan();
        JComboBox picker = Dialogs.named(panel, "configComboBox");
        // The picker starts on the model's configuration, and a new pick becomes the model's
        // configuration.
        assertSame(picker.getSelectedItem(), panel.getModel().getHardwareConfig());
        picker.setSelectedItem(HardwareConfig.get("Twin"));
        assertSame(HardwareConfig.get("Twin"), panel.getModel().getHardwareConfig());
        assertNull(HardwareConfig.get("None"));
    }
}
