/*
 * Implements a mean chart whose limits are the target plus or minus the getFactorA2 factor times a
 * span. Limits are set either from given values, by the fixed-value constructor and the
 * updateControlChart(double, …) overloads, or from data, by updateControlChart(ArrayList). The
 * data path derives target and span from updatingSize values (1000 by default) and clears
 * updatingChart. controlVerification records each sample's mean, sums the results of rule0 and the
 * activated rules inherited from ControlChart, and then starts a fresh sample.
 */
package bribeDor;

import java.util.ArrayList;

public class MeanChartSpan extends ControlChart {
   
   /**
    * Span behind the current limits, kept so that updateControlChart(double, int) can move the
    * target without being given a new span.
    */
   private double span;
   
   public MeanChartSpan(int sampleSize, int[] rules) {
      super(sampleSize, rules);
      this.updatingSize = 1000;
      this.updatingChart = true;
   }
   
   public MeanChartSpan(int sampleSize, int[] rules, int updatingSize) {
      super(sampleSize, rules);
      this.updatingSize = updatingSize;
      this.updatingChart = true;
   }
   
   public MeanChartSpan(int sampleSize, int[] rules, double target, double span, int size) {
      super(sampleSize, rules);
      this.target = target;
      this.span = span;
      
      this.limitControlSuperior = target + getFactorA2(size) * span;
      this.limitControlInferior = target - getFactorA2(size) * span;
      
      this.updatingChart = false;
   }
   
   /**
    * The sample must hold at least updatingSize values, or subList throws. With updatingSize 250,
    * the spans of values 0–99, 100–199 and 200–249 are summed and divided by 3, so the short block
    * weighs the same as a full one. With 300, the loop skips i = 3 and the sum is divided by 3.
    */
   public int updateControlChart(ArrayList<Double> updatingSample) {
      double updateSampleMean = sampleMean(updatingSample);
      double updateSampleSpan = 0;
      int SampleNb = Math.floorDiv(updatingSize, 100);
      // average span over blocks of 100 values, plus the remaining partial block
      for (int i = 0; i <= SampleNb; i++) {
         if (i < SampleNb) {
            updateSampleSpan = updateSampleSpan + sampleSpan(new ArrayList<Double>(updatingSample.subList(i * 100, (i + 1) * 100)));
         } else if (Math.floorMod(updatingSize, 100) != 0) {
            updateSampleSpan = updateSampleSpan + sampleSpan(new ArrayList<Double>(updatingSample.subList(i * 100, i * 100 + Math.floorMod(updatingSize, 100))));
         }
      }
      if (Math.floorMod(updatingSize, 100) != 0) {
         updateSampleSpan = updateSampleSpan / (SampleNb + 1);
      } else {
         updateSampleSpan = updateSampleSpan / SampleNb;
      }
      
      this.target = updateSampleMean;
      this.span = updateSampleSpan;
      
      // The factor is keyed by 100, the block length, not by sampleSize or updatingSize.
      this.limitControlInferior = updateSampleMean - getFactorA2(100) * updateSampleSpan;
      this.limitControlSuperior = updateSampleMean + getFactorA2(100) * updateSampleSpan;
      
      this.sample = new ArrayList<Double>();
      this.updatingChart = false;
      return 0;
   }
   
   public int updateControlChart(double target, int size) {
      this.target = target;
      this.limitControlSuperior = target + getFactorA2(size) * this.span;
      this.limitControlInferior = target - getFactorA2(size) * this.span;
      return 0;
   }
   
   public int updateControlChart(double target, double span, int size) {
      this.target = target;
      this.span = span;
      this.limitControlSuperior = target + getFactorA2(size) * span;
      this.limitControlInferior = target - getFactorA2(size) * span;
      return 0;
   }
   
   /**
    * The sample mean is added to recordedValue before any rule runs. The result is rule0's value
    * plus each activated rule's value, and an unknown rule number adds nothing but a message on
    * standard error.
    */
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
      this.sample = new ArrayList<Double>();
      return result;
   }
}
