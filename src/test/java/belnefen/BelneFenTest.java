/*
 * Runs the command-line program's main through TestData.runMain, which captures what it prints,
 * and checks the printed text and the CSV files it writes. The inputs are Mulan files that
 * TestData writes into a temporary folder, or random data sets that the program generates itself.
 * The options cover label counts, build-only and class-only runs with a saved classifier,
 * benchmark and meta CSV files, input resizing, and ensemble settings.
 */
package belnefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command-line program on host execution.
 */
public class BelneFenTest {

    /**
     * Prepended to most runs by host(): the execution values keep the runs on the host, as the
     * class comment states, and -eccES and -eccFS set the ensemble and forest sizes.
     */
    private static final String[] HOST = {"-eccExBuild", "1", "-eccExClass", "2", "-eccES", "3", "-eccFS", "4"};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Places HOST before the test's own options. ensembleSettingsReachTheClassifier calls runMain
     * directly instead, so it can choose its own execution values.
     */
    private static String[] host(String... args) {
        String[] all = new String[HOST.length + args.length];
        System.arraycopy(HOST, 0, all, 0, HOST.length);
        System.arraycopy(args, 0, all, HOST.length, args.length);
        return all;
    }

    @Test
    public void mulanDataSetPrintsPerLabelAndOverallMeasures() throws Exception {
        String base = TestData.writeMulan(folder.getRoot(), "data", 90);
        String out = TestData.runMain(host("-inpData", base, "-evalPerLabel", "-evalAllLabels"));
        // Values is attributes plus labels, here 4 + 3 = 7, taken from TestData.
        assertTrue(out.contains("Attributes: 4, Labels: 3, Values: 7, Instances: 90"));
        assertTrue(out.contains("Results for label 2"));
        assertTrue(out.contains("Overall averaged results"));
        assertTrue(out.contains("Overall results"));
        assertTrue(out.contains("Instance Based F-Measure"));
        assertTrue(out.contains("Macro Accuracy"));
    }

    @Test
    public void numLabelsReplaceTheXmlFile() throws Exception {
        String base = TestData.writeMulan(folder.getRoot(), "nal", 60);
        // Without the .xml file, -inpNAL has to supply the label count, and the output must still
        // report the same three labels.
        new File(base + ".xml").delete();
        String out = TestData.runMain(host("-inpData", base, "-inpNAL", "3", "-evalAllLabels"));
        assertTrue(out.contains("Attributes: 4, Labels: 3, Values: 7, Instances: 60"));
        assertTrue(out.contains("Subset Accuracy"));
    }

    @Test
    public void generatesARandomDataSet() throws Exception {
        String out = TestData.runMain(host("-inpGenA", "5", "-inpGenL", "2", "-inpGenI", "50", "-evalAllLabels"));
        // The generated set also has 5 + 2 = 7 values.
        assertTrue(out.contains("Attributes: 5, Labels: 2, Values: 7, Instances: 50"));
        assertTrue(out.contains("Hamming Loss"));
    }

    @Test
    public void buildOnlySavesTheClassifierThatClassOnlyUses() throws Exception {
        String base = TestData.writeMulan(folder.getRoot(), "saved", 60);
        File file = new File(folder.getRoot(), "m.ecc");
        // -benchCSV with the base path writes saved.csv next to the data files.
        String built = TestData.runMain(host("-inpData", base, "-buildOnly", file.getPath(), "-benchCSV", base, "-evalAllLabels"));
        assertTrue(file.length() > 0);
        assertFalse(built.contains("Classifying..."));
        // Only the header line is expected, because the build-only run does not classify.
        assertEquals(1, Files.readAllLines(new File(folder.getRoot(), "saved.csv").toPath()).size());
        String classified = TestData.runMain(host("-inpData", base, "-classOnly", file.getPath(), "-benchCSV", base, "-evalAllLabels"));
        assertFalse(classified.contains("Building Classifier..."));
        assertTrue(classified.contains("Overall results"));
        // The class-only run appends one row whose build_ms column is 0, since it loads the
        // classifier instead of building it.
        assertTrue(Files.readAllLines(new File(folder.getRoot(), "saved.csv").toPath()).get(1).startsWith("0;"));
    }

    @Test
    public void benchmarkWritesOneCsvRowPerRepetitionAndTheMetaFile() throws Exception {
        // The '#' in the name is replaced by the data set name, RANDOM for generated data, which
        // gives RANDOM-bench.csv.
        String csv = new File(folder.getRoot(), "#-bench").getPath();
        String out = TestData.runMain(host("-inpGenA", "4", "-inpGenL", "2", "-inpGenI", "40", "-benchREP", "2", "-benchCSV", csv,
                "-evalPerLabel", "-evalAllLabels"));
        List<String> rows = Files.readAllLines(new File(folder.getRoot(), "RANDOM-bench.csv").toPath());
        // One header line plus one row for each of the two repetitions set by -benchREP 2.
        assertEquals(3, rows.size());
        assertTrue(rows.get(0).startsWith("build_ms;class_ms;EXAMPLE_ACCURACY(1);"));
        // Per-label columns carry a one-based label suffix and come first; the unsuffixed overall
        // columns follow directly after label 2.
        assertTrue(rows.get(0).contains("(2);EXAMPLE_ACCURACY;"));
        assertEquals(rows.get(0).split(";").length, rows.get(2).split(";").length);
        // Each repetition's printed build time must equal the first column of its CSV row, matched
        // in order.
        Matcher built = Pattern.compile("Classifier built. Time spent: (\\d+)").matcher(out);
        for (int row = 1; row <= 2; row++) {
            assertTrue(built.find());
            assertEquals(built.group(1), rows.get(row).split(";")[0]);
        }
        List<String> meta = Files.readAllLines(new File(folder.getRoot(), "RANDOM-bench-meta.csv").toPath());
        // The meta row begins with the data set name and the generated 4 attributes, 2 labels and
        // 40 instances, then the 26/14 split of training and classifying instances, and it ends
        // with the build and classify device, which is CPU with the processor count on the host.
        assertEquals("RANDOM;4;2;40;26;14;3;0.67;4;0.67;2;4;CPU(" + Runtime.getRuntime().availableProcessors() + ");CPU("
                + Runtime.getRuntime().availableProcessors() + ")", meta.get(1));

        // -benchCSVMETA writes only the meta file, which the next two checks confirm.
        TestData.runMain(host("-inpGenA", "4", "-inpGenL", "2", "-inpGenI", "40", "-benchCSV", new File(folder.getRoot(), "meta").getPath(), "-benchCSVMETA"));
        assertTrue(new File(folder.getRoot(), "meta-meta.csv").exists());
        assertFalse(new File(folder.getRoot(), "meta.csv").exists());
    }

    @Test
    public void inputAdjustmentsResizeTheDataAndTheSplit() throws Exception {
        String meta = new File(folder.getRoot(), "adjusted").getPath();
        TestData.runMain(host("-inpGenA", "4", "-inpGenL", "2", "-inpGenI", "30", "-inpRep", "2", "-inpFillI", "50",
                "-benchBalance", "0.5", "-benchCSV", meta, "-benchCSVMETA"));
        // The meta row shows 90 instances split evenly, 45/45, by -benchBalance 0.5.
        assertTrue(Files.readAllLines(new File(meta + "-meta.csv").toPath()).get(1).startsWith("RANDOM;4;2;90;45;45;"));
        // -inpFillI 80 brings the 30 generated instances up to 80, and the train and class caps
        // limit the split to 20/10.
        String out = TestData.runMain(host("-inpGenA", "4", "-inpGenL", "2", "-inpGenI", "30", "-inpFillI", "80",
                "-inpTrainMax", "20", "-inpClassMax", "10", "-benchCSV", meta, "-evalAllLabels"));
        assertTrue(out.contains("Instances: 80"));
        assertTrue(out.contains("ensemble subset size: 13"));
        assertTrue(Files.readAllLines(new File(meta + "-meta.csv").toPath()).get(1).startsWith("RANDOM;4;2;80;20;10;"));
        // A balance of 1 is the boundary value and must still produce overall results.
        out = TestData.runMain(host("-inpGenA", "4", "-inpGenL", "2", "-inpGenI", "30", "-benchBalance", "1", "-evalAllLabels"));
        assertTrue(out.contains("Overall results"));
    }

    @Test
    public void ensembleSettingsReachTheClassifier() throws Exception {
        // The options are passed without HOST. Each size option is echoed in the output: -eccML as
        // the max level, -eccMA as the max attributes, -eccES as the ensemble size and -eccFS as
        // the forest size.
        String out = TestData.runMain("-inpGenA", "6", "-inpGenL", "2", "-inpGenI", "60", "-eccExBuild", "2", "-eccExClass", "1",
                "-benchThreads", "2", "-eccML", "2", "-eccMA", "3", "-eccFS", "5", "-eccFSRun", "1", "-eccES", "2", "-eccESRun", "1",
                "-eccESF", "0.5", "-eccFSF", "0.5", "-eccInstClass", "7", "-evalAllLabels");
        assertTrue(out.contains("max level: 2"));
        assertTrue(out.contains("max attributes: 3"));
        assertTrue(out.contains("ensemble size: 2"));
        assertTrue(out.contains("forest size: 5"));
        assertTrue(out.contains("ensemble subset size: 20"));
        assertTrue(out.contains("forest subset size: 10"));
        // -benchThreads 2 appears as the build thread count, while classifying reports 1 thread.
        assertTrue(out.contains("Using 2 threads for building on host"));
        assertTrue(out.contains("Using 1 threads for classifying on host"));
        assertTrue(out.contains("Overall results"));
    }
}
