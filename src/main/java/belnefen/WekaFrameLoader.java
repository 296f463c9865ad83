package belnefen;

import belnefen.classifier.ECCData;

import mulan.data.InvalidDataFormatException;
import mulan.data.MultiLabelInstances;

/**
 * Toolclass for WEKA. It loads and converts a dataset, so it can be handled by
 * WEKA.
 */
public class WekaFrameLoader {

    private double[] attributes;
    private double[] labels;
    private int numInstances;
    private int numAttributes;
    private int numLabels;

    /**
     * Needs to called before creating a WekaFrame.
     *
     * @param file The Mulan readable file to load for WEKA.
     * @throws InvalidDataFormatException Thrown, if the format of the file does
     * not conform to Mulan.
     */
    public void load(String file) throws InvalidDataFormatException {
        // The extensions are appended, so file must be the shared base path.
        String arff = file + ".arff";
        String xml = file + ".xml";
        System.out.println("Loading dataset: " + file);
        MultiLabelInstances mli = new MultiLabelInstances(arff, xml);
        ECCData data = new ECCData(mli);

        // Flat arrays, instance first. Attribute j of instance i sits at i * numAttributes + j.
        // With 4 attributes, attribute 1 of instance 2 is at index 9. Labels use the same layout
        // with numLabels.
        attributes = new double[data.size() * data.getNumAttributes()];
        labels = new double[data.size() * data.getNumLabels()];

        numInstances = data.size();
        numAttributes = data.getNumAttributes();
        numLabels = data.getNumLabels();

        for (int instance = 0; instance < numInstances; instance++) {
            double[] tmpAttributes = data.get(instance).getAttributes();
            // Copies as many values as the instance holds. Each instance must hold at most
            // getNumAttributes() values, or it writes into the next row or past the end.
            for (int attribute = 0; attribute < tmpAttributes.length; attribute++) {
                attributes[instance * data.getNumAttributes() + attribute] = tmpAttributes[attribute];
            }
            double[] tmpLabels = data.get(instance).getLabels();
            for (int label = 0; label < tmpLabels.length; label++) {
                labels[instance * data.getNumLabels() + label] = tmpLabels[label];
            }
        }
    }

    /**
     * Getters return the internal arrays. They are null before load().
     */
    public double[] getAttributes() {
        return attributes;
    }

    public double[] getLabels() {
        return labels;
    }

    public int getNumInstances() {
        return numInstances;
    }

    public int getNumAttributes() {
        return numAttributes;
    }

    public int getNumLabels() {
        return numLabels;
    }

}
