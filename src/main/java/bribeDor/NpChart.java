/*
 * Implements an np chart: its plotted values are counts, the sample mean times sampleSize, and its
 * limits lie three binomial standard deviations either side of a count target. The fixed
 * constructor and updateControlChart(double, int) take a proportion and a size.
 * updateControlChart(ArrayList) instead takes the proportion from the mean of a run of data and
 * clears updatingChart. controlVerification records each scaled mean and sums the inherited rule
 * results.
 */
package bribeDor;

import java.util.ArrayList;

public class NpChart extends ControlChart {
   
   public NpChart(int sampleSize, int[] rules) {
      super(sampleSize, rules);
      this.updatingSize = 1000;
      this.updatingChart = true;
   }
   
   public NpChart(int sampleSize, int[] rules, int updatingSize) {
      super(sampleSize, rules);
      this.updatingSize = updatingSize;
      this.updatingChart = true;
   }
   
   public NpChart(int sampleSize, int[] rules, double target, int size) {
      super(sampleSize, rules);
      // The stored target is a count (size times proportion), and the limit lines below are
      // centred on that count.
      this.target = size * target;
      
      // With size 50 and target 0.1, the stored target is 5 and the spread is 3·√4.5 ≈ 6.36,
      // giving limits of about 11.36 and −1.36. Nothing clamps the lower limit at zero.
      this.limitControlSuperior = this.target + 3 * Math.sqrt(size * target * (1 - target));
      this.limitControlInferior = this.target - 3 * Math.sqrt(size * target * (1 - target));
      
      this.updatingChart = false;
   }
   
   public int updateControlChart(ArrayList<Double> updatingSample) {
      double updateSampleMean = sampleMean(updatingSample);
      // Here n is sampleSize, not updatingSize, so the mean is read as a per-item proportion of a
      // sample of sampleSize items.
      this.target = updateSampleMean * sampleSize;
      
      // Limits are centred on mean times sampleSize, with a binomial spread of 3 times the
      // square root of n·p·(1−p).
      this.limitControlInferior = this.target - 3 * Math.sqrt(sampleSize * updateSampleMean * (1 - updateSampleMean));
      this.limitControlSuperior = this.target + 3 * Math.sqrt(sampleSize * updateSampleMean * (1 - updateSampleMean));
      
      this.sample = new ArrayList<Double>();
      this.updatingChart = false;
      return 0;
   }
   
   public int updateControlChart(double target, int size) {
      this.target = size * target;
      
      this.limitControlSuperior = this.target + 3 * Math.sqrt(size * target * (1 - target));
      this.limitControlInferior = this.target - 3 * Math.sqrt(size * target * (1 - target));
      return 0;
   }
   
   public int controlVerification(ArrayList<Double> controlingSample) {
      // Scaling by sampleSize keeps the recorded value in the same count units as target and the
      // limits.
      this.recordedValue.add(sampleMean(controlingSample) * sampleSize);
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
