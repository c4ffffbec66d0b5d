/*
 * Holds one row of a dive plan as fifteen columns, numbered 0 to 14 in the same order in NAMES
 * (headers), CLASSES (value types), get and set. Every numeric field starts at -1 through clear,
 * which marks it unset, and canBeUsed tells whether the row has both a runtime and a depth. The
 * table model reads rows through get and writes edited text through set. It fills the remaining
 * columns by assigning the public fields directly, and cloneTo copies a whole row.
 */
package zalveto.dive;

import java.util.ResourceBundle;

import javax.swing.JOptionPane;

import zalveto.hardware.Mix;

public class DiveSegment
{
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("zalveto/resources/ODP");

	/**
	 * The table model picks its gas, pO2 and quantity formulas by this value, and set accepts
	 * exactly these two names.
	 */
	public static enum Circuit {OC,CCR};
	public static final String[] NAMES = {BUNDLE.getString("Runtime"),
                                          BUNDLE.getString("Time"),
                                          BUNDLE.getString("Depth"),
                                          BUNDLE.getString("Type"),
                                          BUNDLE.getString("Rate"),
                                          BUNDLE.getString("Gas_mix"),
                                          BUNDLE.getString("Circuit"),
                                          BUNDLE.getString("Volume"),
                                          BUNDLE.getString("PO2min"),
                                          BUNDLE.getString("PO2max"),
                                          BUNDLE.getString("CNS"),
                                          BUNDLE.getString("OTU"),
                                          BUNDLE.getString("PN2"),
                                          BUNDLE.getString("END"),
                                          BUNDLE.getString("Warnings")};
                                          
	/**
	 * Column value types in NAMES order; depth and rate are listed as int because get truncates
	 * them to int.
	 */
	public static final Class[] CLASSES = {double.class, double.class, int.class , int.class , int.class , Mix.class , String.class , int.class, double.class, double.class , double.class , int.class, double.class , int.class , String.class };
	
	public double runtime;
	public double time;
	public double depth;
	public int type; 
	public double rate;
	public Mix mix;
	public Circuit circuit;
	public int quantity;
	public double pO2max;	
	public double pO2min;	
	public double CNS;
	public int OTU;
	public double pN2;
	public int END;
	public String warnings;

    /** Creates a new instance of DiveSegment */
    public DiveSegment()
    {
    	clear();
    }
    public final void clear()
    {
    	// -1 marks a value as unset, which the table model shows as an empty cell; warnings starts
    	// empty rather than null so text can be appended to it.
    	runtime = -1.0;
    	time = -1.0;
    	depth = -1.0;
		type = -1; 
    	rate = -1.0;
		mix = null;
		circuit = null;
		quantity = -1;
		pO2min = -1.0;	
		pO2max = -1.0;	
		CNS = -1.0;	
		OTU = -1;		
		pN2 = -1.0;
		END = -1;
		warnings = "";
    }
	public boolean canBeUsed()
	{
		return (runtime >= 0 && depth >= 0);
	}
	private double round(double x)
	{
        // Values within 0.001 of a whole number snap to it first, so 4.9996 becomes 5.0; the rest
        // round to two decimals, e.g. 12.3456 gives 1234.56, then 1235, then 12.35.
        if(Math.abs(x - Math.round(x)) < 1E-3) {
            x = Math.round(x);
        }
		x = Math.round(100*x);
		x /= 100;
		return x;
	}
	public Object get(int column)
	{
		Object value;

		switch(column){
			case 0: //runtime
				value = round(runtime);
				break;
			case 1: //time
				value = round(time);
				break;
			case 2: //depth
				// Depth and rate are cut toward zero, so a depth of 21.7 shows as 21.
				value = (int)depth;
				break;
			case 3: //type
				value = type;
				break;
			case 4: //rate
				value = (int)rate;
				break;
			case 5: //mix
				value = mix;
				break;
			case 6: //circuit
				value = ((circuit==null) ? null : circuit.toString());
				break;
			case 7: //quantity
				value = quantity;
				break;
			case 8: //pO2min
				value = pO2min;
				break;
			case 9: //pO2max
				value = pO2max;
                break;
			case 10: //CNS
				value = CNS;
				break;
			case 11: //OTU
				value = OTU;
				break;
			case 12: //piN2
				value = pN2;
				break;
			case 13: //END
				value = END;
				break;
			case 14: //warnings
				value = warnings;
				break;
			// Columns outside 0 to 14 yield null.
			default:
				//default is null
				value=null;
				break;
		}

		return value;
	}
	
	public Class getClass(int col)
	{
		// col must lie in 0 to 14, or the array index fails.
		return CLASSES[col];
	}
	
	public void set(int column, String val)
	{
		try {
			switch(column){
				case 0: //runtime
					runtime = Double.parseDouble(val);
					break;
				case 1: //time
					time = Double.parseDouble(val);
					break;
				case 2: //depth
					depth = Double.parseDouble(val);
					break;
				case 3: //type
					type = Integer.parseInt(val);
					break;
				case 4: //rate
					rate = Double.parseDouble(val);
					break;
				case 5: //mix
					mix = Mix.getMix(val);
					break;
				case 6: //circuit
					circuit = Circuit.valueOf(val);
					break;
				case 7: //quantity
					quantity = Integer.parseInt(val);
					break;
				case 8: //pO2min
					pO2min = Double.parseDouble(val);
					break;
				case 9: //pO2max
					pO2max = Double.parseDouble(val);
					break;
				case 10: //CNS
					CNS = Double.parseDouble(val);
					break;
				case 11: //OTU
					OTU = Integer.parseInt(val);
					break;
				case 12: //pN2
					pN2 = Double.parseDouble(val);
					break;
				case 13: //END
					END = Integer.parseInt(val);
					break;
				case 14: //warnings
					warnings = val;
					break;
			}
		} catch (NumberFormatException e) {
			// An empty string means the cell was cleared, so the field keeps its old value and no
			// dialog is shown; other text that fails to parse shows an error dialog naming the
			// value and column, and the field is also left unchanged.
			if(!"".equals(val)) {
				JOptionPane.showMessageDialog(null, BUNDLE.getString("Incorrect_value") + " '"+val+"' ("+column+")\n" + 
											  BUNDLE.getString("Cause_is") + ": " + e.getMessage() + "\n" + BUNDLE.getString("Please_correct_it."), 
											  BUNDLE.getString("This_is_not_a_number_!"), JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	
	public void cloneTo(DiveSegment to) {
		to.runtime=runtime;	
		to.time=time;
		to.depth=depth;
		// The same Mix object is shared by both rows; to must be non-null.
		to.mix=mix;
		to.circuit=circuit;
		to.rate=rate;
		to.type=type;
		to.quantity=quantity;
		to.pO2max=pO2max;
		to.pO2min=pO2min;
		to.CNS=CNS;
		to.OTU=OTU;
		to.pN2=pN2;
		to.END=END;
		to.warnings=warnings;
	}
}
