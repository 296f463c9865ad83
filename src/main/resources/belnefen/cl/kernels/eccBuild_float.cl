// Builds one tree per work item. The OpenCL twin of HostBuilderFloat.BuilderTask.eccBuild (float).
// The split search rounds as the host does: the relaxed math that programs are built with, and
// the fusing of multiplies and adds, would let a near tie between two splits fall the other way.
#pragma float_control(precise, on)
#pragma OPENCL FP_CONTRACT OFF
// The host takes the logarithms of the entropy in double and adds them to a float sum; a device
// without doubles takes them in float, and a tie between two splits may then fall either way.
#ifdef cl_khr_fp64
#pragma OPENCL EXTENSION cl_khr_fp64 : enable
#define LOG_REAL double
#else
#define LOG_REAL float
#endif

// The 48-bit linear congruential step of the host builder. max * random() truncated, as the host
// computes it, is the top 32 bits of the state times max shifted down by 32.
int randomInt(int max, ulong *seed)
{
    *seed = (*seed * 0x5DEECE66DUL + 0xBUL) & 0xFFFFFFFFFFFFUL;
    return (int) (((ulong) max * (*seed >> 16)) >> 32);
}

float entropy(float total, float positives, float negatives)
{
    float sum = 0;
    if (positives != 0) {
        float prob = positives / total;
        sum += prob * (log((LOG_REAL) prob) / log((LOG_REAL) 2));
    }
    if (negatives != 0) {
        float prob = negatives / total;
        sum += prob * (log((LOG_REAL) prob) / log((LOG_REAL) 2));
    }
    return sum * -1.0f;
}

float informationGain(__global const float *data, float randomValue, int randomIndex, int labelIndex,
        int numValues, int numAttributes, __global const int *instances, int instancesStart, int splitStack, int splitSize)
{
    float gPositives = 0;
    float gNegatives = 0;
    float lPositives = 0;
    float lNegatives = 0;
    for (int dataIndex = 0; dataIndex < splitSize; dataIndex++) {
        int instanceIndex = instances[instancesStart + splitStack + dataIndex];
        int labelValue = (int) data[instanceIndex * numValues + numAttributes + labelIndex];
        if (data[instanceIndex * numValues + randomIndex] > randomValue) {
            if (labelValue == 1) gPositives += 1.0f; else gNegatives += 1.0f;
        } else {
            if (labelValue == 1) lPositives += 1.0f; else lNegatives += 1.0f;
        }
    }
    float totalEntropy = entropy(splitSize, gPositives + lPositives, gNegatives + lNegatives);
    float gTotal = gPositives + gNegatives;
    float gProb = 0.0f;
    float gEntropy = 0.0f;
    if (gTotal > 0.0f) {
        gProb = gTotal / splitSize;
        gEntropy = entropy(gTotal, gPositives, gNegatives);
    }
    float lTotal = lPositives + lNegatives;
    float lProb = 0.0f;
    float lEntropy = 0.0f;
    if (lTotal > 0.0f) {
        lProb = lTotal / splitSize;
        lEntropy = entropy(lTotal, lPositives, lNegatives);
    }
    return totalEntropy - (gProb * gEntropy + lProb * lEntropy);
}

// Picks the best of maxAttributes random thresholds, then writes the node's instances to
// instancesNext, left (<=) before right (>), and the two child lengths.
void findSplit(__global const float *data, __global int *instances, __global int *instancesNext,
        __global const int *instancesLength, __global int *instancesNextLength, int instancesStart,
        int instancesLengthIndex, int instancesNextLengthIndex, int numValues, int numAttributes,
        int labelAt, int chainSize, __global const int *labelIndices, int splitStack, int maxAttributes,
        ulong *seed, int *bestIndex, float *bestValue)
{
    float bestGain = 0.0f;
    *bestValue = 0;
    *bestIndex = 0;
    int splitSize = instancesLength[instancesLengthIndex];
    int lpred = labelAt % chainSize;
    int lstart = labelAt - lpred;
    if (splitSize > 0) {
        for (int attributeCounter = 0; attributeCounter < maxAttributes; attributeCounter++) {
            int randomInstance = instances[instancesStart + splitStack + randomInt(splitSize, seed)];
            int randomIndex;
            if (lpred <= 0) {
                randomIndex = randomInt(numAttributes, seed);
            } else {
                randomIndex = randomInt(numValues, seed);
            }
            if (randomIndex >= numAttributes) {
                int lran = randomInt(lpred, seed);
                randomIndex = numAttributes + labelIndices[lstart + lran];
            }
            float randomValue = data[randomInstance * numValues + randomIndex];
            float gain = informationGain(data, randomValue, randomIndex, labelIndices[labelAt],
                    numValues, numAttributes, instances, instancesStart, splitStack, splitSize);
            if (gain > bestGain) {
                bestGain = gain;
                *bestValue = randomValue;
                *bestIndex = randomIndex;
            }
        }
        int instancesIndex = 0;
        int leftSize = 0;
        for (int index = 0; index < splitSize; index++) {
            if (data[instances[instancesStart + splitStack + index] * numValues + *bestIndex] <= *bestValue) {
                instancesNext[instancesStart + splitStack + instancesIndex] = instances[instancesStart + splitStack + index];
                instancesIndex++;
                leftSize++;
            }
        }
        int rightSize = 0;
        for (int index = 0; index < splitSize; index++) {
            if (data[instances[instancesStart + splitStack + index] * numValues + *bestIndex] > *bestValue) {
                instancesNext[instancesStart + splitStack + instancesIndex] = instances[instancesStart + splitStack + index];
                instancesIndex++;
                rightSize++;
            }
        }
        instancesNextLength[instancesNextLengthIndex] = leftSize;
        instancesNextLength[instancesNextLengthIndex + 1] = rightSize;
    } else {
        instancesNextLength[instancesNextLengthIndex] = 0;
        instancesNextLength[instancesNextLengthIndex + 1] = 0;
    }
}

__kernel void eccBuild(__global const int *gidMultiplierIn, __global const int *seeds, __global const float *data,
        __global const int *dataSizeIn, __global const int *subSetSizeIn, __global const int *labelIndices,
        __global const int *numValuesIn, __global const int *numAttributesIn, __global const int *maxAttributesIn,
        __global const int *maxLevelIn, __global const int *chainSizeIn, __global const int *maxSplitsIn,
        __global const int *forestSizeIn, __global int *instances, __global int *instancesNext,
        __global int *instancesLength, __global int *instancesNextLength, __global float *nodeValues,
        __global int *attributeIndices, __global int *numVotes)
{
    int gid = get_global_id(0);
    int globalSize = get_global_size(0);
    int gidMultiplier = gidMultiplierIn[0];
    int dataSize = dataSizeIn[0];
    int numValues = numValuesIn[0];
    int numAttributes = numAttributesIn[0];
    int maxAttributes = maxAttributesIn[0];
    int maxLevel = maxLevelIn[0];
    int chainSize = chainSizeIn[0];
    int maxSplits = maxSplitsIn[0];
    int forestSize = forestSizeIn[0];

    int numLeaves = 1 << maxLevel;
    int nodesPerTree = (1 << (maxLevel + 1)) - 1;
    int instancesStart = maxSplits * gid;
    int instancesLengthStart = numLeaves * gid;
    int rootNode = nodesPerTree * gid;
    int labelAt = ((gidMultiplier - 1) * globalSize + gid) / forestSize;
    ulong seed = (ulong) seeds[gid];

    instancesLength[instancesLengthStart] = maxSplits;
    int nodesSoFar = 0;
    for (int level = 0; level < maxLevel; level++) {
        int maxNodes = 1 << level;
        int splitStack = 0;
        for (int node = 0; node < maxNodes; node++) {
            int index;
            float value;
            findSplit(data, instances, instancesNext, instancesLength, instancesNextLength, instancesStart,
                    instancesLengthStart + node, instancesLengthStart + node * 2, numValues, numAttributes,
                    labelAt, chainSize, labelIndices, splitStack, maxAttributes, &seed, &index, &value);
            splitStack += instancesLength[instancesLengthStart + node];
            nodeValues[rootNode + nodesSoFar + node] = value;
            attributeIndices[rootNode + nodesSoFar + node] = index;
        }
        for (int i = 0; i < maxSplits; i++) {
            instances[instancesStart + i] = instancesNext[instancesStart + i];
        }
        for (int i = 0; i < maxNodes * 2; i++) {
            instancesLength[instancesLengthStart + i] = instancesNextLength[instancesLengthStart + i];
        }
        nodesSoFar += maxNodes;
    }

    // The leaves start empty, as the host's fresh arrays do, though the buffers are reused per run.
    for (int leaf = 0; leaf < numLeaves; leaf++) {
        nodeValues[rootNode + nodesSoFar + leaf] = 0;
        numVotes[gid * numLeaves + leaf] = 0;
    }
    int label = labelIndices[labelAt];
    for (int instance = 0; instance < dataSize; instance++) {
        int nodeIndex = 0;
        for (int level = 0; level < maxLevel; level++) {
            float value = data[instance * numValues + attributeIndices[rootNode + nodeIndex]];
            nodeIndex = nodeIndex * 2 + (value > nodeValues[rootNode + nodeIndex] ? 2 : 1);
        }
        nodeValues[rootNode + nodeIndex] += data[instance * numValues + numAttributes + label] == 1.0f ? 1 : -1;
        numVotes[gid * numLeaves + nodeIndex - (numLeaves - 1)]++;
    }

    // reduce all leaf scores to their signs
    for (int leaf = 0; leaf < numLeaves; leaf++) {
        float nodeValue = nodeValues[rootNode + nodesSoFar + leaf];
        nodeValues[rootNode + nodesSoFar + leaf] = nodeValue > 0 ? 1.0f : (nodeValue < 0 ? -1.0f : 0);
    }
}
