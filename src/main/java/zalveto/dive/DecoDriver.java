package zalveto.dive;

import java.util.ResourceBundle;

import javax.swing.JOptionPane;

import zalveto.decomodel.Tools;
import zalveto.decomodel.ZHL16B_GF;
import zalveto.hardware.CCR;
import zalveto.hardware.Mix;

public class DecoDriver{
  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("zalveto/resources/ODP");
  
  // Rates are in m/min and the model takes ata/min: 10 m of water weigh 1 ata.
  private static void gasLoadVarOnly(double startDepth, double stopDepth, double rate, Mix mix, ZHL16B_GF model, DiveSegment.Circuit circuit, double pO2min)
  {
    if(circuit == DiveSegment.Circuit.OC)
    {
      model.gasLoadingAscentDescent(Tools.msw2ata(startDepth), Tools.msw2ata(stopDepth), rate / 10, mix);
    }
    if(circuit == DiveSegment.Circuit.CCR)
    {
      Mix gasStart = CCR.getInstantMix(pO2min, Tools.msw2ata(startDepth), mix );
      Mix gasEnd   = CCR.getInstantMix(pO2min, Tools.msw2ata(stopDepth), mix );

      model.CCRgasLoadingAscentDescent(Tools.msw2ata(startDepth), Tools.msw2ata(stopDepth), rate / 10, gasStart, gasEnd);
    }
  }
  
  private static void gasLoadVarCst(DiveSegment ds, ZHL16B_GF model, double lastDepth)
  {
    // Segment time includes the transit from lastDepth, so only the rest is spent at depth. For
    // example, 0 to 30 m at 10 m/min with time 20 gives 3 min moving and 17 at depth.
    double timeAD = Math.abs((ds.depth - lastDepth)/ds.rate);
    if(ds.circuit == DiveSegment.Circuit.OC)
    {
      model.gasLoadingAscentDescent(Tools.msw2ata(lastDepth), Tools.msw2ata(ds.depth), ds.rate / 10, ds.mix);
      model.gasLoadingConstantDepth(Tools.msw2ata(ds.depth), ds.time - timeAD, ds.mix);
    }
    if(ds.circuit == DiveSegment.Circuit.CCR)
    {
      Mix gasStart  = CCR.getInstantMix(ds.pO2min, Tools.msw2ata(lastDepth), ds.mix );
      Mix gasEnd    = CCR.getInstantMix(ds.pO2min, Tools.msw2ata(ds.depth), ds.mix );

      model.CCRgasLoadingAscentDescent(Tools.msw2ata(lastDepth), Tools.msw2ata(ds.depth), ds.rate / 10, gasStart, gasEnd);
      model.gasLoadingConstantDepth(Tools.msw2ata(ds.depth), ds.time - timeAD, CCR.getInstantMix(ds.pO2min, Tools.meter2ata(ds.depth), ds.mix) );
    }
  }
  
  private static void gasLoadCst(DiveSegment ds, ZHL16B_GF model)
  {
    if(ds.circuit == DiveSegment.Circuit.OC)
    {
      model.gasLoadingConstantDepth(Tools.msw2ata(ds.depth), ds.time, ds.mix);
    }
    if(ds.circuit == DiveSegment.Circuit.CCR)
    {
      model.gasLoadingConstantDepth(Tools.msw2ata(ds.depth), ds.time, CCR.getInstantMix(ds.pO2min, Tools.meter2ata(ds.depth), ds.mix));
    }
  }
  
  /**
   * Compute a deco plan
   * 
   * @param data     Input data in the form of dive segments
   * @param model    Deco model to use for the calculation
   */
  public static void computeDeco(DiveSegment[] data, ZHL16B_GF model)
  {
    // data checking
    if(data == null || data[0] == null){
      return;
    }
    
    double      lastDepth = 0.0d;
    
    // compute
    int i = 0;
    // Walks the segments in order and stops at the first null or unusable one. Types seen here: 1
    // normal, 2 fixed, 3 ascent to first stop, 4 deco stop, 5 surfacing.
    while(i < data.length && data[i] != null && (data[i].canBeUsed()))
    {      
      // normal dive segment
      if(data[i].type == 1)
      {
        // check if we overshoot
        double ceiling = Math.ceil(Tools.ata2meter(model.getCeilingPressure()));
        // The ceiling is rounded up to whole metres. A ceiling deeper than the planned depth means
        // the diver is already above it.
        if(ceiling > data[i].depth)
        {
          data[i].warnings = BUNDLE.getString("overshot1") + ceiling + "m)";
          JOptionPane.showMessageDialog(null, data[i].warnings, BUNDLE.getString("Error"), JOptionPane.ERROR_MESSAGE);
          // The star is added after the dialog, so it appears only in the stored warning text.
          data[i].warnings = "*"+data[i].warnings;

          // we have OVERSHOT we insert the stops here
          double oldRuntime = data[i].runtime;
          // Returns the index of the segment it filled last, which becomes the current segment,
          // or -1 when a stop cannot be made: the plan then ends with the stops made so far.
          i = computeDecoStops(data, i, model, data[i].depth);
          if(i < 0)
          {
            return;
          }
          lastDepth = data[i].depth;
          // If the stops ended before the segment's planned runtime, the remaining time stays as
          // bottom time at this depth and is loaded. Otherwise the segment is removed.
          if(oldRuntime > data[i].runtime)
          {
            // restoring the full dive time for the runtime
            data[i].time = (oldRuntime - data[i].runtime);
            data[i].runtime = oldRuntime;
            gasLoadCst(data[i], model);
            ++i;
            continue;
          }
          else
          {
            for(int j = i;j<data.length-1;j++)
            {
              data[j] = data[j+1];
            }
            // we do NOT increment i c'os we updated the data on the fly to remove THIS segment
            continue;
          }
        }
        else
        {
          data[i].warnings = "";
          gasLoadVarCst(data[i], model, lastDepth);
        }
      }
      // fixed dive segment
      else if( data[i].type == 2){
        gasLoadCst(data[i], model);
      }

      lastDepth = data[i].depth;
      i++;
    }

    // If no segment was usable there is no data[i-1] to start the ascent from.
    if(i == 0)
    {
      return;
    }

    computeDecoStops(data, i, model, 0.0d);
  }
  
  
  
  private static int computeDecoStops(DiveSegment[] data, int i, ZHL16B_GF model, double finalDepth)
  {
    DiveSegment ds;
    double      runtime;
    double      time;
    // decompression
    // 1 initial stop
    double decoStartZone = model.getStartOfDecoZone(Tools.msw2ata(data[i-1].depth), DiverConfig.ascentRate / 10, data[i-1].mix, data[i-1].circuit);
    // Rounds the ceiling down to the next step boundary. For example, 7.2 m with a 3 m step gives
    // 9 m. A result of 0 means no stop is needed.
    double decoStopDepth = Math.ceil(Tools.ata2msw(decoStartZone) / DiverConfig.decoStopStep) * DiverConfig.decoStopStep;
    // A real stop shallower than lastDecoStop is held at lastDecoStop.
    if(decoStopDepth != 0.0d && decoStopDepth < DiverConfig.lastDecoStop)
    {
      decoStopDepth = DiverConfig.lastDecoStop; // min depth
    }
    time    = (data[i-1].depth - decoStopDepth) / DiverConfig.ascentRate;
    runtime = data[i-1].runtime + time;
    ds = new DiveSegment();
    ds.runtime      = runtime;
    ds.time         = time;
    ds.depth        = decoStopDepth;
    ds.rate         = DiverConfig.ascentRate;
    ds.type         = 3; // ascent to the first stop
    ds.mix          = data[i-1].mix;
    ds.circuit      = data[i-1].circuit;
    model.setFirstStop(decoStopDepth);
    gasLoadVarCst(ds, model, data[i-1].depth);

    // A first stop deeper than the current depth cannot be reached by ascending, so the plan is
    // abandoned with -1.
    if(decoStopDepth > data[i-1].depth)
    {
      data[i-1].warnings += "*" + BUNDLE.getString("overshot2") + decoStopDepth + "m)";
      JOptionPane.showMessageDialog(null, BUNDLE.getString("overshot2") + decoStopDepth + "m)", BUNDLE.getString("Error"), JOptionPane.ERROR_MESSAGE);
      return -1;
    }
    else if(decoStopDepth < data[i-1].depth)
    {
      // The ascent segment is inserted only when there is an actual ascent. Shifting right drops
      // the last array slot.
      for(int j = data.length-1;j>i;j--)
      {
        data[j] = data[j-1];
      }
      data[i] = ds;
      ++i;
    }

    // next stops
    double      nextDecoStopDepth = 0.0d;
    Mix         gas = data[i-1].mix;
    while(decoStopDepth > finalDepth)
    {
      // adjusting depth limit to taking into account lastDecoStop
      if(decoStopDepth <= DiverConfig.lastDecoStop)
      {
        decoStopDepth = DiverConfig.lastDecoStop;
        nextDecoStopDepth = 0.0d;
      }
      else
      {
        nextDecoStopDepth = decoStopDepth - DiverConfig.decoStopStep;
      }
      // After lastDecoStop the next target jumps straight to 0, but never above finalDepth.
      if(nextDecoStopDepth < finalDepth)
      {
        nextDecoStopDepth = finalDepth;
      }
      
      // Gradient factor
      model.updateGF(nextDecoStopDepth);
      
      if(data[i-1].circuit == DiveSegment.Circuit.OC)
      {
        // So, finding the best possible gas
        Mix auxGas = Mix.getBestDecoMix(Tools.meter2ata(decoStopDepth));
        // Keeps the previous gas when no better deco mix is available.
        if(auxGas != null)
        {
          gas = auxGas;
        }
      }
      
      // computing stop time
      double auxRounding = DiverConfig.decoTimeStep;
      // Picks the stop length that makes the runtime end on a decoTimeStep boundary. For example,
      // runtime 23.4 with step 0.5 gives rounding 0.1, so the stop ends at 23.5.
      while(frac(runtime) > auxRounding)
      {
        auxRounding += DiverConfig.decoTimeStep;
      }
      double rounding = auxRounding - frac(runtime);
      double decoStopTime = model.decoStopTime(rounding, Tools.msw2ata(decoStopDepth), gas, data[i-1].circuit);
      // Integer.MAX_VALUE means the stop never clears with this gas.
      if(decoStopTime == Integer.MAX_VALUE)
      {
        JOptionPane.showMessageDialog(null, BUNDLE.getString("impossibleDeco") + gas.getName() + " - " + decoStopDepth + "m", BUNDLE.getString("Error"), JOptionPane.ERROR_MESSAGE);
        return -1;
      }
      runtime += decoStopTime;
      
      // inserting deco stop in dive profile
      for(int j = data.length-1;j>i;j--)
      {
        data[j] = data[j-1];
      }
      data[i] = new DiveSegment();
      // The stop's time also covers the ascent from the previous stop, because that ascent was
      // added to runtime in the previous pass.
      data[i].time         = runtime - data[i-1].runtime;
      data[i].runtime      = runtime;
      data[i].depth        = decoStopDepth;
      data[i].rate         = DiverConfig.ascentDecoRate;
      data[i].type         = 4; // deco stop
      data[i].mix          = gas;
      data[i].circuit      = data[i-1].circuit;
      if(data[i].circuit == DiveSegment.Circuit.CCR)
      {
        data[i].pO2min = DiverConfig.CCRSetPointDeco;
      }
      gasLoadVarOnly(decoStopDepth, nextDecoStopDepth, DiverConfig.ascentDecoRate, data[i].mix, model, data[i].circuit, data[i].pO2min);
      
      time = (decoStopDepth - nextDecoStopDepth) / DiverConfig.ascentDecoRate;
      runtime += time;
      decoStopDepth = nextDecoStopDepth;
      ++i;
    }
    // data[i] is written in place, not inserted. For an overshoot it is the original segment,
    // shifted past the new stops. If no stop was made, the depth is 0.0.
    data[i].runtime      = runtime;
    data[i].depth        = nextDecoStopDepth;
    data[i].rate         = DiverConfig.ascentDecoRate;
    data[i].type         = finalDepth==0.0?5:1; // surfacing or inserting a stop
    data[i].mix          = gas;
    data[i].circuit      = data[i-1].circuit;
    
    return i;
  }
  
  /**
   * For example, frac(23.4) is 0.4.
   */
  private static double frac(Double d)
  {
    return d - Math.floor(d);
  }
  
  /**
   * Computes minimal decompression.
   * @param data Data to insert the deco into
   * @param decoModel Deco model to load the gas into
   * @param decoInfo Receives the DTR and the ceiling over time
   */
  public static void computeMinimalDeco(DiveSegment[] data, ZHL16B_GF decoModel, DecoInfo decoInfo)
  {
    // Deco runs on copies of the segments and the model, so data and decoModel are not changed by
    // it.
    double  DTR = 0.0d;
    // Getting the DTR for the end of the dive
    DiveSegment[] dataClone = new DiveSegment[data.length];
    for(int j=0;j<data.length;j++)
    {
      DiveSegment ds = new DiveSegment();
      data[j].cloneTo(ds);
      dataClone[j] = ds;
    }
    ZHL16B_GF dm = decoModel.cloneTo(null);
    dm.resetSpecificParameters();
    computeDeco(dataClone , dm);
    double diveTime = 0.0d;
    for(DiveSegment ds : dataClone)
    {
      if(ds!=null && ds.canBeUsed() && ds.type <= 2)
      {
        diveTime += ds.time;
      }
      if(ds!=null && ds.canBeUsed() && ds.type == 5)
      {
        DTR = ds.runtime;
      }
    }
    decoModel.resetSpecificParameters();
    // DTR is surfacing runtime minus the planned dive time. For example, surfacing at 62.3 after
    // 40 min of type 1 and 2 segments gives 23.
    decoInfo.setDTR((int)Math.ceil(DTR-diveTime));
    double  runtime = 0.0d;
    double  nextDepth;
    int     i = 0;
    double  currentDepth = 0.0d;
    while(i < data.length && data[i].canBeUsed() && data[i].type < 3)
    {
      // Advances at most one segment per minute once runtime passes the segment's end.
      if(runtime > data[i].runtime)
      {
        i++;
      }
      if(!data[i].canBeUsed())
      {
        break;
      }
      // this segment has a constant depth => one gas loading, then ceiling, with the segment time being one minute
      if(data[i].depth == currentDepth)
      {
        // The time is set to one minute only for this load, then restored.
        double oldTime = data[i].time;
        data[i].time = 1.0d;
        gasLoadCst(data[i],decoModel);
        data[i].time = oldTime;
      }
      // else => always one minutes time increments, depth increased or decreased using the given rate
      else
      {
        if(currentDepth < data[i].depth)
        {
          // rate*1 is the distance covered in one minute, clamped to the target. For example, from
          // 10 m toward 30 m at 18 m/min gives 28 m, then 30 m.
          nextDepth = Math.min(data[i].depth, currentDepth + (data[i].rate *1.0d));
        }
        else
        {
          nextDepth = Math.max(data[i].depth, currentDepth - (data[i].rate *1.0d));
        }
        // gas loading
        gasLoadVarOnly(currentDepth, nextDepth, data[i].rate, data[i].mix, decoModel, data[i].circuit, data[i].pO2min);
        
        currentDepth = nextDepth;
      }
      
      // but before incrementing time => we process the updated ceiling
      decoInfo.addTimeCeiling(runtime, Tools.ata2msw(decoModel.getCeilingPressure()));
      runtime += 1.0d;
    }
  }
}
