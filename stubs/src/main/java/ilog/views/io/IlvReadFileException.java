/*
 * Stand-in for the graphics framework's IlvReadFileException: a stream that cannot be read
 * (bad format, wrong value kind, class that cannot be rebuilt). It holds only the members the
 * maps library calls.
 */
package ilog.views.io;

public class IlvReadFileException extends Exception {

    public IlvReadFileException(String message) {
        super(message);
    }
}
