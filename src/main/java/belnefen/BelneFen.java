/*
 * Loads a multi-label data set from ARFF (with an XML label file or a given label count) or
 * generates a random one, optionally enlarges it, splits it into training and test sets, then
 * builds an ECC classifier through ECCExecutor or loads one from file, and classifies and scores
 * the test set. main parses every option with Apache Commons CLI. It writes most execution
 * settings into static fields of PlatformUtil and ECCExecutor before any executor is created, so
 * those globals are in place first. build and classify share one StringBuilder: build opens a CSV
 * row with the build time, and classify completes it with the classification time and the measure
 * values. When benchCSV is given, main writes that buffer and a separate meta file at the end.
 */
package belnefen;

import belnefen.cl.ECCExecutor;
import belnefen.cl.ECCOutput;
import belnefen.cl.PlatformUtil;
import belnefen.classifier.ECCData;
import belnefen.classifier.SimpleMultilabelInstance;
import belnefen.classifier.measure.Measurer;
import belnefen.misc.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import mulan.data.InvalidDataFormatException;
import mulan.data.MultiLabelInstances;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class BelneFen {

    /**
     * Execution-split options: buildOnly names a file to save the built classifier to and skips
     * classification, while classOnly names a file to load a classifier from and skips building.
     */
    private static final String OPTION_EX_BUILD_ONLY = "buildOnly";
    private static final String OPTION_EX_CLASS_ONLY = "classOnly";

    /**
     * Input options; inpData is a path without suffix, and main appends .arff and .xml to it.
     */
    private static final String OPTION_INPUT_DATASET = "inpData";
    private static final String OPTION_INPUT_REPEAT = "inpRep";
    private static final String OPTION_INPUT_ATTRLABELS = "inpNAL";
    private static final String OPTION_INPUT_GEN_ATTR = "inpGenA";
    private static final String OPTION_INPUT_GEN_LABS = "inpGenL";
    private static final String OPTION_INPUT_GEN_INST = "inpGenI";
    private static final String OPTION_INPUT_TRAIN_MAX = "inpTrainMax";
    private static final String OPTION_INPUT_CLASS_MAX = "inpClassMax";
    private static final String OPTION_INPUT_FILL_INSTANCES = "inpFillI";

    /**
     * OpenCL platform options, which main copies into static fields of PlatformUtil and
     * ECCExecutor rather than passing them to constructors.
     */
    private static final String OPTION_CL_LIBNAME = "clLIB";
    private static final String OPTION_CL_NATIVE_PATH = "clNAT";
    private static final String OPTION_CL_WGSIZE = "clWG";
    private static final String OPTION_CL_NO_FLOAT = "clNOFLOAT";
    private static final String OPTION_CL_BUILDLOG = "clLOG";
    private static final String OPTION_CL_DEVICE_TYPE = "clDEV";
    private static final String OPTION_CL_MEM_TYPE = "clMEM";
    private static final String OPTION_CL_KERNEL_TIMINGS = "clKTIME";
    private static final String OPTION_CL_ECC_TIMINGS = "clECCTIME";

    /**
     * Classifier shape options; any left out fall back to the defaults chosen in main, where -1 is
     * passed on unchanged to ECCExecutor.
     */
    private static final String OPTION_ECC_EXMODE_BUILD = "eccExBuild";
    private static final String OPTION_ECC_EXMODE_CLASS = "eccExClass";
    private static final String OPTION_ECC_MAXLEVEL = "eccML";
    private static final String OPTION_ECC_MAXATTRIBUTES = "eccMA";
    private static final String OPTION_ECC_FORESTSIZE = "eccFS";
    private static final String OPTION_ECC_FORESTSPERRUN = "eccFSRun";
    private static final String OPTION_ECC_ENSEMBLESIZE = "eccES";
    private static final String OPTION_ECC_ENSEMBLESPERRUN = "eccESRun";
    private static final String OPTION_ECC_ES_SUBSETFRACTION = "eccESF";
    private static final String OPTION_ECC_FS_SUBSETFRACTION = "eccFSF";
    private static final String OPTION_ECC_INST_CLASS = "eccInstClass";

    /**
     * Benchmark and output options; benchREP alone switches on the repetition loop.
     */
    private static final String OPTION_BENCH_REPEAT = "benchREP";
    private static final String OPTION_BENCH_BALANCE = "benchBalance";
    private static final String OPTION_BENCH_THREADS = "benchThreads";
    private static final String OPTION_BENCH_CSV = "benchCSV";
    private static final String OPTION_BENCH_CSV_ONLYMETA = "benchCSVMETA";

    private static final String OPTION_EVAL_PER_LABEL = "evalPerLabel";
    private static final String OPTION_EVAL_ALL_LABELS = "evalAllLabels";

    /**
     * Runs the pipeline in a fixed order: parse options, obtain data, enlarge it, set global
     * executor settings, read classifier parameters, prepare the CSV header, split, build or load
     * and classify, shut down, write files. A non-numeric value for a numeric option throws
     * NumberFormatException from Integer.valueOf or Double.valueOf.
     */
    public static void main(String[] args) throws InvalidDataFormatException, ParseException, InterruptedException, ExecutionException, FileNotFoundException, IOException, ClassNotFoundException {
        //init options created with apache commons cli
        Options options = new Options();

        // Options registered with true take a value; those registered with false are flags that
        // are only tested with hasOption.
        options.addOption(OPTION_EX_BUILD_ONLY, true, "only builds a classifier and saves it to file");
        options.addOption(OPTION_EX_CLASS_ONLY, true, "loads a classifier from file");

        options.addOption(OPTION_INPUT_DATASET, true, "path to dataset (without suffix)");
        options.addOption(OPTION_INPUT_REPEAT, true, "multiply data set by this");
        options.addOption(OPTION_INPUT_ATTRLABELS, true, "num attribute labels (in case .xml is missing)");
        options.addOption(OPTION_INPUT_GEN_ATTR, true, "num attributes to generate");
        options.addOption(OPTION_INPUT_GEN_LABS, true, "num labels to generate");
        options.addOption(OPTION_INPUT_GEN_INST, true, "num instances to generate");
        options.addOption(OPTION_INPUT_TRAIN_MAX, true, "limit the number of instances used for training");
        options.addOption(OPTION_INPUT_CLASS_MAX, true, "limit the number of instances used for testing");
        options.addOption(OPTION_INPUT_FILL_INSTANCES, true, "duplicate random instances until #input number of instances is reached");

        options.addOption(OPTION_CL_LIBNAME, true, "actual name of libOpenCL");
        options.addOption(OPTION_CL_NATIVE_PATH, true, "path to native lwjgl libs");
        options.addOption(OPTION_CL_WGSIZE, true, "work group size for gpu execution");
        options.addOption(OPTION_CL_NO_FLOAT, false, "use doubles in kernels instead of floats");
        options.addOption(OPTION_CL_BUILDLOG, false, "turn off or on build log");
        options.addOption(OPTION_CL_DEVICE_TYPE, true, "0 = GPU, 1 = CPU");
        options.addOption(OPTION_CL_MEM_TYPE, true, "0 = COPY_HOST_PTR, 1 = USE_HOST_PTR");
        options.addOption(OPTION_CL_KERNEL_TIMINGS, false, "display kernel timings");
        options.addOption(OPTION_CL_ECC_TIMINGS, false, "display ecc timings");

        options.addOption(OPTION_ECC_EXMODE_BUILD, true, "execution mode (0 = OpenCL GPU, 1 = Host sequential, 2 = Host parallel");
        options.addOption(OPTION_ECC_EXMODE_CLASS, true, "execution mode (0 = OpenCL GPU, 1 = Host sequential, 2 = Host parallel");
        options.addOption(OPTION_ECC_MAXLEVEL, true, "max level of trees");
        options.addOption(OPTION_ECC_MAXATTRIBUTES, true, "maximum number of attributes to consider for splits");
        options.addOption(OPTION_ECC_FORESTSIZE, true, "forest size");
        options.addOption(OPTION_ECC_FORESTSPERRUN, true, "number of forests build per run");
        options.addOption(OPTION_ECC_ENSEMBLESIZE, true, "ensemble size");
        options.addOption(OPTION_ECC_ENSEMBLESPERRUN, true, "number of ensembles build per run");
        options.addOption(OPTION_ECC_ES_SUBSETFRACTION, true, "size (as fraction) of the subset to use for training");
        options.addOption(OPTION_ECC_FS_SUBSETFRACTION, true, "size (as fraction) of the ES subset to use for training");
        options.addOption(OPTION_ECC_INST_CLASS, true, "number of instances to classify per run");

        options.addOption(OPTION_EVAL_PER_LABEL, false, "enable per-label evaluation");
        options.addOption(OPTION_EVAL_ALL_LABELS, false, "enable all-label evaluation");

        options.addOption(OPTION_BENCH_BALANCE, true, "define size balance of train and test data set");
        options.addOption(OPTION_BENCH_REPEAT, true, "repeat the process n times");
        options.addOption(OPTION_BENCH_THREADS, true, "manually set the number of threads for the host to use");
        options.addOption(OPTION_BENCH_CSV, true, "puts results to a csv file (must me specified as parameter)");
        options.addOption(OPTION_BENCH_CSV_ONLYMETA, false, "only evaluates meta data of file");

        //start parsing
        CommandLineParser parser = new DefaultParser();
        // DefaultParser throws ParseException for any option not registered above, and main
        // declares it rather than catching it.
        CommandLine cmd = parser.parse(options, args);

        // An empty string means the option is absent; later code tests equals("") rather than
        // null.
        String saveTo = "";
        if (cmd.hasOption(OPTION_EX_BUILD_ONLY)) {
            saveTo = cmd.getOptionValue(OPTION_EX_BUILD_ONLY);
        }

        String loadFrom = "";
        if (cmd.hasOption(OPTION_EX_CLASS_ONLY)) {
            loadFrom = cmd.getOptionValue(OPTION_EX_CLASS_ONLY);
        }

        String dataPath = "";
        ECCData data;
        if (cmd.hasOption(OPTION_INPUT_DATASET)) {
            dataPath = cmd.getOptionValue(OPTION_INPUT_DATASET);
            System.out.println("Loading dataset: " + dataPath);
            MultiLabelInstances mli;
            // With inpNAL the label count is given directly and no .xml file is read; otherwise
            // dataPath.xml is read alongside dataPath.arff.
            if (cmd.hasOption(OPTION_INPUT_ATTRLABELS)) {
                int numAttributeLabels = Integer.valueOf(cmd.getOptionValue(OPTION_INPUT_ATTRLABELS));
                mli = new MultiLabelInstances(dataPath + ".arff", numAttributeLabels);
            } else {
                mli = new MultiLabelInstances(dataPath + ".arff", dataPath + ".xml");
            }
            data = new ECCData(mli);
        } else {
            // Without inpData, inpGenA, inpGenL and inpGenI are all required: a missing one
            // reaches Integer.valueOf as null and throws NumberFormatException.
            int numAttributes = Integer.valueOf(cmd.getOptionValue(OPTION_INPUT_GEN_ATTR));
            int numLabels = Integer.valueOf(cmd.getOptionValue(OPTION_INPUT_GEN_LABS));
            int numInstances = Integer.valueOf(cmd.getOptionValue(OPTION_INPUT_GEN_INST));
            data = new ECCData(numAttributes, numLabels);
            // RANDOM is used as the data set name; it has no slash, so the CSV name derived from
            // it later is RANDOM as well.
            dataPath = "RANDOM";
            //build a random dataset
            for (int inst = 0; inst < numInstances; inst++) {
                // Each generated instance gets one Util.randomInt(10) draw per attribute and one
                // Util.randomInt(2) draw per label.
                double[] attributes = new double[numAttributes];
                for (int a = 0; a < attributes.length; a++) {
                    attributes[a] = Util.randomInt(10);
                }
                double[] labels = new double[numLabels];
                for (int l = 0; l < labels.length; l++) {
                    labels[l] = Util.randomInt(2);
                }
                SimpleMultilabelInstance instance = new SimpleMultilabelInstance(attributes, labels);
                data.add(instance);
            }
        }

        // The zero defaults for repeat, trainMax, classMax and fillInstances switch their steps
        // off: the loops below then run zero times, and the caps only apply when greater than 0.
        int repeat;
        if (cmd.hasOption(OPTION_INPUT_REPEAT)) {
            repeat = Integer.valueOf(cmd.getOptionValue(OPTION_INPUT_REPEAT));
        } else {
            repeat = 0;
        }
        int trainMax;
        if (cmd.hasOption(OPTION_INPUT_TRAIN_MAX)) {
            trainMax = Integer.valueOf(cmd.getOptionValue(OPTION_INPUT_TRAIN_MAX));
        } else {
            trainMax = 0;
        }
        int classMax;
        if (cmd.hasOption(OPTION_INPUT_CLASS_MAX)) {
            classMax = Integer.valueOf(cmd.getOptionValue(OPTION_INPUT_CLASS_MAX));
        } else {
            classMax = 0;
        }
        int fillInstances;
        if (cmd.hasOption(OPTION_INPUT_FILL_INSTANCES)) {
            fillInstances = Integer.valueOf(cmd.getOptionValue(OPTION_INPUT_FILL_INSTANCES));
        } else {
            fillInstances = 0;
        }

        // Each repetition adds the loaded instances once more, so 1 doubles the data set.
        List<SimpleMultilabelInstance> loaded = new ArrayList<>(data.getInstances());
        // The snapshot in loaded is taken before the loop, so each repetition adds only the
        // original instances; with 100 loaded and repeat 2 the set grows to 300.
        for (int r = 0; r < repeat; r++) {
            for (SimpleMultilabelInstance inst : loaded) {
                data.add(inst);
            }
        }
        // Padding runs after repetition and only while the set is smaller than fillInstances, so a
        // value at or below the current size changes nothing; 300 instances with inpFillI 350
        // gains 50 random picks, which may themselves be earlier duplicates.
        while (data.size() < fillInstances) {
            data.add(Util.randomElement(data.getInstances()));
        }

        // These counts are taken after enlarging, so the meta file's instance count includes
        // repeated and filled instances.
        int numLabels = data.getNumLabels();
        int numAttributes = data.getNumAttributes();
        int numInstances = data.size();

        //properties for ecc execution
        if (cmd.hasOption(OPTION_CL_LIBNAME)) {
            // Set as a system property before any ECCExecutor is created.
            System.setProperty("org.lwjgl.opencl.libname", cmd.getOptionValue(OPTION_CL_LIBNAME));
        }
        if (cmd.hasOption(OPTION_CL_NATIVE_PATH)) {
            PlatformUtil.CUSTOM_NATIVES_PATH = cmd.getOptionValue(OPTION_CL_NATIVE_PATH);
        }
        // The work-group size defaults to 32 and also appears in the meta file as the part after @
        // in GPU(...).
        if (cmd.hasOption(OPTION_CL_WGSIZE)) {
            PlatformUtil.WG_SIZE = Integer.valueOf(cmd.getOptionValue(OPTION_CL_WGSIZE));
        } else {
            PlatformUtil.WG_SIZE = 32;
        }
        // USE_FLOAT and both execution modes are assigned on every run, so these statics never
        // keep an earlier value.
        if (cmd.hasOption(OPTION_CL_NO_FLOAT)) {
            ECCExecutor.USE_FLOAT = false;
        } else {
            ECCExecutor.USE_FLOAT = true;
        }

        if (cmd.hasOption(OPTION_ECC_EXMODE_BUILD)) {
            ECCExecutor.EXECUTION_MODE_BUILD = Integer.valueOf(cmd.getOptionValue(OPTION_ECC_EXMODE_BUILD));
        } else {
            ECCExecutor.EXECUTION_MODE_BUILD = 0;
        }
        if (cmd.hasOption(OPTION_ECC_EXMODE_CLASS)) {
            ECCExecutor.EXECUTION_MODE_CLASS = Integer.valueOf(cmd.getOptionValue(OPTION_ECC_EXMODE_CLASS));
        } else {
            ECCExecutor.EXECUTION_MODE_CLASS = 0;
        }

        // The build log flag is overwritten either way, while kernel and executor timings are only
        // ever switched on; without their options those fields keep whatever value PlatformUtil
        // gives them.
        PlatformUtil.DISPLAY_BUILD_LOG = cmd.hasOption(OPTION_CL_BUILDLOG);
        // Only 0 and 1 are told apart; any other number selects GPU, so clDEV 7 behaves like 0.
        // Without the option DEVICE_TYPE is left untouched.
        if (cmd.hasOption(OPTION_CL_DEVICE_TYPE)) {
            int deviceType = Integer.valueOf(cmd.getOptionValue(OPTION_CL_DEVICE_TYPE));
            switch (deviceType) {
                case 0:
                    PlatformUtil.DEVICE_TYPE = PlatformUtil.DeviceType.GPU;
                    break;
                case 1:
                    PlatformUtil.DEVICE_TYPE = PlatformUtil.DeviceType.CPU;
                    break;
                default:
                    PlatformUtil.DEVICE_TYPE = PlatformUtil.DeviceType.GPU;
                    break;
            }
        }
        // Same mapping for memory: any value but 1 selects COPY, and without the option MEM_TYPE
        // keeps its prior value.
        if (cmd.hasOption(OPTION_CL_MEM_TYPE)) {
            int memType = Integer.valueOf(cmd.getOptionValue(OPTION_CL_MEM_TYPE));
            switch (memType) {
                case 0:
                    PlatformUtil.MEM_TYPE = PlatformUtil.MemType.COPY;
                    break;
                case 1:
                    PlatformUtil.MEM_TYPE = PlatformUtil.MemType.USE;
                    break;
                default:
                    PlatformUtil.MEM_TYPE = PlatformUtil.MemType.COPY;
                    break;
            }
        }
        if (cmd.hasOption(OPTION_CL_KERNEL_TIMINGS)) {
            PlatformUtil.DISPLAY_KERNEL_TIMINGS = true;
        }
        if (cmd.hasOption(OPTION_CL_ECC_TIMINGS)) {
            PlatformUtil.DISPLAY_EXECUTOR_TIMINGS = true;
        }

        // -1 for maxLevel, maxAttributes, forestsPerRun, ensemblesPerRun and instancesPerRun marks
        // the option as absent and reaches ECCExecutor as is; for the first two the meta file
        // reports Util.suggestMaxLevel and Util.suggestMaxAttributes instead.
        int maxLevel;
        if (cmd.hasOption(OPTION_ECC_MAXLEVEL)) {
            maxLevel = Integer.valueOf(cmd.getOptionValue(OPTION_ECC_MAXLEVEL));
        } else {
            maxLevel = -1;
        }

        int maxAttributes;
        if (cmd.hasOption(OPTION_ECC_MAXATTRIBUTES)) {
            maxAttributes = Integer.valueOf(cmd.getOptionValue(OPTION_ECC_MAXATTRIBUTES));
        } else {
            maxAttributes = -1;
        }

        int forestSize;
        if (cmd.hasOption(OPTION_ECC_FORESTSIZE)) {
            forestSize = Integer.valueOf(cmd.getOptionValue(OPTION_ECC_FORESTSIZE));
        } else {
            forestSize = 32;
        }

        int forestsPerRun;
        if (cmd.hasOption(OPTION_ECC_FORESTSPERRUN)) {
            forestsPerRun = Integer.valueOf(cmd.getOptionValue(OPTION_ECC_FORESTSPERRUN));
        } else {
            forestsPerRun = -1;
        }

        int ensembleSize;
        if (cmd.hasOption(OPTION_ECC_ENSEMBLESIZE)) {
            ensembleSize = Integer.valueOf(cmd.getOptionValue(OPTION_ECC_ENSEMBLESIZE));
        } else {
            ensembleSize = 10;
        }

        int ensemblesPerRun;
        if (cmd.hasOption(OPTION_ECC_ENSEMBLESPERRUN)) {
            ensemblesPerRun = Integer.valueOf(cmd.getOptionValue(OPTION_ECC_ENSEMBLESPERRUN));
        } else {
            ensemblesPerRun = -1;
        }

        // Both fractions default to 0.67, and build multiplies them, so with defaults a forest
        // subset is about 0.67 * 0.67, roughly 0.45 of the training set.
        double ensembleSubSetFraction;
        if (cmd.hasOption(OPTION_ECC_ES_SUBSETFRACTION)) {
            ensembleSubSetFraction = Double.valueOf(cmd.getOptionValue(OPTION_ECC_ES_SUBSETFRACTION));
        } else {
            ensembleSubSetFraction = 0.67;
        }

        double forestSubSetFraction;
        if (cmd.hasOption(OPTION_ECC_FS_SUBSETFRACTION)) {
            forestSubSetFraction = Double.valueOf(cmd.getOptionValue(OPTION_ECC_FS_SUBSETFRACTION));
        } else {
            forestSubSetFraction = 0.67;
        }

        int instancesPerRun;
        if (cmd.hasOption(OPTION_ECC_INST_CLASS)) {
            instancesPerRun = Integer.valueOf(cmd.getOptionValue(OPTION_ECC_INST_CLASS));
        } else {
            instancesPerRun = -1;
        }

        boolean evalAll = cmd.hasOption(OPTION_EVAL_ALL_LABELS);
        boolean evalPer = cmd.hasOption(OPTION_EVAL_PER_LABEL);

        // benchREP 0 still turns benchmark mode on but runs no repetition, so nothing is built or
        // classified, though shutdownFinal is still called.
        boolean benchmark = false;
        int benchRepeat = 0;
        if (cmd.hasOption(OPTION_BENCH_REPEAT)) {
            benchRepeat = Integer.valueOf(cmd.getOptionValue(OPTION_BENCH_REPEAT));
            benchmark = true;
        }
        // The balance is the training share of the input; the default 0.67 sends about two thirds
        // to training.
        double benchBalance = 0.67;
        if (cmd.hasOption(OPTION_BENCH_BALANCE)) {
            benchBalance = Double.valueOf(cmd.getOptionValue(OPTION_BENCH_BALANCE));
        }
        // Threads are only overridden when given; the meta file falls back to availableProcessors
        // when EXECUTION_THREADS is not positive.
        if (cmd.hasOption(OPTION_BENCH_THREADS)) {
            ECCExecutor.EXECUTION_THREADS = Integer.valueOf(cmd.getOptionValue(OPTION_BENCH_THREADS));
        }

        boolean onlyMeta = false;
        if (cmd.hasOption(OPTION_BENCH_CSV_ONLYMETA)) {
            onlyMeta = true;
        }

        // The buffer is filled by build and classify even without benchCSV, but it is only written
        // to disk when that option is present.
        StringBuilder csv = new StringBuilder();
        String csvFile = "";
        String dataName = "";
        if (cmd.hasOption(OPTION_BENCH_CSV)) {
            // dataName is everything after the first slash, and each # in the CSV path becomes
            // that name: data/scene with out/# gives out/scene.
            dataName = dataPath.substring(dataPath.indexOf("/") + 1);
            csvFile = cmd.getOptionValue(OPTION_BENCH_CSV);
            csvFile = csvFile.replace("#", dataName);
            csv.append("build_ms").append(";");
            csv.append("class_ms");
            // Header columns come from AvailableMeasure.values(), while row values come from
            // Measurer.eval; both need the same length and order for each value to sit under its
            // header.
            Measurer.AvailableMeasure[] measures = Measurer.AvailableMeasure.values();
            // The per-label columns come first, then the all-label columns, as classify writes them.
            if (evalPer) {
                csv.append(";");
                for (int l = 0; l < numLabels; l++) {
                    for (int m = 0; m < measures.length; m++) {
                        Measurer.AvailableMeasure measure = measures[m];
                        csv.append(measure.name());
                        csv.append("(").append(l + 1).append(")");
                        // The separator is left out only after the last measure of the last label,
                        // so measures A and B with two labels give A(1);B(1);A(2);B(2). Labels are
                        // numbered from 1 here, while classify prints them from 0.
                        if (m < measures.length - 1 || l < numLabels - 1) {
                            csv.append(";");
                        }
                    }
                }
            }
            // The all-label block adds one column per measure, with no label suffix.
            if (evalAll) {
                csv.append(";");
                for (int m = 0; m < measures.length; m++) {
                    Measurer.AvailableMeasure measure = measures[m];
                    csv.append(measure.name());
                    if (m < measures.length - 1) {
                        csv.append(";");
                    }
                }
            }
            csv.append("\n");
        }

        // input is what the split draws from; data is still used later for the meta file's sizes
        // and suggestions.
        ECCData input = new ECCData(data);

        System.out.println("Attributes: " + data.getNumAttributes()
                + ", Labels: " + data.getNumLabels()
                + ", Values: " + data.getNumValues()
                + ", Instances: " + data.size());
        // Each set stays null when the branch below does not fill it; build calls train.size(), so
        // a missing training set fails there.
        ECCData train = null;
        ECCData trainControl = null;
        ECCData test = null;
        ECCData control = null;
        // A split happens only for a balance strictly between 0 and 1. Otherwise the whole input
        // is the training set unless loading from file and the test set unless saving to file.
        if (benchBalance > 0 && benchBalance < 1) {
            train = new ECCData(input.getNumAttributes(), input.getNumLabels());
            trainControl = new ECCData(input.getNumAttributes(), input.getNumLabels());
            test = new ECCData(input.getNumAttributes(), input.getNumLabels());
            control = new ECCData(input.getNumAttributes(), input.getNumLabels());
            List<SimpleMultilabelInstance> smiCopy = new ArrayList<>(input.getInstances());
            // The cast truncates: 100 instances at 0.67 give 67 for training. A positive trainMax
            // caps this and leaves the rest in the pool.
            int trainSize = (int) (input.size() * benchBalance);
            if (trainSize > trainMax && trainMax > 0) {
                trainSize = trainMax;
            }
            // Removing a random index samples without replacement, so no entry of smiCopy lands in
            // both sets; an instance added several times by repetition or filling can still reach
            // both sides.
            for (int i = 0; i < trainSize; i++) {
                SimpleMultilabelInstance instance = smiCopy.remove(Util.randomIndex(smiCopy));
                train.add(instance);
                trainControl.add(instance);
            }
            // The test size is what training left over, so capping training enlarges it: 100
            // instances at 0.67 with trainMax 50 give 50 test instances, which a positive classMax
            // then caps.
            int testSize = (input.size() - trainSize);
            if (testSize > classMax && classMax > 0) {
                testSize = classMax;
            }
            for (int i = 0; i < testSize; i++) {
                SimpleMultilabelInstance orgInstance = smiCopy.remove(Util.randomIndex(smiCopy));
                // Test copies carry -100 in every label slot instead of their real labels. The
                // original instances go to control, which is what the measures score
                // against.
                double[] newLabels = new double[orgInstance.getNumLabels()];
                for (int j = 0; j < newLabels.length; j++) {
                    newLabels[j] = -100;
                }
                SimpleMultilabelInstance newInstance = new SimpleMultilabelInstance(orgInstance.getAttributes(), newLabels);
                test.add(newInstance);
                control.add(orgInstance);
            }
        } else {
            // Without a balance strictly between 0 and 1 the same full input is both training and
            // test set, so the scores are taken on data the classifier was built from.
            if (loadFrom.equals("")) {
                train = input.copy();
            }
            if (saveTo.equals("")) {
                test = input.copy();
                control = input.copy();
            }
        }

        if (!onlyMeta) {
            if (benchmark) {
                // Each repetition builds or loads its own executor and adds one CSV row, so
                // benchREP 3 gives three rows under the header.
                for (int repetition = 0; repetition < benchRepeat; repetition++) {
                    System.out.println("Running repetition: " + (repetition + 1));
                    ECCExecutor ecc;
                    if (loadFrom.equals("")) {
                        ecc = build(train, maxLevel, maxAttributes, forestSize, forestsPerRun, ensembleSize, ensemblesPerRun, ensembleSubSetFraction, forestSubSetFraction, csv);
                    } else {
                        // For a loaded classifier build is skipped, and classify fills the build
                        // column with 0.
                        ecc = new ECCExecutor(loadFrom);
                    }
                    // With buildOnly the classifier is saved and not classified. The truncation
                    // keeps everything up to the last newline; with no header in the buffer,
                    // lastIndexOf returns -1 and setLength(0) empties it.
                    if (!saveTo.equals("")) {
                        ecc.toFile(saveTo);
                        // Nothing is classified, so the row that build started is dropped.
                        csv.setLength(csv.lastIndexOf("\n") + 1);
                    }
                    if(saveTo.equals("")){
                        classify(test, control, ecc, instancesPerRun, evalAll, evalPer, csv);
                    }
                }
            } else {
                // A single run takes the same steps as one benchmark repetition, including
                // dropping the build row when saving.
                ECCExecutor ecc;
                if (loadFrom.equals("")) {
                    ecc = build(train, maxLevel, maxAttributes, forestSize, forestsPerRun, ensembleSize, ensemblesPerRun, ensembleSubSetFraction, forestSubSetFraction, csv);
                } else {
                    ecc = new ECCExecutor(loadFrom);
                }
                if (!saveTo.equals("")) {
                    ecc.toFile(saveTo);
                    csv.setLength(csv.lastIndexOf("\n") + 1);
                }
                if(saveTo.equals("")){
                    classify(test, control, ecc, instancesPerRun, evalAll, evalPer, csv);
                }
            }
        }
        if (!onlyMeta) {
            // Called once after all repetitions, and skipped with benchCSVMETA since no executor
            // was made.
            ECCExecutor.shutdownFinal();
        }

        if (cmd.hasOption(OPTION_BENCH_CSV)) {
            if (!onlyMeta) {
                // .csv is appended to the path after the # substitution; PrintWriter creates or
                // truncates the file and throws FileNotFoundException if it cannot open it.
                try (PrintWriter writer = new PrintWriter(csvFile + ".csv")) {
                    writer.write(csv.toString());
                }
                System.out.println("Results written to: " + csvFile + ".csv");
            }
            // The meta file is written even with benchCSVMETA, which leaves only this file: one
            // header line and one value line.
            try (PrintWriter writer = new PrintWriter(csvFile + "-meta.csv")) {
                writer.write("set;");
                writer.write("attributes;");
                writer.write("labels;");
                writer.write("instances;");
                writer.write("train_inst;");
                writer.write("class_inst;");

                writer.write("ES;");
                writer.write("ESF;");
                writer.write("FS;");
                writer.write("FSF;");
                writer.write("ML;");
                writer.write("MA;");
                writer.write("ex_build;");
                writer.write("ex_class");
                writer.write("\n");

                if (cmd.hasOption(OPTION_INPUT_DATASET)) {
                    // Unlike the header's dataName, only the part after the last slash is used
                    // here: a/b/scene gives scene here but b/scene there.
                    writer.write(dataPath.substring(dataPath.lastIndexOf("/") + 1) + ";");
                } else {
                    writer.write("RANDOM;");
                }

                writer.write(numAttributes + ";");
                writer.write(numLabels + ";");
                writer.write(numInstances + ";");

                int trainSize;
                int testSize;
                // Recomputes the split sizes with the same formula as above; without a split both
                // columns report the full size, even when one side was not used.
                if (benchBalance > 0 && benchBalance < 1) {
                    trainSize = (int) (data.size() * benchBalance);
                    if (trainSize > trainMax && trainMax > 0) {
                        trainSize = trainMax;
                    }
                    testSize = (data.size() - trainSize);
                    if (testSize > classMax && classMax > 0) {
                        testSize = classMax;
                    }
                } else {
                    trainSize = data.size();
                    testSize = data.size();
                }
                writer.write(trainSize + ";");
                writer.write(testSize + ";");

                writer.write(ensembleSize + ";");
                writer.write(ensembleSubSetFraction + ";");
                writer.write(forestSize + ";");
                writer.write(forestSubSetFraction + ";");
                if (cmd.hasOption(OPTION_ECC_MAXLEVEL)) {
                    writer.write(maxLevel + ";");
                } else {
                    writer.write(Util.suggestMaxLevel(data) + ";");
                }
                if (cmd.hasOption(OPTION_ECC_MAXATTRIBUTES)) {
                    writer.write(maxAttributes + ";");
                } else {
                    writer.write(Util.suggestMaxAttributes(data) + ";");
                }
                int threadsUsed;
                if (ECCExecutor.EXECUTION_THREADS > 0) {
                    threadsUsed = ECCExecutor.EXECUTION_THREADS;
                } else {
                    threadsUsed = Runtime.getRuntime().availableProcessors();
                }
                // Build work items are one per ensemble member, tree and label: defaults 10 * 32
                // with 6 labels give 1920, written GPU(1920@32). Any mode other than 0 is reported
                // as CPU with the thread count.
                int wiBuild = ensembleSize * forestSize * numLabels;
                if (ECCExecutor.EXECUTION_MODE_BUILD == 0) {
                    writer.write("GPU(" + wiBuild + "@" + PlatformUtil.WG_SIZE + ");");
                } else {
                    writer.write("CPU(" + threadsUsed + ");");
                }
                // Classification work items equal the test instance count, so 33 test instances
                // with the default work-group size give GPU(33@32).
                int wiClass = testSize;
                if (ECCExecutor.EXECUTION_MODE_CLASS == 0) {
                    writer.write("GPU(" + wiClass + "@" + PlatformUtil.WG_SIZE + ")");
                } else {
                    writer.write("CPU(" + threadsUsed + ")");
                }
                writer.write("\n");
            }
            System.out.println("Meta information written to: " + csvFile + "-meta.csv");

        }
    }

    /**
     * Times the ECCExecutor constructor in milliseconds and opens a CSV row with that time. Subset
     * sizes are truncated products of the training size: 67 instances with both fractions at 0.67
     * give 44 for the ensemble subset and 30 for the forest subset.
     */
    public static ECCExecutor build(ECCData train, int maxLevel, int maxAttributes, int forestSize, int forestsPerRun, int ensembleSize, int ensemblesPerRun, double ensembleSubSetFraction, double forestSubSetFraction, StringBuilder csv) throws InvalidDataFormatException, ParseException {
        long time = System.currentTimeMillis();
        System.out.println("Building Classifier...");
        ECCExecutor executor = new ECCExecutor(train, maxLevel, maxAttributes, forestSize, forestsPerRun, ensembleSize, ensemblesPerRun, (int) (train.size() * ensembleSubSetFraction), (int) (train.size() * ensembleSubSetFraction * forestSubSetFraction));
        time = System.currentTimeMillis() - time;
        System.out.println("Classifier built. Time spent: " + time);
        csv.append(time).append(";");
        return executor;
    }

    /**
     * Finishes one CSV row per call: the build_ms column that build appended (0 when the
     * classifier was loaded), then the class_ms column, then the measure values, and finally a
     * newline.
     */
    public static void classify(ECCData test, ECCData control, ECCExecutor executor, int instancesPerRun, boolean evalAll, boolean evalPer, StringBuilder csv) throws InvalidDataFormatException, ParseException {
        // A row with no build time yet, because the buffer is empty or ends in a newline after the
        // header or a previous row, gets 0 in the build column.
        if (csv.length() == 0 || csv.charAt(csv.length() - 1) == '\n') {
            csv.append("0;");
        }
        long time = System.currentTimeMillis();
        System.out.println("Classifying...");
        // The console time and the CSV time come from separate clock reads, so they can differ by
        // a millisecond.
        ECCOutput output = executor.classify(test, 0.5, instancesPerRun);
        System.out.println("Input classified. Time spent: " + (System.currentTimeMillis() - time));
        csv.append(System.currentTimeMillis() - time);
        csv.append(";");

        Measurer measurer = new Measurer();
        String[] measures = measurer.getMeasureNames();
        double[] idealValues = measurer.getIdealValues();
        // Column width for console output; names and values are padded to 30 characters.
        int fill = 30;
        if (evalPer) {
            System.out.println("Per label results: ");
            // overall sums each measure over all labels and is divided by the label count
            // afterwards; these averages are only printed, never added to the CSV. With zero
            // labels the division gives NaN.
            double[] overall = new double[measures.length];
            for (int label = 0; label < control.getNumLabels(); label++) {
                System.out.println("Results for label " + label);
                // Values are appended label by label, each with all its measures, in the order of
                // the header built in main.
                double[] results = measurer.eval(control, output, label);
                for (int m = 0; m < measures.length; m++) {
                    System.out.println("\t" + fill(measures[m], fill)
                            + ": " + fill(results[m] + "", fill)
                            + ", ideal: " + idealValues[m]);
                    overall[m] += results[m];
                    csv.append(results[m]);
                    csv.append(";");
                }
            }
            for (int m = 0; m < measures.length; m++) {
                overall[m] /= control.getNumLabels();
            }
            System.out.println("Overall averaged results: ");
            for (int m = 0; m < measures.length; m++) {
                System.out.println("\t" + fill(measures[m], fill)
                        + ": " + fill(overall[m] + "", fill)
                        + ", ideal: "
                        + idealValues[m]);
            }
        }
        if (evalAll) {
            System.out.println("Overall results: ");
            // The all-label values follow any per-label values in the same row, matching the
            // header order.
            double[] overall = measurer.eval(control, output);
            for (int m = 0; m < measures.length; m++) {
                System.out.println("\t" + fill(measures[m], fill)
                        + ": " + fill(overall[m] + "", fill)
                        + ", ideal: "
                        + idealValues[m]);
                csv.append(overall[m]);
                csv.append(";");
            }
        }
        // Every value is followed by a separator and class_ms always adds one, so there is always
        // a trailing ; to drop: 120;35;0.9; becomes 120;35;0.9 before the newline.
        csv.deleteCharAt(csv.lastIndexOf(";"));
        csv.append("\n");
    }

    /**
     * Pads on the right with spaces up to num characters; a string of that length or longer is
     * returned unchanged, and a 7-character name at width 30 gets 23 spaces.
     */
    private static String fill(String toFill, int num) {
        int rem = num - toFill.length();
        StringBuilder res = new StringBuilder(toFill);
        for (; rem > 0; rem--) {
            res.append(" ");
        }
        return res.toString();
    }

}
