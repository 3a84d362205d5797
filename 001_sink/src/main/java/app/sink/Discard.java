package app.sink;

public class Discard {

    /**
     * Null is accepted too, since the argument is never read.
     */
    public static void discard(Object x) {

        // Accepts any value and does nothing.
    }
}
