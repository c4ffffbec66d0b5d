package zalveto.hardware;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

import zalveto.dive.DiverConfig;

public class Mix {

    private String name;
    private double fO2, fN2, fHe;
    private boolean useForDeco = false;
    private static final String EXT = ".mix";
    private static final String USERDIR = System.getProperty("USER_DIR"); 
    /**
     * Must be initialised before the static block below, which looks up and adds to this list.
     */
    private static final List<Mix> mixList = loadAll();
    private static ResourceBundle bundle = ResourceBundle.getBundle("zalveto/resources/ODP");

    static {
        //Make sure the default mixes exist
        if (!mixList.contains(getMix("Air"))) {
            new Mix("Air", 0.21, 0, 0.79, false);
        }
        if (!mixList.contains(getMix("Nx40"))) {
            new Mix("Nx40", 0.40, 0, 0.60, false);
        }
        if (!mixList.contains(getMix("Nx32"))) {
            new Mix("Nx32", 0.32, 0, 0.68, false);
        }
        if (!mixList.contains(getMix("Nx70"))) {
            new Mix("Nx70", 0.70, 0, 0.30, true);
        }
        if (!mixList.contains(getMix("O2"))) {
            new Mix("O2", 1, 0, 0, true);
        }
        if (!mixList.contains(getMix("Tx20/30"))) {
            new Mix("Tx20/30", 0.20, 0.30, 0.50, false);
        }
    }

    /**
     * Used by temporaryMix and loadAll; the instance is not added to the mix list.
     */
    private Mix() {
    }

    /**
     *
     * Mix constructor
     *
     * @param name String
     * @param fO2 double
     * @param fHe double
     * @param fN2 double
     * @param useForDeco boolean
     */
    public Mix(String name, double fO2, double fHe, double fN2, boolean useForDeco) {
        // Compared with a small tolerance: fractions like 0.18 + 0.47 + 0.35 miss 1 in doubles.
        if (Math.abs(fO2 + fHe + fN2 - 1) > 1e-9) {
            JOptionPane.showMessageDialog(null, "You tried to make an invalid mix (sum(Fi)!=1)!!!", bundle.getString("Error"),JOptionPane.ERROR_MESSAGE);
            // A rejected mix returns with only a dialog: the object still exists, with a null name
            // and zero fractions, unlisted and unsaved.
            return;
        } else if (fO2 <= 0 || fHe < 0 || fN2 < 0) {
            JOptionPane.showMessageDialog(null, "You tried to make an invalid mix (Fi<0 or FO2<=0)!!!",bundle.getString("Error"),JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (name == null || "".equals(name)) {
            // An unnamed mix is named from its fractions, for example "0.32/0.0/0.68".
            name = fO2 + "/" + fHe + "/" + fN2;
        }
        this.name = name;
        this.fO2 = fO2;
        this.fN2 = fN2;
        this.fHe = fHe;
        this.useForDeco = useForDeco;
        // Null only while mixList itself is being initialised.
        if (mixList != null) {
            mixList.add(this);
        }
        save();
    }

    /**
     * This method return a mix that is never add to gaz stock of user. Used
     * for instant mixes.
     *
     * @param fO2 double
     * @param fHe double
     * @param fN2 double
     */
    public static Mix temporaryMix(double fO2, double fHe, double fN2) {
        Mix m = new Mix();
        m.fHe = fHe;
        m.fN2 = fN2;
        m.fO2 = fO2;
        return m;
    }

    public static Mix[] getMixes(boolean ordered) {
        Mix[] aux = mixList.toArray(new Mix[mixList.size()]);
        if (ordered) {
            Arrays.sort(aux, new Comparator<Mix>() {

                Double o21;
                Double o22;

                public int compare(Mix o1, Mix o2) {
                    //Put Air at the main top position
                    Mix air = Mix.getMix(0.21, 0.0, 0.79);
                    // Air is matched by value; if no air is listed, getMix returns null, equals
                    // never matches, and no mix is moved to the top.
                    if (o1.equals(air)) {
                        return -1;
                    } else if (o2.equals(air)) {
                        return 1;
                    }
                    //By FO2
                    o21 = o1.getFO2();
                    o22 = o2.getFO2();
                    if (!o21.equals(o22)) {
                        // Arguments reversed for descending order: richest oxygen first, then
                        // richest helium.
                        return (o22.compareTo(o21));
                    }
                    //By FHE
                    o21 = o1.getFHe();
                    o22 = o2.getFHe();
                    return (o22.compareTo(o21));
                }
            });
        }
        return aux;
    }

    public static Mix getMix(String name) {
        if (name == null || name.length() == 0) {
            return null;
        }
        for (Mix m : mixList) {
            if (m.getName().equalsIgnoreCase(name)) {
                return m;
            }
        }
        return null;
    }

    /**
     * ATTENTION MUST BE USED JUST FOR RETRIEVE GAS AND NEVER FOR nEW MIX
     *
     * @param fO2 double
     * @param fHe double
     * @param fN2 double
     * @return Mix
     */
    public static Mix getMix(double fO2, double fHe, double fN2) {
        for (Mix m : mixList) {
            // Exact double match; fractions parsed from text must equal the stored values bit for
            // bit.
            if (m.fO2 == fO2 && m.fHe == fHe && m.fN2 == fN2) {
                return m;
            }
        }
        return null;
    }

    public static int getNumMix(String name) {
        // Position counts from 1; -1 means not found.
        int n = 1;
        for (Mix m : mixList) {
            if (m.getName().equalsIgnoreCase(name)) {
                return n;
            }
            n++;
        }
        return -1;
    }

    /**
     * Must be use for selected the mix for a decompression at a given depth
     *
     * @param ambiantPressure double
     */
    public static Mix getBestDecoMix(double ambiantPressure) {
        Mix bestMix = null;

        // Find a first correct Mix
        if (mixList.isEmpty()) {
            return null;
        }
        for (Mix m : mixList) {
            // First mix usable for deco whose pO2 at this pressure stays within the deco limit.
            if (m.useForDeco && m.fO2 * ambiantPressure <= DiverConfig.decoPO2Max && bestMix == null) {
                bestMix = m;
                break;
            }
        }
        if (bestMix == null) {
            return null;
        }
        // Find the best with this depth
        for (Mix m : mixList) {
            // Among eligible mixes the one with the highest FO2 wins; on ties the earliest in the
            // list stays.
            if (m.useForDeco && m.fO2 * ambiantPressure <= DiverConfig.decoPO2Max && m.fO2 > bestMix.fO2) {
                bestMix = m;
            }
        }
        return bestMix;
    }

    /**
     * Getter methods
     *
     * @return double
     */
    public double getFO2() {
        return fO2;
    }

    public double getFHe() {
        return fHe;
    }

    public double getFN2() {
        return fN2;
    }

    public String getName() {
        return name;
    }

    public boolean isUseForDeco() {
        return useForDeco;
    }

    public void setUseForDeco(boolean useForDeco) {
        this.useForDeco = useForDeco;
        save();
    }

    public void delete() {
        String fname = name;
        // The file name is built by the same replacements as in save, so the same file is found.
        fname = fname.replace('/', '_');
        fname = fname.replace('\\', '_');
        fname = fname.replace('.', '_');
        fname = fname.replace(' ', '_');
        if (!new File(USERDIR + File.separator + fname + EXT).delete()) {
            System.err.println("Unable to delete " + fname + EXT);
        }
        mixList.remove(this);
    }

    public void rename(String val) {
        // Removes the old file and drops the mix from the list, then saves and lists it under the
        // new name.
        delete();
        name = val;
        save();
        mixList.add(this);
    }

    private void save() {
        String fname = name;
        Properties prop = new Properties();
        prop.put("name", name);
        prop.put("fO2", Double.toString(fO2));
        prop.put("fN2", Double.toString(fN2));
        prop.put("fHe", Double.toString(fHe));
        prop.put("useForDeco", Boolean.toString(useForDeco));

        fname = fname.replace('/', '_');
        fname = fname.replace('\\', '_');
        fname = fname.replace('.', '_');
        fname = fname.replace(' ', '_');

        try {
            FileOutputStream fos = new FileOutputStream(USERDIR + File.separator + fname + EXT);
            prop.store(fos, null);
            fos.close();
        } catch (IOException ex) {
            System.err.println("Error while writing " + fname + EXT + " : " + ex);
            ex.printStackTrace();
        }
    }

    private void load(String filename) {

        Properties prop = new Properties();

        try {
            FileInputStream fis = new FileInputStream(USERDIR + File.separator + filename);
            prop.load(fis);
            fis.close();
        } catch (IOException ex) {
            System.err.println("Error while reading " + filename + " : " + ex);
        }
        name = prop.getProperty("name");
        // A missing fraction makes parseDouble throw, and loadAll leaves the file out.
        fO2 = Double.parseDouble(prop.getProperty("fO2"));
        fN2 = Double.parseDouble(prop.getProperty("fN2"));
        fHe = Double.parseDouble(prop.getProperty("fHe"));
        useForDeco = Boolean.parseBoolean(prop.getProperty("useForDeco"));
    }

    private static List<Mix> loadAll() {
        List<Mix> aux = new ArrayList<Mix>();
        //get mix file list
        String fileNames[] = (new File(USERDIR)).list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(EXT);
            }
        });
        // list returns null if the directory cannot be read, which makes this loop throw.
        for (String fileName : fileNames) {
            Mix m = new Mix();
            // A file that cannot be read, or misses the name or a fraction, is left out.
            try {
                m.load(fileName);
            } catch (RuntimeException ex) {
                System.err.println("Error while reading " + fileName + " : " + ex);
                continue;
            }
            if (m.name != null) {
                aux.add(m);
            }
        }
        return aux;
    }

    /**
     * Return the gas fractions as "fO2,fHe,fN2"
     *
     * @return String
     */
    public String getGases() {
        return fO2 + "," + fHe + "," + fN2;
    }

    public String toString() {
        if (name == null) {
            // Percentages are truncated, not rounded.
            return "TempMix " + (int) (fO2 * 100) + "/" + (int) (fHe * 100) + "/" + (int) (fN2 * 100);
        } else {
            return this.getName();
        }
    }

    /**
     * Equality compares fractions only, not name or deco flag; hashCode is not overridden.
     */
    public boolean equals(Object o) {
        return (o != null && o instanceof Mix
                && ((Mix) o).getFO2() == fO2
                && ((Mix) o).getFN2() == fN2
                && ((Mix) o).getFHe() == fHe);
    }
}
