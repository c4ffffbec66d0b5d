/*
 * Collects the statistics of one computed dive plan and renders them as text and graphics or as
 * HTML. Callers feed it through the protected add and update methods: maxima, running sums,
 * per-mix gas volumes and (runtime, ceiling) points. paint draws these figures as text columns
 * plus a ceiling curve, getHTML returns the same figures as HTML, and paintModel draws the tissue
 * loads of the shared ZHL16B_GF model. clear resets the figures but keeps the surface-interval
 * fields and the GF validity flag.
 */
package zalveto.dive;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import zalveto.decomodel.ZHL16B_GF;
import zalveto.hardware.Mix;

public class DecoInfo {

	private ZHL16B_GF model;
	
	private double depthMax;
	
	/**
	 * Running CNS percentage. It is summed as given, so a single negative contribution clears
	 * validCNS for good until clear.
	 */
	private double CNS;
        private boolean validCNS = true;
	private int OTU;
	/**
	 * PO2min starts at Double.MAX_VALUE so that the first updatePO2 call always replaces it.
	 */
	private double PO2max;
	private double PO2min;
        private double PN2max;
	private double decoTime;
	/**
	 * Total dive runtime in minutes, built up by addTTS and shown rounded up.
	 */
	private double TTS = 0;
        /**
         * Litres per mix name. A HashMap, so paint and getHTML list the mixes in no fixed order.
         */
        private Map<String, Integer> gasConso = new HashMap<String, Integer>();
	/**
	 * Ordered (runtime, ceiling) pairs. paint joins them into a polyline, scaling the key by maxT
	 * and the value by maxD.
	 */
	private List<Map.Entry<Double, Double>> ceilingPoints = new ArrayList<Map.Entry<Double, Double>>();

	private final static Stroke boldStroke = new BasicStroke(2);
	private final static Stroke normalStroke = new BasicStroke(1);
	/**
	 * clear does not reset these two fields, so intervals accumulate across calls until a new
	 * instance is made.
	 */
	private int surfaceInterval = 0;
	private String surfaceIntervalDescription = "";

        private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("zalveto/resources/ODP");

        /**
         * Recomputed only when updateDepthMax sees a new maximum. When false, paint draws the
         * model line in red.
         */
        private boolean validGF = true;
        /**
         * When true, paint skips the ceiling curve and the TTS marker.
         */
        private boolean surface;
        private int DTR;
	
	/**
	 * clear is called here as well as by users, so a new instance starts with the same defaults as
	 * a reset one.
	 */
	public DecoInfo(ZHL16B_GF model) {
            this.model = model;
            this.clear();
	}
	
	public final void clear() {
            this.depthMax = 0;
            this.CNS = 0;
            this.validCNS = true;
            this.OTU = 0;
            this.PO2max = 0;
            this.PO2min = Double.MAX_VALUE;
            this.PN2max = 0;
            this.decoTime = 0;
            this.TTS = 0;
            this.gasConso.clear();
            this.ceilingPoints.clear();
            this.surface = false;
            this.DTR = 0;
	}

	/**
	 * Rounds up, e.g. 12.1 becomes 13. Returns -1 once a negative contribution has been added.
	 */
	public int getCNS() {
            if (this.validCNS) {
                return (int) Math.ceil(this.CNS);
            } else {
                return -1;
            }
	}

	public Map<String, Integer> getGasConso() {
            return this.gasConso;
	}

	public int getOTU() {
            return this.OTU;
	}

	public double getPN2() {
            return this.PN2max;
	}

	public double getPO2Max() {
            return this.PO2max;
	}

	public double getPO2Min() {
            return this.PO2min;
	}

	public int getRuntime() {
            return (int) Math.ceil(this.TTS);
	}
	
	/**
	 * Draws one bar per compartment: green for N2 and blue for He stacked on top, scaled against
	 * maxP. It returns early when there is no model or when every compartment sits exactly at
	 * surface saturation.
	 */
	public void paintModel(Graphics2D g2, int width, int height) {
            if(this.model == null) return;
            double[] HeLoad = this.model.getPHeLoad();
            double[] N2Load = this.model.getPN2Load();
            boolean surfaceSaturation = true;
            // The surface N2 pressure is air's 0.79 nitrogen fraction times ambient pressure less
            // water vapour. Starting maxP at twice that keeps every bar inside the frame, and maxP
            // grows to the largest total load.
            double pN20 = (DiverConfig.atmosphericPressure - DiverConfig.H2OPressure) * 0.79;
            double maxP = pN20 * 2;

            for(int i = 0 ; i < HeLoad.length ; i++) {
                // Exact comparison, so any He or any deviation of N2 from pN20 makes the chart
                // appear.
                surfaceSaturation = surfaceSaturation && HeLoad[i] == 0 && N2Load[i] == pN20;
                if(HeLoad[i] + N2Load[i] > maxP) maxP = HeLoad[i] + N2Load[i];
            }

            if(surfaceSaturation) return;

            int loadWidth = 112;
            // Each bar takes 7 px, 4 px wide plus a 3 px gap. The chart sits just left of
            // two-thirds of the width, with its base one third of the height below y0.
            int x0 = ((width * 2) / 3) - loadWidth;
            int y0 = ((height * 2) / 3) - 20;
            final int H = height / 3;
            for(int i = 0 ; i < N2Load.length ; i++) {
                g2.setColor(Color.green);
                // The bar top is H times the unfilled fraction. For example, H=200, N2=0.79 and
                // maxP=1.58 give a 100 px bar whose top is at y0+100.
                int yN2 = (int) (y0 + (H - (H * (N2Load[i]  / maxP))));
                int hN2 = (int) (H * (N2Load[i] / maxP));
                g2.fillRect(x0 + 7 * i,  yN2, 4, hN2);

                g2.setColor(Color.blue);
                // The He bar starts at the height of N2+He and spans only the He share, so it sits
                // directly on the N2 bar.
                g2.fillRect(x0 + 7 * i,  (int) (y0 + (H - (H * ((N2Load[i] + HeLoad[i]) / maxP)))), 4, (int) (H * (HeLoad[i]/maxP)));
            }

            g2.setColor(Color.yellow);
            // The yellow line marks the surface N2 level as a reference for the bars.
            double ypN2 = y0 + (H - (H * (pN20 / maxP)));
            g2.drawLine(x0 - 4, (int)ypN2, x0 + loadWidth, (int) ypN2);

            g2.setColor(Color.black);
            g2.setStroke(boldStroke);
            g2.drawRect(x0 - 4, y0 - 4, loadWidth + 4, height / 3 + 4);
            g2.setStroke(normalStroke);
	}

	/**
	 * i is the text row (baseline 16*(i+1)) and j the column. Columns are 140 px apart, starting
	 * 50 px left of three-quarters of the width.
	 */
	private void print2g(Graphics2D g2, String s, int width, int i, int j) {
            g2.drawString(s, ((width * 3) / 4) + j * 140 - 50, 16 * (i+1));
	}
	
	/**
	 * maxT and maxD are the scales used to map runtime and depth onto the plot, and lasty is the
	 * pixel y of the TTS marker. With no dive yet (depthMax 0), only the surface-interval line is
	 * drawn.
	 */
	public void paint(Graphics2D g2, int width, int height, double maxT, double maxD, double lastx, double lasty) {
            int i = 0;
            g2.setColor(Color.yellow);
            if(!this.surfaceIntervalDescription.isEmpty()) {
                print2g(g2, BUNDLE.getString("SI") + " = " + surfaceInterval + "' (" + this.surfaceIntervalDescription + ")", width, i++, 0);
            }
            if(depthMax == 0) return;
            if(!validGF) g2.setColor(Color.red);
            print2g(g2, model.getName() + " " + model.decoInfos(), width, i++, 0);
            g2.setColor(Color.yellow);
            print2g(g2, BUNDLE.getString("depthmax") + " = " + (int) depthMax + "m", width, i++, 0);
            print2g(g2, BUNDLE.getString("decotime") + " = " + (int) Math.ceil(decoTime) + "'", width, i++, 0);
            print2g(g2, BUNDLE.getString("diveruntime") + " = " + (int) Math.ceil(TTS) + "'", width, i++, 0);
            i += 1;
            
            if (this.validCNS) {
                if (CNS >= 80) {
                    g2.setColor(Color.red);
                }
                // Rounded up to one decimal, e.g. 12.34 shows as 12.4.
                print2g(g2, "CNS = " + (Math.ceil(CNS * 10) / 10) + "%", width, i++, 0);
            } else {
                g2.setColor(Color.red);
                print2g(g2, "CNS = NC", width, i++, 0);
            }
            g2.setColor(Color.yellow);
            if(OTU > 850) g2.setColor(Color.red);
            print2g(g2, "OTU = " + OTU, width, i++, 0);
            g2.setColor(Color.yellow);
            if(PO2min < .16) g2.setColor(Color.red);
            print2g(g2, BUNDLE.getString("PO2min") + " = " + PO2min, width, i++, 0);
            g2.setColor(Color.yellow);
            if(PO2max > 1.6) g2.setColor(Color.red);
            print2g(g2, BUNDLE.getString("PO2max") + " = " + PO2max, width, i++, 0);
            g2.setColor(Color.yellow);
            if(PN2max > 4.) g2.setColor(Color.red);
            print2g(g2, BUNDLE.getString("PN2max") + " = " + PN2max, width, i++, 0);
            g2.setColor(Color.yellow);
            // Converts PN2max to the air pressure holding that much nitrogen, then to metres at 10
            // m per unit. For example, 3.16/0.79=4 gives (4-1)*10 = 30 m.
            print2g(g2, "END = " + (int) Math.ceil(((PN2max / 0.79) - 1) * 10) + "m", width, i++, 0);
            i += 1;
            if(this.decoTime > 0) {
                // The model value is divided by 60, rounded up and shown in hours. getHTML prints
                // the same value undivided with a minute mark.
                print2g(g2, "DoNotFly = " + (int) Math.ceil(this.model.getDoNotFlyTime(DiverConfig.supportedPlanePressure) / 60.) + "h", width, i++, 0);
            }
            // Gas volumes go in column 1 starting at row 1, independent of how many rows column 0
            // used.
            i = 1;
            Set<String> en = gasConso.keySet();
            for(String key : en) {
                print2g(g2, key + ": " + gasConso.get(key) + "L", width, i++, 1);
            }

            // The polyline starts at pixel (0,0) and ends at the last ceiling point, which then
            // gets a marker and label. With no points the marker lands at x=0. x maps runtime onto
            // two-thirds of the width: width 900, maxT 60 and runtime 30 give 300 px.
            if(!surface) {
                g2.setColor(Color.RED);
                int curx = 0;
                int cury = 0;
                int oldx = 0;
                int oldy = 0;
                double prof = 0;
                double runtime = 0;
                for(Map.Entry<Double, Double> entry : ceilingPoints) {
                    runtime = entry.getKey();
                    prof = entry.getValue();
                    curx = (int)((runtime * (width - (width/3))) / maxT);
                    cury = (int)((prof * (height - 20))/ maxD);
                    g2.drawLine(oldx, oldy, curx, cury);
                    oldx = curx;
                    oldy = cury;
                }
                g2.fillOval(curx - 3, cury - 3, 6, 6);
                g2.drawLine( curx, cury, curx - 10, cury - 16);
                g2.drawLine( curx - 10, cury - 16, curx - 30, cury - 16);
                prof = Math.round(prof * 10) / 10.;

                String str = BUNDLE.getString("Ceiling") + "=" + prof + "m";
                g2.drawString(str, curx - 14 - g2.getFontMetrics().stringWidth(str), cury - 18);

                g2.setColor(Color.YELLOW);
                // The TTS marker reuses the last ceiling point's x but the caller's y. Its label
                // shows DTR and DTR plus that point's runtime.
                cury = (int)lasty;
                g2.fillOval(curx - 3, cury - 3, 6, 6);
                g2.drawLine( curx, cury, curx - 10, cury - 16);
                g2.drawLine( curx - 10, cury - 16, curx - 30, cury - 16);
                str = BUNDLE.getString("TTS") + "=" + this.DTR + "' (" + (int)(DTR+runtime) + "')";
                g2.drawString(str, curx - 14 - g2.getFontMetrics().stringWidth(str), cury - 18);
            }
	}

	/**
	 * Builds the same figures as paint, but as HTML lines. Limit breaches are wrapped in red font
	 * tags using the thresholds paint uses: CNS 80, OTU 850, PO2 0.16 and 1.6, PN2 4.
	 */
	public String getHTML() {
            String aux = "";
            if(!this.surfaceIntervalDescription.isEmpty()) {
                aux += "SI = " + surfaceInterval + "' (" + this.surfaceIntervalDescription + ")<br>\n";
            }
            if(depthMax == 0) return aux;
            aux += BUNDLE.getString("depthmax") + " = " + (int) depthMax + "m<br>\n";
            aux += BUNDLE.getString("decotime") + " = " + (int) Math.ceil(decoTime) + "'<br>\n";
            aux += BUNDLE.getString("diveruntime") + " = " + (int) Math.ceil(TTS) + "'<br>\n";
            aux += "<br>\n";
            if (this.validCNS) {
                if (CNS >= 80) {
                    aux += "<font color=red>";
                }
                aux += "CNS = " + (Math.ceil(CNS * 10) / 10) + "%";
                if (CNS >= 80) {
                    aux += "</font>";
                }
            } else {
                aux += "<font color=red>CNS = NC</font>";
            }
            aux += "<br>\n";
            if(OTU > 850) aux += "<font color=red>";
            aux += "OTU = " + OTU;
            if(OTU > 850) aux += "</font>";
            aux += "<br>\n";
            if(PO2min < .16) aux += "<font color=red>";
            aux += BUNDLE.getString("PO2min") + " = " + PO2min + "ATA";
            if(PO2min < .16) aux += "</font>";
            aux += "<br>\n";
            if(PO2max > 1.6) aux += "<font color=red>";
            aux += BUNDLE.getString("PO2max") + " = " + PO2max + "ATA";
            if(PO2max > 1.6) aux += "</font>";
            aux += "<br>\n";
            if(PN2max > 4.) aux += "<font color=red>";
            aux += BUNDLE.getString("PN2max") + " = " + PN2max + "ATA";
            if(PN2max > 4.) aux += "</font>";
            aux += "<br>\n";
            aux += "END = " + (int) Math.ceil(((PN2max / 0.79) - 1) * 10) + "m<br>\n";
            aux += "<br>\n";
            if(this.decoTime > 0) {
                aux += "DoNotFly = " + (int) this.model.getDoNotFlyTime(DiverConfig.supportedPlanePressure) + "'<br>\n";
                aux += "<br>\n";
            }
            aux += "<b>" + BUNDLE.getString("mixlist") + "</b><br>";
            Set<String> en = gasConso.keySet();
            for(String key : en) {
                aux += "&nbsp;&nbsp;&nbsp;&nbsp;" + key + ": " + gasConso.get(key) + "L<br>\n";
            }
            return aux;
	}

	/**
	 * A negative amount marks the CNS as not computable but is still added to the sum.
	 */
	protected void addCNS(double CNS) {
            if(CNS < 0)
                this.validCNS = false;
            this.CNS += CNS;
	}

	protected void addOTU(int OTU) {
            this.OTU += OTU;
	}

	protected void updatePN2max(double PN2max) {
            if(PN2max > this.PN2max) this.PN2max = PN2max;
	}
	
	protected void updatePO2(double pO2min, double pO2max) {
            if(pO2max > this.PO2max) this.PO2max = pO2max;
            if(pO2min < this.PO2min) this.PO2min = pO2min;
	}

	protected void addDecoTime(double decoTime) {
            this.decoTime += decoTime;
	}

	/**
	 * Volumes with the same mix name add up. A new name starts at the given quantity.
	 */
	protected void addGasConso(String name, int qtity) {
            if (gasConso.containsKey(name)) {
                gasConso.put(name, gasConso.get(name) + qtity);
            } else {
                gasConso.put(name, qtity);
            }
	}

	/**
	 * Only a new maximum re-checks GF validity, with the depth rounded up to whole metres (40.2
	 * becomes 41).
	 */
	protected void updateDepthMax(double depth) {
            if (depth > depthMax) {
                this.depthMax = depth;
                this.validGF = model.isValidGF((int) Math.ceil(depth));
            }
	}

	protected void addTTS(double time) {
            TTS += time;
	}

	/**
	 * Adds the interval to the total and appends "name:interval'" to the description, using "; "
	 * between entries. For example, calls with 30 and 15 give a total of 45.
	 */
	protected void updateSurfaceInterval(int interval, Mix gas) {
            this.surfaceInterval +=interval;
            if(!this.surfaceIntervalDescription.isEmpty()) this.surfaceIntervalDescription += "; ";
            this.surfaceIntervalDescription += gas.getName() + ":" + interval+"'";
	}

	protected void addTimeCeiling(double runtime, double ceilingPressure) {
            ceilingPoints.add(new AbstractMap.SimpleEntry<Double, Double>(runtime, ceilingPressure));
	}

	public void setSurface(boolean b) {
            this.surface = b;
	}

	public void setDTR(int DTR) {
            this.DTR = DTR;
	}
}
