/*
 * Checks mixes and hardware configurations against the files they keep in the test user directory.
 * New, renamed and deleted mixes must show both in what Mix.getMix returns and in their .mix
 * files. Invalid fractions must give a message and no mix, and configurations must sum the gas of
 * their tanks per mix. The deco choice and the mix table's MOD and END columns are checked against
 * worked pressures.
 */
package zalveto.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.JTable;

import org.junit.BeforeClass;
import org.junit.Test;

import zalveto.Dialogs;

public class MixTest {

    private static File dir;

    @BeforeClass
    public static void setUp() throws Exception {
        dir = Dialogs.userDir();
        // Files that cannot be read or parsed are left out at the start.
        new File(dir, "Empty.mix").createNewFile();
        Files.write(new File(dir, "Nameless.mix").toPath(), "fO2=0.5\nfHe=0\nfN2=0.5\n".getBytes());
        new File(dir, "Folder.config").mkdir();
        Files.write(new File(dir, "Typo.config").toPath(), "BottomTank_1=12@200\n".getBytes());
    }

    @Test
    public void mixesThatAddUpTo100PercentAreMade() {
        Mix tx1847 = new Mix("Tx18/47", 0.18, 0.47, 0.35, false);
        Mix tx3035 = new Mix("Tx30/35", 0.30, 0.35, 0.35, false);
        assertSame(tx1847, Mix.getMix("Tx18/47"));
        assertSame(tx3035, Mix.getMix("Tx30/35"));
        // The slash in the name becomes an underscore in the file name.
        assertTrue(new File(dir, "Tx18_47.mix").exists());
        assertTrue(Dialogs.seen.isEmpty());
    }

    @Test
    public void badFractionsShowTheDialogAndMakeNoMix() {
        // 0.5 + 0.2 + 0.2 is 0.9, short of 100%. The second mix adds up to 1.0 but has a negative
        // He fraction, and both are refused.
        new Mix("Bad", 0.5, 0.2, 0.2, false);
        new Mix("Negative", 0.5, -0.2, 0.7, false);
        assertEquals(2, Dialogs.seen.size());
        assertTrue(Dialogs.seen.get(0).contains("invalid mix"));
        // Cleared so that the next tests start with no messages.
        Dialogs.seen.clear();
        assertNull(Mix.getMix("Bad"));
        assertNull(Mix.getMix("Negative"));
    }

    @Test
    public void aRenamedMixStaysListedUnderItsNewName() {
        Mix mix = new Mix("Nx36", 0.36, 0, 0.64, false);
        mix.rename("EAN36");
        assertSame(mix, Mix.getMix("EAN36"));
        assertNull(Mix.getMix("Nx36"));
        assertTrue(new File(dir, "EAN36.mix").exists());
        assertFalse(new File(dir, "Nx36.mix").exists());
    }

    @Test
    public void theBestDecoMixIsTheRichestWithinTheDecoPO2() {
        // At 1.6 ata, O2 sits exactly at the deco limit. At 2.2 ata, O2 would give 2.2 while Nx70
        // gives 0.7 x 2.2 = 1.54. At 3.0 ata, Nx70 gives 2.1.
        assertSame(Mix.getMix("O2"), Mix.getBestDecoMix(1.6));
        assertSame(Mix.getMix("Nx70"), Mix.getBestDecoMix(2.2));
        assertNull(Mix.getBestDecoMix(3.0));
    }

    @Test
    public void theMixTableShowsModAndEndAndSavesTheDecoFlag() throws Exception {
        JTable table = new JTable();
        MixTableModel model = new MixTableModel(table);
        table.setModel(model);
        int row = 0;
        while (!"Nx32".equals(model.getValueAt(row, 0))) {
            row++;
        }
        // 1.4 / 0.32 = 4.375 ata: 33 m; its N2 there is air's at 27 m.
        assertEquals(33, model.getValueAt(row, 1));
        assertEquals(27, model.getValueAt(row, 2));
        // Column 3 is the deco flag; setting it writes the .mix file and raises the MOD limit.
        model.setValueAt(Boolean.TRUE, row, 3);
        // Deco mixes go to 1.6: 40 m.
        assertEquals(40, model.getValueAt(row, 1));
        Properties saved = new Properties();
        saved.load(new FileInputStream(new File(dir, "Nx32.mix")));
        assertEquals("true", saved.getProperty("useForDeco"));
    }

    @Test
    public void configurationsAreSavedLoadedAndCountTheirGas() {
        // Config0 comes first in the list.
        assertEquals("Config0", HardwareConfig.getHardwareConfigList()[0].getName());
        HardwareConfig twin = new HardwareConfig("Twin");
        twin.addItem(new Tank(Mix.getMix("Air"), 12, 200), 0);
        twin.addItem(new Tank(Mix.getMix("Air"), 12, 200), 0);
        twin.addItem(new Tank(Mix.getMix("O2"), 7, 200), 2);
        assertSame(twin, HardwareConfig.get("Twin"));
        // A second config of the same name leaves the file as it is.
        new HardwareConfig("Twin");
        HardwareConfig loaded = HardwareConfig.load(new File(dir, "Twin.config").getPath());
        // Two 12 l tanks at 200 make 2 x 12 x 200 = 4800 of air, and the 7 l O2 tank makes 7 x 200
        // = 1400; a mix with no tank gives 0.
        assertEquals(4800, loaded.getVolume("Air"));
        assertEquals(1400, loaded.getVolume("O2"));
        assertEquals(0, loaded.getVolume("Nx70"));
    }
}
