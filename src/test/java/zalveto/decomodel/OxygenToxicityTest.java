package zalveto.decomodel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OxygenToxicityTest {

    @Test
    public void cnsIsTheFractionOfTheNoaaLimit() {
        assertEquals(0, CNS.CNScte(100, 0.5), 0);
        assertEquals(60. / 180, CNS.CNScte(60, 1.3), 1e-12);
        // Half way between 1.2 (210 min) and 1.3 (180 min).
        assertEquals(60 * (1. / 210 + 1. / 180) / 2, CNS.CNScte(60, 1.25), 1e-12);
        // 1.2 to 1.4 in 10 minutes: the mean of the rate over the two intervals.
        double expected = 10 * ((1. / 210 + 1. / 180) / 2 + (1. / 180 + 1. / 150) / 2) / 2;
        assertEquals(expected, CNS.CNSvar(10, 1.2, 1.4), 1e-9);
    }

    @Test
    public void otuFollowsItsFormulaAndItsIntegral() {
        assertEquals(30, OTU.OTUcte(30, 1.0), 1e-12);
        assertEquals(0, OTU.OTUcte(30, 0.4), 0);
        assertEquals(10 / 1.83, OTU.OTUvar(10, 0.5, 1.0), 1e-12);
        assertEquals(10 / 1.83, OTU.OTUvar(10, 1.0, 0.5), 1e-12);
        // Only the part above 0.5 counts: 0 to 1 ata is 0.5 to 1 in half the time.
        assertEquals(5 / 1.83, OTU.OTUvar(10, 0, 1.0), 1e-12);
    }
}
