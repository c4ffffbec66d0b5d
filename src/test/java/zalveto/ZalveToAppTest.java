/*
 * Drives the whole application through its Swing window. One app is started for the class, with
 * its user directory moved to a "home" folder. Each test fires named actions from the app's action
 * map, as the menus would, then reads the tabs, tables, dialogs and files they leave behind. All
 * tests share that single app, its tabs and the mixes on disk, so a dive added or a mix deleted by
 * one test stays for the others.
 */
package zalveto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import zalveto.decomodel.ZHL16B_GF;
import zalveto.dive.DiveTableModel;
import zalveto.hardware.Mix;
import zalveto.ihm.DivePanel;
import zalveto.ihm.ReportPanel;

public class ZalveToAppTest {

    private static File dir;
    private static ZalveToApp app;
    private static JTabbedPane tabs;

    @BeforeClass
    public static void start() throws Exception {
        dir = new File(Dialogs.userDir(), "home");
        // The property is set before the app starts, so the files of the first start are made
        // under dir, which is where the tests look for them.
        System.setProperty("USER_DIR", dir.getPath());
        app = Dialogs.start();
        tabs = Dialogs.named(app.getMainFrame().getRootPane(), "tabs");
    }

    private static void menu(String action) throws Exception {
        // invokeAndWait runs the action on the event thread and returns only after it has
        // finished, so the next assertion sees its effect. An unknown action name makes get return
        // null, and the call then throws a NullPointerException.
        SwingUtilities.invokeAndWait(() -> app.getContext().getActionMap().get(action).actionPerformed(new ActionEvent(app, 0, action)));
    }

    private static DivePanel dive(int index) {
        return (DivePanel) tabs.getComponentAt(index);
    }

    /** 40 m for 25 minutes in the last dive. */
    private static DiveTableModel plan() {
        // This is always the last tab, so after a nextDive the plan goes into the newest dive
        // rather than the first.
        DiveTableModel model = dive(tabs.getTabCount() - 1).getModel();
        model.setValueAt("25", 0, 0);
        model.setValueAt("40", 0, 2);
        return model;
    }

    /**
     * Searches every window of the process for the first showing dialog that holds a component of
     * the given class, and returns null when none is showing.
     */
    private static JDialog dialog(Class<?> content) {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing() && Dialogs.find((JDialog) w, content) != null) {
                return (JDialog) w;
            }
        }
        return null;
    }

    @Test
    public void theFirstStartMakesItsFiles() {
        assertTrue(app.getMainFrame().isShowing());
        assertEquals("Dive 1", tabs.getTitleAt(0));
        for (String file : new String[]{"diver.conf", "Air.mix", "Nx32.mix", "Nx40.mix", "Nx70.mix", "O2.mix", "Tx20_30.mix", "Config0.config"}) {
            assertTrue(file, new File(dir, file).exists());
        }
        // No message was recorded during the first start.
        assertTrue(Dialogs.seen.isEmpty());
    }

    @Test
    public void aPlanIsSavedClearedAndOpened() throws Exception {
        DiveTableModel model = plan();
        // The save action takes this file instead of asking for one, and open later reads the same
        // file back.
        Dialogs.nextFile = new File(dir, "plan.dive");
        menu("save");
        menu("newPlan");
        // After newPlan the first row can no longer be used. open then fills the same model again,
        // with 40 m and 25 minutes.
        assertFalse(model.getDiveSegmentData()[0].canBeUsed());
        menu("open");
        assertEquals(40, model.getDiveSegmentData()[0].depth, 0);
        assertEquals(25, model.getDiveSegmentData()[0].runtime, 0);
    }

    @Test
    public void theNextDiveStartsFromTheLastOneAfterTheInterval() throws Exception {
        DiveTableModel first = plan();
        int count = tabs.getTabCount();
        menu("nextDive");
        assertEquals(count + 1, tabs.getTabCount());
        // The earlier dive is locked once a next dive follows it.
        assertFalse(first.isCellEditable(0, 0));
        assertEquals(5, first.getDiveSegmentData()[8].type);
        DivePanel next = dive(count);
        ((JComboBox) Dialogs.named(next, "surfaceIntervalMixComboBox")).setSelectedItem(Mix.getMix("Air"));
        SwingUtilities.invokeAndWait(() -> ((javax.swing.JButton) Dialogs.named(next, "surfaceIntervalButton")).doClick());
        // The expected loads come from a copy of the first dive's model given the same 60 minutes
        // on air. All 16 N2 compartments must match to within 1e-12.
        ZHL16B_GF expected = first.getDecoModel().cloneTo(null);
        expected.surfaceInterval(60, Mix.getMix("Air"));
        for (int i = 0; i < 16; i++) {
            assertEquals(expected.getPN2Load()[i], next.getModel().getOrgDecoModel().getPN2Load()[i], 1e-12);
        }
        assertTrue(next.getModel().getDecoInfo().getHTML().startsWith("SI = 60' (Air:60')"));
    }

    @Test
    public void theReportShowsTheWorstFiguresOfTheDives() throws Exception {
        plan();
        menu("report");
        JDialog dialog = dialog(ReportPanel.class);
        ReportPanel report = Dialogs.find(dialog, ReportPanel.class);
        // Several tabs may exist by now, so the shown CNS is the largest over all of them; for
        // example, tabs at 12 and 30 give "30%".
        int cns = 0;
        for (int i = 0; i < tabs.getTabCount(); i++) {
            cns = Math.max(cns, dive(i).getModel().getDecoInfo().getCNS());
        }
        assertEquals(cns + "%", ((JLabel) Dialogs.named(report, "jLabel6")).getText());
        // Checked against Config0, one tank of air.
        java.awt.Container names = Dialogs.named(report, "jPanel1");
        java.awt.Container checks = Dialogs.named(report, "jPanel3");
        for (int i = 0; i < checks.getComponentCount(); i++) {
            // The names panel holds two labels per mix, with the names on the odd ones, so mix i
            // is at 2i+1 while its check label is at i.
            String mix = ((JLabel) names.getComponent(2 * i + 1)).getText();
            String check = ((JLabel) checks.getComponent(i)).getText();
            // Enough air: an icon alone.
            assertEquals(mix, "Air".equals(mix), check == null);
            assertEquals(mix, "O2".equals(mix) || "Nx70".equals(mix), check != null && check.startsWith("You don't have this gas"));
        }
        dialog.dispose();
    }

    @Test
    public void aDeletedMixLeavesItsFileAndEveryPicker() throws Exception {
        menu("mixes");
        JDialog dialog = dialog(JTable.class);
        JTable table = Dialogs.find(dialog, JTable.class);
        int row = 0;
        // Walks the rows until it reaches Nx40; if that mix is absent, the loop runs past the end
        // of the table and the test fails there.
        while (!"Nx40".equals(table.getValueAt(row, 0))) {
            row++;
        }
        table.setRowSelectionInterval(row, row);
        menu("deleteMix");
        assertNull(Mix.getMix("Nx40"));
        assertFalse(new File(dir, "Nx40.mix").exists());
        JComboBox picker = Dialogs.named(dive(0), "surfaceIntervalMixComboBox");
        // The picker is rebuilt from the current list, so its size matches getMixes(true) after
        // the delete.
        assertEquals(Mix.getMixes(true).length, picker.getItemCount());
        for (int i = 0; i < picker.getItemCount(); i++) {
            assertFalse("Nx40".equals(picker.getItemAt(i).toString()));
        }
        dialog.dispose();
    }
}
