/*
 * Compares the OpenCL build and classify kernels bit for bit against the host builder and
 * classifier, in both float and double precision, with identical seeds, label orders and instance
 * subsets. It then drives RBridge and the command-line program on a CPU OpenCL device. The
 * platform is initialised once per class and the tests are skipped unless the architecture
 * matches. Program-level runs start a separate JVM through runClass, because one run shuts the
 * OpenCL subsystem down. Buffers come from LWJGL BufferUtils and are flipped after relative puts,
 * before they are handed over as inputs.
 */
package belnefen.cl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import belnefen.RBridge;
import belnefen.TestData;
import belnefen.cl.host.HostBuilder;
import belnefen.cl.host.HostBuilderFloat;
import belnefen.cl.host.HostClassifier;
import belnefen.cl.host.HostClassifierFloat;
import belnefen.classifier.measure.Measurer;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Random;
import java.util.Arrays;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lwjgl.BufferUtils;

/**
 * The OpenCL kernels against the host code, and the program on OpenCL (PoCL's CPU device).
 */
public class OpenCLTest {

    private static final int INSTANCES = 40, NUM_VALUES = TestData.ATTRIBUTES + TestData.LABELS;
    private static final int ENSEMBLE = 2, FOREST = 4, CHAIN = TestData.LABELS, MAX_LEVEL = 3, MAX_ATTRIBUTES = 4, MAX_SPLITS = 20;
    /**
     * Worked sizes: TREES = 2 × 4 × 3 = 24, LEAVES = 2^3 = 8, and a full tree of that depth has 2
     * × 8 − 1 = 15 nodes, so NODES = 360.
     */
    private static final int TREES = ENSEMBLE * FOREST * CHAIN, LEAVES = 1 << MAX_LEVEL, NODES = TREES * (2 * LEAVES - 1);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void init() {
        // Assume skips the whole class on other architectures instead of failing it.
        String arch = System.getProperty("os.arch");
        Assume.assumeTrue("LWJGL 3.0.0b ships natives for Linux x86 and x86_64 only, not for " + arch,
                arch.matches("x86|i386|amd64|x86_64"));
        // The device type has to be set before requestInit.
        PlatformUtil.DEVICE_TYPE = PlatformUtil.DeviceType.CPU;
        PlatformUtil.requestInit();
    }

    @AfterClass
    public static void shutdown() {
        // Shuts down only if initialisation happened, which it does not when Assume skipped the
        // class.
        if (PlatformUtil.isInitialized()) PlatformUtil.requestShutdown();
    }

    private static Kernel kernel(String name, String function) {
        InputStream source = OpenCLTest.class.getClassLoader().getResourceAsStream("belnefen/cl/kernels/" + name + ".cl");
        // The "\\A" delimiter makes the whole kernel source a single token.
        long program = PlatformUtil.createProgram(new Scanner(source).useDelimiter("\\A").next());
        PlatformUtil.buildProgram(program);
        return new Kernel(program, function);
    }

    private static ByteBuffer ints(int... values) {
        // Four bytes per int. The flip sets the limit to the written length and rewinds the
        // position for reading.
        ByteBuffer buffer = BufferUtils.createByteBuffer(values.length * 4);
        for (int value : values) buffer.putInt(value);
        buffer.flip();
        return buffer;
    }

    private static ByteBuffer reals(boolean useFloat, int size) {
        // Four bytes per float or eight per double. The buffer is left unflipped, so its full
        // capacity is available for output.
        return BufferUtils.createByteBuffer(size * (useFloat ? 4 : 8));
    }

    private static ByteBuffer data(boolean useFloat) {
        // Instance-major rows of attributes then labels: 40 × 7 = 280 reals.
        ByteBuffer buffer = reals(useFloat, INSTANCES * NUM_VALUES);
        for (double[] row : TestData.rows(INSTANCES)) {
            for (double value : row) {
                if (useFloat) buffer.putFloat((float) value); else buffer.putDouble(value);
            }
        }
        buffer.flip();
        return buffer;
    }

    private static double[] values(boolean useFloat, ByteBuffer buffer) {
        double[] values = new double[buffer.capacity() / (useFloat ? 4 : 8)];
        // Reads by absolute index, so the buffer's position and limit do not matter, and the
        // length comes from the capacity.
        for (int i = 0; i < values.length; i++) values[i] = useFloat ? buffer.getFloat(i * 4) : buffer.getDouble(i * 8);
        return values;
    }

    private static int[] intValues(ByteBuffer buffer) {
        int[] values = new int[buffer.capacity() / 4];
        for (int i = 0; i < values.length; i++) values[i] = buffer.getInt(i * 4);
        return values;
    }

    /** Seeds, label orders and instance subsets, drawn once for both builders. */
    private static int[][] buildInputs() {
        // The fixed seed gives the same inputs on every call, so the kernel and the host builder
        // see identical seeds and subsets.
        Random random = new Random(11);
        int[] seeds = new int[TREES];
        for (int i = 0; i < TREES; i++) seeds[i] = random.nextInt(Integer.MAX_VALUE);
        // One order per ensemble member, ENSEMBLE × CHAIN entries; each group of three is a
        // permutation of the labels 0..2.
        int[] labelOrder = {2, 0, 1, 1, 2, 0};
        int[] subsets = new int[TREES * MAX_SPLITS];
        // TREES × MAX_SPLITS = 480 instance indices, each in 0..39.
        for (int i = 0; i < subsets.length; i++) subsets[i] = random.nextInt(INSTANCES);
        return new int[][]{seeds, labelOrder, subsets};
    }

    /** Builds the trees on the host; returns node values and attribute indices. */
    private static ByteBuffer[] buildOnHost(boolean useFloat) {
        int[][] in = buildInputs();
        // Outputs: one real and one int per node.
        ByteBuffer values = reals(useFloat, NODES), indices = BufferUtils.createByteBuffer(NODES * 4);
        if (useFloat) {
            // The arguments follow the kernel's argument order, except that the host builder first
            // takes NODES and TREES and is given sizes where the kernel is given scratch buffers.
            new HostBuilderFloat(NODES, TREES, 1, ints(in[0]), data(true), INSTANCES, MAX_SPLITS + 1, ints(in[1]), NUM_VALUES,
                    TestData.ATTRIBUTES, MAX_ATTRIBUTES, ints(MAX_LEVEL), ints(CHAIN), MAX_SPLITS, ints(FOREST), ints(in[2]),
                    in[2].length, LEAVES * TREES, LEAVES * TREES, values, indices, LEAVES * TREES);
        } else {
            new HostBuilder(NODES, TREES, 1, ints(in[0]), data(false), INSTANCES, MAX_SPLITS + 1, ints(in[1]), NUM_VALUES,
                    TestData.ATTRIBUTES, MAX_ATTRIBUTES, ints(MAX_LEVEL), ints(CHAIN), MAX_SPLITS, ints(FOREST), ints(in[2]),
                    in[2].length, LEAVES * TREES, LEAVES * TREES, values, indices, LEAVES * TREES);
        }
        values.flip();
        indices.flip();
        return new ByteBuffer[]{values, indices};
    }

    private static void buildKernelEqualsHostBuilder(boolean useFloat) {
        int[][] in = buildInputs();
        ByteBuffer values = reals(useFloat, NODES), indices = BufferUtils.createByteBuffer(NODES * 4);
        Kernel kernel = kernel(useFloat ? "eccBuild_float" : "eccBuild", "eccBuild");
        // Arguments must be added in the order of the kernel's parameters; scalars travel as
        // one-int buffers.
        kernel.addInputArg(ints(1));
        kernel.addInputArg(ints(in[0]));
        kernel.addInputArg(data(useFloat));
        kernel.addInputArg(ints(INSTANCES));
        kernel.addInputArg(ints(MAX_SPLITS + 1));
        kernel.addInputArg(ints(in[1]));
        kernel.addInputArg(ints(NUM_VALUES));
        kernel.addInputArg(ints(TestData.ATTRIBUTES));
        kernel.addInputArg(ints(MAX_ATTRIBUTES));
        kernel.addInputArg(ints(MAX_LEVEL));
        kernel.addInputArg(ints(CHAIN));
        kernel.addInputArg(ints(MAX_SPLITS));
        kernel.addInputArg(ints(FOREST));
        kernel.addInputOutputArg(ints(in[2]));
        kernel.addInputOutputArg(BufferUtils.createByteBuffer(in[2].length * 4));
        kernel.addInputOutputArg(BufferUtils.createByteBuffer(LEAVES * TREES * 4));
        kernel.addInputOutputArg(BufferUtils.createByteBuffer(LEAVES * TREES * 4));
        kernel.addInputOutputArg(values);
        kernel.addInputOutputArg(indices);
        kernel.addInputOutputArg(BufferUtils.createByteBuffer(LEAVES * TREES * 4));
        // One work item per tree, 24 in all.
        kernel.setGlobalSize(TREES);
        kernel.execute();
        kernel.release();

        ByteBuffer[] host = buildOnHost(useFloat);
        // Exact equality: the kernel has to reproduce the host arithmetic in the same precision.
        assertArrayEquals(values(useFloat, host[0]), values(useFloat, values), 0);
        assertArrayEquals(intValues(host[1]), intValues(indices));
    }

    @Test
    public void buildKernelEqualsTheHostBuilder() {
        buildKernelEqualsHostBuilder(false);
    }

    @Test
    public void floatBuildKernelEqualsTheFloatHostBuilder() {
        buildKernelEqualsHostBuilder(true);
    }

    private static void classifyKernelEqualsHostClassifier(boolean useFloat) {
        // Both classifiers use the same host-built trees, so only the classification step differs.
        ByteBuffer[] trees = buildOnHost(useFloat);
        ByteBuffer labelOrder = ints(buildInputs()[1]);
        // The host results are doubles in both precisions; values() widens the float kernel output
        // so the two can be compared.
        double[] hostResults = new double[INSTANCES * CHAIN];
        int[] hostVotes = new int[INSTANCES * CHAIN];
        if (useFloat) {
            new HostClassifierFloat(trees[0], trees[1], labelOrder, ints(MAX_LEVEL), ints(FOREST), ints(CHAIN), ints(ENSEMBLE),
                    data(true), ints(NUM_VALUES), hostResults, hostVotes, INSTANCES);
        } else {
            new HostClassifier(trees[0], trees[1], labelOrder, ints(MAX_LEVEL), ints(FOREST), ints(CHAIN), ints(ENSEMBLE),
                    data(false), ints(NUM_VALUES), hostResults, hostVotes, INSTANCES);
        }

        ByteBuffer results = reals(useFloat, INSTANCES * CHAIN), votes = BufferUtils.createByteBuffer(INSTANCES * CHAIN * 4);
        Kernel kernel = kernel(useFloat ? "eccClassify_float" : "eccClassify", "eccClassify");
        for (ByteBuffer in : new ByteBuffer[]{trees[0], trees[1], labelOrder, ints(MAX_LEVEL), ints(FOREST), ints(CHAIN),
                ints(ENSEMBLE), data(useFloat), ints(NUM_VALUES)}) {
            kernel.addInputArg(in);
        }
        kernel.addOutputArg(results);
        kernel.addOutputArg(votes);
        // One work item per instance.
        kernel.setGlobalSize(INSTANCES);
        kernel.execute();
        kernel.release();

        assertArrayEquals(hostResults, values(useFloat, results), 0);
        assertArrayEquals(hostVotes, intValues(votes));
    }

    @Test
    public void classifyKernelEqualsTheHostClassifier() {
        classifyKernelEqualsHostClassifier(false);
    }

    @Test
    public void floatClassifyKernelEqualsTheFloatHostClassifier() {
        classifyKernelEqualsHostClassifier(true);
    }

    @Test
    public void rBridgeEvaluatesTwiceOnOpenCL() {
        // Here both build and classify run on OpenCL; two modes in one JVM show that the bridge
        // can evaluate more than once.
        RBridge.setBuildExecution(0);
        RBridge.setClassExecution(0);
        double[][] rows = TestData.rows(INSTANCES);
        for (int mode = 1; mode <= 2; mode++) {
            RBridge bridge = new RBridge(TestData.values(rows), TestData.labels(rows), INSTANCES, mode, 1, 0, 0, 2, 2, 4, 0.67, 0.67, -1, -1, -1, -1);
            bridge.run();
            assertEquals(new Measurer().getNumMeasures() * 2 * TestData.LABELS, bridge.resultsByRepetitionK().length);
        }
    }

    /** RBridge on the host, then on OpenCL, as an R session may switch. */
    public static class HostThenOpenCL {
        /**
         * The entry point runClass starts in a fresh JVM. The loop runs mode 2 and then mode 0,
         * the host first and then OpenCL, and shuts down once at the end.
         */
        public static void main(String[] args) {
            PlatformUtil.DEVICE_TYPE = PlatformUtil.DeviceType.CPU;
            RBridge bridge = new RBridge();
            double[][] rows = TestData.rows(INSTANCES);
            bridge.setData(TestData.values(rows), TestData.labels(rows), INSTANCES);
            for (int mode = 2; mode >= 0; mode -= 2) {
                RBridge.setBuildExecution(mode);
                RBridge.setClassExecution(mode);
                bridge.buildClassifier();
                System.out.println("Results: " + bridge.classifyAndOutput(0.5, -1).getResults().length);
            }
            bridge.shutdown();
        }
    }

    @Test
    public void rBridgeSwitchesFromTheHostToOpenCL() throws Exception {
        String out = runClass(HostThenOpenCL.class.getName());
        assertTrue(out.contains("Using 2 threads for building on host"));
        assertTrue(out.contains("eccBuild_float.cl"));
        // Splitting with -1 keeps trailing empties, so the piece count minus one is the number of
        // "Results: 120" lines, 40 × 3, and it must be exactly two.
        assertEquals(2, out.split("Results: " + INSTANCES * TestData.LABELS + "\n", -1).length - 1);
    }

    private static String run(String... args) throws Exception {
        return runClass("belnefen.BelneFen", args);
    }

    /** Starts a main class in a JVM of its own, since one run shuts the OpenCL subsystem down. */
    private static String runClass(String mainClass, String... args) throws Exception {
        // The java binary of the running JDK, the same class path, the main class, then the
        // program arguments.
        String[] command = new String[args.length + 4];
        command[0] = System.getProperty("java.home") + "/bin/java";
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = mainClass;
        System.arraycopy(args, 0, command, 4, args.length);
        // stderr is merged into stdout so that logs reach both the checks and the failure message.
        // The output is read to end of stream before waitFor, which keeps the child from blocking
        // on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new Scanner(process.getInputStream()).useDelimiter("\\A").next();
        System.out.print(out);
        // A nonzero exit code fails the test, with the whole output as the message.
        assertEquals(out, 0, process.waitFor());
        return out;
    }

    @Test
    public void programBuildsAndClassifiesOnOpenCL() throws Exception {
        // Each option is checked through its echo: -clMEM as the host-pointer flag, -clWG 8 as the
        // work group size, and the float build kernel as the default.
        String out = run("-inpGenA", "6", "-inpGenL", "3", "-inpGenI", "120", "-clDEV", "1", "-clMEM", "1", "-clWG", "8",
                "-clKTIME", "-clECCTIME", "-clLOG", "-eccES", "2", "-eccFS", "4", "-evalAllLabels");
        assertTrue(out.contains("CL_MEM_USE_HOST_PTR"));
        assertTrue(out.contains("eccBuild_float.cl"));
        assertTrue(out.contains("separated into groups of 8 work items"));
        assertTrue(out.contains("Kernel eccClassify: done!"));
        assertTrue(out.contains("ECCExecutor : done!"));
        assertTrue(out.contains("was built successfully"));
        assertTrue(out.contains("Macro Accuracy"));
    }

    @Test
    public void programRunsTheDoubleKernels() throws Exception {
        // The files go under target rather than the temporary folder. -clNOFLOAT selects the
        // double kernels, and the -clNAT path is echoed.
        String base = TestData.writeMulan(new File("target"), "opencl", 60);
        String out = run("-inpData", base, "-clDEV", "1", "-clNOFLOAT", "-clLIB", "libOpenCL.so.1", "-clNAT", "target/native",
                "-eccES", "2", "-eccFS", "4", "-evalPerLabel");
        assertTrue(out.contains("Loading native LWJGL files from: target/native"));
        assertTrue(out.contains("eccBuild.cl"));
        assertTrue(out.contains("eccClassify.cl"));
        assertTrue(out.contains("Overall averaged results"));
    }

    @Test
    public void buildInRunsClassifiesEveryLabel() throws Exception {
        // 300 instances, run once in the default precision and once with -clNOFLOAT.
        String base = TestData.writeMulan(new File("target"), "runs", 300);
        String[] args = {"-inpData", base, "-clDEV", "1", "-eccES", "2", "-eccFS", "16", "-eccMA", "16", "-eccESRun", "1", "-eccFSRun", "4",
                "-evalPerLabel"};
        for (String[] precision : new String[][]{{}, {"-clNOFLOAT"}}) {
            String out = run(Stream.concat(Arrays.stream(args), Arrays.stream(precision)).toArray(String[]::new));
            assertTrue(out.contains("ensemble: 2/2, forest: 13/4"));
            // With -evalPerLabel, the first three matches are the per-label accuracies. Each label
            // is a threshold on its own attribute, so each should exceed 0.75.
            Matcher accuracy = Pattern.compile("Macro Accuracy\\s+: (\\S+)").matcher(out);
            for (int label = 0; label < TestData.LABELS; label++) {
                assertTrue(accuracy.find());
                assertTrue(out, Double.parseDouble(accuracy.group(1)) > 0.75);
            }
        }
    }

    @Test
    public void buildOnlyOnOpenCLEndsCleanlyAndClassOnlyUsesItsFile() throws Exception {
        String file = new File(folder.getRoot(), "m.ecc").getPath();
        String built = run("-inpGenA", "6", "-inpGenL", "3", "-inpGenI", "100", "-clDEV", "1", "-eccES", "2", "-eccFS", "4",
                "-buildOnly", file);
        // The build-only run must still end by shutting the CL subsystem down.
        assertTrue(built.contains("Shutting down CL subsystem"));
        String classified = run("-inpGenA", "6", "-inpGenL", "3", "-inpGenI", "100", "-clDEV", "1", "-classOnly", file,
                "-evalAllLabels");
        // The class-only run loads the file and classifies with the default float kernel.
        assertTrue(classified.contains("eccClassify_float.cl"));
        assertTrue(classified.contains("Subset Accuracy"));
    }
}
