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
 * Unit specialised for float support. Computations use the host and multiple executors are spawned to speed up the process.
 */
public class HostBuilderFloat {

    /**
     * Equal to 2^32, the range of the 32-bit value produced in random(), so the quotient stays
     * below 1.0.
     */
    private final static double MAX_RND = 4294967296.0;

    public HostBuilderFloat(
            int eccTotalSize,
            int numTrees,
            int gidMultiplier,
            ByteBuffer seedsBuffer,
            ByteBuffer dataBuffer,
            int dataSize,
            int subSetSize,
            ByteBuffer labelOrderBuffer,
            int numValues,
            int numAttributes,
            int maxAttributes,
            ByteBuffer maxLevelBuffer,
            ByteBuffer chainSizeBuffer,
            int maxSplits,
            ByteBuffer forestSizeBuffer,
            ByteBuffer instancesBuffer,
            int instancesNextBuffer,
            int instancesLengthBuffer,
            int instancesNextLengthBuffer,
            ByteBuffer nodeValueBuffer,
            ByteBuffer nodeIndexBuffer,
            int voteBuffer
    ) {

        //---------------------------------------------------------------------------------
        // Read parameters
        //---------------------------------------------------------------------------------

        int[] seeds = bufferToIntArray(seedsBuffer);

        float[] data = bufferToFloatArray(dataBuffer);

        int[] labelOrders = bufferToIntArray(labelOrderBuffer);

        int maxLevel = bufferToInt(maxLevelBuffer);

        int chainSize = bufferToInt(chainSizeBuffer);

        int forestSize = bufferToInt(forestSizeBuffer);

        //---------------------------------------------------------------------------------
        // Read buffers
        //---------------------------------------------------------------------------------
        int[] instances = bufferToIntArray(instancesBuffer);

        // Zero-filled working arrays; only instances is initialised from its buffer.
        int[] instancesNext = new int[instancesNextBuffer];

        int[] instancesLength = new int[instancesLengthBuffer];

        int[] instancesNextLength = new int[instancesNextLengthBuffer];

        float[] nodeValues =  new float[nodeValueBuffer.capacity()/Float.BYTES];

        int[] nodeIndices = new int[nodeIndexBuffer.capacity()/Integer.BYTES];

        int[] votes = new int[voteBuffer];

        //---------------------------------------------------------------------------------
        // Kick off startup of host only building tasks
        //---------------------------------------------------------------------------------

        int useProcessors ;
        // Mode 1 forces a single thread; otherwise a positive thread count from ECCExecutor
        // overrides the processor count.
        if (ECCExecutor.EXECUTION_MODE_BUILD == 1){
            useProcessors = 1;
        }
        else {
            if (ECCExecutor.EXECUTION_THREADS>0){
                useProcessors = ECCExecutor.EXECUTION_THREADS;
            }
            else {
                useProcessors = Runtime.getRuntime().availableProcessors();
            }
        }

        System.out.println("Using " +  useProcessors + " threads for building on host");

        ExecutorService executor = Executors.newFixedThreadPool(useProcessors);
        List<Future> futures = new ArrayList<>();

        // One task per tree; gid is the tree number and globalSize is numTrees.
        for (int tree = 0; tree < numTrees; tree++) {
            futures.add(
                    executor.submit(new BuilderTask(
                            numTrees,
                            tree,
                            gidMultiplier,
                            seeds,
                            data,
                            dataSize,
                            subSetSize,
                            labelOrders,
                            numValues,
                            numAttributes,
                            maxAttributes,
                            maxLevel,
                            chainSize,
                            maxSplits,
                            forestSize,
                            instances,
                            instancesNext,
                            instancesLength,
                            instancesNextLength,
                            nodeValues,
                            nodeIndices,
                            votes))
            );
        }

        //---------------------------------------------------------------------------------
        // Wait end of execution
        //---------------------------------------------------------------------------------

        for (Future future : futures) {
            try {

                // get() also makes every write done by the task visible to this thread before the
                // results are copied out below.
                future.get();

            } catch (InterruptedException | ExecutionException ex) {

                // A failed task stops the build, so no forest with unwritten nodes is handed on.
                Logger.getLogger(HostBuilderFloat.class.getName()).log(Level.SEVERE, null, ex);
                executor.shutdownNow();
                throw new RuntimeException(ex);

            }
        }

        //---------------------------------------------------------------------------------
        // Copy back results to byte buffers which work as outputs
        //---------------------------------------------------------------------------------
        for (int index=0;index<eccTotalSize;index++){
            // Relative puts advance each output buffer by eccTotalSize elements and leave it
            // there; eccTotalSize must not exceed either array's length.
            nodeValueBuffer.putFloat(nodeValues[index]);
            nodeIndexBuffer.putInt(nodeIndices[index]);
        }

        //---------------------------------------------------------------------------------
        executor.shutdown();
        //---------------------------------------------------------------------------------

    }

    private int bufferToInt(ByteBuffer buffer){

        // Reads from the current position, so the buffer must be at position 0; rewind restores
        // that for a later read.
        int result = buffer.getInt();
        buffer.rewind();

        return result;

    }

    private int[] bufferToIntArray(ByteBuffer buffer){

        // Sized from capacity, so it assumes position 0 and limit equal to capacity; a trailing
        // partial int is ignored (capacity 10 gives 2 ints).
        int[] result = new int[buffer.capacity()/ Integer.BYTES];
        for (int index=0;index<result.length;index++){
            result[index] = buffer.getInt();
        }
        buffer.rewind();

        return result;

    }

    private float bufferToFloat(ByteBuffer buffer){

        float result = buffer.getFloat();
        buffer.rewind();

        return result;

    }

    private float[] bufferToFloatArray(ByteBuffer buffer){

        // Same sizing rule as bufferToIntArray: capacity 10 bytes gives 2 floats.
        float[] result = new float[buffer.capacity()/ Float.BYTES];
        for (int index=0;index<result.length;index++){
            result[index] = buffer.getFloat();
        }
        buffer.rewind();

        return result;

    }

    private class BuilderTask implements Runnable {

        private int globalSize;
        private int gid;
        private int gidMultiplier;
        private int[] seeds;
        private float[] data;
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

        private float[] nodeValues;
        private int[] attributeIndices;
        private int[] numVotes;

        public BuilderTask(
                int globalSize,
                int gid,
                int gidMultiplier,
                int[] seeds,
                float[] data,
                int dataSize,
                int subSetSize,
                int[] labelIndices,
                int numValues,
                int numAttributes,
                int maxAttributes,
                int maxLevel,
                int chainSize,
                int maxSplits,
                int forestSize,
                int[] instances,
                int[] instancesNext,
                int[] instancesLength,
                int[] instancesNextLength,
                float[] nodeValues,
                int[] attributeIndices,
                int[] numVotes){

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

        private int roundUpPos(int val, int multiple){
            if(multiple == 0){
                return val;
            }else{
                // Rounds val up to the next multiple; for example, val 10 and multiple 4 give 12,
                // and a multiple of 0 returns val unchanged.
                int remainder = val%multiple;
                if(remainder == 0){
                    return val;
                }else{
                    return val + multiple - remainder;
                }
            }
        }

        private double random(long[] seed){
            long useed = seed[0];
            // A 48-bit linear congruential step with the same multiplier and increment as
            // java.util.Random; the mask keeps the state to the low 48 bits, and the updated state
            // is written back so the next call continues the sequence.
            useed = (useed * 0x5DEECE66DL + 0xBL) & ((1L << 48) - 1);
            // Shifting off 16 bits leaves the top 32 bits of the state, so dividing by MAX_RND
            // (2^32) yields a value in [0, 1).
            double result = useed >> 16;
            seed[0] = useed;
            return result / MAX_RND;
        }

        private int randomInt(long max, long[] seed){
            // Truncating max * [0, 1) gives an integer in [0, max); with max 0 the result is
            // always 0.
            return (int) (max * random(seed));
        }

        private float gini(float total, float positives, float negatives){
            float sum = 0.f;
            float prob = 0;
            if (positives != 0) {
                // probability of the positive labels
                prob = positives / total;
                // Sums p(1 - p) over both classes; with both counts zero the result is 0.
                sum += prob*(1.f - prob);
            }
            if(negatives != 0){
                // probability of the negative labels
                prob = negatives / total;
                sum += prob*(1.f - prob);
            }
            return sum;
        }

        private float giniGain(
                float[] data,
                float rndValue,
                int rndIndex,
                int labelIndex,
                int numValues,
                int numAttributes,
                int[] instances,
                int instancesStart,
                int splitStack,
                int splitSize){
            float gPositives = 0;
            float gNegatives = 0;
            float lPositives = 0;
            float lNegatives = 0;
            for(int dataIndex = 0; dataIndex < splitSize; dataIndex++){
                int instanceIndex = instances[instancesStart + splitStack + dataIndex];
                int label = (int) data[instanceIndex * numValues + numAttributes + labelIndex];
                if(data[instanceIndex * numValues + rndIndex] > rndValue){
                    if(label == 1){
                        gPositives++;
                    }else{
                        gNegatives++;
                    }
                }else{
                    if(label == 1){
                        lPositives++;
                    }else{
                        lNegatives++;
                    }
                }
            }
            float gSize = gPositives + gNegatives;
            float gGini = 0;
            if(gSize > 0){
                gGini = gini(gSize, gPositives, gNegatives);
            }
            float lSize = lPositives + lNegatives;
            float lGini = 0;
            if(lSize > 0){
                lGini = gini(lSize, lPositives, lNegatives);
            }
            return lGini + gGini; //minimize gini
        }

        private float entropy(float total, float positives, float negatives){
            float sum = 0.f;
            float prob;
            // Zero counts are skipped because log(0) is negative infinity and 0 * -infinity would
            // turn the sum into NaN.
            if (positives != 0) {
                // probability of the positive labels
                prob = positives / total;
                // calculate entropy
                sum += prob * (Math.log(prob)/Math.log(2));
            }
            if(negatives != 0){
                // probability of the negative labels
                prob = negatives / total;
                // calculate entropy
                sum += prob * (Math.log(prob)/Math.log(2));
            }
            // Base-2 entropy; for example, 2 positives and 2 negatives give 1.0, and a pure subset
            // gives 0.
            return sum * -1.f; // Entropy subset
        }

        private float informationGain(
                float[] data,
                float randomValue,
                int randomIndex,
                int labelIndex,
                int numValues,
                int numAttributes,
                int[] instances,
                int instancesStart,
                int splitStack,
                int splitSize){
            float gPositives = 0;
            float gNegatives = 0;
            float lPositives = 0;
            float lNegatives = 0;
            for(int dataIndex = 0; dataIndex < splitSize; dataIndex++){

                // Get the global (to the dataset) index of the instance to be compared
                int instanceIndex = instances[instancesStart + splitStack + dataIndex];

                // Get the class value (+1.0 or -1.0)
                int label = (int) data[instanceIndex * numValues + numAttributes + labelIndex];

                // Compare the attribute value with the random value
                if(data[instanceIndex * numValues + randomIndex] > randomValue){

                    // If greater than the randomValue, put it in the right branch
                    if(label == 1){
                        gPositives++;
                    }else{
                        gNegatives++;
                    }
                }else{

                    // If less or equal than the randomValue, put it in the left branch
                    if(label == 1){
                        lPositives++;
                    }else{
                        lNegatives++;
                    }
                }
            }

            float tPositives = gPositives + lPositives;
            float tNegatives = gNegatives + lNegatives;
            float tEntropy = entropy(splitSize, tPositives, tNegatives);
            float gSize = gPositives + gNegatives;
            float gProb = 0;
            float gEntropy = 0;
            if(gSize > 0){
                gProb = gSize / splitSize;
                gEntropy = entropy(gSize, gPositives, gNegatives);
            }
            float lSize = lPositives + lNegatives;
            float lProb = 0;
            float lEntropy = 0;
            if(lSize > 0){
                lProb = lSize / splitSize;
                lEntropy = entropy(lSize, lPositives, lNegatives);
            }
            // Parent entropy minus the size-weighted child entropies; a 2/2 set split perfectly
            // into pure halves gains 1.0.
            return tEntropy - (gProb*gEntropy + lProb*lEntropy);
        }

        private SplitStruct findSplit(
                float[] data,
                int[] instances,
                int[] instancesNext,
                int[] instancesLength,
                int[] instancesNextLength,

                int instancesStart,
                int instancesLengthIndex,
                int instancesNextLengthIndex,
                int numValues,
                int numAttributes,
                int labelAt,
                int chainSize,
                int[] labelIndices,
                int splitStack,
                int maxAttributes,
                long[] seed){

            float value = 0.0f;
            float informationGain = 0.f;
            float gIGain;
            int index = 0;

            // size of the data set
            int splitSize = instancesLength[instancesLengthIndex];

            // calculate local chain position (label)
            int lpred = labelAt % chainSize;

            // calculate label order starting position (the position for each ensemble)
            int lstart = labelAt - lpred;

            // digest split only if not empty
            if(splitSize > 0) {

                // test a number of random values for the best information gain value
                for (int currAtt = 0; currAtt < maxAttributes; currAtt++) {

                    // get a random instance
                    int rndInst = instances[instancesStart + splitStack + randomInt(splitSize, seed)];
                    int rndIndex;

                    // if chain position is first, then make only labels link with attributes
                    if (lpred <= 0) {

                        // choose a random attribute from the range [0...numAttributes]
                        rndIndex = randomInt(numAttributes, seed); // select only attribute

                    } else {

                        // Choose a random attribute or label from the range [0...numValues]
                        rndIndex = randomInt(numValues, seed);

                    }

                    // if an index falls within a label set, then
                    if (rndIndex >= numAttributes) {

                        // get a random class value from the chain [link to other label]
                        int lran = randomInt(lpred, seed);

                        // find the chain position label
                        rndIndex = numAttributes + labelIndices[lstart + lran];

                    }

                    // find the value of the random instance or label for the corresponding random position
                    float rndVal = data[rndInst * numValues + rndIndex];

                    // calculate information gain
                    gIGain = informationGain(data, rndVal, rndIndex, labelIndices[labelAt], numValues, numAttributes, instances, instancesStart, splitStack, splitSize);

                    // keep the best information gain found so far
                    if (gIGain > informationGain) {

                        // update best information gain
                        informationGain = gIGain;
                        value = rndVal;
                        index = rndIndex;

                    }

                }

                // reset number of instances
                int numInstances = 0;

                // update left instances and size of left split
                int leftsize = 0;
                // Left children (<= value) are written first and right children (> value) after
                // them, at the same offset, so each child's instances form one contiguous slice;
                // leftsize + rightsize always equals splitSize.
                for(int i = 0; i < splitSize; i++){
                    if(data[instances[instancesStart + splitStack + i] * numValues + index] <= value){
                        instancesNext[instancesStart + splitStack + numInstances] = instances[instancesStart + splitStack + i];
                        numInstances++;
                        leftsize++;
                    }
                }

                // update right instances and size of right split
                int rightsize = 0;
                for(int i = 0; i < splitSize; i++){
                    if(data[instances[instancesStart + splitStack + i] * numValues + index] > value){
                        instancesNext[instancesStart + splitStack + numInstances] = instances[instancesStart + splitStack + i];
                        numInstances++;
                        rightsize++;
                    }
                }

                // update size of next operation - leftsize and rightsize
                instancesNextLength[instancesNextLengthIndex] = leftsize;
                // Child lengths go to slots 2*node and 2*node + 1 of the next level, so the next
                // level can find each child's slice by summing lengths in node order.
                instancesNextLength[instancesNextLengthIndex + 1] = rightsize;

            } else {

                // this node is empty, so pass this info down the levels
                instancesNextLength[instancesNextLengthIndex] = 0;
                instancesNextLength[instancesNextLengthIndex + 1] = 0;

            }

            return new SplitStruct(index, value);

        }

        private void train(
                float[] data,
                float[] nodeValues,
                int[] attributeIndices,
                int[] numVotes,
                int gid,
                int numValues,
                int numAttributes,
                int label,
                int maxLevel,
                int instance,
                int root){

            int node = 0;
            float nodeValue;
            int attributeIndex;
            float value;

            // for the whole height of the tree
            for(int level = 0; level < maxLevel; level++){

                // read the value of the node
                nodeValue = nodeValues[root + node];

                // read the index of the attribute
                attributeIndex = attributeIndices[root + node];

                // read the value of the attribute for the selected instance
                value = data[instance * numValues + attributeIndex];

                // compare the instance with the node
                // if greater go to the right child (+2), otherwise to the left child (+1)
                int v;
                if(value > nodeValue){
                    v = 2;
                }else{
                    v = 1;
                }

                // descend to the child
                node = node * 2 + v;

            }

            // acquire the vote
            int vote;
            // Only an exact 1.0f counts as positive; every other label value votes -1.
            if(data[instance * numValues + numAttributes + label] == 1.0f){
                vote = 1;
            }else{
                vote = -1;
            }

            // add the vote to the reached leaf
            nodeValues[root + node] += vote;
            int numLeaves = (int) Math.pow(2, maxLevel);
            // Subtracting numLeaves - 1 turns the leaf position into a 0-based leaf number; with
            // maxLevel 2, leaves 3..6 map to counters 0..3 of this task.
            numVotes[gid * numLeaves + node - (numLeaves - 1)] += 1;
        }

        private void reduceToSigns(float[] nodeValues, int[] numVotes, int gid, int maxLevel){
            int treeSize = (int) Math.pow(2, maxLevel + 1)-1;
            int numLeaves = (int) Math.pow(2, maxLevel);
            // First leaf of this task's tree, the same location train reaches through rootNode.
            int leavesStart = gid * treeSize + numLeaves - 1;
            for(int leaf = 0; leaf < numLeaves; leaf++){
                float leafValue = nodeValues[leavesStart + leaf];
                if(leafValue > 0f){
                    nodeValues[leavesStart + leaf] = 1f;
                }else if(leafValue < 0f){
                    nodeValues[leavesStart + leaf] = -1f;
                }else{
                    // A leaf with no votes, or with equal positive and negative votes, stays 0.
                    nodeValues[leavesStart + leaf] = 0f;
                }
            }
        }

        private void eccBuild(
                int gidMultiplier,
                int[] seeds,
                float[] data,
                int dataSize,
                int subSetSize,
                int[] labelIndices,
                int numValues,
                int numAttributes,
                int maxAttributes,
                int maxLevel,
                int chainSize,
                int maxSplits,
                int forestSize,
                int[] instances,
                int[] instancesNext,
                int[] instancesLength,
                int[] instancesNextLength,
                float[] nodeValues,
                int[] attributeIndices,
                int[] numVotes){

            // calculate size of the last level
            int nodesLastLevel = (int) Math.pow(2, maxLevel);

            // find size of the tree
            int treeSize = (int) Math.pow(2, maxLevel + 1) - 1;

            //calculate the beginning of instances for this thread
            int instancesStart = maxSplits * gid;

            // calculate the beginning of instances index array for the beginning of this thread
            int instancesLengthStart = nodesLastLevel * gid;

            // calculate the beginning of nodes for the beginning of this thread
            int rootNode = treeSize * gid;

            // labelAt implies the job of this thread: the tree's number over all runs, divided by the forest size
            int labelAt = ((gidMultiplier - 1) * globalSize + gid) / forestSize;

            // create a random seed
            long[] seed = new long[1];
            // Each tree draws from its own seed, so results do not depend on how tasks are
            // scheduled across threads.
            seed[0] = seeds[gid];

            // first split length at the first level is always the dataset size (all instances)
            instancesLength[instancesLengthStart] = maxSplits;

            // keep number of tabulated values
            int numTabulatedValues = 0;

            // for every level of the tree
            for(int level = 0; level < maxLevel; level++){

                // calculate nodes at this level
                int numNodes = (int) Math.pow(2, level);

                int splitStack = 0;

                // for all nodes at this level
                for(int node = 0; node < numNodes; node++){

                    // find the best split based on information gain
                    SplitStruct info = findSplit(
                            data,
                            instances, instancesNext,
                            instancesLength, instancesNextLength,
                            instancesStart, instancesLengthStart + node, instancesLengthStart + node * 2,
                            numValues, numAttributes, labelAt, chainSize, labelIndices, splitStack, maxAttributes, seed);

                    // Node slices sit back to back in the same order findSplit wrote them, so the
                    // running sum of lengths is the offset of the next node's instances.
                    splitStack += instancesLength[instancesLengthStart + node];

                    // set the threshold at the tree
                    nodeValues[rootNode + numTabulatedValues + node] = info.value;

                    // set the attribute index at the tree
                    attributeIndices[rootNode + numTabulatedValues + node] = info.index;

                }

                // update current split with the next
                for(int i = 0; i < maxSplits; i++){
                    // The whole region is copied, not only the used part, so the next level reads
                    // the reordered instances; the lengths copied are exactly 2 * numNodes child
                    // slots.
                    instances[instancesStart + i] = instancesNext[instancesStart + i];
                }
                for(int i = 0; i < numNodes * 2; i++){
                    instancesLength[instancesLengthStart + i] = instancesNextLength[instancesLengthStart + i];
                }

                // keep a tabulated number of values
                numTabulatedValues += numNodes;

            }

            // Train the tree
            for(int instance = 0; instance < dataSize; instance++){

                // accumulate the vote of this instance at the leaf it reaches
                train(data, nodeValues, attributeIndices, numVotes, gid, numValues, numAttributes, labelIndices[labelAt], maxLevel, instance, rootNode);

            }

            // Now keep only the sign of the leaf values of this tree (-1, 0, 1)
            reduceToSigns(nodeValues, numVotes, gid, maxLevel);

        }

        @Override
        public void run() {

            eccBuild(
                    gidMultiplier,
                    seeds,
                    data,
                    dataSize,
                    subSetSize,
                    labelIndices,
                    numValues,
                    numAttributes,
                    maxAttributes,
                    maxLevel,
                    chainSize,
                    maxSplits,
                    forestSize,
                    instances,
                    instancesNext,
                    instancesLength,
                    instancesNextLength,
                    nodeValues,
                    attributeIndices,
                    numVotes);
        }

        private class SplitStruct{
            public int index;
            public float value;

            public SplitStruct(){}

            public SplitStruct(int index, float value){
                this.index = index;
                this.value = value;
            }
        }

    }

}
