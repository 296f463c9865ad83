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
 * Builds a number of trees on the host
 */
public class HostBuilder {
    
    /**
     * This is 2^32, exactly representable as a float, so the f suffix loses nothing. Dividing the
     * 32-bit draw by it keeps random() below 1.
     */
    private static final double MAX_RND = 4294967296.f;
    
    public HostBuilder(final int eccTotalSize, final int numTrees, final int gidMultiplier, final ByteBuffer seedsBuffer,
            final ByteBuffer dataBuffer, final int dataSize, final int subSetSize, final ByteBuffer labelOrderBuffer,
            final int numValues, final int numAttributes, final int maxAttributes, final ByteBuffer maxLevelBuffer,
            final ByteBuffer chainSizeBuffer, final int maxSplits, final ByteBuffer forestSizeBuffer,
            final ByteBuffer instancesBuffer, final int instancesNextBuffer, final int instancesLengthBuffer,
            final int instancesNextLengthBuffer, final ByteBuffer tmpNodeValueBuffer,
            final ByteBuffer tmpNodeIndexBuffer, final int voteBuffer) {
        
        // Input buffers must be at position 0. The helpers read capacity-based counts in the
        // buffer's own byte order and rewind afterwards.
        final int[] seeds = bufferToIntArray(seedsBuffer);
        final double[] data = bufferToDoubleArray(dataBuffer);
        final int[] labelOrders = bufferToIntArray(labelOrderBuffer);
        final int maxLevel = bufferToInt(maxLevelBuffer);
        final int chainSize = bufferToInt(chainSizeBuffer);
        final int forestSize = bufferToInt(forestSizeBuffer);
        final int[] instances = bufferToIntArray(instancesBuffer);
        final int[] instancesNext = new int[instancesNextBuffer];
        final int[] instancesLength = new int[instancesLengthBuffer];
        final int[] instancesNextLength = new int[instancesNextLengthBuffer];
        final double[] tmpNodeValues = new double[tmpNodeValueBuffer.capacity()/Double.BYTES];
        final int[] tmpNodeIndices = new int[tmpNodeIndexBuffer.capacity()/Integer.BYTES];
        final int[] votes = new int[voteBuffer];        
                
        final int useProcessors;
        // Mode 1 forces a single thread; otherwise a positive EXECUTION_THREADS overrides the
        // processor count.
        if (ECCExecutor.EXECUTION_MODE_BUILD == 1) {
            useProcessors = 1;
        } else if (ECCExecutor.EXECUTION_THREADS > 0) {
            useProcessors = ECCExecutor.EXECUTION_THREADS;
        } else {
            useProcessors = Runtime.getRuntime().availableProcessors();
        }
        
        System.out.println("Using "+useProcessors+" threads for building on host");

        final ExecutorService executor = Executors.newFixedThreadPool(useProcessors);
        final List<Future> futures = new ArrayList<>();
        // Tree number becomes the task's gid and numTrees its globalSize. All tasks share the same
        // arrays and write only their gid-offset ranges.
        for(int tree=0; tree<numTrees;tree++){
            futures.add(executor.submit(
                new BuilderTask(numTrees, tree, gidMultiplier, seeds, data, dataSize, subSetSize, labelOrders, numValues, numAttributes, maxAttributes,
                maxLevel, chainSize, maxSplits, forestSize, instances, instancesNext, instancesLength, instancesNextLength, tmpNodeValues, tmpNodeIndices, votes)
            ));
        }
        // Future.get makes each task's array writes visible here. A failed tree stops the build,
        // so no forest with unwritten nodes is handed on.
        for (final Future future : futures) {
            try {
                future.get();
            } catch (InterruptedException | ExecutionException ex) {
                Logger.getLogger(HostBuilder.class.getName()).log(Level.SEVERE, null, ex);
                executor.shutdownNow();
                throw new RuntimeException(ex);
            }
        }
        // Relative puts start at each buffer's current position and leave it advanced by
        // eccTotalSize entries. eccTotalSize must not exceed either array's length.
        for(int index=0; index<eccTotalSize; index++){
            tmpNodeValueBuffer.putDouble(tmpNodeValues[index]);
            tmpNodeIndexBuffer.putInt(tmpNodeIndices[index]);
        }
        // Shuts down only after the results are copied. The pool's threads would otherwise stay
        // alive.
        executor.shutdown();
    }
    
    private int bufferToInt(final ByteBuffer buffer) {
        final int value = buffer.getInt();
        // Rewinds so a later read starts from position 0 again.
        buffer.rewind();
        return value;
    }
    
    private int[] bufferToIntArray(final ByteBuffer buffer) {
        final int[] array = new int[buffer.capacity()/Integer.BYTES];
        for (int index=0; index<array.length; index++) {
            array[index] = buffer.getInt();
        }
        buffer.rewind();
        return array;
    }
    
    private double bufferToDouble(final ByteBuffer buffer) {
        final double value = buffer.getDouble();
        buffer.rewind();
        return value;
    }
    
    private double[] bufferToDoubleArray(final ByteBuffer buffer) {
        final double[] array = new double[buffer.capacity()/Double.BYTES];
        for (int index=0; index<array.length; index++) {
            array[index] = buffer.getDouble();
        }
        buffer.rewind();
        return array;
    }
    
    /**
     * Grows the tree with index gid level by level in the shared arrays, then fills its leaves by
     * voting.
     */
    private class BuilderTask implements Runnable {
    
        private int globalSize;
        private int gid;
        private int gidMultiplier;
        private int[] seeds;
        private double[] data;
        private int dataSize;
        private int subSetSize;
        private int[] labelIndices;
        private int numValues;
        private int numAttributes;
        private int maxAttributes;
        private int maxLevel;
        private int chainSize;
        private int maxSplits;
        private int forestSize;
        private int[] instances;
        private int[] instancesNext;
        private int[] instancesLength;
        private int[] instancesNextLength;
        private double[] nodeValues;
        private int[] attributeIndices;
        private int[] numVotes;

        public BuilderTask(int globalSize, int gid, int gidMultiplier, int[] seeds, double[] data, int dataSize,
                int subSetSize, int[] labelIndices, int numValues, int numAttributes,
                int maxAttributes, int maxLevel, int chainSize, int maxSplits, int forestSize, int[] instances,
                int[] instancesNext, int[] instancesLength, int[] instancesNextLength,
                double[] nodeValues, int[] attributeIndices, int[] numVotes) {
            this.globalSize = globalSize;
            this.gid = gid;
            this.gidMultiplier = gidMultiplier;
            this.seeds = seeds;
            this.data = data;
            this.dataSize = dataSize;
            this.subSetSize = subSetSize;
            this.labelIndices = labelIndices;
            this.numValues = numValues;
            this.numAttributes = numAttributes;
            this.maxAttributes = maxAttributes;
            this.maxLevel = maxLevel;
            this.chainSize = chainSize;
            this.maxSplits = maxSplits;
            this.forestSize = forestSize;
            this.instances = instances;
            this.instancesLength = instancesLength;
            this.instancesNext = instancesNext;
            this.instancesNextLength = instancesNextLength;
            this.nodeValues = nodeValues;
            this.attributeIndices = attributeIndices;
            this.numVotes = numVotes;
        }
        
        /**
        * Rounds up [val] to the next multiple of [multiple]
        * and returns it
        */
        private int roundUpPos(int val, int multiple) {
            if (multiple == 0) {
                return val;
            }
            // Assumes val is non-negative, since Java's % keeps val's sign. Example:
            // roundUpPos(10, 4) = 12 and roundUpPos(12, 4) = 12.
            int remainder = val % multiple;
            if (remainder == 0) {
                return val;
            }
            return val + multiple - remainder;
        }

        /**
        * @return A random value given the [seed]
        */
        private double random(long[] seed) {
            // random number generator
            long useed = seed[0];
            // The same 48-bit linear congruential step as java.util.Random. The mask keeps the
            // state non-negative.
            useed = ((useed * 0x5DEECE66DL) + 0xBL) & 0x0000FFFFFFFFFFFFL;
            // Keeps the top 32 of the 48 bits, so result is in [0, 2^32-1] and the quotient below
            // is in [0, 1).
            double result = useed >> 16;
            seed[0] = useed;
            return result / MAX_RND;
        }

        /**
        * @return A random integer scaled by [max] given the [seed]
        */
        private int randomInt(long max, long[] seed) {
            // Truncation gives [0, max-1] for a positive max; a max of 0 gives 0.
            return (int) (random(seed) * max);
        }

        private class SplitStruct {

            public int index;
            public double value;

            public SplitStruct() {
            }

            public SplitStruct(int index, double value) {
                this.index = index;
                this.value = value;
            }
        }

        private double gini(double total, double positives, double negatives) {
            // Sum of p(1-p) over both classes. Example: 3 positives and 1 negative of 4 give 2 *
            // 0.75 * 0.25 = 0.375.
            double sum = 0;
            if (positives != 0) {
                double prob = (positives / total);
                sum += prob * (1.0 - prob);
            }
            if (negatives != 0) {
                double prob = (negatives / total);
                sum += prob * (1.0 - prob);
            }
            return sum;
        }

        private double giniGain(double[] data, double randomValue, int randomIndex, int labelIndex,
                int numValues, int numAttributes, int[] instances,
                int instancesStart, int splitStack, int splitSize) {

            // first get the total values
            double gPositives = 0;
            double gNegatives = 0;
            double lPositives = 0;
            double lNegatives = 0;
            for (int dataIndex = 0; dataIndex < splitSize; dataIndex++) {
                int instanceIndex = instances[instancesStart + splitStack + dataIndex];
                int labelValue = (int) data[instanceIndex * numValues + numAttributes + labelIndex];
                if (data[instanceIndex * numValues + randomIndex] > randomValue) {
                    if (labelValue == 1) {
                        gPositives += 1.0;
                    } else {
                        gNegatives += 1.0;
                    }
                } else {
                    if (labelValue == 1) {
                        lPositives += 1.0;
                    } else {
                        lNegatives += 1.0;
                    }
                }
            }
            // now calculate each split's gini
            double gTotal = gPositives + gNegatives;
            double gGini = 0.0;
            if (gTotal > 0.0) {
                gGini = gini(gTotal, gPositives, gNegatives);
            }
            double lTotal = lPositives + lNegatives;
            double lGini = 0.0;
            if (lTotal > 0.0) {
                lGini = gini(lTotal, lPositives, lNegatives);
            }
            return lGini + gGini;
        }

        private double entropy(double total, double positives, double negatives) {
            // Zero counts are skipped because log(0) is -infinity and 0 times it is NaN. Example:
            // 2 positives of 4 give 1.0 bit.
            double sum = 0;
            if (positives != 0) {
                double prob = (positives / total);
                sum += prob * (Math.log(prob) / Math.log(2.0));
            }
            if (negatives != 0) {
                double prob = (negatives / total);
                sum += prob * (Math.log(prob) / Math.log(2.0));
            }
            return sum * -1.0;//negate;
        }

        private double informationGain(double[] data, double randomValue, int randomIndex, int labelIndex,
                int numValues, int numAttributes, int[] instances,
                int instancesStart, int splitStack, int splitSize) {

            // first get the total values
            double gPositives = 0;
            double gNegatives = 0;
            double lPositives = 0;
            double lNegatives = 0;
            for (int dataIndex = 0; dataIndex < splitSize; dataIndex++) {
                int instanceIndex = instances[instancesStart + splitStack + dataIndex];
                // Any label value other than 1 after the cast counts as negative.
                int labelValue = (int) data[instanceIndex * numValues + numAttributes + labelIndex];
                // Rows hold numValues entries per instance, attributes first and labels from
                // numAttributes on. Values above the threshold count as 'g', the rest as 'l', the
                // same split findSplit makes.
                if (data[instanceIndex * numValues + randomIndex] > randomValue) {
                    if (labelValue == 1) {
                        gPositives += 1.0;
                    } else {
                        gNegatives += 1.0;
                    }
                } else {
                    if (labelValue == 1) {
                        lPositives += 1.0;
                    } else {
                        lNegatives += 1.0;
                    }
                }
            }

            // now calculate the total entropy and each split entropy
            double totalPositives = gPositives + lPositives;
            double totalNegatives = gNegatives + lNegatives;
            double totalEntropy = entropy(splitSize, totalPositives, totalNegatives);

            double gTotal = gPositives + gNegatives;
            double gProb = 0.0;
            double gEntropy = 0.0;
            if (gTotal > 0.0) {
                gProb = gTotal / splitSize;
                gEntropy = entropy(gTotal, gPositives, gNegatives);
            }
            double lTotal = lPositives + lNegatives;
            double lProb = 0.0;
            double lEntropy = 0.0;
            if (lTotal > 0.0) {
                lProb = lTotal / splitSize;
                lEntropy = entropy(lTotal, lPositives, lNegatives);
            }
            // Parent entropy minus the size-weighted child entropies. If the threshold leaves one
            // side empty, this is 0.
            return totalEntropy - (gProb * gEntropy + lProb * lEntropy);
        }

        private SplitStruct findSplit(double[] data, int[] instances, int[] instancesNext,
                int[] instancesLength, int[] instancesNextLength, int instancesStart,
                int instancesLengthIndex, int instancesNextLengthIndex, int numValues, int numAttributes,
                int labelAt, int chainSize, int[] labelIndices, int splitStack, int maxAttributes, long[] seed) {

            // the variables to keep track of the best found
            double bestGain = 0.0;
            double bestValue = 0;
            int bestIndex = 0;

            // get how much data we have
            int splitSize = instancesLength[instancesLengthIndex];
            // get the position of the label within its chain and the chain start
            int lpred = labelAt % chainSize;
            int lstart = labelAt - lpred;
            // An empty node draws no random numbers, so the seed sequence of later nodes depends
            // on which nodes were empty. Both child lengths are still written as 0.
            if (splitSize > 0) {
                // for the amount of attributes we have
                for (int attributeCounter = 0; attributeCounter < maxAttributes; attributeCounter++) {
                    // randomly get one of the instances 
                    int randomInstance = instances[instancesStart + splitStack + randomInt(splitSize, seed)];
                    int randomIndex;
                    // get whether we are training the label or a value
                    // get a new random index from the chain
                    if (lpred <= 0) {
                        // we don't have labels in the chain but still want to predict, just pick a semi-random attribute
                        randomIndex = randomInt(numAttributes, seed);
                    } else {
                        // we have at least one new label in the chain so pick randomly from them
                        randomIndex = randomInt(numValues, seed);
                    }
                    // check if we need to pick just a value
                    if (randomIndex >= numAttributes) {
                        // the label comes after the attributes in the data array
                        // do [pred] to warp around the correct label
                        int lran = randomInt(lpred, seed);
                        // lran is in [0, lpred), so only labelIndices[lstart .. labelAt-1] are
                        // used as inputs, never the label being trained.
                        randomIndex = numAttributes + labelIndices[lstart + lran];
                    }
                    // get the value of the chosen column for the chosen instance
                    double randomValue = data[randomInstance * numValues + randomIndex];

                    // calculate the gain for the used label
                    double gain = informationGain(data, randomValue, randomIndex, labelIndices[labelAt],
                            numValues, numAttributes, instances, instancesStart, splitStack, splitSize);
                    // update the best if it is better
                    if (gain > bestGain) {
                        bestGain = gain;
                        bestValue = randomValue;
                        bestIndex = randomIndex;
                    }
                }

                // start dividing the data
                int instancesIndex = 0;

                // get all less than or equal to the value
                int leftSize = 0;
                for (int index = 0; index < splitSize; index++) {
                    // check if set
                    if (data[instances[instancesStart + splitStack + index] * numValues + bestIndex] <= bestValue) {
                        instancesNext[instancesStart + splitStack + instancesIndex] = instances[instancesStart + splitStack + index];
                        instancesIndex++;
                        leftSize++;
                    }
                }

                // get all greater than
                int rightSize = 0;
                for (int index = 0; index < splitSize; index++) {
                    // check if set
                    if (data[instances[instancesStart + splitStack + index] * numValues + bestIndex] > bestValue) {
                        instancesNext[instancesStart + splitStack + instancesIndex] = instances[instancesStart + splitStack + index];
                        instancesIndex++;
                        rightSize++;
                    }
                }

                // set the new length
                instancesNextLength[instancesNextLengthIndex] = leftSize;
                instancesNextLength[instancesNextLengthIndex + 1] = rightSize;
            } else {
                // no next 
                instancesNextLength[instancesNextLengthIndex] = 0;
                instancesNextLength[instancesNextLengthIndex + 1] = 0;
            }

            // return the result
            return new SplitStruct(bestIndex, bestValue);
        }

        private void train(double[] data, double[] nodeValues, int[] attributeIndices, int[] numVotes, int gid, int numValues,
                int numAttributes, int label, int maxLevel, int instance, int root) {

            // traverse the tree for this instance
            int nodeIndex = 0;
            for (int level = 0; level < maxLevel; level++) {
                double nodeValue = nodeValues[root + nodeIndex];
                int attributeIndex = attributeIndices[root + nodeIndex];
                double value = data[instance * numValues + attributeIndex];
                int right;
                if (value > nodeValue) {
                    right = 2;
                } else {
                    right = 1;
                }
                // The left child is 2i+1 and the right 2i+2. A value > the threshold goes right,
                // the same side rule as the partition in findSplit. After maxLevel steps nodeIndex
                // is a leaf in [2^maxLevel-1, 2^(maxLevel+1)-2]; with maxLevel 2 it ends in 3..6.
                nodeIndex = nodeIndex * 2 + right;
            }

            // update the vote, based on whether this label is set for the instance
            int vote;
            // Only an exact 1.0 counts as yes; any other value votes -1.
            if (data[instance * numValues + numAttributes + label] == 1.0) {

                vote = 1;
            } else {
                vote = -1;
            }
            nodeValues[root + nodeIndex] += vote;

            // update the number of times there are voters in the node for this classifier
            int numLeaves = (int) Math.pow(2.0, maxLevel);
            // Subtracting numLeaves-1 turns the leaf's node index into 0..numLeaves-1 within this
            // tree's block of numVotes.
            numVotes[gid * numLeaves + nodeIndex - (numLeaves - 1)]++;
        }

        private void reduceToSigns(double[] nodeValues, int[] numVotes, int gid, int maxLevel) {

            // reduce all leaf scores to their signs (+/-)
            // go through all leaves and get the signs
            int nodesPerTree = (int) Math.pow(2.0, maxLevel + 1) - 1;
            int numLeaves = (int) Math.pow(2.0, maxLevel);
            // First leaf of this tree, the same position eccBuild reaches as rootNode +
            // nodesSoFar.
            int nodesStart = gid * nodesPerTree + numLeaves - 1;
            for (int node = 0; node < numLeaves; node++) {
                double nodeValue = nodeValues[nodesStart + node];
                // Leaf sums become +1 or -1. A tie, or a leaf that no instance reached, becomes 0.
                if (nodeValue > 0) {
                    // we got a yes
                    nodeValues[nodesStart + node] = 1.0;
                } else if (nodeValue < 0) {
                    // we got a no
                    nodeValues[nodesStart + node] = -1.0;
                } else {
                    // we got nothing
                    nodeValues[nodesStart + node] = 0;
                }
            }
        }

        /**
         * Builds the random forest
         */
        private void eccBuild(final int gidMultiplier, final int[] seeds, final double[] data, final int dataSize, final int subSetSize, final int[] labelIndices,
                final int numValues, final int numAttributes, final int maxAttributes, final int maxLevel, final int chainSize,
                final int maxSplits, final int forestSize, final int[] instances, final int[] instancesNext, final int[] instancesLength, final int[] instancesNextLength,
                final double[] nodeValues, final int[] attributeIndices, final int[] numVotes) {

            // set up up some cached variables
            int nodesLastLevel = (int) Math.pow(2.0, maxLevel);
            int nodesPerTree = (int) Math.pow(2.0, maxLevel + 1) - 1;
            // Each tree owns maxSplits entries of instances/instancesNext, 2^maxLevel entries of
            // the length arrays (enough for the deepest level's children) and nodesPerTree nodes,
            // all offset by gid. Example: maxLevel 3 gives 8 length slots and 15 nodes per tree.
            int instancesStart = maxSplits * gid;
            int instancesLengthStart = nodesLastLevel * gid;
            int rootNode = nodesPerTree * gid;

            // get the classifier at hand: the tree's number over all runs, divided by the forest size
            int labelAt = ((gidMultiplier - 1) * globalSize + gid) / forestSize;

            // randomizing
            long[] seed = new long[1];
            // Each tree draws only from its own seed, so its result does not depend on thread
            // scheduling.
            seed[0] = seeds[gid];

            // setup the start lengths in data order
            instancesLength[instancesLengthStart] = maxSplits;

            // we will consistently change the locations
            int nodesSoFar = 0;

            for (int level = 0; level < maxLevel; level++) {

                // get the max number of node for the level
                int maxNodes = (int) Math.pow(2.0, level);

                // reset the pile position
                int splitStack = 0;

                for (int node = 0; node < maxNodes; node++) {
                    // do a find split for this node to continue building
                    SplitStruct split = findSplit(data, instances, instancesNext,
                            instancesLength, instancesNextLength, instancesStart, instancesLengthStart + node,
                            instancesLengthStart + node * 2, numValues, numAttributes, labelAt,
                            chainSize, labelIndices, splitStack, maxAttributes, seed);

                    // move the pile position
                    splitStack += instancesLength[instancesLengthStart + node];

                    // set the values to the tmp shared buffer
                    nodeValues[rootNode + nodesSoFar + node] = split.value;
                    attributeIndices[rootNode + nodesSoFar + node] = split.index;
                }

                // reset the data for the next set
                for (int i = 0; i < maxSplits; i++) {
                    instances[instancesStart + i] = instancesNext[instancesStart + i];
                }
                // reset the position and length of each split
                for (int i = 0; i < (maxNodes * 2); i++) {
                    instancesLength[instancesLengthStart + i] = instancesNextLength[instancesLengthStart + i];
                }

                // add all the nodes from this level as done
                nodesSoFar += maxNodes;
            }
            // process all our data through the newly created tree
            // update all voters for each classifier
            for (int instance = 0; instance < dataSize; instance++) {
                train(data, nodeValues, attributeIndices, numVotes, gid, numValues, numAttributes,
                        labelIndices[labelAt], maxLevel, instance, nodesPerTree*gid);
            }

            // create and set the final tree
            reduceToSigns(nodeValues, numVotes, gid, maxLevel);
        }
        
        @Override
        public void run() {
            eccBuild(gidMultiplier, seeds, data, dataSize, subSetSize, labelIndices,
                numValues, numAttributes, maxAttributes, maxLevel, chainSize,
                maxSplits, forestSize, instances, instancesNext, instancesLength,
                instancesNextLength, nodeValues, attributeIndices, numVotes);
        }
    }
}
