/*
 * Runs the ensemble classifier under fixed settings and scores it with a Measurer, label by label,
 * returning the scores as an EvaluationResult. Each run takes a build set and a test set and
 * derives the ensemble and forest subset sizes from the build size. It then classifies the test
 * set with an ECCExecutor and records one entry per label and measure. Cross-validation takes each
 * fold out in turn as the test set and merges the rest into the build set; leave-one-out is
 * cross-validation with as many folds as instances. Cross-validation runs end with a static
 * ECCExecutor shutdown call, while the simple evaluation makes none.
 */
package belnefen.evaluation;

import belnefen.cl.ECCExecutor;
import belnefen.cl.ECCOutput;
import belnefen.classifier.ECCData;
import belnefen.classifier.measure.Measurer;

import java.util.List;

public class Evaluator {

	private int maxLevel, maxAttributes, forestSize, ensembleSize, forestsPerRun, ensemblesPerRun;
	private double forestSubSetFraction, ensembleSubSetFraction;
	private Measurer measurer;

	public Evaluator(final int maxLevel, final int maxAttributes, final int forestSize, final int ensembleSize,
			final double forestSubSetFraction, final double ensembleSubSetFraction, final int forestsPerRun, final int ensemblesPerRun, Measurer measurer) {
		this.maxLevel = maxLevel;
		this.maxAttributes = maxAttributes;
		this.forestSize = forestSize;
		this.ensembleSize = ensembleSize;
		this.forestSubSetFraction = forestSubSetFraction;
		this.ensembleSubSetFraction = ensembleSubSetFraction;
		this.forestsPerRun = forestsPerRun;
		this.ensemblesPerRun = ensemblesPerRun;
		this.measurer = measurer;
	}
	
	public Evaluator(final int maxLevel, final int maxAttributes, final int forestSize, final int ensembleSize,
			final double forestSubSetFraction, final double ensembleSubSetFraction, final int forestsPerRun, final int ensemblesPerRun){
		this(maxLevel, maxAttributes, forestSize, ensembleSize, forestSubSetFraction, ensembleSubSetFraction, forestsPerRun, ensemblesPerRun, new Measurer());
	}
	
	/**
	 * Every setting is -1 and is handed straight to the executor; the measurer uses whatever
	 * measures are enabled.
	 */
	public Evaluator(){
		this(-1, -1, -1, -1, -1, -1, -1, -1, new Measurer());
	}

	/**
	 * Build and test sets are drawn separately from the same data with the given sizes; entries
	 * carry fold 0 and repetition 0.
	 */
	public EvaluationResult simpleEvaluation(ECCData data, int splitSize, int classifySize) {
		ECCData build = data.getRandomizedSet(splitSize);
		ECCData test = data.getRandomizedSet(classifySize);

		// Example: 100 build instances, ensembleSubSetFraction 0.67 and forestSubSetFraction 0.5
		// give esSubSet 67 and fsSubSet 33. The cast truncates toward zero.
		int esSubSet = (int) (build.size() * ensembleSubSetFraction);
		int fsSubSet = (int) (build.size() * ensembleSubSetFraction * forestSubSetFraction);

		// A negative subset size is passed as -1.
		ECCExecutor executor = new ECCExecutor(build, maxLevel, maxAttributes, forestSize, forestsPerRun, ensembleSize, ensemblesPerRun, esSubSet < 0 ? -1 : esSubSet, fsSubSet < 0 ? -1 : fsSubSet);
		ECCOutput result = executor.classify(test);
		EvaluationResult eresult = new EvaluationResult();
		for (int i = 0; i < data.getNumLabels(); i++) {
			double[] measureResult = measurer.eval(test, result, i);
			String[] measureNames = measurer.getMeasureNames();
			// This is only checked when assertions are enabled with -ea. Otherwise, too few names
			// throws an index error and extra names are ignored.
			assert (measureResult.length == measureNames.length);
			for (int k = 0; k < measureResult.length; k++) {
				eresult.addEntry("Simple classification", measureNames[k], 0, 0, i, measureResult[k]);
			}
		}
		return eresult;
	}

	public EvaluationResult kFoldCrossValidate(ECCData data, int k) {
		List<ECCData> sets = data.divide(k);
		EvaluationResult result = new EvaluationResult();
		for (int i = 0; i < k; i++) {
			// remove(i) takes fold i out, so the k-1 remaining folds form the build set; with k =
			// 5, fold 2 is tested against folds 0, 1, 3 and 4.
			ECCData test = sets.remove(i);
			ECCData build = new ECCData(sets);

			int esSubSet = (int) (build.size() * ensembleSubSetFraction);
			int fsSubSet = (int) (build.size() * ensembleSubSetFraction * forestSubSetFraction);
			
			ECCExecutor executor = new ECCExecutor(build, maxLevel, maxAttributes, forestSize, forestsPerRun, ensembleSize, ensemblesPerRun, esSubSet < 0 ? -1 : esSubSet, fsSubSet < 0 ? -1 : fsSubSet);
			ECCOutput res = executor.classify(test);
			// The final shutdown is called once, after classifying the last fold and before
			// scoring it.
			if (i >= k - 1)
				ECCExecutor.shutdownFinal();
			for (int j = 0; j < data.getNumLabels(); j++) {
				double[] measureResult = measurer.eval(test, res, j);
				String[] measureNames = measurer.getMeasureNames();
				assert (measureResult.length == measureNames.length);
				for (int m = 0; m < measureResult.length; m++) {
					// The fold index goes into both the validation string and the splitting field;
					// repetition stays 0.
					result.addEntry("K-Fold Cross Validation at fold: " + i, measureNames[m], i, 0, j, measureResult[m]);
				}
			}
			// put the fold back at its position so every fold is tested once
			sets.add(i, test);
		}
		return result;
	}
	
	/**
	 * Folds are divided once, so every repetition reuses the same k folds; entries record the
	 * repetition number r.
	 */
	public EvaluationResult kFoldCrossValidate(ECCData data, int k, int n) {
		List<ECCData> sets = data.divide(k);
		EvaluationResult result = new EvaluationResult();
		for (int r = 0; r < n; r++) {
			for(int i = 0; i < k; i++){
				System.out.println("Running cross validation at k: " + (1+i) + "/" + k + " and repetition: " + (1+r) + "/" + n);
				ECCData test = sets.remove(i);
				ECCData build = new ECCData(sets);
				
				int esSubSet = (int) (build.size() * ensembleSubSetFraction);
				int fsSubSet = (int) (build.size() * ensembleSubSetFraction * forestSubSetFraction);
				ECCExecutor executor = new ECCExecutor(build, maxLevel, maxAttributes, forestSize, forestsPerRun, ensembleSize, ensemblesPerRun, esSubSet < 0 ? -1 : esSubSet, fsSubSet < 0 ? -1 : fsSubSet);
				
				ECCOutput res = executor.classify(test);
				for (int j = 0; j < data.getNumLabels(); j++) {
					double[] measureResult = measurer.eval(test, res, j);
					String[] measureNames = measurer.getMeasureNames();
					assert (measureResult.length == measureNames.length);
					for (int m = 0; m < measureResult.length; m++) {
						result.addEntry("K-Fold Cross Validation at fold: " + i, measureNames[m], i, r, j, measureResult[m]);
					}
				}
				// put the fold back at its position so every fold is tested once
				sets.add(i, test);
			}
		}
		// Shutdown happens once after all repetitions, using shutdown rather than shutdownFinal.
		ECCExecutor.shutdown();
		return result;
	}

	/**
	 * k equals the instance count, so this runs that many builds and classifications.
	 */
	public EvaluationResult leaveOneOut(ECCData data) {
		return kFoldCrossValidate(data, data.size());
	}
}
