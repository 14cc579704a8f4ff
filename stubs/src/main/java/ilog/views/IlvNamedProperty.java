/*
 * Stand-in for the graphics framework's IlvNamedProperty: a named, optionally persistent value
 * attached to a manager, a layer or a graphic. It holds only the members the maps library calls.
 */
package ilog.views;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;

import java.io.IOException;

public abstract class IlvNamedProperty implements IlvPersistentObject {

    private String name;

    public IlvNamedProperty(String name) {
        this.name = name;
    }

    public IlvNamedProperty(IlvNamedProperty source) {
        this.name = source.name;
    }

    public IlvNamedProperty(IlvInputStream stream) throws IlvReadFileException {
        this.name = stream.readString("name");
    }

    public String getName() {
        return name;
    }

    public abstract IlvNamedProperty copy();

    /** Tells whether the property is saved with its holder. */
    public boolean isPersistent() {
        return false;
    }

    public void write(IlvOutputStream stream) throws IOException {
        stream.write("name", name);
    }
}
