/*
 * Tests mulan measures and Measurer against small fixed predictions. The score helper feeds each
 * PREDICTED row with its TRUTH row to one measure, then reads the accumulated value. The last test
 * evaluates Hamming loss for one label at a time and for all labels together.
 */
package belnefen.classifier.measure;

import static org.junit.Assert.assertEquals;

import belnefen.cl.ECCOutput;
import belnefen.classifier.ECCData;

import java.util.Arrays;
import java.util.List;

import mulan.classifier.MultiLabelOutput;
import mulan.evaluation.GroundTruth;
import mulan.evaluation.measure.Measure;

import org.junit.Test;

public class MeasurerTest {

    /**
     * Rows are instances and columns are labels; the middle instance has no true label, which
     * tests the empty case.
     */
    private static final boolean[][] TRUTH = {{true, true, false}, {false, false, false}, {true, false, false}};
    private static final boolean[][] PREDICTED = {{true, false, false}, {false, false, false}, {false, true, false}};

    /**
     * Each test passes a new measure, so values do not carry over between tests.
     */
    private static double score(Measure measure) {
        for (int i = 0; i < TRUTH.length; i++) {
            measure.update(new MultiLabelOutput(PREDICTED[i]), new GroundTruth(TRUTH[i]));
        }
        return measure.getValue();
    }

    @Test
    public void instanceBasedFMeasureAveragesTheF1OfEachInstance() {
        // 2*1/(2+1), 1 for an instance with no true and no predicted label, and 0
        assertEquals((2.0 / 3 + 1 + 0) / 3, score(new InstanceBasedFMeasure()), 1e-12);
    }

    @Test
    public void macroAccuracyAveragesTheAccuracyOfEachLabel() {
        // label 0: TP, TN, FN; label 1: FN, TN, FP; label 2: three TN
        assertEquals((2.0 / 3 + 1.0 / 3 + 1) / 3, score(new MacroAccuracy(3)), 1e-12);
    }

    @Test
    public void perLabelEvaluationReadsThatLabelsColumn() {
        ECCData control = new ECCData(new double[]{1, 2, 3, 4}, new double[]{1, 0, 0, 1, 1, 1, 0, 0}, 4);
        // label 0 is predicted wrong for every instance, label 1 right
        ECCOutput output = new ECCOutput(new double[]{-1, -1, 1, 1, -1, 1, 1, -1}, new int[]{1, 1, 1, 1, 1, 1, 1, 1}, 0.5, 1, 2, 1);
        Measurer measurer = new Measurer();
        List<String> names = Arrays.asList(measurer.getMeasureNames());
        // The column is looked up by name, so the test does not depend on the order of the
        // measures.
        int hamming = names.indexOf("Hamming Loss");
        assertEquals(1.0, measurer.eval(control, output, 0)[hamming], 0);
        assertEquals(0.0, measurer.eval(control, output, 1)[hamming], 0);
        // Across both labels, half the label decisions are wrong, which gives the mean of the
        // per-label losses 1 and 0.
        assertEquals(0.5, measurer.eval(control, output)[hamming], 0);
    }
}
