/*
 * Starts the program with a diver.conf holding only ZHL16B_GF_lo=0.4. It checks that the first
 * dive reads GF 40 and keeps 85 as GF high, and that exactly one dialog was closed: the version
 * warning.
 */
package zalveto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

import zalveto.ihm.DivePanel;

public class DiverConfigStartTest {

    @Test
    public void aStartReadsTheEditedDiverConfAndWarnsOnceOfMissingKeys() throws Exception {
        // Must come before start, because program classes read USER_DIR only once.
        File dir = Dialogs.userDir();
        FileWriter writer = new FileWriter(new File(dir, "diver.conf"));
        writer.write("ZHL16B_GF_lo=0.4\n");
        writer.close();
        DivePanel dive = Dialogs.find(Dialogs.start().getMainFrame().getRootPane(), DivePanel.class);
        assertEquals("GF 40/85", dive.getModel().getDecoModel().decoInfos());
        assertEquals(1, Dialogs.seen.size());
        assertTrue(Dialogs.seen.get(0).startsWith("Wrong config version !"));
    }
}
