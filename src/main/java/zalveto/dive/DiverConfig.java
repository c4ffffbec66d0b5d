/*
 * Keeps the planner's settings (rates, gas consumption, deco steps, pO2 limits, CCR setpoints,
 * gradient factors) as public static fields with built-in defaults. The static block runs on first
 * use of the class and either loads diver.conf or writes it with the defaults. load and save find
 * the settings by reflection, so each public static field is a key named after the field, and
 * adding a public field adds a key.
 */
package zalveto.dive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Properties;

import javax.swing.JOptionPane;

public class DiverConfig
{
    public static double atmosphericPressure=1;
    public static double H2OPressure=0.0567;
    
    public static double descentRate=20;
    public static double ascentRate=10;
    public static double ascentDecoRate=6;
    
    public static double gasConso=17;
    public static double gasDecoConso=15;
    
    public static double decoStopStep=3;
    public static double lastDecoStop=3;
    public static double decoTimeStep=1;
    
    public static double decoPO2Max=1.6;
    public static double bottomPO2Max=1.4;
    
    public static double supportedPlanePressure=0.55;
    
    public static double CCRSetPointDeco=1.4;	// Setpoint in deco phase
    public static double CCRSetPointHigh=1.3;	// High setpoint in bottom phase
    public static double CCRSetPointLow=0.7;   // Low setpoint at the surface
    public static double CCRConso=1.5;
        
    public static String decoModel="ZHL16B_GF";
    public static double ZHL16B_GF_lo=0.30;
    public static double ZHL16B_GF_hi=0.85;
    
    private static final String FILE_NAME = "diver.conf";
    /**
     * Read once at class load from the system property named USER_DIR; the config file path is
     * this directory plus FILE_NAME.
     */
    private static final String USER_DIR = System.getProperty("USER_DIR");
    
    static {
        if(new File(DiverConfig.USER_DIR + File.separator + FILE_NAME).exists()) {
            load();
        } else {
            save();
        }
    }
    
    public static void load() {
        Properties prop = new Properties();
        boolean corruptionMessageAlreadySent=false;
        try{
            // If reading fails the properties stay empty, so every field counts as missing below
            // and keeps its current value.
            FileInputStream fis= new FileInputStream(USER_DIR + File.separator + FILE_NAME);
            prop.load(fis);
            fis.close();
        } catch (IOException ex) {
            System.err.println("Error while reading "+USER_DIR+File.separator+FILE_NAME+" : "+ex);
            ex.printStackTrace();   
        }
        // getDeclaredFields also returns the private constants, which the public check skips.
        Field[] fields=DiverConfig.class.getDeclaredFields();
        for(Field f: fields) {
            if(Modifier.isPublic(f.getModifiers())) {
                if(prop.getProperty(f.getName())==null) {
                    // A missing key leaves the field as it is; the dialog appears at most once per
                    // load however many keys are missing.
                    if(!corruptionMessageAlreadySent) {
                        JOptionPane.showMessageDialog(null, 
                                        "Your 'diver.conf' file seems to be corrupted... You should either delete or correct it.", 
                                        "Wrong config version !", JOptionPane.ERROR_MESSAGE);
                        corruptionMessageAlreadySent=true;                                        
                    }
                } else {
                    // Every public field is double except decoModel, which takes the raw string; a
                    // value that does not parse as double is reported to stderr and the field
                    // keeps its value.
                    if("double".equals(f.getType().getName())) {
                        try {
                            f.set(null,Double.parseDouble(prop.getProperty(f.getName())));
                        }catch(Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try{
                            f.set(null,prop.getProperty(f.getName()));
                        }catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
    
    public static void save() {
        Properties prop=new Properties();
        Field[] fields=DiverConfig.class.getDeclaredFields();
        for(Field f: fields) {
            if(Modifier.isPublic(f.getModifiers())) {
                try{
                // Doubles are written with Double.toString, so 0.30 is stored as 0.3.
                if("double".equals(f.getType().getName()))
                    prop.put(f.getName(), Double.toString(f.getDouble(null)));
                else
                    prop.put(f.getName(),f.get(null).toString());
                }catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
        try{
            FileOutputStream fos= new FileOutputStream(USER_DIR + File.separator + FILE_NAME);
            // Overwrites any existing file; a failure is only printed, and the in-memory values
            // stay as they are.
            prop.store(fos, null);
            fos.close();
        } catch (IOException ex) {
            System.err.println("Error while writing "+USER_DIR+File.separator+FILE_NAME+" : "+ex);
            ex.printStackTrace();   
        }
    }
}
