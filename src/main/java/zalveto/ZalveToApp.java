/*
 * Builds the main window: a tabbed pane with one DivePanel per dive, and one menu whose items are
 * looked up by name in the context's action map. main settles USER_DIR before launch, so the file
 * choosers and the program's config files share one folder. newPlan, open, save and printPreview
 * work on the model of the selected tab through currentModel. nextDive and report walk the dives
 * list instead, and this list grows in step with the tabs. mixTable is shared state: mixes creates
 * it and deleteMix reads its selection.
 */
package zalveto;

import java.awt.BorderLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ActionMap;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

import org.jdesktop.application.Action;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;

import zalveto.decomodel.ZHL16B_GF;
import zalveto.dive.DiveTableModel;
import zalveto.hardware.MixTableModel;
import zalveto.ihm.DivePanel;
import zalveto.ihm.PrintingPreviewDialog;
import zalveto.ihm.ReportPanel;

/**
 * The program: one tab per dive, and the menu over them.
 */
public class ZalveToApp extends SingleFrameApplication {

    /**
     * Panels are kept in the order of their tabs, and tabs are only added, always through addDive.
     * So index i here is tab i, and the last entry is the newest dive.
     */
    private final List<DivePanel> dives = new ArrayList<DivePanel>();
    private JTabbedPane tabs;
    /**
     * Replaced on every mixes call. deleteMix is only wired to the button of the dialog that mixes
     * opens, so this table exists by the time it is read.
     */
    private JTable mixTable;

    public static void main(String[] args) {
        // DiverConfig, Mix, HardwareConfig and PrintingPreviewDialog keep their files in USER_DIR.
        if (System.getProperty("USER_DIR") == null) {
            // A USER_DIR passed at launch wins; otherwise the folder is a hidden .zalveto in the
            // user's home directory.
            System.setProperty("USER_DIR", System.getProperty("user.home") + File.separator + ".zalveto");
        }
        // mkdirs also creates missing parents and simply returns false when the folder exists, so
        // repeated starts need no check.
        new File(System.getProperty("USER_DIR")).mkdirs();
        // launch creates the single application instance and calls startup on the event dispatch
        // thread.
        launch(ZalveToApp.class, args);
    }

    @Override
    protected void startup() {
        ResourceMap resourceMap = getContext().getResourceMap();
        ActionMap actionMap = getContext().getActionMap();
        tabs = new JTabbedPane();
        tabs.setName("tabs"); // NOI18N
        // The first tab starts from a fresh deco model, with compartments saturated at the surface
        // on air; tabs must exist before addDive runs.
        addDive(new DiveTableModel(new ZHL16B_GF()));

        JMenu menu = new JMenu(resourceMap.getString("diveMenu.text"));
        // Each name must match an @Action method of this class, except quit, which the framework's
        // Application supplies.
        for (String action : new String[]{"newPlan", "open", "save", "nextDive", "printPreview", "report", "mixes", "quit"}) {
            menu.add(actionMap.get(action));
        }
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(menu);
        getMainFrame().setJMenuBar(menuBar);
        // show puts the tabs into the main frame and displays it, so the menu bar is set just
        // before.
        show(tabs);
    }

    /**
     * Appends a tab for the model and selects it, so currentModel afterwards returns this new
     * dive's model.
     */
    private void addDive(DiveTableModel model) {
        DivePanel panel = new DivePanel(model);
        dives.add(panel);
        // The title is formatted with the dive count after the add: 1 for the first tab, 3 after
        // two nextDive calls.
        tabs.addTab(getContext().getResourceMap().getString("dive.title", dives.size()), panel);
        tabs.setSelectedComponent(panel);
    }

    /**
     * The cast holds because addDive is the only place that adds tabs, and it adds DivePanels
     * only.
     */
    private DiveTableModel currentModel() {
        return ((DivePanel) tabs.getSelectedComponent()).getModel();
    }

    /**
     * Opens in USER_DIR and returns null when the user cancels or closes the chooser, which every
     * caller checks.
     */
    private File chooseFile(boolean save) {
        JFileChooser fc = new JFileChooser(System.getProperty("USER_DIR"));
        int returnVal = save ? fc.showSaveDialog(getMainFrame()) : fc.showOpenDialog(getMainFrame());
        return returnVal == JFileChooser.APPROVE_OPTION ? fc.getSelectedFile() : null;
    }

    @Action
    public void newPlan() {
        // Both steps reach the selected tab's model; the change event makes its table and graph
        // redraw.
        currentModel().deleteAll();
        currentModel().fireTableDataChanged();
    }

    @Action
    public void open() {
        File file = chooseFile(false);
        if (file != null) {
            // The path comes from the chooser, so a cancelled dialog loads nothing.
            currentModel().loadDive(file.getPath());
            currentModel().fireTableDataChanged();
        }
    }

    @Action
    public void save() {
        File file = chooseFile(true);
        if (file != null) {
            currentModel().saveDive(file.getPath());
        }
    }

    /**
     * The next dive starts from the tissues of the last one, after its deco; the last one is then
     * locked.
     */
    @Action
    public void nextDive() {
        // Always the last tab, not the selected one: with two tabs and the first selected, the new
        // third dive still follows the second. startDeco runs first so the tissues handed on are
        // those after its ascent.
        DiveTableModel last = dives.get(dives.size() - 1).getModel();
        last.startDeco();
        last.setEnabled(false);
        last.fireTableDataChanged();
        addDive(new DiveTableModel(last.getDecoModel()));
    }

    @Action
    public void printPreview() {
        // The selected tab's title, for example the one from dive.title, heads the preview.
        new PrintingPreviewDialog(getMainFrame(), currentModel(), tabs.getTitleAt(tabs.getSelectedIndex()));
    }

    @Action
    public void report() {
        // Models in tab order, so the report sees the dives from first to last.
        List<DiveTableModel> models = new ArrayList<DiveTableModel>();
        for (DivePanel dive : dives) {
            models.add(dive.getModel());
        }
        showDialog(getContext().getResourceMap().getString("report.Action.text"), new ReportPanel(models), null);
    }

    @Action
    public void mixes() {
        // The model is given the table it serves; a new pair is built on each call.
        mixTable = new JTable();
        mixTable.setModel(new MixTableModel(mixTable));
        showDialog(getContext().getResourceMap().getString("mixes.Action.text"), new JScrollPane(mixTable), new JButton(getContext().getActionMap().get("deleteMix")));
    }

    @Action
    public void deleteMix() {
        // getSelectedRow is -1 with nothing selected, and then nothing is removed.
        if (mixTable.getSelectedRow() >= 0) {
            ((MixTableModel) mixTable.getModel()).removeRow(mixTable.getSelectedRow());
        }
    }

    /**
     * JDialog(Frame, String) is non-modal, so the main window stays usable; the optional button
     * goes below the content, then the dialog is packed and centred on the main frame.
     */
    private void showDialog(String title, java.awt.Component content, JButton button) {
        JDialog dialog = new JDialog(getMainFrame(), title);
        dialog.add(content, BorderLayout.CENTER);
        if (button != null) {
            dialog.add(button, BorderLayout.SOUTH);
        }
        dialog.pack();
        dialog.setLocationRelativeTo(getMainFrame());
        dialog.setVisible(true);
    }
}
