/*
 * Covers the plan file. A model saves its rows and mixes as text, and a second model loads them
 * and must recompute the same results. Hand-written files check that an unknown mix is created and
 * that an unreadable file yields one error message. Each test reads Dialogs.seen to see which
 * messages were produced.
 */
package zalveto.dive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import zalveto.Dialogs;
import zalveto.decomodel.ZHL16B_GF;
import zalveto.hardware.Mix;

public class DiveTest {

    private static File dir;

    @BeforeClass
    public static void setUp() throws Exception {
        dir = Dialogs.userDir();
    }

    /**
     * Writes the text into a file of that name in the test directory, replacing any existing file,
     * and returns it.
     */
    private static File write(String name, String text) throws Exception {
        File file = new File(dir, name);
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
        return file;
    }

    @Test
    public void aSavedPlanOpensAgainAndIsRecomputed() throws Exception {
        DiveTableModel dtm = new DiveTableModel(new ZHL16B_GF());
        dtm.setValueAt("5", 0, 0);
        dtm.setValueAt("30", 0, 2);
        dtm.setValueAt("20", 1, 0);
        dtm.setValueAt("Nx32", 1, 5);
        String path = new File(dir, "plan.dive").getPath();
        dtm.saveDive(path);
        String text = new String(Files.readAllBytes(new File(path).toPath()));
        // The mix line holds the O2, He and N2 fractions, while the row line refers to the mix by
        // the number Mix.getNumMix gives.
        assertTrue(text.contains("0.32,0.0,0.68"));
        assertTrue(text.contains("30.0,20.0," + Mix.getNumMix("Nx32") + ",OC"));
        // The second row stays at 30 m: no travel from the surface.
        assertFalse(text.contains("0.0,30.0,0.0"));

        DiveTableModel opened = new DiveTableModel(new ZHL16B_GF());
        opened.loadDive(path);
        DiveSegment[] data = opened.getDiveSegmentData();
        assertEquals(30, data[0].depth, 0);
        assertEquals(20, data[1].runtime, 0);
        assertEquals(Mix.getMix("Nx32"), data[1].mix);
        // Row 1 stays at 30 m from minute 5 to minute 20, so its time is 20 - 5 = 15 minutes.
        assertEquals(15, data[1].time, 0);
        // Recomputing from the file gives the same HTML as the model that saved it.
        assertEquals(dtm.getDecoInfo().getHTML(), opened.getDecoInfo().getHTML());

        // A row without a circuit is saved without one and opens on open circuit.
        DiveSegment[] plain = {new DiveSegment(), new DiveSegment()};
        plain[0].runtime = 20;
        plain[0].depth = 30;
        plain[0].mix = Mix.getMix("Air");
        // Dive.save writes the segments directly; the second segment is left empty.
        Dive.save(path, plain);
        assertTrue(Dialogs.seen.toString(), Dialogs.seen.isEmpty());
        opened.loadDive(path);
        // data was taken before this load, so these checks read the segments that the model
        // refills in place.
        assertSame(DiveSegment.Circuit.OC, data[0].circuit);
        assertEquals(20, data[0].runtime, 0);
    }

    @Test
    public void anUnknownMixInTheFileIsCreated() throws Exception {
        // Tx30/35 adds up to 100%.
        File file = write("tx.dive", "#ZalveTo\n1\n0.3,0.35,0.35\n1\n0.0,50.0,20.0,1,OC\n2\n50.0,20.0,1,OC\n0\n");
        // The file lists one mix, 0.3,0.35,0.35, which is not yet known. Loading creates it under
        // the name Tx30/35 without any message.
        DiveTableModel dtm = new DiveTableModel(new ZHL16B_GF());
        dtm.loadDive(file.getPath());
        assertTrue(Dialogs.seen.toString(), Dialogs.seen.isEmpty());
        assertNotNull(Mix.getMix("Tx30/35"));
        assertEquals(Mix.getMix("Tx30/35"), dtm.getDiveSegmentData()[0].mix);
    }

    @Test
    public void aBadFileShowsTheError() throws Exception {
        // The count line is not a number, so reading fails and exactly one error message is
        // recorded.
        File file = write("bad.dive", "#ZalveTo\nnot a count\n");
        new DiveTableModel(new ZHL16B_GF()).loadDive(file.getPath());
        assertEquals(1, Dialogs.seen.size());
        assertTrue(Dialogs.seen.remove(0).startsWith("Error: Error while reading"));
    }

    @Test
    public void theSurfaceIntervalHasALineOfItsOwn() {
        DiveTableModel dtm = new DiveTableModel(new ZHL16B_GF());
        dtm.surfaceInterval(30, Mix.getMix("Air"));
        dtm.setValueAt("20", 0, 0);
        dtm.setValueAt("20", 0, 2);
        // The surface interval has the first line to itself, and the dive's own figures start on
        // the next line.
        assertTrue(dtm.getDecoInfo().getHTML().startsWith("SI = 30' (Air:30')<br>\nDepth max = 20m"));
    }
}
