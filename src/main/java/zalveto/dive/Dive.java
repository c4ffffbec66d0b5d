/*
 * Reads and writes a line-based dive plan. The file holds a header, a mix count, one "fO2,fHe,fN2"
 * line per mix, then numbered records: 1 for a depth change, 2 for a level, and 0 or 99 to end.
 * load fills a caller-allocated DiveSegment array in row order and creates unknown mixes on the
 * fly. save writes the current mix list and the usable segments in the same layout. Both report
 * failures in a JOptionPane dialog instead of throwing.
 */
package zalveto.dive;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

import zalveto.hardware.Mix;

public class Dive
{
    private static ResourceBundle bundle = ResourceBundle.getBundle("zalveto/resources/ODP");

    /**
     * Turns a fraction into whole percent, e.g. 0.21 becomes 21.
     */
    private static int p2i(double percent)
    {
        return (int)Math.round(percent * 100);
    }

    /**
     * Rows are written into data in order, so data must already hold enough segments. After a
     * dialog-reported error the rows filled so far remain set. Parse errors and short lines fall
     * into the generic catch.
     */
    public static void load(String canonicalPath, DiveSegment[] data)
    {
        BufferedReader in = null;
        try
        {
            in = new BufferedReader(new FileReader(new File(canonicalPath)));
            // The header line is read but not checked.
            in.readLine(); // header
            int ngas = Integer.parseInt(in.readLine().trim());
            ArrayList<Mix> gasList = new ArrayList<Mix>();
            for(int i = 0 ; i < ngas ; i++)
            {
                String[] fgas = in.readLine().trim().split(",");
                double fO2 = Double.parseDouble(fgas[0]);
                double fHe = Double.parseDouble(fgas[1]);
                double fN2 = Double.parseDouble(fgas[2]);

                // The three fractions must add up to 1, within a small tolerance for doubles.
                if(Math.abs(fO2 + fHe + fN2 - 1.) > 1e-9)
                {
                    JOptionPane.showMessageDialog(null,"Gas n\u00b0"+(i+1)+" is invalid : sum(fGas)!=1 in "+canonicalPath, bundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
                    in.close();
                    return;
                }

                // If no existing mix matches, a name is built from the percentages: Hx with He and
                // no N2, Tx with He and N2, otherwise Nx. For example, 0.18/0.45/0.37 gives
                // Tx18/45.
                Mix m = Mix.getMix(fO2, fHe, fN2);
                if(m == null)
                {
                        String gasName;
                    if(fHe > 0. && fN2 == 0.)
                            gasName = "Hx"+p2i(fO2)+"/"+p2i(fHe);
                    else
                        if(fHe > 0.)
                            gasName = "Tx"+p2i(fO2)+"/"+p2i(fHe);
                    else
                        gasName = "Nx"+p2i(fO2);

                    m =new Mix(gasName, fO2, fHe, fN2, false);

                }
                gasList.add(m);
            }

            // A code-1 record reads only the rate and optional circuit from its line and then
            // reads the next code, so it fills the same row as the level record that follows. Its
            // two depths and its gas number are ignored.
            int code = 0, row=0;
            do
            {

                code = Integer.parseInt(in.readLine().trim());
                if(code == 1)
                {
                    String[] tab = in.readLine().trim().split(",");
                    data[row].rate = Double.parseDouble(tab[2]);
                    if(tab.length > 4)
                    {
                        // Only the first letter of the circuit field is checked. Save writes the
                        // circuit's string form after a comma.
                        switch(tab[4].charAt(0))
                        {
                            case 'C':
                                data[row].circuit= DiveSegment.Circuit.CCR;
                                break;
                            case 'O':
                                data[row].circuit= DiveSegment.Circuit.OC;
                                break;
                            default:
                                JOptionPane.showMessageDialog(null,"Invalid Circuit ("+tab[4]+") in "+canonicalPath, bundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
                                in.close();
                                return;
                        }
                    }
                    code = Integer.parseInt(in.readLine().trim());
                }
                if(code == 2)
                {
                    String[] tab = in.readLine().trim().split(",");
                    data[row].runtime = Double.parseDouble(tab[1]);
                    data[row].depth = Double.parseDouble(tab[0]);
                    // Gas numbers in the file are 1-based positions in the mix list read above.
                    data[row].mix = gasList.get(Integer.parseInt(tab[2])-1);
                    if(tab.length > 3)
                    {
                        switch(tab[3].charAt(0))
                        {
                            case 'C':
                                data[row].circuit= DiveSegment.Circuit.CCR;
                                break;
                            case 'O':
                                data[row].circuit= DiveSegment.Circuit.OC;
                                break;
                            default:
                                JOptionPane.showMessageDialog(null,"Invalid Circuit ("+tab[3]+") in "+canonicalPath, bundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
                                in.close();
                                return;
                        }
                    }
                }
                row++;
            } while(code != 0 && code != 99);

            in.close();
        }
        catch(Exception ex)
        {
            if(in != null) try {in.close();} catch(Exception ex2) {ex2.printStackTrace();}
            JOptionPane.showMessageDialog(null,"Error while reading " + canonicalPath, bundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
        }
    }



    /**
     * Segments are written until the first one that cannot be used or the end of the array. The
     * mix numbers come from Mix.getNumMix, which load reads back as 1-based indexes into the list
     * written here.
     */
    public static void save(String canonicalPath, DiveSegment[] data)
    {
        BufferedWriter out = null;
        try
        {
            out = new BufferedWriter(new FileWriter(new File(canonicalPath)));
            out.write("#ZalveTo");out.newLine();

            Mix[] mixTab = Mix.getMixes(false);
            out.write(Integer.toString(mixTab.length)); out.newLine();
            for(int i = 0 ; i < mixTab.length ; i++)
            {
                 out.write(mixTab[i].getGases()); out.newLine();
            }

            double lastDepth = 0.;
            for(int i=0 ; i< data.length && data[i].canBeUsed() ; i++)
            {
                // A segment of type above 2 writes the 99 marker and ends the segment list. load
                // stops at that marker.
                if(data[i].type > 2) // must be the last written segment
                {
                    out.write("99");
                    out.newLine();
                    break;
                }
                double runtime = data[i].runtime;
                double depth = data[i].depth;
                // A negative rate is written as 0.
                double rate = (data[i].rate < 0.) ? 0. : data[i].rate;
                int ngas = Mix.getNumMix(data[i].mix.getName());
                // A row without a circuit is written without one, which load accepts.
                String circuit = (data[i].circuit == null) ? "" : "," + data[i].circuit;

                // A change of depth writes a code-1 line from the previous depth and then the
                // code-2 level line. For example, 0 to 30 m writes "1", "0.0,30.0,rate,n", "2",
                // "30.0,runtime,n".
                int code = (depth == lastDepth) ? 2 : 1;

                if(code == 1)
                {
                    out.write("1"); out.newLine();
                    out.write(lastDepth+","+depth+","+rate+","+ngas+circuit); out.newLine();
                    code = 2;
                }

                if(code == 2)
                {
                    out.write("2"); out.newLine();
                    out.write(depth+","+runtime+","+ngas+circuit); out.newLine();
                }
                lastDepth = depth;
            }
            // The 0 terminator is written in every case, including after a 99 marker.
            out.write("0");out.newLine();
            out.close();
        }
        catch(Exception ex)
        {
            if(out != null) try {out.close();} catch(Exception ex2) {ex2.printStackTrace();}
            JOptionPane.showMessageDialog(null,"Error while writing "+canonicalPath, bundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
        }
    }

}
