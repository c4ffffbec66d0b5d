/*
 * Checks the ZHL-16B gradient factor model in two ways. Whole plans are checked by giving a
 * DiveTableModel of 40 m for 25 minutes startDeco and reading its rows and messages. The model is
 * also checked alone, comparing its N2 loads and ceiling with closed-form Haldane and Schreiner
 * results. Mixes come from the user directory prepared once in setUp, and the test that turns Nx70
 * off for deco turns it back on in finally.
 */
package zalveto.decomodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import zalveto.Dialogs;
import zalveto.dive.DecoDriver;
import zalveto.dive.DecoInfo;
import zalveto.dive.DiveSegment;
import zalveto.dive.DiveTableModel;
import zalveto.dive.DiverConfig;
import zalveto.hardware.Mix;

public class ZHL16B_GFTest {

    private static Mix air;

    @BeforeClass
    public static void setUp() throws Exception {
        Dialogs.userDir();
        air = Mix.getMix("Air");
    }

    /**
     * Fills row 0 only, with the runtime in column 0 and the depth in column 2, both as the
     * strings the table would receive.
     */
    private static DiveTableModel plan(String runtime, String depth) {
        DiveTableModel dtm = new DiveTableModel(new ZHL16B_GF());
        dtm.setValueAt(runtime, 0, 0);
        dtm.setValueAt(depth, 0, 2);
        return dtm;
    }

    @Test
    public void decoOf40mFor25MinutesOnAirStopsInOrderOnTheBestDecoMix() {
        DiveTableModel dtm = plan("25", "40");
        dtm.startDeco();
        DiveSegment[] data = dtm.getDiveSegmentData();
        // Row 1 is the ascent to the first stop and must be deeper than 3 m; the rows of type 4
        // after it are the stops.
        assertEquals(3, data[1].type);
        assertTrue(data[1].depth > 3);
        double lastDepth = data[1].depth;
        int i = 2;
        for (; data[i].type == 4; i++) {
            assertTrue(data[i].depth <= lastDepth);
            Mix best = Mix.getBestDecoMix(Tools.meter2ata(data[i].depth));
            // Each stop uses the best deco mix for its pressure, or keeps the previous row's mix
            // when no deco mix fits.
            assertSame(best == null ? data[i - 1].mix : best, data[i].mix);
            lastDepth = data[i].depth;
        }
        assertEquals(3, lastDepth, 0);
        assertEquals(5, data[i].type);
        assertEquals(0, data[i].depth, 0);
        assertSame(Mix.getMix("O2"), data[i - 1].mix);
        assertTrue(Dialogs.seen.isEmpty());
    }

    @Test
    public void anAscentPastTheCeilingShowsTheOvershootAndInsertsStops() {
        DiveTableModel dtm = plan("25", "40");
        // The second row asks for 6 m until minute 60, right after 25 minutes at 40 m, which is
        // above the ceiling that bottom leaves.
        dtm.setValueAt("60", 1, 0);
        dtm.setValueAt("6", 1, 2);
        dtm.startDeco();
        // remove(0) takes the message out of the list, so later tests start with it empty.
        assertTrue(Dialogs.seen.toString(), Dialogs.seen.remove(0).startsWith("Error: Overshoot"));
        DiveSegment[] data = dtm.getDiveSegmentData();
        assertEquals(3, data[1].type);
        assertEquals(4, data[2].type);
        int i = 2;
        while (data[i].type == 4) {
            i++;
        }
        // The rest of the row stays at its depth.
        assertEquals(6, data[i].depth, 0);
        assertEquals(60, data[i].runtime, 0);
        assertTrue(data[i].warnings.startsWith("*Overshoot"));
        // Its time at 6 m is loaded: the next stop is no longer at 6 m.
        assertTrue(data[i + 1].depth < 6);
    }

    @Test
    public void anOvershootWhoseStopNeverClearsEndsThePlanThere() {
        // With Nx70 kept out of deco, the stop at 9 m keeps Hypo, and the expected message reports
        // that this stop never clears.
        new Mix("Hypo", 0.05, 0, 0.95, false);
        Mix.getMix("Nx70").setUseForDeco(false);
        try {
            DiveTableModel dtm = plan("18", "18");
            // Column 5 takes the mix name.
            dtm.setValueAt("Hypo", 0, 5);
            dtm.setValueAt("50", 1, 0);
            dtm.setValueAt("3", 1, 2);
            dtm.startDeco();
            assertTrue(Dialogs.seen.toString(), Dialogs.seen.contains("Error: Impossible decompression: the stop never clears with Hypo - 9.0m"));
            // The ascent to the first stop, then the 3 m row.
            assertEquals(3, dtm.getDiveSegmentData()[1].type);
            assertEquals(3, dtm.getDiveSegmentData()[2].depth, 0);
        } finally {
            Mix.getMix("Nx70").setUseForDeco(true);
            Dialogs.seen.clear();
        }
    }

    @Test
    public void constantDepthFollowsHaldane() {
        ZHL16B_GF model = new ZHL16B_GF();
        // Compartment 0 starts at its surface load; reading it here means the expected value needs
        // no constant.
        double p0 = model.getPN2Load()[0];
        // 5 minutes is one half-time of the first compartment: half way to the inspired pressure.
        model.gasLoadingConstantDepth(4, 5, air);
        // Inspired N2 at 4 ata is (4 - H2O) x 0.79, and one half-time moves the load half of the
        // gap from p0 toward it.
        assertEquals(p0 + ((4 - DiverConfig.H2OPressure) * 0.79 - p0) / 2, model.getPN2Load()[0], 1e-9);
        assertEquals(0, model.getPHeLoad()[0], 0);
    }

    @Test
    public void travelFollowsSchreiner() {
        ZHL16B_GF model = new ZHL16B_GF();
        double p0 = model.getPN2Load()[15];
        // 1 to 4 ata at 2 ata/min: 1.5 minutes.
        model.gasLoadingAscentDescent(1, 4, 2, air);
        // Compartment 15 has a 635 minute half-time. pi is the inspired N2 at the start pressure,
        // and r is the rate of change of N2, 2 ata/min x 0.79.
        double k = Math.log(2) / 635;
        double pi = (1 - DiverConfig.H2OPressure) * 0.79;
        double r = 2 * 0.79;
        assertEquals(pi + r * (1.5 - 1 / k) - (pi - p0 - r / k) * Math.exp(-k * 1.5), model.getPN2Load()[15], 1e-12);
    }

    @Test
    public void aTravelOfThePlanIsLoadedForItsTimeAtItsRate() {
        DiveSegment[] data = new DiveSegment[3];
        for (int i = 0; i < data.length; i++) {
            data[i] = new DiveSegment();
        }
        data[0].runtime = data[0].time = 1.5;
        data[0].depth = 30;
        data[0].rate = 20;
        data[0].type = 1;
        data[0].mix = air;
        data[0].circuit = DiveSegment.Circuit.OC;
        ZHL16B_GF model = new ZHL16B_GF();
        // 30 m at 20 m/min is a 1.5 minute descent from 1 to 4 ata at 2 ata/min, so the loads must
        // match the direct Schreiner call below.
        DecoDriver.computeMinimalDeco(data, model, new DecoInfo(model));
        ZHL16B_GF expected = new ZHL16B_GF();
        expected.gasLoadingAscentDescent(1, 4, 2, air);
        for (int i = 0; i < 16; i++) {
            assertEquals(expected.getPN2Load()[i], model.getPN2Load()[i], 1e-9);
        }
    }

    @Test
    public void theGradientFactorGoesFromLowAtTheFirstStopToHighAtTheSurface() {
        ZHL16B_GF model = new ZHL16B_GF();
        double p = model.getPN2Load()[15];
        model.setFirstStop(12);
        model.updateGF(6);
        // The slowest compartment leads at surface saturation; GF half way from 0.30 to 0.85.
        double gf = 0.575;
        // The ceiling uses a = 0.2327 and b = 0.9653: (p - a*gf) / (gf/b + 1 - gf). At 6 m, with
        // the first stop at 12 m, gf is 0.30 + 0.55/2 = 0.575.
        assertEquals((p - 0.2327 * gf) / (gf / 0.9653 + 1 - gf), model.getCeilingPressure(), 1e-9);
        model.updateGF(0);
        assertEquals((p - 0.2327 * 0.85) / (0.85 / 0.9653 + 0.15), model.getCeilingPressure(), 1e-9);
        // After the reset, the ceiling uses the low factor 0.3 again.
        model.resetSpecificParameters();
        assertEquals((p - 0.2327 * 0.3) / (0.3 / 0.9653 + 0.7), model.getCeilingPressure(), 1e-9);
    }

    @Test
    public void aStopThatNeverClearsTakesForever() {
        ZHL16B_GF model = new ZHL16B_GF();
        // With the factor for depth 0 set, decoStopTime at 1.3 ata answers Integer.MAX_VALUE when
        // the stop never clears.
        model.updateGF(0);
        // Saturated at 3 m on 5% O2, the ceiling stays deeper than the surface.
        assertEquals(Integer.MAX_VALUE, model.decoStopTime(1, 1.3, Mix.temporaryMix(0.05, 0, 0.95), DiveSegment.Circuit.OC), 0);
        // On air it clears after the first minute.
        assertEquals(1, model.decoStopTime(1, 1.3, air, DiveSegment.Circuit.OC), 0);
    }
}
