/*
 * Opens the print preview for one computed plan of 40 m for 25 minutes. It checks the page, the
 * border option and the close, CSV and HTML export buttons. Each test opens its own preview
 * through open(), and the exports write to the file set in Dialogs.nextFile.
 */
package zalveto.ihm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import zalveto.Dialogs;
import zalveto.decomodel.ZHL16B_GF;
import zalveto.dive.DiveTableModel;

public class PrintingPreviewDialogTest {

    private static File dir;
    private static DiveTableModel dtm;

    @BeforeClass
    public static void setUp() throws Exception {
        dir = Dialogs.userDir();
        // Built once, with deco computed, so every preview shows the same rows.
        dtm = new DiveTableModel(new ZHL16B_GF());
        dtm.setValueAt("25", 0, 0);
        dtm.setValueAt("40", 0, 2);
        dtm.startDeco();
    }

    /**
     * Opens the modal preview on the event thread, as the menu does, and returns it once it shows.
     * Shown from another thread, its event loop could start inside a file chooser's and never end.
     */
    private static PrintingPreviewDialog open() throws Exception {
        SwingUtilities.invokeLater(() -> new PrintingPreviewDialog(null, dtm, "Dive 1"));
        // invokeLater returns before the dialog exists, so this polls every 50 ms, with no time
        // limit, until a showing preview is found.
        while (true) {
            for (Window w : Window.getWindows()) {
                if (w instanceof PrintingPreviewDialog && w.isShowing()) {
                    return (PrintingPreviewDialog) w;
                }
            }
            Thread.sleep(50);
        }
    }

    private static void click(PrintingPreviewDialog preview, String button) throws Exception {
        // invokeAndWait returns after the click's handler has run, so the test can read the page
        // or file it produced.
        SwingUtilities.invokeAndWait(() -> ((AbstractButton) Dialogs.named(preview, button)).doClick());
    }

    @Test
    public void thePreviewHoldsTheRowsAndResultsAndBordersOnDemand() throws Exception {
        PrintingPreviewDialog preview = open();
        JEditorPane pane = Dialogs.find(preview, JEditorPane.class);
        String page = pane.getText();
        for (String text : new String[]{"Dive 1", "40.0", "18.0", "Nx70", "O2", "ZHL16B_GF GF 30/85", "Depth max = 40m", "Deco time = 13'", "DoNotFly"}) {
            assertTrue(text, page.contains(text));
        }
        for (String button : new String[]{"jButton1", "jButton2", "jButton3", "jButton4", "jCheckBox1"}) {
            // Each button and the check box must carry a label.
            assertFalse(((AbstractButton) Dialogs.named(preview, button)).getText().isEmpty());
        }
        assertFalse(page.contains("border=\"1\""));
        // Ticking the box rebuilds the page with border="1" in it.
        click(preview, "jCheckBox1");
        assertTrue(pane.getText().contains("border=\"1\""));
        click(preview, "jButton1");
        // jButton1 closes the preview.
        assertFalse(preview.isShowing());
    }

    @Test
    public void exportCsvWritesTheRows() throws Exception {
        // The name is given without an extension, and the export writes plan.csv.
        Dialogs.nextFile = new File(dir, "plan");
        click(open(), "jButton4");
        List<String> lines = Files.readAllLines(new File(dir, "plan.csv").toPath());
        assertEquals("Runtime; Depth; Time; Mix; Speed; Circuit", lines.get(0));
        // Fields are separated by "; " and follow the order of the heading.
        assertEquals("25.0; 40.0; 25.0; Air; 20.0; OC", lines.get(1));
        // The heading, the bottom, the ascent, six stops and the surfacing.
        assertEquals(10, lines.size());
    }

    @Test
    public void exportHtmlWritesThePageAndItsImages() throws Exception {
        Dialogs.nextFile = new File(dir, "plan.html");
        click(open(), "jButton3");
        String page = new String(Files.readAllBytes(new File(dir, "plan.html").toPath()));
        // The page refers to images by file: URLs in the export's folder, and each image is
        // written there as a PNG.
        assertTrue(page.contains("src='file:" + dir.getPath() + "/stop.png'"));
        for (String image : new String[]{"ascent", "descent", "arrow_right", "stop", "stop_gas_switch", "emoticon_smile"}) {
            assertTrue(image, new File(dir, image + ".png").exists());
        }
    }
}
