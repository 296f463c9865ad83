/*
 * Stand-in for the mulan 1.5 class of the same name, which no registry serves: Measurer hands the
 * true labels of an instance to the measures through it. Served mulan is 1.4.0.
 */
package mulan.evaluation;

public class GroundTruth {

    private final boolean[] trueLabels;

    public GroundTruth(boolean[] trueLabels) {
        this.trueLabels = trueLabels;
    }

    public boolean[] getTrueLabels() {
        return trueLabels;
    }
}
