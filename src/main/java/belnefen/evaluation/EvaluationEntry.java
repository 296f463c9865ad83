/*
 * Immutable record of one measure's score, tagged with the validation run description and with the
 * fold (splitting) index, repetition and label it belongs to.
 */
package belnefen.evaluation;

public class EvaluationEntry {

	private final String measureName, validation;
	private final int splitting, repetition, label;
	private final double result;

	/**
	 * Note the parameter order: validation comes before measureName, unlike in the field
	 * declaration.
	 */
	public EvaluationEntry(final String validation, final String measureName, final int splitting,
			final int repetition, final int label, final double result) {
		this.measureName = measureName;
		this.validation = validation;
		this.splitting = splitting;
		this.repetition = repetition;
		this.label = label;
		this.result = result;
		
	}

	public String getMeasureName() {
		return measureName;
	}

	public String getValidationString() {
		return validation;
	}

	public int getSplitting() {
		return splitting;
	}

	public int getRepitition() {
		return repetition;
	}

	public int getLabel() {
		return label;
	}

	public double getResult() {
		return result;
	}

	/**
	 * One comma-separated line, as used by EvaluationResult.toString.
	 */
	public String toString() {
		return validation + ", " + measureName + ", splitting: " + splitting + ", repetition: " + repetition + ", label: " + label
				+ ", result: " + result;
	}
}
