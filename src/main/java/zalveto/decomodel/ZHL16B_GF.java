package zalveto.decomodel;

import zalveto.dive.DiveSegment;
import zalveto.dive.DiverConfig;
import zalveto.hardware.CCR;
import zalveto.hardware.Mix;

/**
 * Buhlmann ZH-L16B with gradient factors: 16 compartments loaded with N2 and He. Pressures are in
 * ata, times in minutes.
 */
public class ZHL16B_GF {

    private static final double[] N2_HALFTIME = {5.0, 8.0, 12.5, 18.5, 27.0, 38.3, 54.3, 77.0, 109.0, 146.0, 187.0, 239.0, 305.0, 390.0, 498.0, 635.0};
    private static final double[] N2_A = {1.1696, 1.0000, 0.8618, 0.7562, 0.6667, 0.5600, 0.4947, 0.4500, 0.4187, 0.3798, 0.3497, 0.3223, 0.2850, 0.2737, 0.2523, 0.2327};
    private static final double[] N2_B = {0.5578, 0.6514, 0.7222, 0.7825, 0.8126, 0.8434, 0.8693, 0.8910, 0.9092, 0.9222, 0.9319, 0.9403, 0.9477, 0.9544, 0.9602, 0.9653};
    private static final double[] HE_HALFTIME = {1.88, 3.02, 4.72, 6.99, 10.21, 14.48, 20.53, 29.11, 41.20, 55.19, 70.69, 90.34, 115.29, 147.42, 188.24, 240.03};
    private static final double[] HE_A = {1.6189, 1.3830, 1.1919, 1.0458, 0.9220, 0.8205, 0.7305, 0.6502, 0.5950, 0.5545, 0.5333, 0.5189, 0.5181, 0.5176, 0.5172, 0.5119};
    private static final double[] HE_B = {0.4770, 0.5747, 0.6527, 0.7223, 0.7582, 0.7957, 0.8279, 0.8553, 0.8757, 0.8903, 0.8997, 0.9073, 0.9122, 0.9171, 0.9217, 0.9267};

    private double[] pN2 = new double[16];
    private double[] pHe = new double[16];
    private double gfLo = DiverConfig.ZHL16B_GF_lo;
    private double gfHi = DiverConfig.ZHL16B_GF_hi;
    private double gf = gfLo;
    // Depth of the first stop in metres; 0 while no stop was set.
    private double firstStop = 0;
    // Pressure of the stop that the current stop must clear to.
    private double nextStopPressure = DiverConfig.atmosphericPressure;

    /** Compartments saturated at the surface on air. */
    public ZHL16B_GF() {
        for (int i = 0; i < 16; i++) {
            pN2[i] = (DiverConfig.atmosphericPressure - DiverConfig.H2OPressure) * 0.79;
            pHe[i] = 0;
        }
    }

    private static double inspired(double pressure, double fraction) {
        return (pressure - DiverConfig.H2OPressure) * fraction;
    }

    /** Haldane equation. */
    public void gasLoadingConstantDepth(double pressure, double minutes, Mix mix) {
        if (minutes <= 0) {
            return;
        }
        for (int i = 0; i < 16; i++) {
            pN2[i] += (inspired(pressure, mix.getFN2()) - pN2[i]) * (1 - Math.exp(-Math.log(2) / N2_HALFTIME[i] * minutes));
            pHe[i] += (inspired(pressure, mix.getFHe()) - pHe[i]) * (1 - Math.exp(-Math.log(2) / HE_HALFTIME[i] * minutes));
        }
    }

    /** Schreiner equation; rate in ata per minute. */
    public void gasLoadingAscentDescent(double startPressure, double endPressure, double rate, Mix mix) {
        CCRgasLoadingAscentDescent(startPressure, endPressure, rate, mix, mix);
    }

    /** Schreiner equation, the inspired fractions going from mixAtStart to mixAtEnd. */
    public void CCRgasLoadingAscentDescent(double startPressure, double endPressure, double rate, Mix mixAtStart, Mix mixAtEnd) {
        double minutes = Math.abs(endPressure - startPressure) / rate;
        if (minutes <= 0) {
            return;
        }
        pN2 = schreiner(pN2, N2_HALFTIME, inspired(startPressure, mixAtStart.getFN2()), inspired(endPressure, mixAtEnd.getFN2()), minutes);
        pHe = schreiner(pHe, HE_HALFTIME, inspired(startPressure, mixAtStart.getFHe()), inspired(endPressure, mixAtEnd.getFHe()), minutes);
    }

    private static double[] schreiner(double[] load, double[] halfTime, double pInspStart, double pInspEnd, double minutes) {
        double r = (pInspEnd - pInspStart) / minutes;
        double[] aux = new double[load.length];
        for (int i = 0; i < load.length; i++) {
            double k = Math.log(2) / halfTime[i];
            aux[i] = pInspStart + r * (minutes - 1 / k) - (pInspStart - load[i] - r / k) * Math.exp(-k * minutes);
        }
        return aux;
    }

    /** Highest tolerated ambient pressure over the compartments, under the current gradient factor. */
    public double getCeilingPressure() {
        double ceiling = 0;
        for (int i = 0; i < 16; i++) {
            double load = pN2[i] + pHe[i];
            double a = (N2_A[i] * pN2[i] + HE_A[i] * pHe[i]) / load;
            double b = (N2_B[i] * pN2[i] + HE_B[i] * pHe[i]) / load;
            ceiling = Math.max(ceiling, (load - a * gf) / (gf / b + 1 - gf));
        }
        return ceiling;
    }

    /**
     * Ascends a copy from pressure at rate until it meets its ceiling; returns that ceiling, never
     * below the surface.
     */
    public double getStartOfDecoZone(double pressure, double rate, Mix mix, DiveSegment.Circuit circuit) {
        ZHL16B_GF aux = cloneTo(null);
        double p = pressure;
        double ceiling = aux.getCeilingPressure();
        while (p > ceiling && p > DiverConfig.atmosphericPressure) {
            // One metre at a time, not past the ceiling nor the surface.
            double next = Math.max(Math.max(p - 0.1, ceiling), DiverConfig.atmosphericPressure);
            if (circuit == DiveSegment.Circuit.CCR) {
                aux.CCRgasLoadingAscentDescent(p, next, rate, CCR.getInstantMix(DiverConfig.CCRSetPointHigh, p, mix), CCR.getInstantMix(DiverConfig.CCRSetPointHigh, next, mix));
            } else {
                aux.gasLoadingAscentDescent(p, next, rate, mix);
            }
            p = next;
            ceiling = aux.getCeilingPressure();
        }
        return Math.max(ceiling, DiverConfig.atmosphericPressure);
    }

    public void setFirstStop(double depth) {
        firstStop = depth;
    }

    /** The gradient factor goes linearly from GF low at the first stop to GF high at the surface. */
    public void updateGF(double nextStopDepth) {
        nextStopPressure = Tools.meter2ata(nextStopDepth);
        if (firstStop > 0) {
            gf = gfHi - (gfHi - gfLo) * nextStopDepth / firstStop;
        }
    }

    /**
     * Minutes at the stop: rounding first, then steps of decoTimeStep, until the ceiling lets the
     * diver go to the next stop; Integer.MAX_VALUE when it never does.
     */
    public double decoStopTime(double rounding, double pressure, Mix mix, DiveSegment.Circuit circuit) {
        if (circuit == DiveSegment.Circuit.CCR) {
            mix = CCR.getInstantMix(DiverConfig.CCRSetPointDeco, pressure, mix);
        }
        return timeToClear(rounding, DiverConfig.decoTimeStep, pressure, mix, nextStopPressure);
    }

    private double timeToClear(double first, double step, double pressure, Mix mix, double target) {
        // The ceiling tends to the one of compartments saturated on mix: past target, it never
        // clears.
        ZHL16B_GF saturated = cloneTo(null);
        saturated.gasLoadingConstantDepth(pressure, Double.POSITIVE_INFINITY, mix);
        if (saturated.getCeilingPressure() > target) {
            return Integer.MAX_VALUE;
        }
        double time = first;
        gasLoadingConstantDepth(pressure, first, mix);
        while (getCeilingPressure() > target) {
            gasLoadingConstantDepth(pressure, step, mix);
            time += step;
        }
        return time;
    }

    public ZHL16B_GF cloneTo(ZHL16B_GF target) {
        if (target == null) {
            target = new ZHL16B_GF();
        }
        target.pN2 = pN2.clone();
        target.pHe = pHe.clone();
        target.gfLo = gfLo;
        target.gfHi = gfHi;
        target.gf = gf;
        target.firstStop = firstStop;
        target.nextStopPressure = nextStopPressure;
        return target;
    }

    /** Forgets the first stop and goes back to GF low; the loads stay. */
    public void resetSpecificParameters() {
        firstStop = 0;
        gf = gfLo;
    }

    public double[] getPN2Load() {
        return pN2;
    }

    public double[] getPHeLoad() {
        return pHe;
    }

    public String getName() {
        return "ZHL16B_GF";
    }

    public String decoInfos() {
        return "GF " + Math.round(gfLo * 100) + "/" + Math.round(gfHi * 100);
    }

    /** Minutes at the surface on air, under GF high, until the ceiling is no higher than planePressure. */
    public double getDoNotFlyTime(double planePressure) {
        ZHL16B_GF aux = cloneTo(null);
        aux.gf = gfHi;
        return aux.timeToClear(0, 1, DiverConfig.atmosphericPressure, Mix.temporaryMix(0.21, 0, 0.79), planePressure);
    }

    public boolean isValidGF(int depth) {
        return 0 < gfLo && gfLo <= gfHi && gfHi <= 1;
    }

    public void surfaceInterval(int minutes, Mix mix) {
        gasLoadingConstantDepth(DiverConfig.atmosphericPressure, minutes, mix);
    }
}
