/*
 * Trains an ensemble of classifier chains whose decision trees live in flat byte buffers, and
 * later uses those buffers to classify data. Trees are built either by kernels run through Kernel
 * and PlatformUtil or by host builder objects. The main constructor fills in defaults for negative
 * parameters and creates the EnsembleOfClassifierChains that fixes the buffer layout. It then
 * fills the label-order and single-int size buffers and builds the node value and index buffers
 * under EXECUTION_MODE_BUILD. classify passes those same buffers, with the packed instances, to a
 * classify kernel or a host classifier and gathers values and votes into an ECCOutput. Compiled
 * kernels are static and shared by every instance, and save and load round-trip the buffers
 * through a nested serializable holder.
 */
package belnefen.cl;

import belnefen.cl.host.HostBuilder;
import belnefen.cl.host.HostBuilderFloat;
import belnefen.cl.host.HostClassifier;
import belnefen.cl.host.HostClassifierFloat;
import belnefen.classifier.ClassifierChain;
import belnefen.classifier.ECCData;
import belnefen.classifier.EnsembleOfClassifierChains;
import belnefen.classifier.SimpleMultilabelInstance;
import belnefen.misc.Util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

import static java.lang.Math.pow;
import static org.lwjgl.BufferUtils.createByteBuffer;

public class ECCExecutor {
    
    //0 = gpu, 1 = debug (host), 2 = host
    public static int EXECUTION_MODE_BUILD    = 0;
    /**
     * Classification takes the host path for any positive value; zero or a negative value runs the
     * kernel. shutdown and shutdownFinal act only when this is exactly 0.
     */
    public static int EXECUTION_MODE_CLASS      = 0;
    
    public static int EXECUTION_THREADS    = -1;
    
    //false equals double
    public static boolean USE_FLOAT = true;
    
    //forest settings
    public static final int DEFAULT_FOREST_SIZE        = 32;
    public static final int DEFAULT_ENSEMBLE_SIZE      = 10;
    /**
     * With a default ensemble subset, the size is ds.size() times this fraction, truncated: 100
     * instances give 67.
     */
    public static final double DEFAULT_ENSEMBLE_SUBSET_FRACTION    = 0.67;
    /**
     * The forest subset default is a fraction of the ensemble subset, not of the data set: 67 *
     * 0.67 = 44.89, truncated to 44.
     */
    public static final double DEFAULT_FOREST_SUBSET_FRACTION        = 0.67;
    
    /**
     * Set by whichever build method runs, or by load. Its totalSize, chainSize, forestSize,
     * ensembleSize and max level size every buffer, and classify and the tree printers read them.
     */
    private EnsembleOfClassifierChains ecc;
    
    /**
     * Shared by all executors; the flags below tell whether these fields hold a compiled kernel.
     */
    private static Kernel classifyKernel;
    private static Kernel buildKernel;
    private static boolean classifyInitialized = false;
    private static boolean buildInitialized = false;
    
    /**
     * After a build, holds every tree's node values one tree after another, each tree
     * 2^(maxLevel+1)-1 nodes. Elements are floats or doubles, following USE_FLOAT at build time.
     */
    private ByteBuffer nodeValueBuffer;
    /**
     * Parallel to nodeValueBuffer: one int per node, at the same node position.
     */
    private ByteBuffer nodeIndexBuffer;
    /**
     * Label orders of all chains written back to back in getChains order; capacity
     * ensembleSize*chainSize ints.
     */
    private ByteBuffer labelOrderBuffer;
    /**
     * Each of these holds a single int and is flipped, so a reader sees exactly four bytes from
     * position zero.
     */
    private ByteBuffer maxLevelBuffer;
    private ByteBuffer forestSizeBuffer;
    private ByteBuffer chainSizeBuffer;
    private ByteBuffer ensembleSizeBuffer;
    
    /**
     * False only when both subset sizes passed to the constructor equal ds.size() before defaults
     * are filled in. Passing -1 therefore always enables partitioning.
     */
    private boolean paritionInstances;
    
    //debug
    private long time;
    
    /**
     * Compiles the classify kernel once and caches it in a static field until a shutdown releases
     * it. USE_FLOAT is read only when compiling, so changing it afterwards keeps the compiled kernel.
     */
    public static void initializeClassification(){
        // Platform initialization is requested before a program is created from the source.
        if(!PlatformUtil.isInitialized()) PlatformUtil.requestInit();
        if(!classifyInitialized){
            String src;
            // The source variant must match the element size of the buffers later passed to the
            // kernel, which also follows USE_FLOAT.
            if(USE_FLOAT) src = readKernelSource("kernels/eccClassify_float");
            else src = readKernelSource("kernels/eccClassify");
            long pro = PlatformUtil.createProgram(src);
            PlatformUtil.buildProgram(pro);
            classifyKernel = new Kernel(pro, "eccClassify");
            classifyInitialized = true;
        }
    }
    
    /**
     * Mirrors initializeClassification for the build kernel. Only shutdownFinal clears
     * buildInitialized, so later calls reuse the compiled kernel.
     */
    public static void initializeBuild(){
        if(!PlatformUtil.isInitialized()) PlatformUtil.requestInit();
        if(!buildInitialized){
            String src;
            if(USE_FLOAT) src = readKernelSource("kernels/eccBuild_float");
            else src = readKernelSource("kernels/eccBuild");
            long pro = PlatformUtil.createProgram(src);
            PlatformUtil.buildProgram(pro);
            buildKernel = new Kernel(pro, "eccBuild");
            buildInitialized = true;
        }
    }
    
    /**
     * Negative arguments mean "use the default". Per-run counts decide how many trees each kernel
     * run builds; subset sizes decide how many instance indices each tree gets.
     */
    public ECCExecutor(ECCData ds, int maxLevel, int maxAttributes, int forestSize, int forestsPerRun, int ensembleSize, int ensemblesPerRun, int ensembleSubSetSize, int forestSubSetSize) {
        
        
        // Initialization is requested when either mode is 0, even if only classification will use
        // the kernel.
        if(EXECUTION_MODE_BUILD == 0 || EXECUTION_MODE_CLASS == 0) PlatformUtil.requestInit();

        // Compares the raw arguments. With 100 instances, passing 100 for both sizes disables
        // partitioning; passing 100 and 67 enables it.
        if(ds.size() == ensembleSubSetSize && ds.size() == forestSubSetSize){
            paritionInstances = false;
            System.out.println("random partitioning disabled");
        } else {
            paritionInstances = true;
            System.out.println("random partitioning enabled");
        }
        
                
        //set all missing parameters to their defaults
        if(maxLevel < 0)
            maxLevel  = Util.suggestMaxLevel(ds);
        if(maxAttributes < 0)
            maxAttributes  = Util.suggestMaxAttributes(ds);
        
        if(forestSize < 0)
            forestSize = DEFAULT_FOREST_SIZE;
        // Defaulting to the whole forest means a single forest bracket; with all defaults the
        // kernel runs once (10 ensembles, 32 forests per run).
        if(forestsPerRun < 0)
            forestsPerRun = forestSize;
        if(ensembleSize < 0)
            ensembleSize = DEFAULT_ENSEMBLE_SIZE;
        if(ensemblesPerRun < 0)
            ensemblesPerRun = ensembleSize;
        if(ensembleSubSetSize < 0)
            ensembleSubSetSize = (int) (ds.size()*DEFAULT_ENSEMBLE_SUBSET_FRACTION);
        if(forestSubSetSize < 0)
            forestSubSetSize = (int) (ensembleSubSetSize*DEFAULT_FOREST_SUBSET_FRACTION);
        
        //build ecc
        System.out.println("Building classificator with following properties:");
        System.out.println("\tmax level: " +maxLevel);    
        System.out.println("\tmax attributes: "+maxAttributes);
        System.out.println("\tensemble size: " +ensembleSize);
        System.out.println("\tforest size: " +forestSize);
        System.out.println("\tensemble subset size: " +ensembleSubSetSize);
        System.out.println("\tforest subset size: " +forestSubSetSize);
        
        //call build at current execution mode
        switch(EXECUTION_MODE_BUILD){
            case 0:
                buildOnGPU(ds, maxLevel, maxAttributes, forestSize, forestsPerRun, ensembleSize, ensemblesPerRun, ensembleSubSetSize, forestSubSetSize);
                break;
            case 1:
                buildOnHost(ds, maxLevel, maxAttributes, forestSize, forestsPerRun, ensembleSize, ensemblesPerRun, ensembleSubSetSize, forestSubSetSize);
                break;
            case 2:
                buildOnHost(ds, maxLevel, maxAttributes, forestSize, forestsPerRun, ensembleSize, ensemblesPerRun, ensembleSubSetSize, forestSubSetSize);
                break;
            default:
                buildOnGPU(ds, maxLevel, maxAttributes, forestSize, forestsPerRun, ensembleSize, ensemblesPerRun, ensembleSubSetSize, forestSubSetSize);
        }
        
    }
    
    /**
     * All eight parameters take their defaults, so partitioning is enabled.
     */
    public ECCExecutor(ECCData ds){
        this(ds, 
             -1, -1, //negative means suggested default value
             -1, -1,
             -1, -1, 
             -1, -1
            );
    }
    
    /**
     * Builds nothing: the ensemble and all buffers come from the saved file.
     */
    public ECCExecutor(String path) throws IOException, FileNotFoundException, ClassNotFoundException{
        load(path);
    }
    
    /**
     * Builds every tree in one call, so it uses full forestSize and ensembleSize and ignores the
     * per-run counts. Element size follows USE_FLOAT.
     */
    private void buildOnHost(ECCData ds, int maxLevel, int maxAttributes, int forestSize, int forestsPerRun, int ensembleSize, int ensemblesPerRun, int ensembleSubSetSize, int forestSubSetSize){
        
        //choose buffer element size (used in: data, nodeValueBuffer)
        int elemSize;
        if(USE_FLOAT) elemSize = Float.BYTES;
        else elemSize = Double.BYTES;
        
        //create ensemble to provide data layout to host and gpu buffers
        printTimingStart("Creating Ensemble");
        // The ensemble is created first because totalSize, chainSize and the chains' label orders
        // all come from it.
        this.ecc = new EnsembleOfClassifierChains(ds.getNumValues(), ds.getNumLabels(), maxLevel, forestSize, ensembleSize, ensembleSubSetSize, forestSubSetSize);
        printTimingEnd();
        
        //create host buffer
        printTimingStart("Creating host buffers");
        // Sized for every node of every tree in the ensemble.
        nodeValueBuffer = createByteBuffer(ecc.totalSize()*elemSize); 
        nodeIndexBuffer = createByteBuffer(ecc.totalSize()*Integer.BYTES); 
        
        //labelOrderBuffer
        labelOrderBuffer = createByteBuffer(ecc.ensembleSize()*ecc.chainSize()*Integer.BYTES);
        // The chain iteration order here fixes the label-order layout that classification reads
        // back.
        for(ClassifierChain clsfc : ecc.getChains()){
            for(int ind : clsfc.getLabelOrder()){
                labelOrderBuffer.putInt(ind);
            }
        }
        labelOrderBuffer.flip();
        
        //static information buffers
        maxLevelBuffer =  createByteBuffer(Integer.BYTES).putInt(maxLevel); //maxlevel
        maxLevelBuffer.flip();
        forestSizeBuffer = createByteBuffer(Integer.BYTES).putInt(forestSize);
        forestSizeBuffer.flip();
        chainSizeBuffer = createByteBuffer(Integer.BYTES).putInt(ecc.chainSize());
        chainSizeBuffer.flip();
        ensembleSizeBuffer = createByteBuffer(Integer.BYTES).putInt(ecc.ensembleSize());
        ensembleSizeBuffer.flip();
        
        //buffer properties
        // The single bracket builds every tree, so the per-run counts split nothing here.
        int globalSize = ecc.chainSize()*ensembleSize*forestSize;      
        // Leaves per tree; maxLevel 3 gives 8 leaves, so each tree gets 8 slots in the leaf-sized
        // helper arrays below.
        int numLeave =  (int)pow(2, maxLevel);
        int nodesPerTree = ((int)pow(2, (maxLevel+1))-1);
        
        // One random seed per tree, and each tree is one unit of work.
        ByteBuffer seedBuffer = createByteBuffer(globalSize*Integer.BYTES);
        for(int l=0; l<globalSize;l++){
            seedBuffer.putInt(Util.randomInt(Integer.MAX_VALUE));
        }
        seedBuffer.flip();
        
        // Row-major layout: all getNumValues values of instance 0, then of instance 1, and so on.
        ByteBuffer dataBuffer = createByteBuffer(ds.size()*ds.getNumValues()*elemSize);
        for(SimpleMultilabelInstance i : ds.getInstances()){
            for(int j=0; j<i.getNumValues();j++){
                if(USE_FLOAT) dataBuffer.putFloat((float)i.getValue(j));
                else dataBuffer.putDouble(i.getValue(j));
            }
        }
        dataBuffer.flip();
        
        // Index slots per tree: one fewer than the forest subset size, e.g. 44 gives 43.
        int hostAttributeSize = ecc.getForestSubSetSize()-1;
        ByteBuffer subSetAttributeBuffer = createByteBuffer(Integer.BYTES*hostAttributeSize*globalSize);
        // The list order must match the tree order, because putSubsets writes block i for list i.
        List<List<Integer>> indicesList = partitionInstances(ds, ecc);
        putSubsets(subSetAttributeBuffer, indicesList, hostAttributeSize);
        
        // Stands for the single run; the kernel path counts runs from 1 the same way.
        int gid = 1;
        printTimingEnd();
        
        //execute build process on host
        printTimingStart("Running build process");
        // The builder variant has to match the float or double element size used to fill
        // dataBuffer and size nodeValueBuffer.
        if(USE_FLOAT){
            System.out.println("Float host builder not yet implemented");
            new HostBuilderFloat(
                ecc.totalSize(),
                globalSize, //globalSize
                gid, //gid
               
                seedBuffer, //INPUT
                dataBuffer, //INPUT
                ds.size(), //INPUT
                ecc.getForestSubSetSize(), //INPUT
                labelOrderBuffer, //INPUT
                ds.getNumValues(), //INPUT
                ds.getNumAttributes(), //INPUT
                maxAttributes, //INPUT

                maxLevelBuffer, //INPUT
                chainSizeBuffer, //INPUT
                hostAttributeSize, //INPUT size of max attributes
                forestSizeBuffer, //INPUT

                //helper arrays
                subSetAttributeBuffer, //REWRITE
                subSetAttributeBuffer.capacity()/Integer.BYTES, //REWRITE
                
                numLeave*globalSize, //REWRITE
                numLeave*globalSize,
                
                nodeValueBuffer, //RESULT
                nodeIndexBuffer, //RESULT
                numLeave*globalSize //RESULT
            );
        } else {
            new HostBuilder(
                ecc.totalSize(),
                globalSize, //globalSize
                gid, //gid
               
                seedBuffer, //INPUT
                dataBuffer, //INPUT
                ds.size(), //INPUT
                ecc.getForestSubSetSize(), //INPUT
                labelOrderBuffer, //INPUT
                ds.getNumValues(), //INPUT
                ds.getNumAttributes(), //INPUT
                maxAttributes, //INPUT

                maxLevelBuffer, //INPUT
                chainSizeBuffer, //INPUT
                hostAttributeSize, //INPUT size of max attributes
                forestSizeBuffer, //INPUT

                //helper arrays
                subSetAttributeBuffer, //REWRITE
                subSetAttributeBuffer.capacity()/Integer.BYTES, //REWRITE
                
                numLeave*globalSize, //REWRITE
                numLeave*globalSize,
                
                nodeValueBuffer, //RESULT
                nodeIndexBuffer, //RESULT
                numLeave*globalSize //RESULT
            );
        }
          
              
        // flip sets each limit at the current position and rewinds to zero, so later relative
        // readers start at the first node.
        nodeValueBuffer.flip();
        nodeIndexBuffer.flip();
        printTimingEnd();
        
    }
    
    /**
     * Public entry point for save.
     */
    public void toFile(String path) throws IOException{
        save(path);
    }

    /**
     * initializeBuild compiles the build kernel if needed; the float variant's own call then finds
     * it already compiled.
     */
    private void buildOnGPU(ECCData ds, int maxLevel, int maxAttributes, int forestSize, int forestsPerRun, int ensembleSize, int ensemblesPerRun, int ensembleSubSetSize, int forestSubSetSize){
        initializeBuild();
        if(USE_FLOAT) buildOnGPU_float(ds, maxLevel, maxAttributes, forestSize, forestsPerRun, ensembleSize, ensemblesPerRun, ensembleSubSetSize, forestSubSetSize);
        else buildOnGPU_default(ds, maxLevel, maxAttributes, forestSize, forestsPerRun, ensembleSize, ensemblesPerRun, ensembleSubSetSize, forestSubSetSize);
    }
    
    /**
     * Builds in brackets: each kernel run builds chainSize*ensemblesPerRun*forestsPerRun trees
     * into temporary buffers, which are then appended to the full result buffers.
     */
    private void buildOnGPU_default(ECCData ds, int maxLevel, int maxAttributes, int forestSize, int forestsPerRun, int ensembleSize, int ensemblesPerRun, int ensembleSubSetSize, int forestSubSetSize){               
        
        //create ensemble to provide data layout to host and gpu buffers
        printTimingStart("Creating ensemble");
        this.ecc = new EnsembleOfClassifierChains(ds.getNumValues(), ds.getNumLabels(), maxLevel, forestSize, ensembleSize, ensembleSubSetSize, forestSubSetSize);
        printTimingEnd();
        
        //buffer properties
        int globalSize = ecc.chainSize()*ensemblesPerRun*forestsPerRun;      
        int numLeave =  (int) Math.pow(2, maxLevel);
        int nodesPerTree = ((int)Math.pow(2, (maxLevel+1))-1);
        printTimingEnd();
        
        //build StaticInfo buffers
        printTimingStart("Creating host buffers");
        // Same label-order layout as the host path, so classification reads it the same way.
        labelOrderBuffer = createByteBuffer(ecc.ensembleSize()*ecc.chainSize()*Integer.BYTES);
        for(ClassifierChain clsfc : ecc.getChains()){
            for(int ind : clsfc.getLabelOrder()){
                labelOrderBuffer.putInt(ind);
            }
        }
        labelOrderBuffer.flip();
        maxLevelBuffer = createByteBuffer(Integer.BYTES).putInt(maxLevel); //maxlevel
        maxLevelBuffer.flip();
        forestSizeBuffer = createByteBuffer(Integer.BYTES).putInt(forestSize);
        forestSizeBuffer.flip();
        chainSizeBuffer = createByteBuffer(Integer.BYTES).putInt(ecc.chainSize());
        chainSizeBuffer.flip();
        ensembleSizeBuffer = createByteBuffer(Integer.BYTES).putInt(ecc.ensembleSize());
        ensembleSizeBuffer.flip();
        
        //allocate result buffer
        nodeValueBuffer = createByteBuffer(ecc.totalSize()*Double.BYTES);
        nodeIndexBuffer = createByteBuffer(ecc.totalSize()*Integer.BYTES);
        
        
        //build kernel buffers
        ByteBuffer nodeValueBufferTMP = createByteBuffer(globalSize*nodesPerTree*Double.BYTES); //structure: (tree0, tree1,..., treeN) treei = (layer0, layer1, ... layerN) layeri = (double_node0, double_node1, ..., double_nodeN)
        ByteBuffer nodeIndexBufferTMP = createByteBuffer(globalSize*nodesPerTree*Integer.BYTES); //structure: (tree0, tree1,..., treeN) treei = (layer0, layer1, ... layerN) layeri = (int_node0, int_node1, ..., int_nodeN)
        
        // Same row-major layout as the host path, always in doubles here.
        ByteBuffer dataBuffer = createByteBuffer(ds.size()*ds.getNumValues()*Double.BYTES);
        for(SimpleMultilabelInstance i : ds.getInstances()){
            for(int j=0; j<i.getNumValues();j++){
                dataBuffer.putDouble(i.getValue(j));
            }
        }
        dataBuffer.flip();
        
        // Scalar kernel arguments travel as one-int buffers, flipped so each exposes exactly four
        // bytes.
        ByteBuffer dataSizeBuffer = createByteBuffer(Integer.BYTES);
        dataSizeBuffer.putInt(ds.size());
        dataSizeBuffer.flip(); 
        
        ByteBuffer subSetSizeBuffer = createByteBuffer(Integer.BYTES);
        subSetSizeBuffer.putInt(ecc.getForestSubSetSize());
        subSetSizeBuffer.flip(); 
        
        ByteBuffer numValuesBuffer = createByteBuffer(Integer.BYTES);
        numValuesBuffer.putInt(ds.getNumValues());
        numValuesBuffer.flip(); 
        
        ByteBuffer numAttributesBuffer = createByteBuffer(Integer.BYTES);
        numAttributesBuffer.putInt(ds.getNumAttributes());
        numAttributesBuffer.flip();
        
        ByteBuffer maxAttributesBuffer = createByteBuffer(Integer.BYTES);
        maxAttributesBuffer.putInt(maxAttributes);
        maxAttributesBuffer.flip();
        
        int hostAttributeSize = ecc.getForestSubSetSize()-1;
        ByteBuffer maxAttributesHostBuffer = createByteBuffer(Integer.BYTES);
        maxAttributesHostBuffer.putInt(hostAttributeSize);
        maxAttributesHostBuffer.flip();
        
        
        
        // Holds one bracket of subsets and is refilled before each run by putSubsets.
        ByteBuffer subSetAttributeBuffer = createByteBuffer(Integer.BYTES*hostAttributeSize*globalSize);
        // Covers every tree of the ensemble; each run takes the next globalSize lists.
        List<List<Integer>> indicesList = partitionInstances(ds, ecc);
                
        // Per-tree scratch areas the kernel reads and writes: hostAttributeSize ints for
        // instancesHost, numLeave ints each for left and right.
        ByteBuffer instancesHost = createByteBuffer(Integer.BYTES*hostAttributeSize*globalSize);
        
        ByteBuffer instancesLeft = createByteBuffer(Integer.BYTES*numLeave*globalSize);
        ByteBuffer instancesRight = createByteBuffer(Integer.BYTES*numLeave*globalSize);
        
        // Refilled with absolute puts each run, so its position stays 0 and its limit stays at
        // capacity.
        ByteBuffer rands = createByteBuffer(globalSize*Integer.BYTES);
        ByteBuffer gids = createByteBuffer(Integer.BYTES);
        
        // numLeave vote slots per tree.
        ByteBuffer votes = createByteBuffer(globalSize*Integer.BYTES*numLeave);
        printTimingEnd();
        
        
        //Execute kernels for each bracket of ensembles and forests
        int gid = 1;
        // Integer division, used only in the progress message.
        int maxEnsembleRuns = ensembleSize/ensemblesPerRun;
        int maxForestRuns = forestSize/forestsPerRun;
        
        // Sum of all argument capacities plus 4, only printed.
        int bufferSize = 4 + rands.capacity() + dataBuffer.capacity() + dataSizeBuffer.capacity() 
                + labelOrderBuffer.capacity() + numValuesBuffer.capacity() + numAttributesBuffer.capacity() + maxAttributesBuffer.capacity() + maxLevelBuffer.capacity()
                + chainSizeBuffer.capacity() + maxAttributesHostBuffer.capacity() + forestSizeBuffer.capacity()
                + subSetAttributeBuffer.capacity() + instancesHost.capacity() + instancesLeft.capacity() + instancesRight.capacity()
                + nodeValueBufferTMP.capacity() + nodeIndexBufferTMP.capacity()
                + votes.capacity() + gids.capacity();
        System.out.println("Building classifier at "+ensemblesPerRun+" ensembles and "+forestsPerRun+" forests per run. Capacity used: " + bufferSize);
        // The number of runs is the number of ensemble brackets times the number of forest
        // brackets, and gid counts them from 1. The subList below needs indicesList to hold at
        // least runs*globalSize lists; otherwise it throws IndexOutOfBoundsException.
        for(int ce=0; ce<ensembleSize; ce+=ensemblesPerRun){
            
            for(int cf=0; cf<forestSize; cf+=forestsPerRun){
                System.out.println("Building bracket of classifer at ensemble: " +(ce+1) + "/"+maxEnsembleRuns+", forest: "+(cf+1)+"/"+maxForestRuns);
                // Run gid builds trees (gid-1)*globalSize to gid*globalSize-1 in the order of
                // indicesList and takes their subsets, as the kernel rewrites this buffer.
                putSubsets(subSetAttributeBuffer, indicesList.subList((gid-1)*globalSize, gid*globalSize), hostAttributeSize);
                
                // Absolute put, so the buffer stays positioned at 0 for the kernel.
                gids.putInt(0,gid); //gid
                // Every argument is added again for each run, after the resetArgs call that ends
                // the previous run.
                buildKernel.addInputArg(gids);
        
                // Fresh seeds each run, so every bracket's trees start from new random values.
                for(int l=0; l<globalSize;l++){
                    rands.putInt(l*Integer.BYTES, Util.randomInt(Integer.MAX_VALUE));
                }
                buildKernel.addInputArg(rands); //seed for each tree

                buildKernel.addInputArg(dataBuffer); //training data
                buildKernel.addInputArg(dataSizeBuffer); //training data size
                buildKernel.addInputArg(subSetSizeBuffer); //size of forestSubset
                buildKernel.addInputArg(labelOrderBuffer); //predefined ordering
                buildKernel.addInputArg(numValuesBuffer); //numValues
                buildKernel.addInputArg(numAttributesBuffer); //numAttributes    
                buildKernel.addInputArg(maxAttributesBuffer); //max attributes
                buildKernel.addInputArg(maxLevelBuffer); //max level
                buildKernel.addInputArg(chainSizeBuffer); //size of chain length
                buildKernel.addInputArg(maxAttributesHostBuffer); //size of max attributes
                buildKernel.addInputArg(forestSizeBuffer); //size of max forests



                //helper arrays
                buildKernel.addInputOutputArg(subSetAttributeBuffer);
                buildKernel.addInputOutputArg(instancesHost);
                buildKernel.addInputOutputArg(instancesLeft);
                buildKernel.addInputOutputArg(instancesRight);
                buildKernel.addInputOutputArg(nodeValueBufferTMP);
                buildKernel.addInputOutputArg(nodeIndexBufferTMP);
                buildKernel.addInputOutputArg(votes);


                //execute build kernel on gpu
                if(PlatformUtil.WG_SIZE > 0 && globalSize%PlatformUtil.WG_SIZE == 0){
                    buildKernel.setLocalSize(PlatformUtil.WG_SIZE);
                    System.out.println("Global size of build-kernel separated into groups of "+PlatformUtil.WG_SIZE+" work items");
                }
                else System.out.println("Global size of build-kernel could not be separated into groups of "+PlatformUtil.WG_SIZE+" work items");
                
                buildKernel.setGlobalSize(globalSize);
                buildKernel.execute();

                //append results of gpu to host buffer
                nodeValueBuffer.put(nodeValueBufferTMP);
                nodeIndexBuffer.put(nodeIndexBufferTMP);
                // After the put the TMP positions sit at their limits; rewinding lets the next
                // run's put copy the whole bracket again instead of nothing.
                nodeValueBufferTMP.rewind();
                nodeIndexBufferTMP.rewind();

                //Reset Args
                buildKernel.resetArgs();

                //increase gid
                gid++;
            }
        }
        
        // Limits end at the appended bytes, positions return to 0 for readers.
        nodeValueBuffer.flip();
        nodeIndexBuffer.flip();
        
        buildKernel.resetArgs();

    }
    
    /**
     * Same bracketed build as buildOnGPU_default, but node values and training data are floats to
     * match the float kernel.
     */
    private void buildOnGPU_float(ECCData ds, int maxLevel, int maxAttributes, int forestSize, int forestsPerRun, int ensembleSize, int ensemblesPerRun, int ensembleSubSetSize, int forestSubSetSize){               
        
        initializeBuild();
        
        //create ensemble to provide data layout to host and gpu buffers
        printTimingStart("Creating ensemble");
        this.ecc = new EnsembleOfClassifierChains(ds.getNumValues(), ds.getNumLabels(), maxLevel, forestSize, ensembleSize, ensembleSubSetSize, forestSubSetSize);
        printTimingEnd();
        
        //buffer properties
        int globalSize = ecc.chainSize()*ensemblesPerRun*forestsPerRun;      
        int numLeave =  (int) Math.pow(2, maxLevel);
        int nodesPerTree = ((int)Math.pow(2, (maxLevel+1))-1);
        printTimingEnd();
        
        //build StaticInfo buffers
        printTimingStart("Creating host buffers");
        labelOrderBuffer = createByteBuffer(ecc.ensembleSize()*ecc.chainSize()*Integer.BYTES);
        for(ClassifierChain clsfc : ecc.getChains()){
            for(int ind : clsfc.getLabelOrder()){
                labelOrderBuffer.putInt(ind);
            }
        }
        labelOrderBuffer.flip();
        maxLevelBuffer = createByteBuffer(Integer.BYTES).putInt(maxLevel); //maxlevel
        maxLevelBuffer.flip();
        forestSizeBuffer = createByteBuffer(Integer.BYTES).putInt(forestSize);
        forestSizeBuffer.flip();
        chainSizeBuffer = createByteBuffer(Integer.BYTES).putInt(ecc.chainSize());
        chainSizeBuffer.flip();
        ensembleSizeBuffer = createByteBuffer(Integer.BYTES).putInt(ecc.ensembleSize());
        ensembleSizeBuffer.flip();
        
        //allocate result buffer
        nodeValueBuffer = createByteBuffer(ecc.totalSize()*Float.BYTES);
        nodeIndexBuffer = createByteBuffer(ecc.totalSize()*Integer.BYTES);
        
        
        //build kernel buffers
        ByteBuffer nodeValueBufferTMP = createByteBuffer(globalSize*nodesPerTree*Float.BYTES); //structure: (tree0, tree1,..., treeN) treei = (layer0, layer1, ... layerN) layeri = (float_node0, float_node1, ..., float_nodeN)
        ByteBuffer nodeIndexBufferTMP = createByteBuffer(globalSize*nodesPerTree*Integer.BYTES); //structure: (tree0, tree1,..., treeN) treei = (layer0, layer1, ... layerN) layeri = (int_node0, int_node1, ..., int_nodeN)
        
        // Values are narrowed to float, so precision beyond float is lost before training.
        ByteBuffer dataBuffer = createByteBuffer(ds.size()*ds.getNumValues()*Float.BYTES);
        for(SimpleMultilabelInstance i : ds.getInstances()){
            for(int j=0; j<i.getNumValues();j++){
                dataBuffer.putFloat((float) i.getValue(j));
            }
        }
        dataBuffer.flip();
        
        ByteBuffer dataSizeBuffer = createByteBuffer(Integer.BYTES);
        dataSizeBuffer.putInt(ds.size());
        dataSizeBuffer.flip(); 
        
        ByteBuffer subSetSizeBuffer = createByteBuffer(Integer.BYTES);
        subSetSizeBuffer.putInt(ecc.getForestSubSetSize());
        subSetSizeBuffer.flip(); 
        
        ByteBuffer numValuesBuffer = createByteBuffer(Integer.BYTES);
        numValuesBuffer.putInt(ds.getNumValues());
        numValuesBuffer.flip(); 
        
        ByteBuffer numAttributesBuffer = createByteBuffer(Integer.BYTES);
        numAttributesBuffer.putInt(ds.getNumAttributes());
        numAttributesBuffer.flip();
        
        ByteBuffer maxAttributesBuffer = createByteBuffer(Integer.BYTES);
        maxAttributesBuffer.putInt(maxAttributes);
        maxAttributesBuffer.flip();
        
        int hostAttributeSize = ecc.getForestSubSetSize()-1;
        ByteBuffer maxAttributesHostBuffer = createByteBuffer(Integer.BYTES);
        maxAttributesHostBuffer.putInt(hostAttributeSize);
        maxAttributesHostBuffer.flip();
        
        
        
        ByteBuffer subSetAttributeBuffer = createByteBuffer(Integer.BYTES*hostAttributeSize*globalSize);
        List<List<Integer>> indicesList = partitionInstances(ds, ecc);
                
        ByteBuffer instancesHost = createByteBuffer(Integer.BYTES*hostAttributeSize*globalSize);
        
        ByteBuffer instancesLeft = createByteBuffer(Integer.BYTES*numLeave*globalSize);
        ByteBuffer instancesRight = createByteBuffer(Integer.BYTES*numLeave*globalSize);
        
        ByteBuffer rands = createByteBuffer(globalSize*Integer.BYTES);
        ByteBuffer gids = createByteBuffer(Integer.BYTES);
        
        ByteBuffer votes = createByteBuffer(globalSize*Integer.BYTES*numLeave);
        printTimingEnd();
        
        
        //Execute kernels for each bracket of ensembles and forests
        int gid = 1;
        int maxEnsembleRuns = ensembleSize/ensemblesPerRun;
        int maxForestRuns = forestSize/forestsPerRun;
        
        int bufferSize = 4 + rands.capacity() + dataBuffer.capacity() + dataSizeBuffer.capacity() 
                + labelOrderBuffer.capacity() + numValuesBuffer.capacity() + numAttributesBuffer.capacity() + maxAttributesBuffer.capacity() + maxLevelBuffer.capacity()
                + chainSizeBuffer.capacity() + maxAttributesHostBuffer.capacity() + forestSizeBuffer.capacity()
                + subSetAttributeBuffer.capacity() + instancesHost.capacity() + instancesLeft.capacity() + instancesRight.capacity()
                + nodeValueBufferTMP.capacity() + nodeIndexBufferTMP.capacity()
                + votes.capacity() + gids.capacity();
        System.out.println("Building classifier at "+ensemblesPerRun+" ensembles and "+forestsPerRun+" forests per run. Capacity used: " + bufferSize);
        // The same bracket rules apply: indicesList must hold a list for every tree of every run.
        for(int ce=0; ce<ensembleSize; ce+=ensemblesPerRun){
            
            for(int cf=0; cf<forestSize; cf+=forestsPerRun){
                System.out.println("Building bracket of classifer at ensemble: " +(ce+1) + "/"+maxEnsembleRuns+", forest: "+(cf+1)+"/"+maxForestRuns);
                // Run gid builds trees (gid-1)*globalSize to gid*globalSize-1 in the order of
                // indicesList and takes their subsets, as the kernel rewrites this buffer.
                putSubsets(subSetAttributeBuffer, indicesList.subList((gid-1)*globalSize, gid*globalSize), hostAttributeSize);
                
                gids.putInt(0,gid); //gid
                buildKernel.addInputArg(gids);
        
                for(int l=0; l<globalSize;l++){
                    rands.putInt(l*Integer.BYTES, Util.randomInt(Integer.MAX_VALUE));
                }
                buildKernel.addInputArg(rands); //seed for each tree

                buildKernel.addInputArg(dataBuffer); //training data
                buildKernel.addInputArg(dataSizeBuffer); //training data size
                buildKernel.addInputArg(subSetSizeBuffer); //size of forestSubset
                buildKernel.addInputArg(labelOrderBuffer); //predefined ordering
                buildKernel.addInputArg(numValuesBuffer); //numValues
                buildKernel.addInputArg(numAttributesBuffer); //numAttributes    
                buildKernel.addInputArg(maxAttributesBuffer); //max attributes
                buildKernel.addInputArg(maxLevelBuffer); //max level
                buildKernel.addInputArg(chainSizeBuffer); //size of chain length
                buildKernel.addInputArg(maxAttributesHostBuffer); //size of max attributes
                buildKernel.addInputArg(forestSizeBuffer); //size of max forests



                //helper arrays
                buildKernel.addInputOutputArg(subSetAttributeBuffer);
                buildKernel.addInputOutputArg(instancesHost);
                buildKernel.addInputOutputArg(instancesLeft);
                buildKernel.addInputOutputArg(instancesRight);
                buildKernel.addInputOutputArg(nodeValueBufferTMP);
                buildKernel.addInputOutputArg(nodeIndexBufferTMP);
                buildKernel.addInputOutputArg(votes);


                //execute build kernel on gpu
                if(PlatformUtil.WG_SIZE > 0 && globalSize%PlatformUtil.WG_SIZE == 0){
                    buildKernel.setLocalSize(PlatformUtil.WG_SIZE);
                    System.out.println("Global size of build-kernel separated into groups of "+PlatformUtil.WG_SIZE+" work items");
                }
                else System.out.println("Global size of build-kernel could not be separated into groups of "+PlatformUtil.WG_SIZE+" work items");
                
                buildKernel.setGlobalSize(globalSize);
                buildKernel.execute();

                //append results of gpu to host buffer
                nodeValueBuffer.put(nodeValueBufferTMP);
                nodeIndexBuffer.put(nodeIndexBufferTMP);
                // Without the rewind, the next run's put would copy zero bytes.
                nodeValueBufferTMP.rewind();
                nodeIndexBufferTMP.rewind();

                //Reset Args
                buildKernel.resetArgs();

                //increase gid
                gid++;
            }
        }
        
        // Limit at the appended data, position 0.
        nodeValueBuffer.flip();
        nodeIndexBuffer.flip();
        
        buildKernel.resetArgs();

    }
    
    /**
     * Threshold 0.5 and no splitting: the whole data set is classified in one call.
     */
    public ECCOutput classify(ECCData ds){
        return classify(ds, 0.5, -1);
    }
    
    /**
     * Each instance yields numLabels entries in both values and votes, and splits are concatenated
     * in the order returned.
     */
    public ECCOutput classify(ECCData ds, double threshold, int splitSize){
        double[] result = new double[ds.size()*ds.getNumLabels()];
        int[] votes = new int[ds.size()*ds.getNumLabels()];
        List<ECCData> splits;
        
        // A positive splitSize hands chunking to ds.split; zero or a negative value keeps one
        // piece.
        if(splitSize > 0) splits = ds.split(splitSize);
        else {
            splits = new ArrayList<>();
            splits.add(ds);
        }
        
        int resultInd = 0;
        int votesInd = 0;
        for(ECCData sp : splits){
            
            // Sized with ds's label count, which every split shares.
            double[] curResult = new double[sp.size()*ds.getNumLabels()];
            int[] curVotes = new int[sp.size()*ds.getNumLabels()];
            
            if(EXECUTION_MODE_CLASS > 0) classifyOnHost(sp, curResult, curVotes);
            else classifyOnGPU(sp, curResult, curVotes);
            
            // Indices continue across splits, so split k's entries follow split k-1's.
            for(double d : curResult){
                result[resultInd] = d;
                resultInd++;
            }
            
            for(int i : curVotes){
                votes[votesInd] = i;
                votesInd++;
            }
        }

        // ECCOutput receives the raw values and votes plus the threshold and the three ensemble
        // dimensions.
        return new ECCOutput(result, votes, threshold, ecc.forestSize(), ecc.chainSize(), ecc.ensembleSize());
    }

    /**
     * Assumes initializeClassification has compiled the kernel since the last release, because
     * classifyKernel is released without a check.
     */
    public static void shutdown(){
        if(EXECUTION_MODE_CLASS == 0){
            classifyKernel.release();
            // The next classification compiles the kernel again.
            classifyInitialized = false;
        }
    }
    
    /**
     * Does nothing outside mode 0. In mode 0 it also drops the build flag and requests platform
     * shutdown, so the next run recompiles both kernels.
     */
    public static void shutdownFinal(){
        if(EXECUTION_MODE_CLASS == 0){
            // A build-only run never compiles the classify kernel.
            if(classifyInitialized) classifyKernel.release();
            // The next run compiles both kernels again, on the platform it then initializes.
            classifyInitialized = false;
            buildInitialized = false;
            PlatformUtil.requestShutdown();
        }
    }
    
    /**
     * The layout object, not the trained node buffers.
     */
    public EnsembleOfClassifierChains getClassifier(){
        return ecc;
    }
    
    /**
     * Walks every tree level by level with relative gets. Inner nodes print as four value
     * characters plus the node index; leaves print the full value. Both buffers must start at
     * position 0, which the build and load paths leave.
     */
    public String buffersAsTrees(){
        StringBuilder sb = new StringBuilder();
        // Total trees; e.g. 10 ensembles, 32 trees and 4 chains give 1280, and each tree reads
        // 2^(maxLevel+1)-1 nodes.
        int numTrees = ecc.ensembleSize()*ecc.forestSize()*ecc.chainSize();

        for (int t = 0; t < numTrees; t++) {
            for (int l = 0; l <= ecc.getMaxLevel(); l++) {
                int nl = (int) Math.pow(2, l);
                for (int i = 0; i < nl; i++) {
                    if (l < ecc.getMaxLevel()) {
                        // Appending "000" keeps substring(0, 4) in range: 0.5 becomes "0.5000" and
                        // prints "0.50", and 1.0 prints "1.00".
                        sb.append(((USE_FLOAT ? nodeValueBuffer.getFloat() : nodeValueBuffer.getDouble())+"000").substring(0, 4));
                        sb.append(" (").append(nodeIndexBuffer.getInt()).append(") ");
                    } else {
                        sb.append(USE_FLOAT ? nodeValueBuffer.getFloat() : nodeValueBuffer.getDouble()).append(" ");
                        // Leaves hold an index slot too, so the next tree's indices stay in step.
                        nodeIndexBuffer.getInt();
                    }
                }
                sb.append("\n");
            }
            sb.append("\n");
        }
        
        // Rewinding restores position 0 so classify, save and later printing read from the start.
        nodeValueBuffer.rewind();
        nodeIndexBuffer.rewind();
        
        return sb.toString();
    }
    
    /**
     * Prints a single tree using absolute reads, leaving both buffers' positions unchanged. Tree
     * ind starts at node ind*treesize.
     */
    public String bufferAsTree(int ind){
        StringBuilder sb = new StringBuilder();
        // maxLevel 2 gives 7 nodes, so tree 3 starts at node 21.
        int treesize = (int) (pow(2, ecc.getMaxLevel()+1)-1);
        
        int e = ind*treesize;
        for (int l = 0; l <= ecc.getMaxLevel(); l++) {
            int nl = (int) Math.pow(2, l);
            for (int i = 0; i < nl; i++) {
                if (l < ecc.getMaxLevel()) {
                    // The view indexes in floats or doubles from the buffer's current position. The
                    // absolute get leaves nodeValueBuffer's position unchanged.
                    sb.append(((USE_FLOAT ? nodeValueBuffer.asFloatBuffer().get(e) : nodeValueBuffer.asDoubleBuffer().get(e))+"000").substring(0, 4));
                    // Uses the same element index as the value, since both buffers hold one entry
                    // per node.
                    sb.append(" (").append(nodeIndexBuffer.asIntBuffer().get(e)).append(") ");
                } else {
                    sb.append(USE_FLOAT ? nodeValueBuffer.asFloatBuffer().get(e) : nodeValueBuffer.asDoubleBuffer().get(e)).append(" ");
                }
                // Advances for inner nodes and leaves alike, stepping through the tree's nodes in
                // level order.
                e++;
            }
            sb.append("\n");
        }
        sb.append("\n");
        return sb.toString();
    }
    
    /**
     * Packs the instances in the element size matching USE_FLOAT and hands them, with the trained
     * buffers, to the host classifier that fills values and votes.
     */
    private void classifyOnHost(ECCData ds, double[] values, int[] votes){
        
        //define buffer element size for data
        int dataSize;
        if(USE_FLOAT) dataSize = Float.BYTES;
        else dataSize = Double.BYTES;
        
        ByteBuffer dataBuffer = createByteBuffer(ds.size()*ds.getNumValues()*dataSize);
        for(SimpleMultilabelInstance i : ds.getInstances()){
            for(int j=0; j<i.getNumValues();j++){
                if(USE_FLOAT) dataBuffer.putFloat((float)i.getValue(j));
                else dataBuffer.putDouble(i.getValue(j));
            }
        }
        dataBuffer.flip();
        
        // numValues goes in as a one-int buffer, as the kernel path does.
        ByteBuffer numValuesBuffer = createByteBuffer(Integer.BYTES).putInt(ds.getNumValues());
        numValuesBuffer.flip();
        
        // Must match the element size the model was built with, since nodeValueBuffer's layout
        // follows USE_FLOAT at build time.
        if(USE_FLOAT) new HostClassifierFloat(
            nodeValueBuffer, 
            nodeIndexBuffer, 
            labelOrderBuffer,
            maxLevelBuffer,
            forestSizeBuffer,
            chainSizeBuffer,
            ensembleSizeBuffer,
            dataBuffer,
            numValuesBuffer,
            values,
            votes,
            ds.size()
        );
        else new HostClassifier(
            nodeValueBuffer, 
            nodeIndexBuffer, 
            labelOrderBuffer,
            maxLevelBuffer,
            forestSizeBuffer,
            chainSizeBuffer,
            ensembleSizeBuffer,
            dataBuffer,
            numValuesBuffer,
            values,
            votes,
            ds.size()
        );

        
    }
    
    /**
     * Compiles the classify kernel if needed, then picks the variant matching USE_FLOAT.
     */
    private void classifyOnGPU(ECCData ds, double[] values, int[] votes){
        initializeClassification();
        if(USE_FLOAT) classifyOnGPU_float(ds, values, votes);
        else classifyOnGPU_default(ds, values, votes);        
    }
    
    /**
     * Runs one work item per instance, each writing numLabels values and votes.
     */
    private void classifyOnGPU_default(ECCData ds, double[] values, int[] votes){
        initializeClassification();
        
        ByteBuffer dataBuffer = createByteBuffer(ds.size()*ds.getNumValues()*Double.BYTES);
        for(SimpleMultilabelInstance i : ds.getInstances()){
            for(int j=0; j<i.getNumValues();j++){
                dataBuffer.putDouble(i.getValue(j));
            }
        }
        dataBuffer.flip();
        
        ByteBuffer numValuesBuffer = createByteBuffer(Integer.BYTES).putInt(ds.getNumValues());
        numValuesBuffer.flip();
        
        // Output sized to size*numLabels, the same count as the values and votes arrays from
        // classify.
        ByteBuffer valueBuffer = createByteBuffer(ds.size()*ds.getNumLabels()*Double.BYTES);
        ByteBuffer votesBuffer = createByteBuffer(ds.size()*ds.getNumLabels()*Integer.BYTES);
        
        // The trained model buffers go first, in the same order in both variants.
        classifyKernel.addInputArg(nodeValueBuffer); //STRUCT
        classifyKernel.addInputArg(nodeIndexBuffer); //STRUCT
        classifyKernel.addInputArg(labelOrderBuffer); //STRUCT
        classifyKernel.addInputArg(maxLevelBuffer); //STRUCT
        classifyKernel.addInputArg(forestSizeBuffer); //STRUCT
        classifyKernel.addInputArg(chainSizeBuffer); //STRUCT
        classifyKernel.addInputArg(ensembleSizeBuffer); //STRUCT
        
        classifyKernel.addInputArg(dataBuffer);
        classifyKernel.addInputArg(numValuesBuffer);
        classifyKernel.addOutputArg(valueBuffer);
        classifyKernel.addOutputArg(votesBuffer);
        
        // A local size is set only when WG_SIZE is positive and divides the instance count.
        if(PlatformUtil.WG_SIZE > 0 && ds.size()%PlatformUtil.WG_SIZE == 0){
            classifyKernel.setLocalSize(PlatformUtil.WG_SIZE);
            System.out.println("Global size of classify-kernel separated into groups of "+PlatformUtil.WG_SIZE+" work items");
        }
        else System.out.println("Global size of classify-kernel could not be separated into groups of "+PlatformUtil.WG_SIZE+" work items");
        
        // One work item per instance.
        classifyKernel.setGlobalSize(ds.size());
        
        
        classifyKernel.execute();
        
        // Reads from position 0 until the value buffer is exhausted, taking a vote alongside each
        // value.
        int i = 0;
        while(valueBuffer.remaining() > 0){
            values[i] = valueBuffer.getDouble();
            votes[i] = votesBuffer.getInt();
            i++;
        }

        // Clears the arguments so the next classify call starts with an empty list.
        classifyKernel.resetArgs();
    }
    
    /**
     * Float variant: the float kernel's float results are widened to double for the caller.
     */
    private void classifyOnGPU_float(ECCData ds, double[] values, int[] votes){
        initializeClassification();
        
        ByteBuffer dataBuffer = createByteBuffer(ds.size()*ds.getNumValues()*Float.BYTES);
        for(SimpleMultilabelInstance i : ds.getInstances()){
            for(int j=0; j<i.getNumValues();j++){
                dataBuffer.putFloat((float)i.getValue(j));
            }
        }
        dataBuffer.flip();
        
        ByteBuffer numValuesBuffer = createByteBuffer(Integer.BYTES).putInt(ds.getNumValues());
        numValuesBuffer.flip();
        
        ByteBuffer valueBuffer = createByteBuffer(ds.size()*ds.getNumLabels()*Float.BYTES);
        ByteBuffer votesBuffer = createByteBuffer(ds.size()*ds.getNumLabels()*Integer.BYTES);
        
        classifyKernel.addInputArg(nodeValueBuffer); //STRUCT
        classifyKernel.addInputArg(nodeIndexBuffer); //STRUCT
        classifyKernel.addInputArg(labelOrderBuffer); //STRUCT
        classifyKernel.addInputArg(maxLevelBuffer); //STRUCT
        classifyKernel.addInputArg(forestSizeBuffer); //STRUCT
        classifyKernel.addInputArg(chainSizeBuffer); //STRUCT
        classifyKernel.addInputArg(ensembleSizeBuffer); //STRUCT
        
        classifyKernel.addInputArg(dataBuffer);
        classifyKernel.addInputArg(numValuesBuffer);
        classifyKernel.addOutputArg(valueBuffer);
        classifyKernel.addOutputArg(votesBuffer);
        
        if(PlatformUtil.WG_SIZE > 0 && ds.size()%PlatformUtil.WG_SIZE == 0){
            classifyKernel.setLocalSize(PlatformUtil.WG_SIZE);
            System.out.println("Global size of classify-kernel separated into groups of "+PlatformUtil.WG_SIZE+" work items");
        }
        else System.out.println("Global size of classify-kernel could not be separated into groups of "+PlatformUtil.WG_SIZE+" work items");
        
        classifyKernel.setGlobalSize(ds.size());
        
        
        classifyKernel.execute();
        
        int i = 0;
        while(valueBuffer.remaining() > 0){
            values[i] = valueBuffer.getFloat();
            votes[i] = votesBuffer.getInt();
            i++;
        }

        classifyKernel.resetArgs();
    }
    
    //Serialization
    private void save(String path) throws FileNotFoundException, IOException{
        // Copies the ensemble sizes and the full contents of each buffer into the holder; kernels
        // are not saved.
        System.out.println("Saving classifier to file: "+path);
        
        //kernel objects are not part of the saved file
        ECCExecutorFile eccf = new ECCExecutorFile(ecc, 
                                                   nodeValueBuffer, 
                                                   nodeIndexBuffer, 
                                                   labelOrderBuffer, 
                                                   maxLevelBuffer, 
                                                   forestSizeBuffer, 
                                                   chainSizeBuffer, 
                                                   ensembleSizeBuffer);
        
        // try-with-resources closes both streams even when writing fails.
        try (FileOutputStream fs = new FileOutputStream(path);
             ObjectOutputStream os = new ObjectOutputStream(fs)) {
            os.writeObject(eccf);
        }
        
    }
    
    /**
     * In mode 0 the classify kernel is compiled before reading, so classify can run right after
     * loading.
     */
    private void load(String path) throws FileNotFoundException, IOException, ClassNotFoundException{
        
        if(EXECUTION_MODE_CLASS == 0) initializeClassification();
        
        System.out.println("Loading classifier from file: "+path);
        ECCExecutorFile eccf;
        
        try (FileInputStream fs = new FileInputStream(path);
             ObjectInputStream is = new ObjectInputStream(fs) {
                 @Override
                 protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                     String name = desc.getName();
                     // Only the holder class and byte arrays may appear in the stream; any other
                     // class name raises InvalidClassException before that class is loaded.
                     if (!name.equals(ECCExecutorFile.class.getName()) && !name.equals(byte[].class.getName())) {
                         throw new InvalidClassException(name, "Unexpected class in classifier file");
                     }
                     return super.resolveClass(desc);
                 }
             }) {
            eccf = (ECCExecutorFile)is.readObject();
        }
        
        // The ensemble is rebuilt from the stored sizes; classify and the tree printers read their
        // dimensions from it.
        ecc = new EnsembleOfClassifierChains(eccf.getNumValues(), eccf.getNumLabels(), eccf.getMaxLevel(), eccf.getForestSize(), eccf.getEnsembleSize(), eccf.getEnsembleSubSetSize(), eccf.getForestSubSetSize());
        // Each getter returns a new buffer flipped to position 0, ready for kernel or host
        // readers.
        nodeValueBuffer = eccf.getNodeValueBuffer();
        nodeIndexBuffer = eccf.getNodeIndexBuffer();
        labelOrderBuffer = eccf.getLabelOrderBuffer();
        maxLevelBuffer = eccf.getMaxLevelBuffer();
        forestSizeBuffer = eccf.getForestSizeBuffer();
        chainSizeBuffer = eccf.getChainSizeBuffer();
        ensembleSizeBuffer = eccf.getEnsembleSizeBuffer();
        
    }
    
    //Utils
    
    private static String readKernelSource(String name){
	// Kernel sources are looked up on the classpath under belnefen/cl/ with a .cl suffix.
	InputStream is = ECCExecutor.class.getClassLoader().getResourceAsStream("belnefen/cl/"+name+".cl");
        // The URL is looked up again only for this log message.
        System.out.println("Loading kernel: "+ECCExecutor.class.getClassLoader().getResource("belnefen/cl/"+name+".cl"));
	// A missing resource yields a null stream, which the Scanner constructor rejects with a
	// NullPointerException.
	Scanner s = new Scanner(is);

        StringBuilder sb = new StringBuilder();
        // hasNext looks for a token, so trailing lines that hold only whitespace are not copied.
        while(s.hasNext()){
            // Every line is re-terminated with a single newline, whatever separator the file used.
            sb.append(s.nextLine()).append("\n");
        }
        // Closing the scanner closes the resource stream too.
        s.close();

        return sb.toString();
    }
    
    /**
     * Writes hostAttributeSize instance indices for each list into the cleared buffer and flips
     * it, so tree i reads slot block i.
     */
    private static void putSubsets(ByteBuffer subSetAttributeBuffer, List<List<Integer>> indicesList, int hostAttributeSize){
        // clear resets the position to 0 and the limit to capacity before refilling.
        subSetAttributeBuffer.clear();
        for(List<Integer> indicies : indicesList){
            Iterator<Integer> indIt = indicies.iterator();
            for(int i=0;i<hostAttributeSize;i++){
                // Lists shorter than the slot count wrap around: [4, 9] with 5 slots writes 4, 9,
                // 4, 9, 4. An empty list makes next throw NoSuchElementException.
                if(!indIt.hasNext()) indIt = indicies.iterator();
                subSetAttributeBuffer.putInt(indIt.next());
            }
        }
        // Limit at the written indices, position 0 for the reader.
        subSetAttributeBuffer.flip();
    }
    
    private List<List<Integer>> partitionInstances(ECCData ds, EnsembleOfClassifierChains ecc){
        List<List<Integer>> indicesList = new ArrayList<>();
        // With partitioning on, the ensemble supplies the per-tree index lists.
        if(paritionInstances) indicesList = ecc.partitionInstanceIndices(ds.size());
        else {
            // The nesting order (ensemble, then chain, then tree) gives
            // ensembleSize*chainSize*forestSize lists, each holding every index from 0 to
            // ds.size()-1.
            for (int e = 0; e < ecc.ensembleSize(); e++) {
                for (int ch = 0; ch < ecc.chainSize(); ch++) {
                    for (int t = 0; t < ecc.forestSize(); t++) {
                        List<Integer> indices = new ArrayList<>();
                        for (int index = 0; index < ds.size(); index++) {
                            indices.add(index);
                        }
                        indicesList.add(indices);
                    }
                }
            }
        }
        
        return indicesList;
    }
    
    /**
     * The message prints only when executor timings are enabled, but the start time is always
     * recorded.
     */
    private void printTimingStart(String message){
        if(PlatformUtil.DISPLAY_EXECUTOR_TIMINGS) System.out.println("ECCExecutor: "+message);
        time = System.currentTimeMillis();
    }
    
    private void printTimingEnd(){
        if(PlatformUtil.DISPLAY_EXECUTOR_TIMINGS) System.out.println("ECCExecutor : done! Time spent: "+(System.currentTimeMillis()-time));
        // Resetting here lets consecutive end calls time consecutive phases.
        time =  System.currentTimeMillis();
    }
    
    /**
     * Holds only ints and byte arrays, which is exactly what load's class filter admits.
     */
    private static class ECCExecutorFile implements Serializable {
        
        private int numValues;
        private int numLabels;
        private int maxLevel;
        private int forestSize;
        private int ensembleSize;
        private int ensembleSubSetSize;
        private int forestSubSetSize;
        
        /**
         * Byte arrays are used because ByteBuffer is not Serializable.
         */
        private byte[] nodeValueBuffer;
        private byte[] nodeIndexBuffer;
        private byte[] labelOrderBuffer;
        private byte[] maxLevelBuffer;
        private byte[] forestSizeBuffer;
        private byte[] chainSizeBuffer;
        private byte[] ensembleSizeBuffer;
        
        /**
         * Each buffer is copied over its whole capacity, whatever its position and limit.
         */
        public ECCExecutorFile(int numValues, int numLabels, int maxLevel, int forestSize, int ensembleSize, int ensembleSubSetSize, int forestSubSetSize, ByteBuffer nodeValueBuffer, ByteBuffer nodeIndexBuffer, ByteBuffer labelOrderBuffer, ByteBuffer maxLevelBuffer, ByteBuffer forestSizeBuffer, ByteBuffer chainSizeBuffer, ByteBuffer ensembleSizeBuffer){
            this.numValues = numValues;
            this.numLabels = numLabels;
            this.maxLevel = maxLevel;
            this.forestSize = forestSize;
            this.ensembleSize = ensembleSize;
            this.ensembleSubSetSize = ensembleSubSetSize;
            this.forestSubSetSize = forestSubSetSize;
            
            this.nodeValueBuffer = toArray(nodeValueBuffer);
            this.nodeIndexBuffer = toArray(nodeIndexBuffer);
            this.labelOrderBuffer = toArray(labelOrderBuffer);
            this.maxLevelBuffer = toArray(maxLevelBuffer);
            this.forestSizeBuffer = toArray(forestSizeBuffer);
            this.chainSizeBuffer = toArray(chainSizeBuffer);
            this.ensembleSizeBuffer = toArray(ensembleSizeBuffer);
        }
        
        /**
         * Takes the seven sizes from the ensemble so load can rebuild an equivalent one.
         */
        public ECCExecutorFile(EnsembleOfClassifierChains ecc, ByteBuffer nodeValueBuffer, ByteBuffer nodeIndexBuffer, ByteBuffer labelOrderBuffer, ByteBuffer maxLevelBuffer, ByteBuffer forestSizeBuffer, ByteBuffer chainSizeBuffer, ByteBuffer ensembleSizeBuffer){
            this(
                ecc.getNumValues(),
                ecc.getNumLabels(),
                ecc.getMaxLevel(),
                ecc.forestSize(),
                ecc.ensembleSize(),
                ecc.getEnsembleSubSetSize(),
                ecc.getForestSubSetSize(),
                
                nodeValueBuffer,
                nodeIndexBuffer,
                labelOrderBuffer,
                maxLevelBuffer,
                forestSizeBuffer,
                chainSizeBuffer,
                ensembleSizeBuffer
            );
        }

        public int getNumValues() {
            return numValues;
        }

        public int getNumLabels() {
            return numLabels;
        }

        public int getMaxLevel() {
            return maxLevel;
        }

        public int getForestSize() {
            return forestSize;
        }

        public int getEnsembleSize() {
            return ensembleSize;
        }

        public int getEnsembleSubSetSize() {
            return ensembleSubSetSize;
        }

        public int getForestSubSetSize() {
            return forestSubSetSize;
        }
        
        /**
         * Every call returns a new buffer, so callers never share a position.
         */
        public ByteBuffer getNodeValueBuffer(){
            return toBuffer(nodeValueBuffer);
        }
        
        public ByteBuffer getNodeIndexBuffer(){
            return toBuffer(nodeIndexBuffer);
        }
        
        public ByteBuffer getLabelOrderBuffer(){
            return toBuffer(labelOrderBuffer);
        }
        
        public ByteBuffer getMaxLevelBuffer(){
            return toBuffer(maxLevelBuffer);
        }
        
        public ByteBuffer getForestSizeBuffer(){
            return toBuffer(forestSizeBuffer);
        }
        
        public ByteBuffer getChainSizeBuffer(){
            return toBuffer(chainSizeBuffer);
        }
        
        public ByteBuffer getEnsembleSizeBuffer(){
            return toBuffer(ensembleSizeBuffer);
        }
        
        /**
         * Absolute gets from 0 to capacity-1 copy the whole buffer without moving its position.
         */
        private byte[] toArray(ByteBuffer b){
            byte[] r = new byte[b.capacity()];
            for(int i=0;i<b.capacity();i++){
                r[i] = b.get(i);
            }
            return r;
        }
        
        /**
         * Creates a new buffer with BufferUtils, like every buffer here. The flip leaves position
         * 0 and limit equal to the array length.
         */
        private ByteBuffer toBuffer(byte[] b){
            ByteBuffer r = createByteBuffer(b.length);
            for(byte bt : b) r.put(bt);
            r.flip();
            return r;
        }
        
    }
    
}
