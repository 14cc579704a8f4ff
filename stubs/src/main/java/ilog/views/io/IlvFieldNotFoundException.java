/*
 * Stand-in for the graphics framework's IlvFieldNotFoundException: the field asked for is not
 * among the fields of the object being read. It holds only the members the maps library calls.
 */
package ilog.views.io;

public class IlvFieldNotFoundException extends IlvReadFileException {

    public IlvFieldNotFoundException(String message) {
        super(message);
    }
}
