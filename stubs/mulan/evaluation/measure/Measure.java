/*
 * Stand-in for the mulan 1.5 interface of the same name, which no registry serves. It stands
 * before the mulan 1.4.0 jar on the classpath, so 1.4.0's own measure classes implement it, and
 * update(MultiLabelOutput, GroundTruth) hands on to their update(MultiLabelOutput, boolean[]).
 */
package mulan.evaluation.measure;

import mulan.classifier.MultiLabelOutput;
import mulan.evaluation.GroundTruth;

public interface Measure {

    String getName();

    double getValue();

    double getIdealValue();

    void update(MultiLabelOutput prediction, boolean[] truth);

    default void update(MultiLabelOutput prediction, GroundTruth truth) {
        update(prediction, truth.getTrueLabels());
    }
}
