package RSL;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.OutputStream;

import org.junit.jupiter.api.Test;

/** The program RSL.Util, and the rules of Util.pretty, split and round that the plot's ticks and
 *  labels and the reading of its files rest on. */
class UtilTest {

    @Test
    void mainAsksACountAndARangeAndPrintsThePrettyValues() throws Exception {
        String classes = new File(Util.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Djava.awt.headless=true", "-cp", classes, "RSL.Util").start();
        try (OutputStream in = p.getOutputStream()) {
            in.write("five\n5\n0\n97\n".getBytes());
        }
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor());
        assertEquals(String.join(System.lineSeparator(), "Enter n: Not an integer: \"five\". Try again: ",
            "Enter minimum: ", "Enter maximum: ", "0.0", "20.0", "40.0", "60.0", "80.0", ""), out);
    }

    @Test
    void prettySplitAndRoundKeepTheirRules() {
        // round steps of 1, 2 or 5 times a power of ten, inside the range
        assertArrayEquals(new double[] {0, 20, 40, 60, 80}, Util.pretty(5, 0, 97), 1e-12);
        assertArrayEquals(new double[] {-1, -0.5, 0, 0.5, 1}, Util.pretty(4, -1, 1), 1e-12);
        assertArrayEquals(new double[] {0.2, 0.3, 0.4, 0.5, 0.6, 0.7, 0.8}, Util.pretty(6, 0.2, 0.8), 1e-12);
        assertArrayEquals(new double[] {0}, Util.pretty(5, 0, 0), 1e-12);
        // empty fields are kept; the last of at most maxnum parts keeps the rest
        assertArrayEquals(new String[] {"a", "", "b", ""}, Util.split("a,,b,", ',', 0));
        assertArrayEquals(new String[] {"key", " a: b"}, Util.split("key: a: b", ':', 2));
        assertArrayEquals(new String[] {"", "a", ""}, Util.split(",a,", ',', 0));
        // half up, without padding, and without a point for no decimals
        assertEquals("3.14", Util.round(3.14159, 2));
        assertEquals("2.5", Util.round(2.5, 2));
        assertEquals("3", Util.round(2.5, 0));
        assertEquals("-0.173", Util.round(0.53 - 0.703, 3));
        assertEquals("12345678.9", Util.round(12345678.91, 1)); // never in exponent form
    }
}
