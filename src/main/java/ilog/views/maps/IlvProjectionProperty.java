package ilog.views.maps;

import ilog.views.IlvManager;
import ilog.views.IlvNamedProperty;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.projection.IlvBadProjectionParameter;
import ilog.views.maps.projection.IlvProjection;

import java.io.IOException;

/**
 * This class represents a JViews property that defines the projection used by
 * the <code>manager</code>.
 * 
 */
public class IlvProjectionProperty extends IlvNamedProperty {

    /**
     * Define an immutable name for the property.
     */
    public static final String NAME = "__IlvProjectionProperty"; //$NON-NLS-1$
    private String projectionDescriptor;
    private IlvProjection projection;

    /**
     * Create a new property with a projection descriptor
     * 
     * @param projDesc
     *            A projection descriptor string
     */
    public IlvProjectionProperty(String projDesc) {
        super(NAME);
        this.projectionDescriptor = projDesc;
        // An invalid descriptor leaves the projection null and does not throw.
        resolveProjection();
    }

    /**
     * Create a new projection property thanks to a IlvProjection
     * 
     * @param proj
     *            The IlvProjection
     */
    public IlvProjectionProperty(IlvProjection proj) {
        super(NAME);
        // The descriptor comes from toString, so the copy constructor resolves its projection
        // again from that string.
        this.projectionDescriptor = proj.toString();
        this.projection = proj;
    }

    public IlvProjectionProperty(IlvProjectionProperty prop) {
        super(prop);
        this.projectionDescriptor = prop.getProjectionDescriptor();
        // The copy gets a newly resolved projection and does not share the source's instance.
        resolveProjection();
    }

    public IlvProjectionProperty(IlvInputStream input) throws IlvReadFileException {
        super(input);
        try {
            // The persistent projection object is read first; the "descr" string is read only when
            // that field is missing.
            this.projection =
                (IlvProjection) input.readPersistentObject("projection"); //$NON-NLS-1$
            this.projectionDescriptor =
                this.projection != null ? this.projection.toString() : null;

        } catch (IlvFieldNotFoundException e) {
            this.projectionDescriptor = input.readString("descr"); //$NON-NLS-1$
            resolveProjection();
        }
    }

    public void write(IlvOutputStream output) throws IOException {
        super.write(output);
        // Only the projection object is written, never the descriptor, so a property that holds a
        // null projection writes null here.
        output.write("projection", this.projection); //$NON-NLS-1$
    }

    public IlvNamedProperty copy() {
        return new IlvProjectionProperty(this);
    }

    public boolean isPersistent() {
        return true;
    }

    /**
     * Returns the descriptor of the projection.
     * 
     */
    public String getProjectionDescriptor() {
        return projectionDescriptor;
    }

    /**
     * Returns the projection.
     * 
     */
    public IlvProjection getProjection() {
        return this.projection;
    }

    private void resolveProjection() {
        try {
            this.projection =
                IlvProjection.GetProjection(this.projectionDescriptor);
        } catch (IlvBadProjectionParameter e) {
            this.projection = null;
        }
    }

    /**
     * Returns the IlvProjection specified as the property of
     * <code>man</code>.
     * 
     * @param man
     *            The manager
     * 
     * @return The IlvProjection specified as the property of
     *         <code>man</code> or null if there is none.
     */
    public static IlvProjection GetProjection(IlvManager man) {
        // The cast assumes any property stored under NAME is an IlvProjectionProperty.
        IlvProjectionProperty prop =
            (IlvProjectionProperty) man.getNamedProperty(IlvProjectionProperty.NAME);
        if (prop == null) return null;
        // This can also be null when the property is present but its descriptor failed to resolve.
        return prop.getProjection();
    }
}
