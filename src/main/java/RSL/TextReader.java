package RSL;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;

/**
 * Title:     TextReader - line oriented text input
 *        peek - next character without taking it
 *        getln - rest of the current line
 *        getlnInt - an int read from the rest of the current line
 *        mark, reset, skip - as a buffered reader's
 *
 * The reader keeps a look-ahead of one character of its own for peek(), so
 * mark() and reset() of the buffered reader inside are free for the callers.
 **/
public class TextReader {

    /**
     * Wrap a reader for line oriented input.
     * @param reader Reader - the source of the characters
     */
    public TextReader(Reader reader) {
        _in = new BufferedReader(reader);
    }

    /**
     * Return the next character without taking it.
     * @return char - the next character, or '\0' at end of input
     */
    public char peek() {
        if (!_pending) {
            _lookAhead = _readChar();
            _pending = true;
        }
        if (_lookAhead == -1) return '\0';
        return (char) _lookAhead;
    }

    /**
     * Read the rest of the current line. The line end, "\n" or "\r\n", is
     * taken but not returned.
     * @return String - the rest of the line, "" at end of input
     */
    public String getln() {
        StringBuilder line = new StringBuilder();
        int c = _next();
        while (c != -1 && c != '\n') {
            line.append((char) c);
            c = _next();
        }
        int len = line.length();
        if (len > 0 && line.charAt(len - 1) == '\r') line.setLength(len - 1);
        return line.toString();
    }

    /**
     * Read an int from the rest of the current line.
     * @return int - the trimmed rest of the line as an int
     * @throws NumberFormatException if the line does not hold an int
     */
    public int getlnInt() {
        return Integer.parseInt(getln().trim());
    }

    /**
     * Mark the present position, as BufferedReader.mark does.
     * @param readAheadLimit int - characters that may be read before reset fails
     * @throws IOException if the mark cannot be set
     */
    public void mark(int readAheadLimit) throws IOException {
        _in.mark(readAheadLimit);
        _markPending = _pending;
        _markLookAhead = _lookAhead;
    }

    /**
     * Go back to the marked position, as BufferedReader.reset does.
     * @throws IOException if there is no mark or it is no longer valid
     */
    public void reset() throws IOException {
        _in.reset();
        _pending = _markPending;
        _lookAhead = _markLookAhead;
    }

    /**
     * Skip characters, as BufferedReader.skip does. A character already
     * looked at by peek() counts as one of those skipped.
     * @param n long - number of characters to skip
     * @return long - number of characters skipped
     * @throws IOException if the reader fails
     */
    public long skip(long n) throws IOException {
        if (n <= 0) return 0;
        if (_pending) {
            _pending = false;
            if (_lookAhead == -1) return 0;
            return 1 + _in.skip(n - 1);
        }
        return _in.skip(n);
    }

    /**
     * Close the reader.
     */
    public void close() {
        try {
            _in.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Take the next character, the look-ahead first; -1 at end of input. */
    private int _next() {
        if (_pending) {
            _pending = false;
            return _lookAhead;
        }
        return _readChar();
    }

    /** Read one character from the buffered reader; -1 at end of input. */
    private int _readChar() {
        try {
            return _in.read();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private BufferedReader _in;
    // The character read ahead by peek(), or -1 for end of input, when _pending is set.
    private int _lookAhead;
    private boolean _pending = false;
    // The look-ahead as it was when mark() was called.
    private int _markLookAhead;
    private boolean _markPending = false;
}
