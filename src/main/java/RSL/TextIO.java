package RSL;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;

/**
 * Title:     TextIO - console input and output
 *        put - write a value
 *        putln - write a value and end the line
 *        getlnInt - read an int typed on a line
 *        getlnDouble - read a double typed on a line
 **/
public class TextIO {

    /**
     * Write a value to standard output and flush it.
     * @param value Object - written as String.valueOf(value)
     */
    public static void put(Object value) {
        System.out.print(value);
        System.out.flush();
    }

    /**
     * Write a value and a line end to standard output and flush it.
     * @param value Object - written as String.valueOf(value)
     */
    public static void putln(Object value) {
        System.out.println(value);
        System.out.flush();
    }

    /**
     * Read a line from standard input as an int. A line that is not an int
     * is answered with a message and another line is read.
     * @return int
     */
    public static int getlnInt() {
        while (true) {
            String line = _getln().trim();
            try {
                return Integer.parseInt(line);
            } catch (NumberFormatException e) {
                put("Not an integer: \"" + line + "\". Try again: ");
            }
        }
    }

    /**
     * Read a line from standard input as a double. A line that is not a
     * number is answered with a message and another line is read.
     * @return double
     */
    public static double getlnDouble() {
        while (true) {
            String line = _getln().trim();
            try {
                return Double.parseDouble(line);
            } catch (NumberFormatException e) {
                put("Not a number: \"" + line + "\". Try again: ");
            }
        }
    }

    /** Read one line from standard input; an exception at end of input. */
    private static String _getln() {
        try {
            String line = _in.readLine();
            if (line == null) throw new IllegalStateException("End of input");
            return line;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static BufferedReader _in = new BufferedReader(new InputStreamReader(System.in));
}
