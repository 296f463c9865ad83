package belnefen.classifier.measure;

import mulan.evaluation.measure.ExampleBasedBipartitionMeasureBase;

/**
 * F1 per instance, 2 * |true and predicted| / (|true| + |predicted|), averaged over the instances.
 * An instance with no true and no predicted label scores 1.
 */
public class InstanceBasedFMeasure extends ExampleBasedBipartitionMeasureBase {

	@Override
	public String getName() {
		return "Instance Based F-Measure";
	}

	@Override
	public double getIdealValue() {
		return 1;
	}

	@Override
	protected void updateBipartition(boolean[] bipartition, boolean[] truth) {
		int both = 0;
		int labels = 0;
		for (int i = 0; i < truth.length; i++) {
			if (truth[i] && bipartition[i])
				both++;
			if (truth[i])
				labels++;
			if (bipartition[i])
				labels++;
		}
		sum += labels == 0 ? 1 : 2.0 * both / labels;
		count++;
	}
}
