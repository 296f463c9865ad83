package belnefen.cl.host;

import belnefen.cl.ECCExecutor;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A Classifier.
 */
public class HostClassifierFloat {

    /**
     * Size of the forest.
     */
    private int fSize;

    /**
     * Size of the classifier chain.
     */
    private int cSize;

    /**
     * Size of the ensemble.
     */
    private int eSize;

    private int dataSize;

    /**
     * Classifies newly labeled data based on an trained classifier ensemble.
     *
     * @param nodeValues classifier ensemble node values serialized as
     * triple-array
     * @param attributeIndices classifier ensemble node attribute indices
     * serialized as triple-array
     * @param labelOrders order of labels for each classifier chain
     * @param pMaxLevel pointer to the maxlevel argument
     * @param pForestSize pointer to the forest size argument
     * @param pNumChains pointer to the number of chains argument
     * @param pNumEnsembles pointer to the number of ensembles argument
     * @param data instance
     * @param pNumValues pointer to the number of values in data
     * @param results array for classification results
     * @param votes array for vote count
     * @param dataSize number of instances to classify
     */
    public HostClassifierFloat(
            ByteBuffer nodeValues,
            ByteBuffer attributeIndices,
            ByteBuffer labelOrders,
            ByteBuffer pMaxLevel,
            ByteBuffer pForestSize,
            ByteBuffer pNumChains,
            ByteBuffer pNumEnsembles,
            ByteBuffer data,
            ByteBuffer pNumValues,
            double[] results,
            int[] votes,
            int dataSize
    ) {

        float[] nv = bufferToFloatArray(nodeValues);
        int[] ai = bufferToIntArray(attributeIndices);

        int[] lo = bufferToIntArray(labelOrders);

        // Label predictions are written into this copy, never back into the data buffer.
        float[] inst = bufferToFloatArray(data);

        fSize = pForestSize.getInt(0);
        cSize = pNumChains.getInt(0);
        eSize = pNumEnsembles.getInt(0);

        this.dataSize = dataSize;

        int useProcessors;
        // Mode 1 forces one thread. Otherwise a positive EXECUTION_THREADS overrides the processor
        // count.
        if (ECCExecutor.EXECUTION_MODE_CLASS == 1) {
            useProcessors = 1;
        } else {
            if (ECCExecutor.EXECUTION_THREADS > 0) {
                useProcessors = ECCExecutor.EXECUTION_THREADS;
            } else {
                useProcessors = Runtime.getRuntime().availableProcessors();
            }
        }

        System.out.println("Using " + useProcessors + " threads for classifying on host");
        ExecutorService executor = Executors.newFixedThreadPool(useProcessors);

        List<Future> futures = new ArrayList<>();
        // Submits one task per row. nv, ai and lo are only read. inst, results and votes are
        // written, each task only within its own row.
        for (int i = 0; i < dataSize; i++) {
            futures.add(executor.submit(new ClassifierTask(nv, ai, lo, pMaxLevel.getInt(0),
                    fSize, cSize, eSize, inst, pNumValues.getInt(0), results, votes, i)));
        }

        // Waits for all tasks before shutdown. A failed task is only logged, so the constructor
        // still returns and that row may be incomplete.
        for (Future future : futures) {
            try {
                future.get();
            } catch (InterruptedException | ExecutionException ex) {
                Logger.getLogger(HostClassifierFloat.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        executor.shutdown();
    }

    public int forestSize() {
        return fSize;
    }

    public int chainSize() {
        return cSize;
    }

    public int ensembleSize() {
        return eSize;
    }

    /**
     * Converts a serialized array of integers to an array of integers.
     *
     * @param buffer serialized array of integers
     * @return array of integers
     */
    private int[] bufferToIntArray(ByteBuffer buffer) {

        // Reads from the current position, so the buffer must be at 0. Bytes past a multiple of 4
        // are ignored, and the buffer's byte order applies. The rewind leaves it readable again.
        int[] array = new int[buffer.capacity() / Integer.BYTES];
        for (int i = 0; i < array.length; i++) {
            array[i] = buffer.getInt();
        }
        buffer.rewind();
        return array;
    }

    /**
     * Converts a serialized array of floats to an array of floats.
     *
     * @param buffer serialized array of floats
     * @return array of floats
     */
    private float[] bufferToFloatArray(ByteBuffer buffer) {

        // Floats are 4 bytes, so this reads capacity / 4 values under the same position and rewind
        // rules.
        float[] array = new float[buffer.capacity() / Float.BYTES];
        for (int i = 0; i < array.length; i++) {
            array[i] = buffer.getFloat();
        }
        buffer.rewind();
        return array;
    }

    private class ClassifierTask implements Runnable {

        /**
         * Serialized node values of the trained classifier ensemble.
         */
        private float[] nodeValues;

        /**
         * Serialized node indices of the trained classifier ensemble.
         */
        private int[] attributeIndices;

        /**
         * Order of the labels (classes) to be classified for each classifier
         * chain.
         */
        private int[] labelOrders;

        /**
         * Max level of the trees within the classifier ensemble.
         */
        private int maxLevel;

        /**
         * Size of the classifier forest.
         */
        private int forestSize;

        /**
         * Size of the classifier chain.
         */
        private int numChains;

        /**
         * Size of the classifier ensemble.
         */
        private int numEnsembles;

        /**
         * Data to be classified.
         */
        private float[] data;

        /**
         * Number of values of the data instance (= #features + #classes).
         */
        private int numValues;

        /**
         * Classification results.
         */
        private double[] results;

        /**
         * Classification votes.
         */
        private int[] votes;

        /**
         * Global id.
         */
        private int gid;

        public ClassifierTask(float[] nodeValues, int[] attributeIndices, int[] labelOrders,
                int maxLevel, int forestSize, int numChains,
                int numEnsembles, float[] data, int numValues,
                double[] results, int[] votes, int gid) {

            this.nodeValues = nodeValues;
            this.attributeIndices = attributeIndices;
            this.labelOrders = labelOrders;

            this.maxLevel = maxLevel;
            this.forestSize = forestSize;
            this.numChains = numChains;
            this.numEnsembles = numEnsembles;

            this.data = data;
            this.numValues = numValues;

            this.results = results;
            this.votes = votes;

            this.gid = gid;
        }

        /**
         * Traverse a single tree of the trained random forest.
         *
         *
         * @param data instance values.
         * @param nodeValues serialized array of node values of classifier
         * forests.
         * @param forestSize number of trees in the forest.
         * @param maxLevel max level of the tree.
         * @param nodesPerTree number of nodes per tree.
         * @param attributeIndices attribute indices of nodes.
         * @param gid global id (row id in case of 2-dim array).
         * @param numValues number of values per data instance.
         * @param treeIndex index of the tree to be classified
         * @param chainIndex index of the classifier chain in which the tree is.
         * @param chainLength length of the ensembles chain.
         * @param ensembleIndex index of the ensembles in which the tree is.
         * @return value of the reached leaf node.
         */
        private float traverse(float[] data, float[] nodeValues, int forestSize, int maxLevel,
                int nodesPerTree, int[] attributeIndices, int gid, int numValues, int treeIndex,
                int chainIndex, int chainLength, int ensembleIndex) {

            // start index of current forest in serialized array for all trees
            int startNodeIndex = ensembleIndex * nodesPerTree * forestSize * chainLength + nodesPerTree * forestSize * chainIndex;
            int right = 0;
            int nodeIndex = 0;
            for (int level = 0; level < maxLevel; level++) {
                // The layout is [ensemble][chain position][tree][node]. Example: nodesPerTree 7,
                // forestSize 10, chainLength 4, ensemble 1, position 2 and tree 3 give a root at
                // 280 + 140 + 21 = 441.
                int tmpNodeIndex = startNodeIndex + (treeIndex * nodesPerTree + nodeIndex);
                float nodeValue = nodeValues[tmpNodeIndex];
                int attributeIndex = attributeIndices[tmpNodeIndex];
                float value = data[gid * numValues + attributeIndex];
                // Equal values go left, and so does NaN, since any comparison with NaN is false.
                if (value > nodeValue) {
                    // right
                    right = 2;
                } else {
                    // left
                    right = 1;
                }
                // Heap order: the children of n are 2n+1 (left) and 2n+2 (right). After maxLevel
                // steps nodeIndex is in the bottom level, e.g. 3 to 6 for maxLevel 2.
                nodeIndex = nodeIndex * 2 + right;
            }

            // The leaf's own nodeValues entry is the tree's output. Its attribute index is not
            // read.
            return nodeValues[startNodeIndex + (treeIndex * nodesPerTree) + nodeIndex];
        }

        /**
         * Classify an instance based on a trained classifier ensemble.
         *
         * @param nodeValues serialized array of node values of classifier
         * forests
         * @param attributeIndices serialized array of node attribute indices of
         * classifier forests
         * @param labelOrders order of labels for each classifier chain
         * @param maxLevel max level of the trees in the classifier forest
         * @param forestSize number of trees in the random forest
         * @param numChains number of classifier chains
         * @param numEnsembles number of ensembles
         * @param data instance
         * @param numValues number of values per instance
         * @param results array for classification results
         * @param votes array for vote count
         * @param gid global id corresponding to an instance to be classified
         */
        private void eccClassify(float[] nodeValues, int[] attributeIndices, int[] labelOrders,
                int maxLevel, int forestSize, int numChains,
                int numEnsembles, float[] data, int numValues,
                double[] results, int[] votes, int gid) {

            // This is the node count of a full tree of depth maxLevel, e.g. 7 nodes for maxLevel
            // 2.
            int nodesPerTree = (int) Math.pow(2, maxLevel + 1) - 1;
            // Each row holds numAttributes features followed by one slot per label.
            int numAttributes = numValues - numChains;

            for (int j = 0; j < numEnsembles; j++) {
                for (int k = 0; k < numChains; k++) {
                    int label = labelOrders[numChains * j + k];
                    // Results are indexed by label, not by chain position, so every ensemble adds
                    // into the same slot. Each task touches only its own numChains slots starting
                    // at gid * numChains, which keeps concurrent tasks apart.
                    int resultIndex = gid * numChains + label;
                    for (int t = 0; t < forestSize; t++) {
                        float value = traverse(data, nodeValues, forestSize, maxLevel, nodesPerTree,
                                attributeIndices, gid, numValues, t, k, numChains, j);

                        // Float leaf values are widened to double before they are summed.
                        results[resultIndex] += value;

                        // Counts trees whose leaf is nonzero, whatever its sign.
                        if (value != 0) {
                            votes[resultIndex] += 1;
                        }
                    }

                    // update data
                    if (results[resultIndex] > 0.0) {
                        // Writes the predicted label into this row's label slot so that later
                        // chain positions and ensembles can split on it through attribute indices
                        // at or above numAttributes. The test uses the running double sum over all
                        // ensembles processed so far.
                        data[numValues * gid + numAttributes + label] = 1.0f;
                    } else {
                        data[numValues * gid + numAttributes + label] = 0.0f;
                    }

                }
            }
        }

        @Override
        public void run() {
            eccClassify(nodeValues, attributeIndices, labelOrders, maxLevel, forestSize, numChains, numEnsembles, data, numValues, results, votes, gid);
        }
    }
}
