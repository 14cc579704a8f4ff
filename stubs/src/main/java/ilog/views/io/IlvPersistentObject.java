/*
 * Stand-in for the graphics framework's IlvPersistentObject: an object that an IlvOutputStream
 * can save. It holds only the members the maps library calls.
 * A persistent class also has a public or protected constructor taking an IlvInputStream, which
 * IlvInputStream calls to rebuild it.
 */
package ilog.views.io;

import java.io.IOException;

public interface IlvPersistentObject {

    /** Writes the fields of this object to the stream. */
    void write(IlvOutputStream stream) throws IOException;
}
