/*
 * Turns a classifier's flat boolean bipartition and the true labels of a data set into scores from
 * a configurable set of mulan multi-label measures. The nested enum lists every supported measure
 * with an on/off flag and a factory method, and createMeasureList builds fresh measure objects for
 * the enabled ones in declaration order. Both eval methods reshape flat arrays into one output and
 * ground truth per instance, feed every instance to every measure, then read the values. The flat
 * arrays hold each instance's numLabels slots one after another. Names, ideal values and counts
 * come from the same list, so their order matches the eval results.
 */
package belnefen.classifier.measure;

import belnefen.cl.ECCOutput;
import belnefen.classifier.ECCData;
import belnefen.classifier.SimpleMultilabelInstance;

import java.util.ArrayList;
import java.util.List;

import mulan.classifier.MultiLabelOutput;
import mulan.evaluation.GroundTruth;
import mulan.evaluation.measure.AveragePrecision;
import mulan.evaluation.measure.ExampleBasedAccuracy;
import mulan.evaluation.measure.ExampleBasedFMeasure;
import mulan.evaluation.measure.ExampleBasedPrecision;
import mulan.evaluation.measure.ExampleBasedRecall;
import mulan.evaluation.measure.HammingLoss;
import mulan.evaluation.measure.MacroAUC;
import mulan.evaluation.measure.MacroFMeasure;
import mulan.evaluation.measure.MacroPrecision;
import mulan.evaluation.measure.MacroRecall;
import mulan.evaluation.measure.Measure;
import mulan.evaluation.measure.MicroAUC;
import mulan.evaluation.measure.MicroFMeasure;
import mulan.evaluation.measure.MicroPrecision;
import mulan.evaluation.measure.MicroRecall;
import mulan.evaluation.measure.OneError;
import mulan.evaluation.measure.RankingLoss;
import mulan.evaluation.measure.SubsetAccuracy;

public class Measurer {

	/**
	 * Enum constants are single shared instances, so enable and disable change the selection for
	 * every Measurer in the JVM, not just for one object.
	 */
	public enum AvailableMeasure {

		EXAMPLE_ACCURACY {
			@Override
			public Measure get(int numLabels) {
				return new ExampleBasedAccuracy();
			}
		},

		EXAMPLE_F_MEASURE {
			@Override
			public Measure get(int numLabels) {
				return new ExampleBasedFMeasure();
			}
		},

		EXAMPLE_PRECISION {
			@Override
			public Measure get(int numLabels) {
				return new ExampleBasedPrecision();
			}
		},

		EXAMPLE_RECALL {
			@Override
			public Measure get(int numLabels) {
				return new ExampleBasedRecall();
			}
		},

		MACRO_AUC {
			@Override
			public Measure get(int numLabels) {
				return new MacroAUC(numLabels);
			}
		},

		MACRO_F_MEASURE {
			@Override
			public Measure get(int numLabels) {
				return new MacroFMeasure(numLabels);
			}
		},

		MACRO_PRECISION {
			@Override
			public Measure get(int numLabels) {
				return new MacroPrecision(numLabels);
			}
		},

		MACRO_RECALL {
			@Override
			public Measure get(int numLabels) {
				return new MacroRecall(numLabels);
			}
		},

		MICRO_AUC {
			@Override
			public Measure get(int numLabels) {
				return new MicroAUC(numLabels);
			}
		},

		MICRO_F_MEASURE {
			@Override
			public Measure get(int numLabels) {
				return new MicroFMeasure(numLabels);
			}
		},

		MICRO_PRECISION {
			@Override
			public Measure get(int numLabels) {
				return new MicroPrecision(numLabels);
			}
		},

		MICRO_RECALL {
			@Override
			public Measure get(int numLabels) {
				return new MicroRecall(numLabels);
			}
		},

		AVERAGE_PRECISION {
			@Override
			public Measure get(int numLabels) {
				return new AveragePrecision();
			}
		},

		HAMMING_LOSS {
			@Override
			public Measure get(int numLabels) {
				return new HammingLoss();
			}
		},

		INSTANCE_BASED_F_MEASURE {
			@Override
			public Measure get(int numLabels) {
				return new InstanceBasedFMeasure();
			}
		},

		MACRO_ACCURACY {
			@Override
			public Measure get(int numLabels) {
				return new MacroAccuracy(numLabels);
			}
		},

		ONE_ERROR {
			@Override
			public Measure get(int numLabels) {
				return new OneError();
			}
		},

		RANKING_LOSS {
			@Override
			public Measure get(int numLabels) {
				return new RankingLoss();
			}
		},

		SUBSET_ACCURACY {
			@Override
			public Measure get(int numLabels) {
				return new SubsetAccuracy();
			}
		};

		/**
		 * All measures start enabled; createMeasureList reads this flag to decide whether a
		 * measure is included.
		 */
		private boolean enabled = true;

		public boolean enabled() {
			return enabled;
		}

		public void enable() {
			enabled = true;
		}

		public void disable() {
			enabled = false;
		}

		/**
		 * Returns a new measure on each call; the macro and micro measures take numLabels, while
		 * the others ignore it.
		 */
		public abstract Measure get(int numLabels);
	}

	// evaluates a single label by treating it as a one-label problem
	public double[] eval(ECCData control, ECCOutput classifierResult, int label) {
		// A single-label view, so every measure is sized for one label.
		List<Measure> measures = createMeasureList(1);

		boolean[] predictions = classifierResult.getBipartition();

		// Only the column for the chosen label is filled; a label value of exactly 1.0 counts as
		// present, and anything else as absent.
		boolean[] values = new boolean[control.size() * control.getNumLabels()];

		List<SimpleMultilabelInstance> data = control.getInstances();
		for (int j = 0; j < data.size(); j++) {
			values[j * control.getNumLabels() + label] = data
					.get(j).getLabel(label) == 1.0;
		}

		int dataSize = control.getInstances().size();
		boolean[] valuesSubstitute = new boolean[dataSize];
		boolean[] predictionsSubstitute = new boolean[dataSize];
		double[] predictionsSubstituteConf = new double[dataSize];
		// The flat index is instance times label count plus label: with 3 labels, label 1 of
		// instance 2 sits at 2*3+1 = 7. The bipartition must therefore hold at least instances
		// times labels entries.
		for (int j = 0; j < dataSize; j++) {
			valuesSubstitute[j] = values[j * control.getNumLabels() + label];
			predictionsSubstitute[j] = predictions[j
					* control.getNumLabels() + label];
			// Confidences are just the bipartition as 1 or 0, so ranking measures such as AUC or
			// one-error see no finer ordering than yes or no.
			predictionsSubstituteConf[j] = predictions[j
					* control.getNumLabels() + label] ? 1 : 0;
		}

		// Each instance becomes a one-element output and ground truth; measures take in every
		// update and are read only after the loop.
		for (int j = 0; j < dataSize; j++) {
			MultiLabelOutput prediction = new MultiLabelOutput(
					new boolean[] { predictionsSubstitute[j] },
					new double[] { predictionsSubstituteConf[j] });
			GroundTruth groundTruth = new GroundTruth(
					new boolean[] { valuesSubstitute[j] });

			for (Measure measure : measures) {
				measure.update(prediction, groundTruth);
			}
		}

		// Results follow createMeasureList order, which matches getMeasureNames as long as no
		// measure is enabled or disabled in between.
		double[] result = new double[measures.size()];

		for (int i = 0; i < measures.size(); i++) {
			result[i] = measures.get(i).getValue();
		}

		return result;
	}

	/**
	 * Evaluates all labels together, so the macro and micro measures are sized with the real label
	 * count.
	 */
	public double[] eval(ECCData control, ECCOutput classifierResult) {
		int labels = control.getNumLabels();
		List<Measure> measures = createMeasureList(labels);

		boolean[] predictions = classifierResult.getBipartition();

		boolean[] values = new boolean[control.size() * control.getNumLabels()];

		for (int i = 0; i < control.getNumLabels(); i++) {
			List<SimpleMultilabelInstance> data = control.getInstances();
			for (int j = 0; j < data.size(); j++) {
				values[j * control.getNumLabels() + i] = data
						.get(j).getLabel(i) == 1.0;
			}
		}

		int dataSize = control.getInstances().size();
		// Uses the same flat-to-row reshaping as the single-label version, now keeping every label
		// of an instance in one row.
		boolean[][] valuesSubstitute = new boolean[dataSize][labels];
		boolean[][] predictionsSubstitute = new boolean[dataSize][labels];
		double[][] predictionsSubstituteConf = new double[dataSize][labels];
		for (int j = 0; j < dataSize; j++) {
			for (int i = 0; i < labels; i++) {
				valuesSubstitute[j][i] = values[j * labels + i];
				predictionsSubstitute[j][i] = predictions[j * labels
						+ i];
				predictionsSubstituteConf[j][i] = predictions[j
						* labels + i] ? 1 : 0;
			}
		}

		for (int j = 0; j < dataSize; j++) {
			MultiLabelOutput prediction = new MultiLabelOutput(
					predictionsSubstitute[j], predictionsSubstituteConf[j]);
			GroundTruth groundTruth = new GroundTruth(
					valuesSubstitute[j]);

			for (Measure measure : measures) {
				measure.update(prediction, groundTruth);
			}
		}
		double[] result = new double[measures.size()];

		for (int i = 0; i < measures.size(); i++) {
			result[i] = measures.get(i).getValue();
		}

		return result;
	}

	/**
	 * Builds a throwaway list with one label just to read names, in the same order as the eval
	 * results.
	 */
	public String[] getMeasureNames() {
		List<Measure> measures = createMeasureList(1);
		String[] result = new String[measures.size()];
		for (int i = 0; i < measures.size(); i++) {
			result[i] = measures.get(i).getName();
		}

		return result;
	}

	/**
	 * Ideal values come from the same throwaway list, aligned index by index with the names.
	 */
	public double[] getIdealValues() {
		List<Measure> measures = createMeasureList(1);
		double[] result = new double[measures.size()];

		for (int i = 0; i < measures.size(); i++) {
			result[i] = measures.get(i).getIdealValue();
		}

		return result;
	}

	/**
	 * Counts the enabled measures by building them.
	 */
	public int getNumMeasures() {
		return createMeasureList(1).size();
	}

	public List<Measure> createMeasureList(int numLabels) {
		List<Measure> measures = new ArrayList<Measure>();
		// values() returns constants in declaration order, which fixes the order of every array
		// this class returns.
		for (AvailableMeasure measure : AvailableMeasure.values()) {
			if (measure.enabled()) {
				measures.add(measure.get(numLabels));
			}
		}
		return measures;
	}

	
}
