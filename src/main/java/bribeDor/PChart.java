/*
 * Implements a p chart: the plotted value is the sample mean read as a proportion, and the limits
 * are the target plus or minus three times √(p(1−p)/n). The constructor and
 * updateControlChart(double, int) fix the limits with an explicit n. updateControlChart(ArrayList)
 * derives them from the mean of a run of data, with n equal to sampleSize, and clears
 * updatingChart. controlVerification records each mean and sums the inherited rule results.
 */
package bribeDor;

import java.util.ArrayList;

public class PChart extends ControlChart {
   
   public PChart(int sampleSize, int[] rules) {
      super(sampleSize, rules);
      this.updatingSize = 1000;
      this.updatingChart = true;
   }
   
   public PChart(int sampleSize, int[] rules, int updatingSize) {
      super(sampleSize, rules);
      this.updatingSize = updatingSize;
      this.updatingChart = true;
   }
   
   public PChart(int sampleSize, int[] rules, double target, int size) {
      super(sampleSize, rules);
      this.target = target;
      
      // With target 0.04 and size 100, the spread is 3·√0.000384 ≈ 0.059, giving limits of about
      // 0.099 and −0.019.
      this.limitControlSuperior = target + 3 * Math.sqrt(target * (1 - target ) / size);
      this.limitControlInferior = target - 3 * Math.sqrt(target * (1 - target ) / size);
      this.updatingChart = false;
   }
   
   public int updateControlChart(ArrayList<Double> updatingSample) {
      double updateSampleMean = sampleMean(updatingSample);
      this.target = updateSampleMean;
      
      // this.target already holds the new mean, so both limit lines use the same p.
      this.limitControlInferior = updateSampleMean - 3 * Math.sqrt(this.target * (1 - this.target ) / this.sampleSize);
      this.limitControlSuperior = updateSampleMean + 3 * Math.sqrt(this.target * (1 - this.target ) / this.sampleSize);
      
      this.sample = new ArrayList<Double>();
      this.updatingChart = false;
      return 0;
   }
   
   /**
    * Unlike the data update, n comes from the size argument, and updatingChart is left unchanged.
    */
   public int updateControlChart(double target, int size) {
      this.target = target;
      this.limitControlSuperior = target + 3 * Math.sqrt(target * (1 - target ) / size);
      this.limitControlInferior = target - 3 * Math.sqrt(target * (1 - target ) / size);
      return 0;
   }
   
   public int controlVerification(ArrayList<Double> controlingSample) {
      this.recordedValue.add(sampleMean(controlingSample));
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
      // The sample is replaced after the check, so the next check starts from an empty list.
      this.sample = new ArrayList<Double>();
      return result;
   }
   
}
