package belnefen;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Random;

/**
 * Small multi-label data for the tests: 4 attributes with values 0..9 and 3 labels, each a
 * threshold of its own attribute, written as a Mulan .arff and .xml pair or as flat arrays.
 */
public class TestData {

    public static final int ATTRIBUTES = 4;
    public static final int LABELS = 3;

    public static double[][] rows(int instances) {
        Random random = new Random(7);
        double[][] rows = new double[instances][ATTRIBUTES + LABELS];
        for (double[] row : rows) {
            for (int a = 0; a < ATTRIBUTES; a++) {
                row[a] = random.nextInt(10);
            }
            row[ATTRIBUTES] = row[0] > 4 ? 1 : 0;
            row[ATTRIBUTES + 1] = row[1] > 4 ? 1 : 0;
            row[ATTRIBUTES + 2] = row[2] > 4 ? 1 : 0;
        }
        return rows;
    }

    /** The attributes of the rows, flat, instance by instance. */
    public static double[] values(double[][] rows) {
        double[] values = new double[rows.length * ATTRIBUTES];
        for (int i = 0; i < rows.length; i++) {
            System.arraycopy(rows[i], 0, values, i * ATTRIBUTES, ATTRIBUTES);
        }
        return values;
    }

    /** The labels of the rows, flat, instance by instance. */
    public static double[] labels(double[][] rows) {
        double[] labels = new double[rows.length * LABELS];
        for (int i = 0; i < rows.length; i++) {
            System.arraycopy(rows[i], ATTRIBUTES, labels, i * LABELS, LABELS);
        }
        return labels;
    }

    /** Writes dir/name.arff and dir/name.xml and returns the base path. */
    public static String writeMulan(File dir, String name, int instances) throws IOException {
        File base = new File(dir, name);
        try (PrintWriter arff = new PrintWriter(base + ".arff")) {
            arff.println("@relation " + name);
            for (int a = 0; a < ATTRIBUTES; a++) {
                arff.println("@attribute a" + a + " numeric");
            }
            for (int l = 0; l < LABELS; l++) {
                arff.println("@attribute l" + l + " {0,1}");
            }
            arff.println("@data");
            for (double[] row : rows(instances)) {
                StringBuilder line = new StringBuilder();
                for (double value : row) {
                    line.append(line.length() == 0 ? "" : ",").append((int) value);
                }
                arff.println(line);
            }
        }
        try (PrintWriter xml = new PrintWriter(base + ".xml")) {
            xml.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            xml.println("<labels xmlns=\"http://mulan.sourceforge.net/labels\">");
            for (int l = 0; l < LABELS; l++) {
                xml.println("<label name=\"l" + l + "\"></label>");
            }
            xml.println("</labels>");
        }
        return base.getPath();
    }

    /** Runs BelneFen.main and returns what it printed. */
    public static String runMain(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            BelneFen.main(args);
        } finally {
            System.setOut(out);
        }
        System.out.print(buffer);
        return buffer.toString();
    }
}
