package zalveto.decomodel;

/**
 * Central nervous system oxygen toxicity, as the fraction of the NOAA single-exposure limit used.
 */
public class CNS {

    private static final double[] PO2 = {0.5, 0.6, 0.7, 0.8, 0.9, 1.0, 1.1, 1.2, 1.3, 1.4, 1.5, 1.6};
    private static final double[] LIMIT = {Double.POSITIVE_INFINITY, 720, 570, 450, 360, 300, 240, 210, 180, 150, 120, 45};
    private static final int STEPS = 100;

    /**
     * Fraction of the limit used per minute, joined linearly between the table's pO2; the last
     * interval goes on above 1.6.
     */
    private static double rate(double pO2) {
        if (pO2 <= PO2[0]) {
            return 0;
        }
        int i = 1;
        while (i < PO2.length - 1 && pO2 > PO2[i]) {
            i++;
        }
        double r0 = 1 / LIMIT[i - 1];
        double r1 = 1 / LIMIT[i];
        return r0 + (r1 - r0) * (pO2 - PO2[i - 1]) / (PO2[i] - PO2[i - 1]);
    }

    public static double CNScte(double minutes, double pO2) {
        return minutes * rate(pO2);
    }

    /**
     * The pO2 goes linearly from pO2start to pO2end; summed over short steps at their middle pO2.
     */
    public static double CNSvar(double minutes, double pO2start, double pO2end) {
        double cns = 0;
        for (int i = 0; i < STEPS; i++) {
            cns += CNScte(minutes / STEPS, pO2start + (pO2end - pO2start) * (i + 0.5) / STEPS);
        }
        return cns;
    }
}
