/*
 * Builds an ECCExecutor on 40 TestData instances, with host execution forced through static fields
 * before each test. It checks the printed tree layout in both precisions, that chunked
 * classification equals whole-set classification, and that loading rejects a serialized object of
 * another class.
 */
package belnefen.cl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import belnefen.TestData;
import belnefen.classifier.ECCData;
import belnefen.classifier.SimpleMultilabelInstance;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The executor on host execution.
 */
public class ECCExecutorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ECCData data;

    @Before
    public void hostExecution() {
        // These static fields are global to the JVM, so they are set again before every test.
        ECCExecutor.EXECUTION_MODE_BUILD = 1;
        ECCExecutor.EXECUTION_MODE_CLASS = 1;
        double[][] rows = TestData.rows(40);
        data = new ECCData(TestData.ATTRIBUTES, TestData.LABELS);
        for (double[] row : rows) {
            data.add(new SimpleMultilabelInstance(row, TestData.LABELS));
        }
    }

    /**
     * buffersAsTreesPrintsEveryTreeInBothPrecisions changes USE_FLOAT, so it is set back to true
     * for the tests that follow.
     */
    @After
    public void floatAgain() {
        ECCExecutor.USE_FLOAT = true;
    }

    @Test
    public void buffersAsTreesPrintsEveryTreeInBothPrecisions() {
        for (boolean useFloat : new boolean[]{false, true}) {
            ECCExecutor.USE_FLOAT = useFloat;
            // With these settings the printout has 2 × 2 × LABELS = 12 trees.
            ECCExecutor executor = new ECCExecutor(data, 2, 3, 2, -1, 2, -1, -1, -1);
            // Trees are separated by blank lines; bufferAsTree(i) returns the i-th tree together
            // with its trailing separator.
            String[] trees = executor.buffersAsTrees().split("\n\n");
            assertEquals(2 * 2 * TestData.LABELS, trees.length);
            assertEquals(trees[0] + "\n\n", executor.bufferAsTree(0));
            assertEquals(trees[5] + "\n\n", executor.bufferAsTree(5));
            for (String tree : trees) {
                String[] levels = tree.split("\n");
                // Each tree prints as three lines, and the last line holds the leaves, each of
                // which must be 1.0, -1.0 or 0.0.
                assertEquals(3, levels.length);
                for (String leaf : levels[2].trim().split(" ")) {
                    assertTrue(leaf, leaf.equals("1.0") || leaf.equals("-1.0") || leaf.equals("0.0"));
                }
            }
        }
    }

    @Test
    public void classifyingInChunksGivesTheSameResults() {
        ECCExecutor executor = new ECCExecutor(data, 3, 4, 4, -1, 3, -1, -1, -1);
        // The comparison is exact (tolerance 0), so the chunked path must reproduce the whole-set
        // confidences bit for bit.
        assertArrayEquals(executor.classify(data).getResults(), executor.classify(data, 0.5, 7).getResults(), 0);
    }

    @Test(expected = InvalidClassException.class)
    public void loadingRefusesAFileOfAnotherClass() throws Exception {
        File file = new File(folder.getRoot(), "other.ecc");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            // A serialized ArrayList stands in as the foreign object; the constructor is expected
            // to throw InvalidClassException when it reads the file.
            out.writeObject(new ArrayList<>());
        }
        new ECCExecutor(file.getPath());
    }
}
