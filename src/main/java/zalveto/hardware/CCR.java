/*
 * Describes a closed-circuit rebreather as a named diluent tank plus an oxygen tank, a scrubber
 * duration and three pO2 set points. getInstantMix derives the loop gas that holds a given pO2 at
 * a given ambient pressure.
 */
package zalveto.hardware;

public class CCR {

  private String name;
  private Tank diluentTank;
  private Tank oxygenTank;
  private int scrubberDuration;
  private double setPointSurface, setPointDeco, setPointBottom;

  public CCR(String name, Mix dil, int vDil, int pDil, int vOxy, int pOxy, int scrubberDuration, double setPointSurface, double setPointDeco, double setPointBottom) {
    this.diluentTank = new Tank(dil, vDil, pDil);
    // Reuses the listed mix whose fractions are exactly 1/0/0, or gets null if none matches.
    this.oxygenTank = new Tank(Mix.getMix(1.0, 0, 0), vOxy, pOxy);
    this.name = name;
    this.scrubberDuration = scrubberDuration;
    this.setPointBottom = setPointBottom;
    this.setPointDeco = setPointDeco;
    this.setPointSurface = setPointSurface;
  }

  public String getName() {
    return name;
  }

  public Mix getDiluent() {
    return this.diluentTank.getMix();
  }

  public String toString() {
    return this.name + ":" + this.diluentTank.getMix();
  }

  public static Mix getInstantMix(double pO2, double ambiantPressure, Mix diluent) {
    // B is the diluent fraction in the loop needed to keep pO2 at the set point:
    // B = (1 - pO2 / Pamb) / (1 - FO2Dil)

    double B = 0;
    // A pure-oxygen diluent, or a set point above ambient pressure, leaves B at 0, so the result
    // is pure oxygen.
    if (diluent.getFO2() != 1 && !(pO2 > ambiantPressure)) {
      B = (1 - (pO2 / ambiantPressure)) / (1 - diluent.getFO2());
    }

    // B exceeds 1 when pO2/Pamb is below the diluent FO2. For example, air with pO2 0.16 at 1.0
    // gives 0.84/0.79 ≈ 1.06, so B is clamped and the loop holds plain diluent.
    if (B > 1) {
      B = 1;
    }
    double fHe = B * diluent.getFHe();
    double fN2 = B * diluent.getFN2();
    double fO2 = 1 - (fHe + fN2);
    return Mix.temporaryMix(fO2, fHe, fN2);
  }
}
