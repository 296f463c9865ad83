package belnefen.cl;

/**
 * Final output encapsulation. Contains results, votes and bipartion.
 */
public class ECCOutput {

    private double[] results;
    private double[] normalizedResults;
    private int[] votes;
    private boolean[] bipartition;
    private double forestSize;
    private double chainSize;
    private double ensembleSize;
    private double bipartitionThreshold;

    /**
     * votes must be at least as long as values. Both are laid out per instance, followed by its
     * labels.
     */
    public ECCOutput(double[] values, int[] votes, double threshold, int forestSize, int chainSize, int ensembleSize) {
        this.results = values;
        this.votes = votes;
        this.forestSize = forestSize;
        this.chainSize = chainSize;
        this.ensembleSize = ensembleSize;
        this.bipartitionThreshold = threshold;

        normalizedResults = new double[values.length];
        for (int index = 0; index < results.length; index++) {
            // Maps a result/vote ratio of -1 to 0, 0 to 0.5 and +1 to 1. For example, result -2
            // over 4 votes gives 0.25. Zero votes gives NaN or infinity by double division, and
            // NaN never passes the threshold.
            normalizedResults[index] = (1d + results[index] / this.votes[index]) / 2d;
        }

        createBipartition();
    }

    /**
     * Returns the raw results.
     *
     * @return result float per instancesxlabel. Every instance is followed by
     * the labels results.
     */
    public double[] getResults() {
        return results;
    }

    public double[] getNormalizedResults() {
        return normalizedResults;
    }

    /**
     * Recreates the bipartion only, but can do this much faster as classifying
     * again.
     *
     * @param threshold The new threshold for the reulsts to create the
     * bipartion.
     */
    public void recreateBipartion(double threshold) {
        // Only the bipartition is rebuilt. normalizedResults are kept.
        bipartitionThreshold = threshold;

        createBipartition();
    }

    /**
     * Bipartion according to a threshold of the results.
     *
     * @return true, if result of label is at or above threshold, false
     * otherwise. Every instance is followed by the label values.
     */
    public boolean[] getBipartition() {
        return bipartition;
    }

    /**
     * Returns the bipartition for a given label. The bipartion of the format
     * <code>bipartition[instance]</code>.The instances are indexed.
     *
     * @param label The label to output.
     * @return The Bipartition for this label. The array length will be number
     * of instances. Every entry represents an instance.
     */
    public boolean[] bipartionForLabel(int label) {
        // Assumes chainSize labels per instance. With chainSize 3, label 1 reads indices 1, 4, 7.
        // label must be below chainSize.
        boolean[] labelPartition = new boolean[(int) (bipartition.length / chainSize)];
        for (int index = 0; index < labelPartition.length; index++) {
            labelPartition[index] = bipartition[index * (int) chainSize + label];
        }

        return labelPartition;
    }

    private void createBipartition() {
        // A fresh array each time, so arrays returned earlier keep the old threshold's values.
        bipartition = new boolean[results.length];
        for (int index = 0; index < normalizedResults.length; index++) {
            bipartition[index] = (normalizedResults[index] >= bipartitionThreshold);
        }
    }

}
