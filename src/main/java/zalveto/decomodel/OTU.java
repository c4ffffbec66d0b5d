package zalveto.decomodel;

/**
 * Oxygen tolerance units: one minute at a pO2 of 1 ata is 1 OTU, nothing at or below 0.5 ata.
 */
public class OTU {

    private static final double EXPONENT = 0.83;

    public static double OTUcte(double minutes, double pO2) {
        if (pO2 <= 0.5) {
            return 0;
        }
        return minutes * Math.pow((pO2 - 0.5) / 0.5, EXPONENT);
    }

    /**
     * Integral of OTUcte while the pO2 goes linearly from pO2start to pO2end.
     */
    public static double OTUvar(double minutes, double pO2start, double pO2end) {
        if (pO2start == pO2end) {
            return OTUcte(minutes, pO2start);
        }
        double xStart = Math.max(0, (pO2start - 0.5) / 0.5);
        double xEnd = Math.max(0, (pO2end - 0.5) / 0.5);
        return minutes / (pO2end - pO2start) * 0.5 / (EXPONENT + 1)
                * (Math.pow(xEnd, EXPONENT + 1) - Math.pow(xStart, EXPONENT + 1));
    }
}
