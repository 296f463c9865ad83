/*
 * Drives the RBridge facade with flat attribute and label arrays from TestData. It covers
 * building, classifying into a container and into ECCOutput, saving and loading a classifier,
 * WekaFrameLoader, and evaluation runs. Evaluation results come back as flat arrays whose length
 * is measures × result rows × labels, so every size check is a product of MEASURES.
 */
package belnefen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import belnefen.cl.ECCOutput;
import belnefen.classifier.measure.Measurer;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The library face that R calls, on host execution.
 */
public class RBridgeTest {

    /**
     * The measure count from a fresh Measurer. Every expected result length is a multiple of it.
     */
    private static final int MEASURES = new Measurer().getNumMeasures();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The setters are static, so they apply to every RBridge created later in this JVM; they are
     * set once before all tests.
     */
    @BeforeClass
    public static void hostExecution() {
        RBridge.setBuildExecution(1);
        RBridge.setClassExecution(1);
    }

    private static RBridge bridge(int instances) {
        RBridge bridge = new RBridge();
        double[][] rows = TestData.rows(instances);
        // setData takes the instance-major flat attribute and label arrays, plus the instance
        // count.
        bridge.setData(TestData.values(rows), TestData.labels(rows), instances);
        return bridge;
    }

    @Test
    public void classifiesIntoTheContainerAndAThresholdRecomputesTheBipartition() {
        RBridge bridge = bridge(60);
        bridge.buildClassifier();
        ECCOutputContainer container = new ECCOutputContainer();
        bridge.classify(container, 25);
        double[] results = container.getResults();
        // The container holds one confidence per instance and label: 60 × 3 = 180.
        assertEquals(60 * TestData.LABELS, results.length);
        // After setThreshold the bipartition is recomputed; an entry is true when its confidence
        // is at least the threshold, so equality counts as true.
        container.setThreshold(0.8);
        boolean[] bipartition = container.getBipartition();
        for (int i = 0; i < results.length; i++) {
            assertEquals(results[i] >= 0.8, bipartition[i]);
        }

        // The direct output path must give exactly the same confidences and bipartition as the
        // container path for the same classifier.
        ECCOutput output = bridge.classifyAndOutput(0.8, -1);
        assertArrayEquals(results, bridge.getResults(output), 0);
        assertArrayEquals(bipartition, bridge.getBipartition(output));
    }

    @Test
    public void aSavedClassifierLoadsAndClassifiesAlike() {
        RBridge bridge = bridge(60);
        bridge.buildClassifier();
        String file = new File(folder.getRoot(), "c.ecc").getPath();
        bridge.saveClassifier(file);

        // The loaded classifier is given identical data, so results must match to the last bit,
        // with a tolerance of 0.
        RBridge loaded = bridge(60);
        loaded.loadClassifier(file);
        assertArrayEquals(bridge.classifyAndOutput(0.5, -1).getResults(), loaded.classifyAndOutput(0.5, -1).getResults(), 0);
        // A missing file surfaces as a RuntimeException rather than a checked exception.
        assertThrows(RuntimeException.class, () -> loaded.loadClassifier(file + ".missing"));
    }

    @Test
    public void wekaFrameLoaderFlattensAMulanDataSet() throws Exception {
        WekaFrameLoader loader = new WekaFrameLoader();
        loader.load(TestData.writeMulan(folder.getRoot(), "frame", 20));
        assertEquals(20, loader.getNumInstances());
        assertEquals(TestData.ATTRIBUTES, loader.getNumAttributes());
        assertEquals(TestData.LABELS, loader.getNumLabels());
        double[][] rows = TestData.rows(20);
        assertArrayEquals(TestData.values(rows), loader.getAttributes(), 0);
        assertArrayEquals(TestData.labels(rows), loader.getLabels(), 0);
    }

    private static RBridge evaluation(int mode) {
        double[][] rows = TestData.rows(30);
        // The fourth argument selects the evaluation mode; the other sizes are shared by every
        // mode test.
        return new RBridge(TestData.values(rows), TestData.labels(rows), 30, mode, 2, 20, 10, 3, 2, 4, 0.67, 0.67, -1, -1, -1, -1);
    }

    @Test(timeout = 60000)
    public void simpleEvaluationGivesOneRowOfAllMeasuresAndLabels() {
        RBridge bridge = evaluation(0);
        bridge.run();
        // Mode 0 gives a single result row: MEASURES × LABELS values.
        assertEquals(MEASURES * TestData.LABELS, bridge.resultsByRepetitionK().length);
        assertEquals(MEASURES * TestData.LABELS, bridge.allResults().length);
        assertEquals(MEASURES * TestData.LABELS, bridge.resultRowLength());
        assertEquals(MEASURES, bridge.resultColNames().length);
    }

    @Test(timeout = 60000)
    public void kFoldGivesOneRowPerFold() {
        RBridge bridge = evaluation(1);
        bridge.run();
        // Mode 1 gives three rows, one per fold.
        assertEquals(MEASURES * 3 * TestData.LABELS, bridge.resultsByRepetitionK().length);
        assertEquals(MEASURES * 3 * TestData.LABELS, bridge.allResults().length);
    }

    @Test(timeout = 60000)
    public void repeatedKFoldGivesOneRowPerFoldAndRepetition() {
        RBridge bridge = evaluation(2);
        bridge.run();
        assertEquals(MEASURES * 2 * 3 * TestData.LABELS, bridge.resultsByRepetitionK().length);
        // Row names read "repetition / fold", with the repetition as the outer loop: 2 × 3 rows.
        assertArrayEquals(new String[]{"1 / 1", "1 / 2", "1 / 3", "2 / 1", "2 / 2", "2 / 3"}, bridge.resultRowNames());
        bridge.printResultForRun(2);
    }

    @Test(timeout = 60000)
    public void leaveOneOutGivesOneFoldPerInstance() {
        double[][] rows = TestData.rows(12);
        // Mode 3, with the fold slot set to 12 for 12 instances, gives one fold per instance.
        RBridge bridge = new RBridge(TestData.values(rows), TestData.labels(rows), 12, 3, 1, 0, 0, 12, 2, 3, 0.67, 0.67, -1, -1, -1, -1);
        bridge.run();
        assertEquals(MEASURES * 12 * TestData.LABELS, bridge.resultsByRepetitionK().length);
        assertEquals(12, bridge.resultRowNames().length);
    }

    @Test(timeout = 60000)
    public void settersConfigureTheEvaluator() throws Exception {
        RBridge bridge = new RBridge();
        bridge.setData(TestData.writeMulan(folder.getRoot(), "eval", 30));
        bridge.setEvaluationParameters(1, 1);
        bridge.setDataSizes(20, 10, 2);
        bridge.setClassifierSizes(2, 3, 0.67, 0.67, 2, 3);
        bridge.setClassifierExecution(2, 3);
        // The setters only store settings, so buildEvaluator has to run before run.
        bridge.buildEvaluator();
        bridge.run();
        assertEquals(TestData.LABELS, bridge.numLabels());
        // This setter configuration yields two result rows.
        assertEquals(MEASURES * 2 * TestData.LABELS, bridge.allResults().length);
        bridge.printAllResults();
    }
}
