/*
 * Implements a standard-deviation chart: target holds an SD, and both limits are that SD times a
 * factor, so the band need not be symmetric about the target. A known SD given to the constructor
 * is scaled by the B5 and B6 factors for size. An SD passed to or computed by either
 * updateControlChart overload is scaled by B3 and B4 instead. controlVerification records each
 * sample's SD, runs rule0 and the activated rules, and sums their results.
 */
package bribeDor;

import java.util.ArrayList;

public class SdChart extends ControlChart {
   
   public SdChart(int sampleSize, int[] rules) {
      super(sampleSize, rules);
      this.updatingSize = 1000;
      this.updatingChart = true;
   }
   
   public SdChart(int sampleSize, int[] rules, int updatingSize) {
      super(sampleSize, rules);
      this.updatingSize = updatingSize;
      this.updatingChart = true;
   }
   
   public SdChart(int sampleSize, int[] rules, double sd, int size) {
      super(sampleSize, rules);
      this.target = sd;
      
      // The upper line uses getFactorB6 and the lower line getFactorB5, both multiplied by the
      // same sd.
      this.limitControlSuperior = getFactorB6(size) * sd;
      this.limitControlInferior = getFactorB5(size) * sd;
      
      this.updatingChart = false;
   }
   
   public int updateControlChart(ArrayList<Double> updatingSample) {
      // A single SD over the whole updating sample becomes both the new target and the base of the
      // limits.
      double SD = sampleSD(updatingSample);
      this.target = SD;
      // An SD estimated from data uses the B3 and B4 factors, keyed by sampleSize.
      this.limitControlInferior = getFactorB3(this.sampleSize) * SD;
      this.limitControlSuperior = getFactorB4(this.sampleSize) * SD;
      
      this.sample = new ArrayList<Double>();
      this.updatingChart = false;
      return 0;
      
   }
   
   public int updateControlChart(double target, int size) {
      this.target = target;
      // The factors are keyed by the size argument.
      this.limitControlInferior = getFactorB3(size) * target;
      this.limitControlSuperior = getFactorB4(size) * target;
      return 0;
   }
   
   public int controlVerification(ArrayList<Double> controlingSample) {
      // The recorded value is the sample's SD, the same statistic the limits are built on, and it
      // is added before rule0 and the activated rules run.
      this.recordedValue.add(sampleSD(controlingSample));
      int result = this.rule0();
      for (Integer rule : this.activatedRules) {
         switch (rule) {
            case 1:
               result = result + this.rule1();
               break;
            case 2:
               result = result + this.rule2();
               break;
            case 3:
               result = result + this.rule3();
               break;
            case 4:
               result = result + this.rule4();
               break;
            case 5:
               result = result + this.rule5();
               break;
            case 6:
               result = result + this.rule6();
               break;
            case 7:
               result = result + this.rule7();
               break;
            default:
               System.err.println("Unknown rule");
         }
      }
      this.sample = new ArrayList<Double>();
      return result;
   }
   
}
