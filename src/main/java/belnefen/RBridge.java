package belnefen;

import belnefen.cl.ECCExecutor;
import belnefen.cl.ECCOutput;
import belnefen.classifier.ECCData;
import belnefen.classifier.measure.Measurer;
import belnefen.evaluation.EvaluationEntry;
import belnefen.evaluation.EvaluationResult;
import belnefen.evaluation.Evaluator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import mulan.data.InvalidDataFormatException;
import mulan.data.MultiLabelInstances;
import org.lwjgl.system.Configuration;

/**
 * A bridge, that enables R, to interact with RCL.
 */
public class RBridge {

    /**
     * Stays null until buildClassifier() or loadClassifier() succeeds. Classifying and saving
     * depend on it.
     */
    private ECCExecutor eccExecutor;

    //classifier parameters
    private int maxLevel;
    private int maxAttributes;
    private int forestSize;
    private int ensembleSize;
    private double ensembleSubSetFraction;
    private double forestSubSetFraction;
    private int ensemblesPerRun;
    private int forestsPerRun;

    //evaluation parameters
    private Evaluator evaluator;
    private EvaluationResult lastResult;
    private Measurer measurer;
    private ECCData data;
    private int evaluationMode;
    private int repetitions;
    private int buildSize;
    private int testSize;
    private int k;

    /**
     * Select OpenCL or Thread executino for building.
     *
     * @param buildMode 0 = OpenCL, 1 = Threads
     */
    public static void setBuildExecution(int buildMode) {
        // Static field, so the mode applies to every executor in this JVM, not only to this
        // bridge.
        ECCExecutor.EXECUTION_MODE_BUILD = buildMode;
    }

    /**
     * Select OpenCL or Thread executino for classifying.
     *
     * @param classMode 0 = OpenCL, 1 = Threads
     */
    public static void setClassExecution(int classMode) {
        ECCExecutor.EXECUTION_MODE_CLASS = classMode;
    }

    /**
     * Creates a new bridge, that enables classifier creation.
     */
    public RBridge() {
        // Every classifier field starts at -1, so buildEvaluator() without the setters passes -1
        // throughout. data stays null, so setData() must come before buildClassifier(), run() or
        // numLabels().
        this.maxLevel = -1;
        this.maxAttributes = -1;
        this.forestSize = -1;
        this.ensembleSize = -1;
        this.ensembleSubSetFraction = -1;
        this.forestSubSetFraction = -1;
        this.ensemblesPerRun = -1;
        this.forestsPerRun = -1;
        measurer = new Measurer();
    }

    /**
     * Creates a new bridge, that enables classifier creation.
     *
     * @param values Array of the values sorted after the instance ID
     * @param labels Array of the labels sorted after the instance ID
     * @param numInstances Number of instance in the dataset.
     * @param evaluationMode 0 = Simple Evaluation<br>
     * 1 = k-fold
     * @param repetitions number of repeated k-fold.
     * @param buildSize Number of instances to build (if corresponding
     * evaluationMode).
     * @param testSize Number of instances to test (if corresponding
     * evaluationMode).
     * @param k split size for k-fold.
     * @param ensembleSize Number of forests per ensemble.
     * @param forestSize Numbers of trees per forests.
     * @param ensembleSubSetFraction The fraction of the number of instances in
     * the ensemble to select.
     * @param forestSubSetFraction The fraction of the number of instances in
     * the forest to select.
     * @param maxLevel the maximum level of the trees.
     * @param maxAttributes the max number of attributes for the trees.
     * @param forestsPerRun Number of forest to build per run on the device.
     * -1.0 for does not matter, 0.0 for everything at once, >1.0 for absolute
     * number or 0.0-1.0 for percentage of the whole amount (distributed evenly
     * on devices, if available).
     * @param ensemblePerRun Number of ensembles to build per run on the device.
     * -1.0 for does not matter, 0.0 for everything at once, >1.0 for absolute
     * amount or 0.0-1.0 for percentage of the whole amount (distributed evenly
     * on devices, if available).
     */
    public RBridge(double[] values, double[] labels, int numInstances, int evaluationMode, int repetitions, int buildSize, int testSize, int k, int ensembleSize, int forestSize, double ensembleSubSetFraction, double forestSubSetFraction, int maxLevel, int maxAttributes, int forestsPerRun, int ensemblePerRun) {
        // This constructor hands its parameters straight to the Evaluator. The bridge's own
        // classifier fields stay 0 until the setters store values.
        data = new ECCData(values, labels, numInstances);
        this.evaluationMode = evaluationMode;
        this.repetitions = repetitions;
        this.buildSize = buildSize;
        this.testSize = testSize;
        this.k = k;

        // Evaluator takes the forest fraction before the ensemble fraction, and forests per run
        // before ensembles per run. That is the reverse of this constructor's parameter order.
        evaluator = new Evaluator(maxLevel, maxAttributes, forestSize, ensembleSize, forestSubSetFraction, ensembleSubSetFraction, forestsPerRun, ensemblePerRun);
        measurer = new Measurer();
    }

    /**
     * Creates a new bridge, that enables classifier creation from a file.
     *
     * @param file The mulan file to load (path without the .arff / .xml
     * extension).
     * @param evaluationMode 0 = Simple Evaluation<br>
     * 1 = k-fold
     * @param repetitions number of repeated k-fold.
     * @param buildSize Number of instances to build (if corresponding
     * evaluationMode).
     * @param testSize Number of instances to test (if corresponding
     * evaluationMode).
     * @param k split size for k-fold.
     * @param ensembleSize Number of forests per ensemble.
     * @param forestSize Numbers of trees per forests.
     * @param ensembleSubSetFraction The fraction of the number of instances in
     * the ensemble to select.
     * @param forestSubSetFraction The fraction of the number of instances in
     * the forest to select.
     * @param maxLevel the maximum level of the trees.
     * @param maxAttributes the max number of attributes for the trees.
     * @param forestsPerRun Number of forest to build per run on the device.
     * -1.0 for does not matter, 0.0 for everything at once, >1.0 for absolute
     * number or 0.0-1.0 for percentage of the whole amount (distributed evenly
     * on devices, if available).
     * @param ensemblePerRun Number of ensembles to build per run on the device.
     * -1.0 for does not matter, 0.0 for everything at once, >1.0 for absolute
     * amount or 0.0-1.0 for percentage of the whole amount (distributed evenly
     * on devices, if available).
     * @throws mulan.data.InvalidDataFormatException If the files for dataset
     * loading are invalid.
     */
    public RBridge(String file, int evaluationMode, int repetitions, int buildSize, int testSize, int k, int ensembleSize, int forestSize, double ensembleSubSetFraction, double forestSubSetFraction, int maxLevel, int maxAttributes, int forestsPerRun, int ensemblePerRun) throws InvalidDataFormatException {
        // Both files must share this base path. Only the extensions differ.
        String arff = file + ".arff";
        String xml = file + ".xml";
        System.out.println("Loading dataset: " + file);
        MultiLabelInstances mli = new MultiLabelInstances(arff, xml);
        data = new ECCData(mli);

        this.evaluationMode = evaluationMode;
        this.repetitions = repetitions;
        this.buildSize = buildSize;
        this.testSize = testSize;
        this.k = k;

        evaluator = new Evaluator(maxLevel, maxAttributes, forestSize, ensembleSize, forestSubSetFraction, ensembleSubSetFraction, forestsPerRun, ensemblePerRun);
        measurer = new Measurer();
    }

    /**
     * Updates the classifier parameters and creates a new evaluator.
     */
    public void buildEvaluator() {
        // This is the only place where setter values reach a classifier. setClassifierSizes() and
        // setClassifierExecution() have no effect until this runs.
        evaluator = new Evaluator(maxLevel, maxAttributes, forestSize, ensembleSize, forestSubSetFraction, ensembleSubSetFraction, forestsPerRun, ensemblesPerRun);
    }

    /**
     * Builds a classifier with the loaded data.
     */
    public void buildClassifier() {
        // Uses the data current at this call. A later setData() does not rebuild the executor.
        eccExecutor = new ECCExecutor(data);
    }

    /**
     * Loads a classifier from file into this bridge. The accurate settings are
     * taken from the bridge creation.
     *
     * @param fileName File path to load.
     */
    public void loadClassifier(String fileName) {
        try {
            // If loading fails, eccExecutor keeps its previous value and the caller gets the error.
            eccExecutor = new ECCExecutor(fileName);
        } catch (IOException | ClassNotFoundException ex) {
            Logger.getLogger(RBridge.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Saves a classifier to file for later use with this bridge.
     *
     * @param fileName File path to save to.
     */
    public void saveClassifier(String fileName) {
        try {
            // Needs an executor. Without one the NullPointerException is not caught here, since
            // only IOException is handled.
            eccExecutor.toFile(fileName);
        } catch (IOException ex) {
            Logger.getLogger(RBridge.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Classifies the loaded data and returns the output.
     *
     * @param threshold The threshold for the bipartion.
     * @param instancesPerRun Number of instances to classify per run with the
     * device.
     * @return The Output of the classifier, representing the resutls, the
     * normalizedResults and the bipartion.
     */
    public ECCOutput classifyAndOutput(double threshold, int instancesPerRun) {
        // Classifies the bridge's current data, from construction or the last setData().
        return eccExecutor.classify(data, threshold, instancesPerRun);
    }

    /**
     * Classifies the data from the bridge loading step. The results and
     * bipartion in the container is updated.
     *
     * @param container The container to output for R.
     * @param instancesPerRun Number of instances to classify per run with the
     * device.
     */
    public void classify(ECCOutputContainer container, int instancesPerRun) {
        // The threshold is taken from the container. Later changes to it recompute the bipartition
        // without classifying again.
        ECCOutput output = eccExecutor.classify(data, container.getThreshold(), instancesPerRun);
        container.setOutput(output);
    }

    /**
     * Returns the results of the given output, if R needs this.
     *
     * @param out The output to generate the result from.
     * @return The results.
     */
    public double[] getResults(ECCOutput out) {
        // Returns the normalized values, not the raw results.
        return out.getNormalizedResults();
    }

    /**
     * Returns the bipartion of the given output, if R needs this.
     *
     * @param out The output to generate the bipartion from.
     * @return The bipartion of the output.
     */
    public boolean[] getBipartition(ECCOutput out) {
        return out.getBipartition();
    }

    /**
     * Helper, that sets the native OpenCL drivers library name.
     *
     * @param libname name or path of the OpenCL library.
     */
    public void setCLlibname(String libname) {
        // LWJGL's configuration, so it applies to the whole JVM, even after a host run made the
        // first LWJGL buffer.
        Configuration.LIBRARY_NAME_OPENCL.set(libname);
    }

    /**
     * Sets the data for the bridge.
     *
     * @param values Values of the instances, sorted after instance ascending.
     * @param labels Labels of the instances, sorted after instance ascending.
     * @param numInstances The number of instances in the dataset.
     */
    public void setData(double[] values, double[] labels, int numInstances) {
        this.data = new ECCData(values, labels, numInstances);
    }

    /**
     * Sets the data for the bridge.
     *
     * @param file The file path to the mulan files (without the .arff / .xml
     * extension).
     * @throws mulan.data.InvalidDataFormatException If, the given mulan files
     * are invalid.
     */
    public void setData(String file) throws InvalidDataFormatException {
        String arff = file + ".arff";
        String xml = file + ".xml";
        System.out.println("Loading dataset: " + file);
        MultiLabelInstances mli = new MultiLabelInstances(arff, xml);
        this.data = new ECCData(mli);
    }

    /**
     * Sets the parameters for the bridge.
     *
     * @param evaluationMode The evaluation mode (0= simple, 1= k-fold).
     * @param repetitions Number of k-fold repetitions.
     */
    public void setEvaluationParameters(int evaluationMode, int repetitions) {
        this.evaluationMode = evaluationMode;
        this.repetitions = repetitions;
    }

    /**
     * Sets the size of the data splits for the bridge.
     *
     * @param buildSize Number of instances, used for classifier building.
     * @param testSize Number of instances, used for classifier testing.
     * @param k k in k-fold.
     */
    public void setDataSizes(int buildSize, int testSize, int k) {
        this.buildSize = buildSize;
        this.testSize = testSize;
        this.k = k;
    }

    /**
     * Sets the parameters of the classifier for the bridge.
     *
     * @param ensembleSize Number of forests per ensemble.
     * @param forestSize Numbers of trees per forests.
     * @param ensembleSubSetFraction The fraction of the number of instances in
     * the ensemble to select.
     * @param forestSubSetFraction The fraction of the number of instances in
     * the forest to select.
     * @param maxLevel the maximum level of the trees.
     * @param maxAttributes the max number of attributes for the trees.
     */
    public void setClassifierSizes(int ensembleSize, int forestSize, double ensembleSubSetFraction, double forestSubSetFraction, int maxLevel, int maxAttributes) {
        this.ensembleSize = ensembleSize;
        this.forestSize = forestSize;
        this.ensembleSubSetFraction = ensembleSubSetFraction;
        this.forestSubSetFraction = forestSubSetFraction;
        this.maxLevel = maxLevel;
        this.maxAttributes = maxAttributes;
    }

    /**
     * Sets the parameters of the classifier for the execution on the device.
     *
     * @param ensemblesPerRun Number of ensembles to build per run on the device.
     * -1.0 for does not matter, 0.0 for everything at once, >1.0 for absolute
     * amount or 0.0-1.0 for percentage of the whole amount (distributed evenly
     * on devices, if available).
     * @param forestsPerRun Number of forest to build per run on the device.
     * -1.0 for does not matter, 0.0 for everything at once, >1.0 for absolute
     * number or 0.0-1.0 for percentage of the whole amount (distributed evenly
     * on devices, if available).
     */
    public void setClassifierExecution(int ensemblesPerRun, int forestsPerRun) {
        this.ensemblesPerRun = ensemblesPerRun;
        this.forestsPerRun = forestsPerRun;
    }

    /**
     * Runs the evaluation for the given parameters.
     */
    public void run() {
        // 2 is repeated k-fold and 3 is leave-one-out. Any other value falls back to simple
        // evaluation. Every case replaces lastResult.
        switch (evaluationMode) {
            case 0:
                simpleEvaluation(data, buildSize, testSize);
                break;
            case 1:
                kFoldCrossValidate(data, k);
                break;
            case 2:
                kFoldCrossValidate(data, k, repetitions);
                break;
            case 3:
                leaveOneOut(data);
                break;
            default:
                simpleEvaluation(data, buildSize, testSize);
        }
    }

    /**
     * Returns the total number of labels. It is nessesary to handle number of
     * measures and instances per run.
     *
     * @return The total number of labels.
     */
    public int numLabels() {
        return data.getNumLabels();
    }

    /**
     * Returns the names of the measures in a String array.
     *
     * @return names of the measures.
     */
    public String[] resultColNames() {
        return measurer.getMeasureNames();
    }

    /**
     * Generates row names for the results returned by the bridge. Each cell is
     * named repetition / k. These names are usually applied to the entry of
     * resultsByRepetitionK()
     *
     * @return The row names for each k per repetition.
     */
    public String[] resultRowNames() {
        // One name per fold per repetition, ordered repetition first and counted from 1. With k =
        // 3 and repetitions = 2, index 4 holds "2 / 2". Zero k or repetitions gives an empty
        // array.
        String[] rowNames = new String[k * repetitions];
        for (int repetition = 0; repetition < repetitions; repetition++) {
            for (int ki = 0; ki < k; ki++) {
                rowNames[ki + k * repetition] = (repetition + 1) + " / " + (ki + 1);
            }
        }
        return rowNames;
    }

    /**
     * Returns the number of results for on entry of resultsByRepetitionK().
     *
     * @return Length for an entry.
     */
    public int resultRowLength() {
        // With 5 labels and 4 measures this is 20.
        return data.getNumLabels() * measurer.getNumMeasures();
    }

    /**
     * Returns an array containing all results for a measure, split by
     * k-folding, repetitions of k-folds and labels (labels most inner
     * dimension). The outer dimension is the measurement. For a result array
     * for each measure, combine this function with resultRowLength() and
     * resultRowNames().
     *
     * @return Measurement, k, run for each measure in order.
     */
    public double[] resultsByRepetitionK() {
        // Requires run() first, because lastResult is only set there. The flat order is measure,
        // then repetition, then fold, then label. The number of entries per combination is not
        // fixed here, so the size is known only after the loops. With one entry each it is
        // measures × repetitions × k × labels, e.g. 2 × 1 × 5 × 3 = 30.
        List<Double> resultList = new ArrayList<>(); //to handle k, n for all repetitions for all labels, need a list
        //for each measure
        for (String m : measurer.getMeasureNames()) {
            //for k * n
            for (int repetition = 0; repetition < repetitions; repetition++) {
                for (int splitting = 0; splitting < k; splitting++) {
                    //for each label
                    for (int label = 0; label < data.getNumLabels(); label++) {
                        //gather data
                        for (EvaluationEntry entry : lastResult.getEntriesFor(splitting, repetition, label, m)) {
                            resultList.add(entry.getResult());
                        }
                    }
                }
            }
        }
        // Unboxes into a primitive array for the R side.
        double[] results = new double[resultList.size()];
        for (int index = 0; index < resultList.size(); index++) {
            results[index] = resultList.get(index);
        }
        return results;
    }

    /**
     * Returns the results as entries in whatever order the measures perform.
     *
     * @return Array containing all results.
     */
    public double[] allResults() {
        List<Double> resultList = new ArrayList<>();
        // Order is whatever lastResult.getEntries() yields. Requires run() first.
        for (EvaluationEntry entry : lastResult.getEntries()) {
            resultList.add(entry.getResult());
        }
        double[] results = new double[resultList.size()];
        for (int index = 0; index < resultList.size(); index++) {
            results[index] = resultList.get(index);
        }
        return results;
    }

    /**
     * Prints a set of results to the console. (will appears in Rstudio-CL)
     *
     * @param run The run to print.
     */
    public void printResultForRun(int run) {
        // run is passed on as a splitting index.
        for (EvaluationEntry entry : lastResult.getEntriesForSplitting(run)) {
            System.out.println(entry);
        }
    }

    /**
     * Help function to print all results to console.
     */
    public void printAllResults() {
        for (EvaluationEntry entry : lastResult.getEntries()) {
            System.out.println(entry);
        }
    }

    /**
     * Shutsdown all OpenCL devices. This MUST be called, to avoid freezing.
     */
    public void shutdown() {
        // shutdownFinal() is static, but it is only reached when this bridge has built or loaded
        // an executor.
        if (eccExecutor != null) {
            ECCExecutor.shutdownFinal();
        }
    }

    //<editor-fold defaultstate="collapsed" desc="copy of evaluation">
    private void simpleEvaluation(ECCData data, int buildSize, int testSize) {
        // Each helper stores into lastResult, which all result getters read.
        lastResult = evaluator.simpleEvaluation(data, buildSize, testSize);
    }

    private void kFoldCrossValidate(ECCData data, int k) {
        lastResult = evaluator.kFoldCrossValidate(data, k);
    }

    private void kFoldCrossValidate(ECCData data, int k, int repetitions) {
        lastResult = evaluator.kFoldCrossValidate(data, k, repetitions);
    }

    private void leaveOneOut(ECCData data) {
        lastResult = evaluator.leaveOneOut(data);
    }

    // </editor-fold>
}
