package ptolemy.plot;

///////////////////////////////////////////////////////////////////
//// ParseError
/**
Error thrown if there is an illegal string in some input place.
*/
class ParseError extends Exception {
    /**
     * A checked exception carrying only a message, so callers must catch or declare it.
     */
    public ParseError(String message) {
            super(message);
    }
}
