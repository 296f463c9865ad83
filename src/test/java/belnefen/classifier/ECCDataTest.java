/*
 * Checks that after the first of three instances is removed, allInstanceIndices reports the
 * remaining positions 0 and 1, not their former indices 1 and 2.
 */
package belnefen.classifier;

import static org.junit.Assert.assertEquals;

import belnefen.TestData;

import java.util.Arrays;

import org.junit.Test;

/**
 * The data set's instance positions.
 */
public class ECCDataTest {

    @Test
    public void indicesStayPositionsAfterARemoval() {
        ECCData data = new ECCData(TestData.ATTRIBUTES, TestData.LABELS);
        for (double[] row : TestData.rows(3)) {
            data.add(new SimpleMultilabelInstance(row, TestData.LABELS));
        }
        data.remove(0);
        assertEquals(Arrays.asList(0, 1), data.allInstanceIndices());
    }
}
