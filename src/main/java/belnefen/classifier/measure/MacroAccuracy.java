/*
 * Computes macro-averaged accuracy from the per-label confusion counts that the Mulan base class
 * accumulates, giving every label equal weight in the mean.
 */
package belnefen.classifier.measure;

import mulan.evaluation.measure.LabelBasedBipartitionMeasureBase;

/**
 * Accuracy per label, (TP + TN) / (TP + TN + FP + FN), averaged over the labels.
 */
public class MacroAccuracy extends LabelBasedBipartitionMeasureBase {

	public MacroAccuracy(int numLabels) {
		super(numLabels);
	}

	@Override
	public String getName() {
		return "Macro Accuracy";
	}

	@Override
	public double getIdealValue() {
		return 1;
	}

	@Override
	public double getValue() {
		double sum = 0;
		for (int label = 0; label < numOfLabels; label++) {
			double correct = truePositives[label] + trueNegatives[label];
			// Example: TP 3, TN 5, FP 1, FN 1 gives 8 / 10 = 0.8 for that label.
			sum += correct / (correct + falsePositives[label] + falseNegatives[label]);
		}
		return sum / numOfLabels;
	}
}
