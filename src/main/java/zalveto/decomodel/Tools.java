package zalveto.decomodel;

import zalveto.dive.DiverConfig;

/**
 * Unit conversions: 10 m of sea water weigh 1 ata, on top of the atmospheric pressure. The meter
 * and msw pairs are the same conversion.
 */
public class Tools {

    public static double meter2ata(double depth) {
        return depth / 10 + DiverConfig.atmosphericPressure;
    }

    public static double msw2ata(double depth) {
        return meter2ata(depth);
    }

    public static double ata2meter(double pressure) {
        return (pressure - DiverConfig.atmosphericPressure) * 10;
    }

    public static double ata2msw(double pressure) {
        return ata2meter(pressure);
    }
}
