/*
 * Keeps named tank configurations, each with bottom, travel and deco tank lists, stored as
 * properties files ending in ".config" in the directory named by the USER_DIR system property. The
 * static list is filled once, at class initialisation, by loadAll reading every such file. A new
 * config made afterwards is listed and written at once. addItem and removeItem rewrite the file
 * after each change, so the file always follows the lists.
 */
package zalveto.hardware;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

public final class HardwareConfig {

    private static final String extension = ".config";
    private static final String user_dir = System.getProperty("USER_DIR");
    /**
     * The list is still null while loadAll runs, so configs built during loading skip the
     * constructor's registration and save.
     */
    private static List<HardwareConfig> configList = loadAll();
    private String name = "";
    private List<Tank> bottomTankList = new ArrayList<Tank>();
    private List<Tank> travelTankList = new ArrayList<Tank>();
    private List<Tank> decoTankList = new ArrayList<Tank>();

    //Have to be effective immediatly
    public HardwareConfig(String name) {
        this.name = name;
        // configList is null only during class initialisation; a config built by load at that time
        // is returned to loadAll instead.
        if (configList != null) {
            boolean contains = false;
            // Matching is exact and case-sensitive, so "Twin" and "twin" count as two configs.
            for (HardwareConfig cfg : configList) {
                if (cfg.getName().equals(name)) {
                    contains = true;
                }
            }
            // A second config with an existing name is neither listed nor written, so the listed
            // one's file keeps its tanks.
            if (!contains) {
                configList.add(this);
                save(user_dir + File.separator + name + extension);
            }
        }
    }

    private HardwareConfig() {
    }

    public String getName() {
        return name;
    }

    /**
     * The live lists are returned, so changes made through them reach the file only on the next
     * addItem, removeItem or save.
     */
    public List<Tank> getBottomTankList() {
        return bottomTankList;
    }

    public List<Tank> getTravelTankList() {
        return travelTankList;
    }

    public List<Tank> getDecoTankList() {
        return decoTankList;
    }

    /**
     * Type 0 is bottom, 1 travel and 2 deco. Any other value adds nothing but still rewrites the
     * file.
     */
    public void addItem(Tank tank, int type) {

        switch (type) {
            case 0:
                bottomTankList.add(tank);
                break;
            case 1:
                travelTankList.add(tank);
                break;
            case 2:
                decoTankList.add(tank);
                break;
        }
        save(user_dir + File.separator + name + extension);
    }

    /**
     * Tank does not override equals, so only this exact instance is removed, from whichever lists
     * hold it.
     */
    public void removeItem(Tank t) {
        if (bottomTankList.contains(t)) {
            bottomTankList.remove(t);
        }
        if (travelTankList.contains(t)) {
            travelTankList.remove(t);
        }
        if (decoTankList.contains(t)) {
            decoTankList.remove(t);
        }
        save(user_dir + File.separator + name + extension);
    }

    /**
     * Keys are numbered from 1 within each list. For example, two bottom tanks and one deco tank
     * give BottomTank_1, BottomTank_2 and DecoTank_1, each holding Tank.toString's
     * "volume@pressure@fO2,fHe,fN2".
     */
    public void save(String fname) {
        Properties prop = new Properties();
        int i = 1;
        for (Tank tank : bottomTankList) {
            prop.put("BottomTank_" + i, tank.toString());
            i++;
        }
        i = 1;
        for (Tank tank : travelTankList) {
            prop.put("TravelTank_" + i, tank.toString());
            i++;
        }
        i = 1;
        for (Tank tank : decoTankList) {
            prop.put("DecoTank_" + i, tank.toString());
            i++;
        }

        // A write failure is only logged, and the in-memory lists stay as they are.
        try {
            FileOutputStream fos = new FileOutputStream(fname);
            prop.store(fos, fname);
            fos.close();
        } catch (IOException ex) {
            System.err.println("Error while writing " + fname + ": " + ex);
        }
    }

    public static HardwareConfig load(String fname) {
        Properties prop = new Properties();
        try {
            // A file that cannot be read returns null, and loadAll leaves it out.
            FileInputStream fis = new FileInputStream(fname);
            prop.load(fis);
            fis.close();
        } catch (Exception ex) {
            System.err.println("Error while loading " + fname + ": " + ex);
            return null;
        }
        String name = new File(fname).getName();
        // The name is the file name up to its last dot, so "Twin12.config" gives "Twin12".
        name = name.substring(0, name.lastIndexOf('.'));
        HardwareConfig config = new HardwareConfig(name);
        // Properties keys come back in hash order, so tanks may be added in a different order than
        // their key numbers.
        for (Enumeration keyEnum = prop.keys(); keyEnum.hasMoreElements();) {
            String key = (String) keyEnum.nextElement();
            String tank = (String) prop.get(key);

            if (key.startsWith("BottomTank_")) {
                // Each addItem rewrites the file, so loading a config writes it back once per
                // tank. A malformed value throws from the Tank parser.
                config.addItem(new Tank(tank), 0);
            }
            if (key.startsWith("TravelTank_")) {
                config.addItem(new Tank(tank), 1);
            }
            if (key.startsWith("DecoTank_")) {
                config.addItem(new Tank(tank), 2);
            }
        }
        return config;
    }

    /**
     * Returns a snapshot array; later additions to the list do not appear in it.
     */
    public static HardwareConfig[] getHardwareConfigList() {
        return configList.toArray(new HardwareConfig[configList.size()]);
    }

    /**
     * Returns the first config with exactly this name, or null.
     */
    public static HardwareConfig get(String name) {
        HardwareConfig aux = null;
        for (HardwareConfig cfg : configList) {
            if (cfg.name.equals(name)) {
                aux = cfg;
                break;
            }
        }
        return aux;
    }

    /*
     * This method return the volume contained in all tank IF this tank contain Mix/Gaz = mixName
     */
    public int getVolume(String mixName) {
        // Each matching tank adds volume × pressure. For example, two 12 L tanks at 200 b of "Air"
        // give 4800.
        int volume = 0;
        for (Tank tank : bottomTankList) {
            if (tank.getMix().getName().equals(mixName)) {
                volume += (tank.getVolume() * tank.getPressure());
            }
        }

        for (Tank tank : travelTankList) {
            if (tank.getMix().getName().equals(mixName)) {
                volume += (tank.getVolume() * tank.getPressure());
            }
        }

        for (Tank tank : decoTankList) {
            if (tank.getMix().getName().equals(mixName)) {
                volume += (tank.getVolume() * tank.getPressure());
            }
        }
        return volume;
    }

    private static List<HardwareConfig> loadAll() {
        ArrayList<HardwareConfig> aux = new ArrayList<HardwareConfig>();
        String[] fileNames = (new File(user_dir)).list(new FilenameFilter() {

            public boolean accept(File dir, String name) {
                return name.endsWith(extension);
            }
        });
        for (int i = 0; i < fileNames.length; i++) {
            // A file that cannot be read, or holds a tank that cannot be parsed, is left out.
            try {
                HardwareConfig config = load(user_dir + File.separator + fileNames[i]);
                if (config != null) {
                    aux.add(config);
                }
            } catch (RuntimeException ex) {
                System.err.println("Error while loading " + fileNames[i] + ": " + ex);
            }
        }
        // When no config loads, Config0 is made with one 15 L, 230 b tank of the 0.21/0/0.79 mix.
        // Its constructor does not register it, but addItem writes Config0.config.
        if (aux.isEmpty()) {
            HardwareConfig hc = new HardwareConfig("Config0");
            hc.addItem(new Tank(Mix.getMix(0.21, 0, 0.79), 15, 230), 0);
            aux.add(hc);
        }
        return aux;
    }

    @Override
    public String toString() {
        // Bottom, then travel, then deco tanks, each as "15L 230b Air " with a trailing space.
        String aux = "";
        for (Tank tank : bottomTankList) {
            aux += tank.getVolume() + "L " + tank.getPressure() + "b " + tank.getMix().getName() + " ";
        }
        for (Tank tank : travelTankList) {
            aux += tank.getVolume() + "L " + tank.getPressure() + "b " + tank.getMix().getName() + " ";
        }
        for (Tank tank : decoTankList) {
            aux += tank.getVolume() + "L " + tank.getPressure() + "b " + tank.getMix().getName() + " ";
        }
        return aux;
    }

    public boolean isEmpty() {
        return bottomTankList.isEmpty() && decoTankList.isEmpty() && travelTankList.isEmpty();
    }
}
