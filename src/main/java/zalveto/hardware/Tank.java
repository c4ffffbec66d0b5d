/*
 * Holds a tank's volume, pressure and mix. toString and the String constructor share the
 * "volume@pressure@fO2,fHe,fN2" format that HardwareConfig stores.
 */
package zalveto.hardware;

public class Tank {

  private int volume, pressure;
  private Mix mix;

  public Tank(Mix mix, int vol, int press) {
    this.volume = vol;
    this.pressure = press;
    this.mix = mix;
  }

  /**
   * Turns a fraction string into a whole percent, e.g. "0.32" gives 32.
   */
  private static int p2i(String percent) {
    return (int) Math.round(Double.valueOf(percent) * 100);
  }

  // Deserialization constructor
  protected Tank(String val) {
    String[] tab = val.split("@");
    this.volume = Integer.valueOf(tab[0]);
    this.pressure = Integer.valueOf(tab[1]);
    String[] tabmix = tab[2].split(",");
    this.mix = Mix.getMix(Double.valueOf(tabmix[0]), Double.valueOf(tabmix[1]), Double.valueOf(tabmix[2]));
    // Fractions matching no listed mix create, list and save one named, for example,
    // "User_32/0/68".
    if (mix == null) {
      this.mix = new Mix("User_" + p2i(tabmix[0]) + "/" + p2i(tabmix[1]) + "/" + p2i(tabmix[2]),
              Double.valueOf(tabmix[0]),
              Double.valueOf(tabmix[1]),
              Double.valueOf(tabmix[2]),
              false);
    }
  }

  public int getPressure() {
    return pressure;
  }

  public int getVolume() {
    return volume;
  }

  public Mix getMix() {
    return mix;
  }

  public String toString() {
    return volume + "@" + pressure + "@" + mix.getGases();
  }

}
