/*
 * Implements a u chart: the plotted value is the sample mean, read as a rate per unit, and the
 * limits are the target plus or minus three times √(u/n). The constructor and
 * updateControlChart(double, int) take u and n directly. updateControlChart(ArrayList) takes u
 * from the mean of a run of data, with n equal to sampleSize, and clears updatingChart.
 * controlVerification records each mean, sums the results of rule0 and each activated rule, and
 * starts a new sample.
 */
package bribeDor;

import java.util.ArrayList;

public class UChart extends ControlChart {
   
   public UChart(int sampleSize, int[] rules) {
      super(sampleSize, rules);
      this.updatingSize = 1000;
      this.updatingChart = true;
   }
   
   public UChart(int sampleSize, int[] rules, int updatingSize) {
      super(sampleSize, rules);
      this.updatingSize = updatingSize;
      this.updatingChart = true;
   }
   
   public UChart(int sampleSize, int[] rules, double target, int size) {
      super(sampleSize, rules);
      this.target = target;
      
      // With target 4 and size 16, √(4/16) = 0.5, giving limits of 5.5 and 2.5. Dividing the
      // double target by the int size is a floating-point division.
      this.limitControlSuperior = target + 3 * Math.sqrt(target / size);
      this.limitControlInferior = target - 3 * Math.sqrt(target / size);
      
      this.updatingChart = false;
   }

   public int updateControlChart(ArrayList<Double> updatingSample) {
      double updateSampleMean = sampleMean(updatingSample);
      this.target = updateSampleMean;
      
      // Limits come from the mean of the updating sample with n equal to sampleSize.
      this.limitControlInferior = updateSampleMean - 3 * Math.sqrt(updateSampleMean / this.sampleSize);
      this.limitControlSuperior = updateSampleMean + 3 * Math.sqrt(updateSampleMean / this.sampleSize);
      
      this.sample = new ArrayList<Double>();
      this.updatingChart = false;
      return 0;   
   }
   
   public int updateControlChart(double target, int size) {
      this.target = target;
      
      this.limitControlSuperior = target + 3 * Math.sqrt(target / size);
      this.limitControlInferior = target - 3 * Math.sqrt(target / size);
      return 0;
   }
   
   public int controlVerification(ArrayList<Double> controlingSample) {

      // Each unknown rule number adds nothing to the result and only prints a message to standard
      // error.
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
      this.sample = new ArrayList<Double>();
      return result;
   }
   
}
