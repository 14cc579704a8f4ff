package ilog.views.maps.label;

import ilog.views.IlvManager;
import ilog.views.IlvNamedProperty;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;

import java.io.IOException;

/**
 * This  property serves as an accessor to an  {@link IlvMapLabeler}
 * object.
 * <br />
 * It enables to register/retrieve the IlvMapLabeler object
 * associated with a manager. A fast way to create it is to call
 * {@link #GetMapLabeler(IlvManager)} that will create one if none have been
 * registered before.
 * @see IlvMapLabeler
 * @see IlvMapDefaultLabeler
 */
public class IlvMapLabelerProperty
    extends IlvNamedProperty
{
    private static final long serialVersionUID = -8023146765249482301L;

    private static final String labelerKey = "labeler";

    /**
     * Key under which the property is stored on a manager; GetMapLabeler looks it up by this name.
     */
    public static final String NAME = "__IlvMapLabelerProperty";

    IlvMapLabeler mapLabeler;

    /**
     * Returns a copy of the property.
     * @see IlvNamedProperty#copy()
     */
    public IlvNamedProperty copy() {
        return new IlvMapLabelerProperty(this);
    }

    /**
     * Constructs a property with a given map labeler.
     */
    public IlvMapLabelerProperty(IlvMapLabeler labeler) {
        super(NAME);
        mapLabeler = labeler;
    }

    /**
     * Copy constructor.
     * @param src The source object.
     */
    public IlvMapLabelerProperty(IlvMapLabelerProperty src) {
        super(src);
        // The labeler is shared with the source, not duplicated.
        mapLabeler = src.mapLabeler;
    }

    /**
     * Constructor for fileio.
     * @param stream The istream.
     */
    public IlvMapLabelerProperty(IlvInputStream stream)
        throws IlvReadFileException {
        super(stream);
        try{
            // A stream without the labeler field leaves mapLabeler null.
            mapLabeler = (IlvMapLabeler)stream.readPersistentObject(labelerKey);
        }catch (IlvFieldNotFoundException ex) {
        }
    }

    /**
     * @see ilog.views.IlvNamedProperty#write(ilog.views.io.IlvOutputStream)
     */
    public void write(IlvOutputStream stream)
            throws IOException{
        super.write(stream);
        // A null labeler is not written, so reading it back leaves the labeler null as well.
        if(mapLabeler != null){
            stream.write(labelerKey, mapLabeler);
        }
    }

    /**
     * @return The map labeler.
     */
    public IlvMapLabeler getMapLabeler() {
        return mapLabeler;
    }

    /**
     * Returns true in order to store this property when the IlvManager is written to file.
     * @see ilog.views.IlvNamedProperty#isPersistent()
     */
    public boolean isPersistent() {
        return true;
    }

    /**
     * Use this method to have a labeler property registered with this manager.
     * If none was found, one will be created.
     * @param manager The manager.
     * @return The labeler (created) or null if the manager was null.
     */
    public static IlvMapLabeler GetMapLabeler(IlvManager manager){
        if(manager == null){
            return null;
        }
        IlvMapLabelerProperty labelerProp =
            (IlvMapLabelerProperty)manager.getNamedProperty(NAME);
        // Creates and registers a default labeler on first access, so later calls on the same
        // manager return the same labeler.
        if(labelerProp == null){
            IlvMapDefaultLabeler labeler = new IlvMapDefaultLabeler();
            labelerProp = new IlvMapLabelerProperty(labeler);
            manager.setNamedProperty(labelerProp);
        }
        // Can still return null if a registered property holds no labeler, for instance after
        // reading a file lacking that field.
        return labelerProp.getMapLabeler();
    }
}
