// Classifies one instance per work item. The OpenCL twin of HostClassifierFloat.ClassifierTask.eccClassify (float).

// Returns the value of the leaf that the instance reaches in one tree. The layout is
// [ensemble][chain position][tree][node].
float traverse(__global const float *data, __global const float *nodeValues, int forestSize, int maxLevel,
        int nodesPerTree, __global const int *attributeIndices, int gid, int numValues, int treeIndex,
        int chainIndex, int chainLength, int ensembleIndex)
{
    int startNodeIndex = ensembleIndex * nodesPerTree * forestSize * chainLength + nodesPerTree * forestSize * chainIndex
            + treeIndex * nodesPerTree;
    int nodeIndex = 0;
    for (int level = 0; level < maxLevel; level++) {
        float value = data[gid * numValues + attributeIndices[startNodeIndex + nodeIndex]];
        nodeIndex = nodeIndex * 2 + (value > nodeValues[startNodeIndex + nodeIndex] ? 2 : 1);
    }
    return nodeValues[startNodeIndex + nodeIndex];
}

__kernel void eccClassify(__global const float *nodeValues, __global const int *attributeIndices,
        __global const int *labelOrders, __global const int *maxLevelIn, __global const int *forestSizeIn,
        __global const int *numChainsIn, __global const int *numEnsemblesIn, __global float *data,
        __global const int *numValuesIn, __global float *results, __global int *votes)
{
    int gid = get_global_id(0);
    int maxLevel = maxLevelIn[0];
    int forestSize = forestSizeIn[0];
    int numChains = numChainsIn[0];
    int numEnsembles = numEnsemblesIn[0];
    int numValues = numValuesIn[0];
    int nodesPerTree = (1 << (maxLevel + 1)) - 1;
    int numAttributes = numValues - numChains;

    for (int label = 0; label < numChains; label++) {
        results[gid * numChains + label] = 0;
        votes[gid * numChains + label] = 0;
    }
    for (int j = 0; j < numEnsembles; j++) {
        for (int k = 0; k < numChains; k++) {
            int label = labelOrders[numChains * j + k];
            int resultIndex = gid * numChains + label;
            for (int t = 0; t < forestSize; t++) {
                float value = traverse(data, nodeValues, forestSize, maxLevel, nodesPerTree, attributeIndices,
                        gid, numValues, t, k, numChains, j);
                results[resultIndex] += value;
                if (value != 0) {
                    votes[resultIndex] += 1;
                }
            }
            // the predicted label feeds the later chain positions through the instance's row
            data[numValues * gid + numAttributes + label] = results[resultIndex] > 0.0f ? 1.0f : 0.0f;
        }
    }
}
