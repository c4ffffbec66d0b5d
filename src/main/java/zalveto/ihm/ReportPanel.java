/*
 * Builds a read-only Swing summary of one or more planned dives, each given as a DiveTableModel.
 * After the form is built, initValues folds every model's deco info into worst-case figures: the
 * highest CNS, OTU, runtime, PO2 and PN2, the lowest PO2, and the largest volume seen for each gas
 * mix. Each figure is written into a value label, and a status label next to it gets an ok, error
 * or danger icon by fixed thresholds. Gas rows are appended to three column panels and checked
 * against the hardware configuration of the first model. The constructor must build the components
 * before filling them.
 */
package zalveto.ihm;

import java.awt.Component;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import zalveto.ZalveToApp;
import zalveto.dive.DiveTableModel;
import zalveto.hardware.HardwareConfig;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 *
 * @fr Cette fenêtre est un rapport de la plongée
 * @en This panel is a dive report
 */
public class ReportPanel extends JPanel {

    /**
     * Localised messages for the gas check rows, read through ResourceBundle rather than the
     * application ResourceMap that initComponents uses.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("zalveto/ihm/resources/ReportPanel");
    /**
     * Models to summarise, kept by reference and read once in initValues; the gas check takes its
     * hardware configuration from the element at index 0.
     */
    private List<DiveTableModel> DTMList;
    /**
     * Shared status icons: ICON_OK for within limits, ICON_ERROR for the middle band and
     * ICON_DANGER past the upper limit. They are loaded once per class from resources beside this
     * class.
     */
    private static final ImageIcon ICON_OK = new ImageIcon(ReportPanel.class.getResource("resources/tick.png"));
    private static final ImageIcon ICON_ERROR = new ImageIcon(ReportPanel.class.getResource("resources/error.png"));
    private static final ImageIcon ICON_DANGER = new ImageIcon(ReportPanel.class.getResource("resources/delete.png"));
    /**
     * Captions are jLabel1 to 5, 18, 16 and 17; computed values go in jLabel6 to 10 and 19; status
     * icons go in jLabel11 to 15 and 20. Rows are paired by position in the vertical layout, for
     * example jLabel6 with jLabel11 and jLabel19 with jLabel20.
     */
    private JLabel jLabel1;
    private JLabel jLabel10;
    private JLabel jLabel11;
    private JLabel jLabel12;
    private JLabel jLabel13;
    private JLabel jLabel14;
    private JLabel jLabel15;
    private JLabel jLabel16;
    private JLabel jLabel17;
    private JLabel jLabel18;
    private JLabel jLabel19;
    private JLabel jLabel2;
    private JLabel jLabel20;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JLabel jLabel9;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;

    /** Creates new form ReportPanel */
    public ReportPanel(List<DiveTableModel> DTMList) {
        // The list must be stored before initValues runs, because that method iterates it.
        this.DTMList = DTMList;
        // Must come before initValues, which calls setText, setIcon and setLayout on the labels
        // and panels created here.
        initComponents();
        initValues();
    }

    /**
     * Fills the labels created by initComponents and appends one row per gas mix to jPanel1,
     * jPanel2 and jPanel3, which are the name, volume and check columns.
     */
    private void initValues() {
        // These hold the maximum over all dives, not a sum. Starting at 0 means any positive value
        // from a dive replaces them.
        int CNS = 0, OTU = 0, runtime = 0;
        double PO2min, PO2max = 0, PN2 = 0;
        // Starts at the largest double so the first dive's minimum always replaces it.
        PO2min = Double.MAX_VALUE;
        // If any single dive reports a negative CNS, the whole report shows the CNS as not
        // computed.
        boolean validCNS = true;
        Map<String, Integer> gasConso = new HashMap<String, Integer>();


        //Compute values for the report
        for (DiveTableModel dtm : DTMList) {
            // A negative value marks the CNS as invalid. It still cannot lower the maximum,
            // because CNS starts at 0.
            if (dtm.getDecoInfo().getCNS() < 0) {
                validCNS = false;
            }
            if (dtm.getDecoInfo().getCNS() > CNS) {
                CNS = dtm.getDecoInfo().getCNS();
            }
            if (dtm.getDecoInfo().getOTU() > OTU) {
                OTU = dtm.getDecoInfo().getOTU();
            }
            if (dtm.getDecoInfo().getRuntime() > runtime) {
                runtime = dtm.getDecoInfo().getRuntime();
            }
            if (dtm.getDecoInfo().getPO2Max() > PO2max) {
                PO2max = dtm.getDecoInfo().getPO2Max();
            }
            if (dtm.getDecoInfo().getPO2Min() < PO2min) {
                PO2min = dtm.getDecoInfo().getPO2Min();
            }
            if (dtm.getDecoInfo().getPN2() > PN2) {
                PN2 = dtm.getDecoInfo().getPN2();
            }
            // For each mix, the largest volume used in any one dive is kept. For example, 1200 L
            // in one dive and 900 L in another gives 1200. A mix not yet in gasConso is always
            // added.
            Map<String, Integer> aux = dtm.getDecoInfo().getGasConso();
            Set<String> en = aux.keySet();
            for (String mixName : en) {
                if (gasConso.get(mixName) == null || aux.get(mixName) > gasConso.get(mixName)) {
                    gasConso.put(mixName, aux.get(mixName));
                }
            }
        }

        /* Displays the computed values */
        if (validCNS) {
            // Only the icon is replaced. setIcon keeps the label's text, so the legend set in
            // initComponents stays beside the icon.
            jLabel6.setText(CNS + "%");
            // Bands: up to 80 gets the ok icon, 81 to 100 the error icon, and above 100 the danger
            // icon. For example, CNS 85 shows the error icon.
            if (CNS <= 80) {
                //Can dive
                jLabel11.setIcon(ICON_OK);
            } else if (CNS <= 100) {
                //Must exit
                jLabel11.setIcon(ICON_ERROR);
            } else {
                //Danger, do not decompress
                jLabel11.setIcon(ICON_DANGER);
            }
        } else {
            // Any invalid CNS forces the danger icon, whatever the maximum value is.
            jLabel6.setText("NC (>2b)");
            jLabel11.setIcon(ICON_DANGER);
        }

        jLabel7.setText(Integer.toString(OTU));
        // Bands: up to 300 ok, 301 to 850 error, above 850 danger. For example, OTU 400 gives the
        // error icon.
        if (OTU <= 300) {
            //Can dive
            jLabel12.setIcon(ICON_OK);
        } else if (OTU <= 850) {
            //Must exit
            jLabel12.setIcon(ICON_ERROR);
        } else {
            //Danger, do not decompress
            jLabel12.setIcon(ICON_DANGER);
        }

        // The runtime is shown with a trailing apostrophe. Its status is always ok because no
        // threshold is checked.
        jLabel8.setText(runtime + "'");
        //TODO : Add a condition for the total run-time
        jLabel13.setIcon(ICON_OK);

        jLabel9.setText(Double.toString(PO2max));
        // Bands: up to 1.4 ok, up to 1.6 error, above that danger. For example, 1.5 gives the
        // error icon.
        if (PO2max <= 1.4) {
            //Can dive
            jLabel14.setIcon(ICON_OK);
        } else if (PO2max <= 1.6) {
            //Must exit
            jLabel14.setIcon(ICON_ERROR);
        } else {
            //Danger, do not decompress
            jLabel14.setIcon(ICON_DANGER);
        }

        // If DTMList holds several dives, this is the lowest PO2 across them all.
        jLabel19.setText(Double.toString(PO2min));
        // The order of the tests is reversed here because low is the bad side. For example, 0.18
        // fails the first test and passes the second, which gives the error icon, and 0.21 or more
        // is ok.
        if (PO2min < 0.16) {
            //Do not dive with this mix
            jLabel20.setIcon(ICON_DANGER);
        } else if (PO2min < 0.21) {
            //Add a condition about this
            jLabel20.setIcon(ICON_ERROR);
        } else {
            //Can dive
            jLabel20.setIcon(ICON_OK);
        }

        jLabel10.setText(Double.toString(PN2));
        // Bands: up to 4 ok, up to 6 error, above 6 danger. For example, PN2 5.0 gives the error
        // icon.
        if (PN2 <= 4) {
            //Can dive
            jLabel15.setIcon(ICON_OK);
        } else if (PN2 <= 6) {
            //Must exit
            jLabel15.setIcon(ICON_ERROR);
        } else {
            //Danger, do not decompress
            jLabel15.setIcon(ICON_DANGER);
        }

        // These replace the placeholder GroupLayouts set in initComponents, so each panel becomes
        // a simple top-to-bottom column that the gas loop can append to.
        jPanel1.setLayout(new BoxLayout(jPanel1, BoxLayout.PAGE_AXIS));
        jPanel2.setLayout(new BoxLayout(jPanel2, BoxLayout.PAGE_AXIS));
        jPanel3.setLayout(new BoxLayout(jPanel3, BoxLayout.PAGE_AXIS));

        Set <String> en = gasConso.keySet();
        // A single hardware configuration, from the first model, is used to check every mix.
        HardwareConfig cfg = DTMList.get(0).getHardwareConfig();
        // The rows follow HashMap key order, so the order of mixes on screen is not fixed. The
        // same loop pass adds to all three panels, which keeps name, volume and check aligned row
        // by row.
        for (String name : en) {
            int volume = gasConso.get(name);
            JLabel c1 = new JLabel(name);
            JLabel c2 = new JLabel(volume + "L");
            JLabel c3;
            // The checks go from most to least severe, and the first match wins. A null
            // configuration means nothing can be checked, so an error icon and a hint are shown.
            if (cfg == null) {
                c3 = new JLabel(BUNDLE.getString("Unchecked_(you_should_select_a_hardware_configuration)"), ICON_ERROR, SwingConstants.LEADING);
            } else if (cfg.getVolume(name) == 0) {
                c3 = new JLabel(BUNDLE.getString("You_dont_have_this_gas_in_you_config!"), ICON_DANGER, SwingConstants.LEADING);
            } else if (cfg.getVolume(name) < volume) {
                c3 = new JLabel(BUNDLE.getString("Your_config_provides_only_") + cfg.getVolume(name) + BUNDLE.getString("L!"), ICON_DANGER, SwingConstants.LEADING);
            } else if (cfg.getVolume(name) < 4 * volume / 3) {
                c3 = new JLabel(BUNDLE.getString("You_don't_have_a_1/3_more_with_only_") + cfg.getVolume(name) + "L", ICON_ERROR, SwingConstants.LEADING);
            } else {
                // The label has only an icon and no text, so its height comes from the icon alone.
                c3 = new JLabel(ICON_OK);
            }
            // The check label may be taller than a plain text label because of its icon. The
            // height difference is added as a strut above the name and volume cells so the three
            // columns stay level for this row.
            int vspace = (c3.getPreferredSize().height - c2.getPreferredSize().height);
            jPanel1.add(Box.createVerticalStrut(vspace));
            jPanel1.add(c1);
            jPanel2.add(Box.createVerticalStrut(vspace));
            jPanel2.add(c2);
            // No strut is added here because this label sets the row height.
            jPanel3.add(c3);
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        // Every component is created before any layout code refers to it.
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        jLabel3 = new JLabel();
        jLabel4 = new JLabel();
        jLabel5 = new JLabel();
        jLabel6 = new JLabel();
        jLabel7 = new JLabel();
        jLabel8 = new JLabel();
        jLabel9 = new JLabel();
        jLabel10 = new JLabel();
        jLabel11 = new JLabel();
        jLabel12 = new JLabel();
        jLabel13 = new JLabel();
        jLabel14 = new JLabel();
        jLabel15 = new JLabel();
        jLabel16 = new JLabel();
        jPanel1 = new JPanel();
        jPanel2 = new JPanel();
        jPanel3 = new JPanel();
        jLabel17 = new JLabel();
        jLabel18 = new JLabel();
        jLabel19 = new JLabel();
        jLabel20 = new JLabel();

        setName("Form"); // NOI18N

        // Caption and some initial texts come from the application's ResourceMap for this class.
        // The "tt" texts are overwritten in initValues.
        ResourceMap resourceMap = Application.getInstance(ZalveToApp.class).getContext().getResourceMap(ReportPanel.class);
        jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N
        jLabel1.setName("jLabel1"); // NOI18N

        jLabel2.setText(resourceMap.getString("jLabel2.text")); // NOI18N
        jLabel2.setName("jLabel2"); // NOI18N

        jLabel3.setText(resourceMap.getString("jLabel3.text")); // NOI18N
        jLabel3.setName("jLabel3"); // NOI18N

        jLabel4.setText(resourceMap.getString("jLabel4.text")); // NOI18N
        jLabel4.setName("jLabel4"); // NOI18N

        jLabel5.setText(resourceMap.getString("jLabel5.text")); // NOI18N
        jLabel5.setName("jLabel5"); // NOI18N

        jLabel6.setText("tt"); // NOI18N
        jLabel6.setName("jLabel6"); // NOI18N

        jLabel7.setText("tt"); // NOI18N
        jLabel7.setName("jLabel7"); // NOI18N

        jLabel8.setText(resourceMap.getString("jLabel8.text")); // NOI18N
        jLabel8.setName("jLabel8"); // NOI18N

        jLabel9.setText(resourceMap.getString("jLabel9.text")); // NOI18N
        jLabel9.setName("jLabel9"); // NOI18N

        jLabel10.setText(resourceMap.getString("jLabel10.text")); // NOI18N
        jLabel10.setName("jLabel10"); // NOI18N

        // This text stays next to the status icon that initValues sets later, and serves as a
        // legend of the bands.
        jLabel11.setText("< 80% - 100%"); // NOI18N
        jLabel11.setName("jLabel11"); // NOI18N

        jLabel12.setText("< 300 - 850"); // NOI18N
        jLabel12.setName("jLabel12"); // NOI18N

        jLabel13.setText(resourceMap.getString("jLabel13.text")); // NOI18N
        jLabel13.setName("jLabel13"); // NOI18N

        jLabel14.setText(resourceMap.getString("jLabel14.text")); // NOI18N
        jLabel14.setName("jLabel14"); // NOI18N

        jLabel15.setText(resourceMap.getString("jLabel15.text")); // NOI18N
        jLabel15.setName("jLabel15"); // NOI18N

        jLabel16.setText(resourceMap.getString("jLabel16.text")); // NOI18N
        jLabel16.setName("jLabel16"); // NOI18N

        jPanel1.setName("jPanel1"); // NOI18N

        // Empty placeholder layout. initValues replaces it with a BoxLayout before any gas rows
        // are added.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(0, 100, Short.MAX_VALUE)
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(0, 100, Short.MAX_VALUE)
        );

    // Same placeholder pattern as jPanel1, replaced in initValues.
    jPanel2.setName("jPanel2"); // NOI18N

    GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
    jPanel2.setLayout(jPanel2Layout);
    jPanel2Layout.setHorizontalGroup(
        jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
        .add(0, 100, Short.MAX_VALUE)
    );
    jPanel2Layout.setVerticalGroup(
        jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
        .add(0, 100, Short.MAX_VALUE)
    );

    // Same placeholder pattern as jPanel1, replaced in initValues.
    jPanel3.setName("jPanel3"); // NOI18N

    GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
    jPanel3.setLayout(jPanel3Layout);
    jPanel3Layout.setHorizontalGroup(
        jPanel3Layout.createParallelGroup(GroupLayout.LEADING)
        .add(0, 100, Short.MAX_VALUE)
    );
    jPanel3Layout.setVerticalGroup(
        jPanel3Layout.createParallelGroup(GroupLayout.LEADING)
        .add(0, 100, Short.MAX_VALUE)
    );

    jLabel17.setText(resourceMap.getString("jLabel17.text")); // NOI18N
    jLabel17.setName("jLabel17"); // NOI18N

    jLabel18.setText(resourceMap.getString("jLabel18.text")); // NOI18N
    jLabel18.setName("jLabel18"); // NOI18N

    jLabel19.setText("tt"); // NOI18N
    jLabel19.setName("jLabel19"); // NOI18N

    // Legend for the low-PO2 row. The band order is reversed compared with the other rows because
    // low values are the bad side.
    jLabel20.setText("> 0.21 - 0.16"); // NOI18N
    jLabel20.setName("jLabel20"); // NOI18N

    // Horizontally, the form is a title, then three columns (captions, values, status) side by
    // side, then a heading over the three gas panels.
    GroupLayout layout = new GroupLayout(this);
    setLayout(layout);
    layout.setHorizontalGroup(
        layout.createParallelGroup(GroupLayout.LEADING)
        .add(layout.createSequentialGroup()
            .addContainerGap()
            .add(layout.createParallelGroup(GroupLayout.LEADING)
                .add(jLabel16)
                .add(layout.createSequentialGroup()
                    .add(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.UNRELATED)
                    .add(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.UNRELATED)
                    .add(jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addContainerGap())
                .add(layout.createSequentialGroup()
                    .add(jLabel17)
                    .addContainerGap(309, Short.MAX_VALUE))
                .add(layout.createSequentialGroup()
                    .add(layout.createParallelGroup(GroupLayout.LEADING)
                        .add(jLabel1)
                        .add(jLabel2)
                        .add(jLabel3)
                        .add(jLabel18)
                        .add(jLabel4)
                        .add(jLabel5))
                    .addPreferredGap(LayoutStyle.UNRELATED)
                    .add(layout.createParallelGroup(GroupLayout.LEADING)
                        .add(GroupLayout.TRAILING, jLabel7, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(jLabel6, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(GroupLayout.TRAILING, jLabel8)
                        .add(GroupLayout.TRAILING, jLabel19, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(jLabel9, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(jLabel10))
                    .add(18, 18, 18)
                    .add(layout.createParallelGroup(GroupLayout.LEADING)
                        .add(jLabel11, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
                        .add(jLabel12, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
                        .add(jLabel13, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
                        .add(jLabel15, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
                        .add(jLabel14, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
                        .add(jLabel20))
                    .add(229, 229, 229))))
    );

    // Makes every value label the same width so the value column lines up. The two calls below do
    // the same for the status and caption columns.
    layout.linkSize(new Component[] {jLabel10, jLabel19, jLabel6, jLabel7, jLabel8, jLabel9}, GroupLayout.HORIZONTAL);

    layout.linkSize(new Component[] {jLabel11, jLabel12, jLabel13, jLabel14, jLabel15, jLabel20}, GroupLayout.HORIZONTAL);

    layout.linkSize(new Component[] {jLabel1, jLabel18, jLabel2, jLabel3, jLabel4, jLabel5}, GroupLayout.HORIZONTAL);

    // Vertically, the three column sequences run in parallel. The nth label of each sequence forms
    // one row, so to insert a row, the caption, value and status labels must go in at the same
    // position in all three sequences.
    layout.setVerticalGroup(
        layout.createParallelGroup(GroupLayout.LEADING)
        .add(layout.createSequentialGroup()
            .addContainerGap()
            .add(jLabel17)
            .addPreferredGap(LayoutStyle.RELATED)
            .add(layout.createParallelGroup(GroupLayout.TRAILING)
                .add(layout.createSequentialGroup()
                    .add(jLabel1)
                    .addPreferredGap(LayoutStyle.RELATED)
                    .add(jLabel2)
                    .addPreferredGap(LayoutStyle.RELATED)
                    .add(jLabel3)
                    .addPreferredGap(LayoutStyle.RELATED)
                    .add(jLabel18)
                    .addPreferredGap(LayoutStyle.RELATED)
                    .add(jLabel4)
                    .addPreferredGap(LayoutStyle.RELATED)
                    .add(jLabel5))
                .add(layout.createSequentialGroup()
                    .add(jLabel6)
                    .addPreferredGap(LayoutStyle.RELATED)
                    .add(jLabel7)
                    .addPreferredGap(LayoutStyle.RELATED)
                    .add(jLabel8)
                    .addPreferredGap(LayoutStyle.RELATED)
                    .add(jLabel19)
                    .addPreferredGap(LayoutStyle.RELATED)
                    .add(jLabel9)
                    .addPreferredGap(LayoutStyle.RELATED)
                    .add(jLabel10))
                .add(layout.createSequentialGroup()
                    .add(jLabel11)
                    .addPreferredGap(LayoutStyle.RELATED)
                    .add(jLabel12)
                    .addPreferredGap(LayoutStyle.RELATED)
                    .add(jLabel13)
                    .addPreferredGap(LayoutStyle.RELATED)
                    .add(jLabel20)
                    .addPreferredGap(LayoutStyle.RELATED)
                    .add(jLabel14)
                    .addPreferredGap(LayoutStyle.RELATED)
                    .add(jLabel15)))
            .add(18, 18, 18)
            .add(jLabel16)
            .addPreferredGap(LayoutStyle.RELATED)
            .add(layout.createParallelGroup(GroupLayout.LEADING)
                .add(jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .add(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .add(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .add(12, 12, 12))
    );
}
}
