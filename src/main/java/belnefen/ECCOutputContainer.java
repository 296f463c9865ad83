/*
 * Holds a bipartition threshold (0.5 until set) with the latest classifier output; changing the
 * threshold rebuilds that output's bipartition in place, and both getters read from the output, so
 * setOutput must be called before them.
 */
package belnefen;

import belnefen.cl.ECCOutput;

public class ECCOutputContainer {

    private double threshold = 0.5;
    private ECCOutput output;

    public double getThreshold() {
        return threshold;
    }

    public void setThreshold(double threshold) {
        this.threshold = threshold;

        //update bipartion, if output is available
        if (output != null) {
            output.recreateBipartion(threshold);
        }
    }

    public void setOutput(ECCOutput output) {
        this.output = output;
    }

    public double[] getResults() {
        return output.getNormalizedResults();
    }

    public boolean[] getBipartition() {
        return output.getBipartition();
    }

}
