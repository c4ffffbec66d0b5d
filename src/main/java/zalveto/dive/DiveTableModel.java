package zalveto.dive;

import javax.swing.table.AbstractTableModel;

import zalveto.decomodel.CNS;
import zalveto.decomodel.OTU;
import zalveto.decomodel.Tools;
import zalveto.decomodel.ZHL16B_GF;
import zalveto.hardware.CCR;
import zalveto.hardware.HardwareConfig;
import zalveto.hardware.Mix;

/**
 * Table model over a fixed array of 200 rows. The plan is the leading run of usable rows, and the
 * first row without a runtime or depth ends it.
 */
public class DiveTableModel extends AbstractTableModel
{
	public static final int MAX_TABLE_ENTRY = 200;
		
	public static final String[] columnNames = DiveSegment.NAMES;
	
	//new dive-entry data
	private DiveSegment[] data = new DiveSegment[MAX_TABLE_ENTRY];
	
	//deco-gas status
	private DecoInfo decoInfo;
	
	private HardwareConfig config = null;
	
	private ZHL16B_GF currentDecoModel;
	private ZHL16B_GF orgDecoModel;
		
    // When false, cells are not editable
    private boolean enabled = true;
    
	/**
	 * Both models are clones, so the caller's model is never altered. orgDecoModel holds the state
	 * before this dive; currentDecoModel is the one the deco computation advances.
	 */
	public DiveTableModel(ZHL16B_GF decoModel)
    {
		super();
		                          
        //Create deco model
        orgDecoModel=decoModel.cloneTo(null);
        currentDecoModel=orgDecoModel.cloneTo(null);
        decoInfo=new DecoInfo(currentDecoModel);

		for(int i=0;i<data.length;i++)
			data[i] = new DiveSegment();
    }

	public void checkTable() 
	{
		decoInfo.clear();
		double lastDepth = 0;
		boolean surface = false;
		
		// Rows after the first unusable row are ignored, even if they hold data.
		for(int i = 0; (i < data.length && data[i].canBeUsed()); i++)
		{
            fillRow(i);
			decoInfo.addTTS(data[i].time);
			decoInfo.updateDepthMax(data[i].depth);
			decoInfo.updatePO2(data[i].pO2min,data[i].pO2max);
			decoInfo.addCNS(data[i].CNS);
			decoInfo.addOTU(data[i].OTU);
			decoInfo.updatePN2max(data[i].pN2);
			
			if(data[i].circuit==DiveSegment.Circuit.CCR) {
				//consume instant gas
				decoInfo.addGasConso((Mix.getMix(1,0,0)).getName(), (int)Math.ceil(data[i].time * DiverConfig.CCRConso));
				
				//consume bottom gas during descent
				if(data[i].depth>lastDepth) {
					// Each CCR descent charges 15 of the bottom mix per 10 m below the deepest
					// depth reached so far. For example, 0 to 40 m charges 60.
					int qCCR=(int)((data[i].depth-lastDepth)/10*15);
					decoInfo.addGasConso(data[i].mix.getName(),qCCR);
					lastDepth=data[i].depth;
				}
			} else {
				decoInfo.addGasConso(data[i].mix.getName(), data[i].quantity);
			}
			
			// Type 4 marks a deco stop and type 5 a surface row. A surface row skips the minimal
			// deco computation.
			if (data[i].type == 4)
			{
				decoInfo.addDecoTime(data[i].time);
			}
			if (data[i].type == 5)
			{
				surface = true;
			}
		}
		if (surface)
		{
			decoInfo.setSurface(true);
		} else {
			// Runs on a fresh clone of the original model, so repeated checks never accumulate
			// tissue loading.
			DecoDriver.computeMinimalDeco(data,orgDecoModel.cloneTo(null),decoInfo);
		}
	}
	
	public void deleteAll()
	{
		for(DiveSegment ds:data)
			ds.clear();
			
		decoInfo.clear();
		// Returns the working model to its pre-dive state.
		orgDecoModel.cloneTo(currentDecoModel);
	}
    
    @Override
    public String getColumnName(int col)
    {
        return columnNames[col];
    }
	
    /*
     * JTable uses this method to determine the default renderer/
     * editor for each cell.
     */
    @Override
    public Class getColumnClass(int c)
    {        
        // Every column reports DiveSegment, so one renderer and editor serve all cells.
        return DiveSegment.class;
    }

    @Override
    public int getRowCount()
    {
        return data.length;
    }
        
    @Override
    public int getColumnCount()
    {
        return columnNames.length;
    }
        
    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {      
    	Object value = data[rowIndex].get(columnIndex);
    	
    	// Negative numbers mean "not set" and are shown as empty cells
    	if (value != null)
	    	try {
	    		// Any value whose text parses as negative is shown empty. Non-numeric values such
	    		// as a Mix or a warning pass through unchanged.
	    		if (Double.parseDouble(value.toString()) < 0)
	    		{
	    			value = null;
	    		}
	    		
	    	} catch (NumberFormatException e) {
	    		
	    	}
        return value;
    }

    @Override
    public boolean isCellEditable(int row, int col)
    {
        // Only columns 0 to 6 are editable, never column 3 (type). Editing is also limited to rows
        // whose type is unset or below 3, so computed deco and surface rows stay read-only.
        return enabled && (col <= 6) && (col != 3) && ((getValueAt(row,3) == null) || (Integer)getValueAt(row,3) < 3);
    }
    
    @Override
    public void setValueAt(Object value, int row, int col)
    {  
        // A null value is ignored, so a cancelled edit does not clear the field.
        if(value == null) {
            return;
        }
		
    	data[row].set(col,value.toString());

    	// Editing a time recomputes runtimes from this row down to the first row whose time is not
    	// positive. For example, times 5, 10 and 3 give runtimes 5, 15 and 18.
    	if (col == 1)
    	{
    		if (row == 0)
    		{
    			data[row].runtime = data[row].time;
    		}    		
    		for (int i = row; (i < data.length) && !(data[i].time <= 0); i++)
    		{
                if (i != 0)
                {
                    data[i].runtime = data[i-1].runtime + data[i].time;
                }
    		}
    	}
    	// Editing a runtime derives this row's time, then shifts the later runtimes while keeping
    	// their durations. For example, runtimes 5, 15 and 18 with row 1 set to 20 give times 5,
    	// 15 and 3, and row 2 becomes 23.
    	if (col == 0)
    	{
    		if (row == 0)
    		{
    			data[row].time = data[row].runtime;
            }
            else
            {
    			data[row].time = data[row].runtime - data[row-1].runtime;
    		}
    		for (int i = row; (i < data.length) && !(data[i].runtime <= 0); i++)
    		{
    			if (i > 0)
    			{
					data[i].runtime = data[i-1].runtime + data[i].time;
    			}
    		}
    	}
    	// The edited row is filled first, then checkTable refills every usable row and refreshes
    	// the totals.
    	fillRow(row);
    	checkTable();
        fireTableDataChanged();
    }
    
    /**
	* This method change the information on one line
	*/
    private void fillRow(int row)
    {
		Mix lastMix = findLastMix(row - 1);
		if (data[row].mix == null)
		{
			data[row].mix = lastMix;
		}
		
		if (data[row].runtime < 0  && row > 0)
		{
			// A missing runtime defaults to the previous runtime plus 10 min.
			data[row].runtime = data[row-1].runtime + 10;
		}
		
		if (data[row].depth < 0 && row > 0)
		{
			data[row].depth = data[row-1].depth;
		}

    	if (row ==0)
    	{
			if (data[row].circuit == null)
			{
				data[row].circuit = DiveSegment.Circuit.OC;
			}
		} else {
			if (data[row].circuit == null)
			{
				data[row].circuit = data[row-1].circuit;
			}
		}
		
		//depth
        double lastDepth = ((row == 0) ? 0 : data[row-1].depth);
		double depth = data[row].depth;
		  
        //authomatic rate set to default if no depth change (means it's a time-only raw)
		if (depth == lastDepth)
		{
			// The rate is cleared on level rows so that a later depth change picks up the default
			// rate again.
			data[row].rate = -1;
		}

		//detect descent/ascent
		if (data[row].rate < 0 && 							
			((row == 0 && data[row].depth >= 0) || 
			 (row > 0 && data[row-1].depth >= 0 && data[row].depth >= 0)))
		{
			if (lastDepth < depth){
				data[row].rate = DiverConfig.descentRate;
			}
			if (lastDepth > depth){
				data[row].rate = DiverConfig.ascentRate;
			}
		}
				
		double lastRuntime = ((row > 0) ? data[row-1].runtime : 0);
    	// The time is always recomputed from the runtimes, which overrides any entered time.
    	data[row].time = data[row].runtime - lastRuntime;
    	
    	if(!data[row].canBeUsed())
		{
			return;
		}
    	
    	// Types 3 and above are kept. Lower types are re-derived: 2 for a level row, 1 for a depth
    	// change.
    	if (data[row].type < 3)
    	{
    		// type is not deco or surface
    		if (depth  == lastDepth)
    		{
    			data[row].type = 2;
    		} else
    		{
    			data[row].type = 1;
    		}
    	}
    	
		//local vars
		double time = data[row].time;					// time for this dive segment
		double deltaDepth = depth;						// depth difference between start and end of dive segment

		if (row > 0 && data[row-1].depth >= 0) {
			deltaDepth = depth - data[row-1].depth;		// depth difference between start and end of dive segment
		}
		
		double tad=0;	// time spent descending/ascending
		double tcste=time;		// time spent during constant depth
		
		if(deltaDepth != 0) {
			// Travel time is the depth change divided by the rate; the remainder is spent at
			// constant depth, with a floor of 0. For example, 30 m at 10 m/min takes 3 min.
			tad = Math.abs(deltaDepth) / data[row].rate;
			tcste = time - tad;
			if(tcste<0) tcste=0;
		}
        
        Mix mix = data[row].mix;
        double PO2I;                             // PO2 at start of dive segment
        double PO2M;                             // PO2 in the middle of dive segment, if needed (ascent/descent)
        double PO2F;                             // PO2 at end of dive segment

        if(data[row].circuit==DiveSegment.Circuit.OC) {
            if(lastDepth>depth) { // ascent
                // On an open-circuit ascent, the previous mix is breathed until the end of the
                // travel.
                PO2I = lastMix.getFO2() * Tools.meter2ata(lastDepth);   // pO2 at start of segment is pO2 of previous mix at lastDepth
			    PO2M = lastMix.getFO2() * Tools.meter2ata(depth);       // pO2 in middle of segment is pO2 of previous mix at segment end (i.e. depth)
            } else {
			    PO2I = mix.getFO2() * Tools.meter2ata(lastDepth);
			    PO2M = mix.getFO2() * Tools.meter2ata(depth);
            }
			PO2F = mix.getFO2() * Tools.meter2ata(depth);		    
		} else {                               
            double setPoint ;

            // setPoint is for bottom phase or decompression/surface phase, according to type
            if(data[row].type<=3) { // bottom phase
			    setPoint = DiverConfig.CCRSetPointHigh;
            }else {                 // deco or surface phase
			    setPoint = DiverConfig.CCRSetPointDeco;
            }
			
            // The CCR pO2 is the setpoint, raised to the mix's own pO2 and capped at the ambient
            // pressure. At the surface the low setpoint is used. Type 3 still uses the high
            // setpoint.
            PO2I=PO2M=PO2F = setPoint;

            // Ensure that starting ppO2 during the segment is not lower than mix at the lastDepth
            if(PO2I < Tools.meter2ata(lastDepth) * mix.getFO2()) {
                PO2I = Tools.meter2ata(lastDepth) * mix.getFO2();
            }
			if(PO2F < Tools.meter2ata(depth) * mix.getFO2()) {
                PO2F = Tools.meter2ata(depth) * mix.getFO2();
            }

			if(PO2I > Tools.meter2ata(lastDepth)) { // PO2 cannot exceed the ambiant pressure
                PO2I = Tools.meter2ata(lastDepth);
            }
            if(PO2F > Tools.meter2ata(depth)) { // PO2 cannot exceed the ambiant pressure
                PO2F = Tools.meter2ata(depth);
            }
            if(lastDepth==0) PO2I=DiverConfig.CCRSetPointLow; // On the surface, the low setpoint is used
            if(depth==0) PO2F=DiverConfig.CCRSetPointLow; // On the surface, the low setpoint is used
            PO2M = PO2F;
		}
        
		//fix for floating numbers rounding errors (force a 2 digit precision)
        double aux = Math.min(Math.ceil(100*PO2I)/100,Math.ceil(100*PO2F)/100);
		data[row].pO2min = Math.min(aux,Math.ceil(100*PO2M)/100);
        aux = Math.max(Math.ceil(100*PO2I)/100,Math.ceil(100*PO2F)/100);
		data[row].pO2max = Math.max(aux,Math.ceil(100*PO2M)/100);
        
        // Gas consomation / tank qty
        if(data[row].circuit==DiveSegment.Circuit.OC) {
            double conso=(data[row].type<3)?DiverConfig.gasConso:DiverConfig.gasDecoConso;
            // Travel gas is the mean ambient pressure of the start and end depths, times the
            // consumption rate, times the travel time. The constant-depth part uses the end depth.
            aux=0.5*Math.abs(Tools.meter2ata(depth-deltaDepth) + Tools.meter2ata(depth)); // consumption during descent/ascent part (average of start/end depth)
            aux=aux*conso*tad;
            aux+=Tools.meter2ata(depth)*conso*tcste; // consumption during constant depth part
            
            // Round to tank quantity
            data[row].quantity=(int)Math.ceil(aux);
        } else {
            data[row].quantity=(int)Math.ceil(DiverConfig.CCRConso*(tad+tcste));
        }
        
        // CNS calculation (only if PPO2 is below 2.0)
		aux=CNS.CNSvar(tad,PO2I,PO2M)+CNS.CNScte(tcste,PO2F);
        // Converts the CNS fraction to percent, rounded up to two decimals. For example, 0.012341
        // becomes 1.24.
        aux=Math.ceil(10000*aux)/100; // Percent, rounded up to 2 digits
		data[row].CNS= aux;
        
        // OTU calculation - do not care if PPO2 > 2.0. OTU is still valid.
        aux=OTU.OTUvar(tad,PO2I,PO2M)+OTU.OTUcte(tcste,PO2F);
        aux=Math.ceil(aux);
		data[row].OTU=(int) aux;
        
        // pN2
        if(data[row].circuit==DiveSegment.Circuit.OC) {
    		aux=mix.getFN2()*Tools.meter2ata(depth);
	        aux=Math.round(100*aux)/100.0;
		    data[row].pN2=aux;
        } else {
    		aux=CCR.getInstantMix(data[row].pO2min,Tools.meter2ata(data[row].depth),data[row].mix).getFN2()*Tools.meter2ata(depth);
	        aux=Math.round(100*aux)/100.0;
		    data[row].pN2=aux;
        }
        
       // END
       aux=Math.ceil(Tools.ata2meter(data[row].pN2/0.79));
       data[row].END=(int) aux;
        
        // Warnings
        if(!data[row].warnings.startsWith("*")) {
            data[row].warnings = "";
        }
        
        if(row>0 && data[row-1].runtime>=0 && data[row].runtime<data[row-1].runtime)
            data[row].warnings+=" RUNTIME<"+data[row-1].runtime+" ";
        if(data[row].pO2max>1.6)
            data[row].warnings+=" PO2>1.6b ";
        if(data[row].pO2min<0.16)
            data[row].warnings+=" PO2<0.16b ";
        if(data[row].pO2max>2.0) {
            data[row].warnings+=" PO2>2b, NO CNS calc ";
			// Set to -1 so the CNS cell shows empty.
			data[row].CNS=-1;
        }
            
        if(data[row].pN2>4.0)
            data[row].warnings+=" PN2>4b ";
        // Flagged when the depth does not increase, the mix changes, and pN2 rises above 3.2.
        if(row>0 && data[row-1].depth >= data[row].depth && !data[row-1].mix.equals(data[row].mix)
            && data[row-1].pN2<data[row].pN2 && data[row].pN2>3.2)
            data[row].warnings+=" ICD risk (use better gas?) ";
        if(data[row].circuit==DiveSegment.Circuit.CCR && data[row].type<=3 && data[row].pO2min>DiverConfig.CCRSetPointHigh)
             data[row].warnings+=" CCR/setpoint overshoot ";
   }
    
    public void removeRow(int row) {
        // Shifts the rows up over the removed one and puts an empty row last. clearDeco then drops
        // all deco rows and rechecks the table.
        for(int i=row;i<data.length-1;i++) {
            data[i]=data[i+1];
        }
        data[data.length-1]=new DiveSegment();
        clearDeco();
    }
    public void insertRow(int row) {
        // Shifts the rows down, dropping the last one, and puts an empty row at the insert point.
        for(int i=data.length-1;i>row;i--) {
            data[i]=data[i-1];
        }
        data[row]=new DiveSegment();
    }
	
	private Mix findLastMix(int row)
	{
		//take first mix as first line of deco mix or first line of plan mix
		if(row == -1) {
			// The first row (row -1 here) takes its own mix, or Air if it has none.
			if(data[0].mix != null) {
				return data[0].mix;
			}
		}
		while (row >= 0)
		{
			if (data[row].mix != null)
			{
				return data[row].mix;
			}
			row --;
		}
		
		return Mix.getMix("Air");
	}
	public void saveDive(String f)
	{
		Dive.save(f,data);
	}
    
    public void loadDive(String f)
	{
		// Clears first, so rows beyond those in the file stay empty.
		deleteAll();
  		Dive.load(f,data);
        checkTable();        
	}
    
	public void clearDeco(){
		//clear all decompression points
		orgDecoModel.resetSpecificParameters();
		orgDecoModel.cloneTo(currentDecoModel);
		
		for(DiveSegment s:data)
		{
			// Rows of type 3 and above are the ones removed here.
			if(s.type>2) s.clear();
		}
		checkTable();
	}
	
	public void startDeco(){
		//add deco-point to plan using deco-algorithm
		this.checkTable();
		clearDeco();
		// Computed on the working model after clearDeco has reset it from the original model.
		DecoDriver.computeDeco(this.data, currentDecoModel);
		checkTable();
	}
	
	public void surfaceInterval(int interval,Mix gas){
		// An interval of zero or less is ignored. Otherwise the original model is advanced and
		// then copied to the working model.
		if(interval<=0) return;
			
		orgDecoModel.surfaceInterval(interval, gas);
		decoInfo.updateSurfaceInterval(interval, gas);
		orgDecoModel.cloneTo(currentDecoModel);
	}
	
    public ZHL16B_GF getDecoModel() {
        return currentDecoModel;
    }
	    
    public ZHL16B_GF getOrgDecoModel() {
        return orgDecoModel;
    }
    
    public DiveSegment[] getDiveSegmentData() {
        return data;
    }
    
    public void setEnabled(boolean b) {
        this.enabled = b;
    }
	
	public DecoInfo getDecoInfo() 
	{
		return decoInfo;
	}

	
	public void setHardwareConfig(HardwareConfig newConfig) {
		this.config=newConfig;
	}
	
	public HardwareConfig getHardwareConfig() {
		return this.config;
	}
}
