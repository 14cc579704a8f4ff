package ilog.views.maps.graphic;

import ilog.views.IlvRect;
import ilog.views.IlvTransformer;

import java.awt.geom.AffineTransform;

/**
 * For internal use.
 * An affine transform that is combined with the <code>IlvTransformer</code>
 * of a view: the transformers given to {@link #concatenate(IlvTransformer)}
 * and the translations of {@link #translate} are applied after this
 * transform, so they are expressed in the coordinates of its result (view
 * coordinates), while <code>concatenate(AffineTransform)</code> applies its
 * argument first, as in <code>AffineTransform</code>.
 */
class _IlvAffineTransform extends AffineTransform {

    /**
     * Creates an identity transform.
     */
    _IlvAffineTransform() {
    }

    /**
     * Creates a copy of a transform.
     */
    _IlvAffineTransform(AffineTransform tx) {
        super(tx);
    }

    /**
     * Creates a transform with the values of a transformer.
     */
    _IlvAffineTransform(IlvTransformer t) {
        set(t);
    }

    /**
     * Creates the transform
     * <code>x' = m00 x + m01 y + m02, y' = m10 x + m11 y + m12</code>.
     */
    _IlvAffineTransform(double m00, double m10, double m01, double m11,
                        double m02, double m12) {
        super(m00, m10, m01, m11, m02, m12);
    }

    /**
     * Sets this transform to the values of a transformer; a <code>null</code>
     * transformer sets the identity.
     */
    void set(IlvTransformer t) {
        if (t == null)
            setToIdentity();
        else
            setTransform(t.getx11(), t.getx21(), t.getx12(), t.getx22(),
                         t.getx0(), t.gety0());
    }

    /**
     * Applies the transformer <code>t</code> after this transform.
     */
    void concatenate(IlvTransformer t) {
        if (t != null)
            preConcatenate(new _IlvAffineTransform(t));
    }

    /**
     * Applies a translation after this transform: the offset is expressed in
     * the coordinates of the result of this transform.
     */
    public void translate(double tx, double ty) {
        // Unlike AffineTransform.translate, the offset is applied after: if this transform scales
        // by 2, translate(10, 0) moves results by 10, not 20.
        preConcatenate(AffineTransform.getTranslateInstance(tx, ty));
    }

    /**
     * Returns a transformer with the values of this transform.
     */
    IlvTransformer toTransformer() {
        return new IlvTransformer(getScaleX(), getShearX(), getShearY(),
                                  getScaleY(), getTranslateX(), getTranslateY());
    }

    /**
     * Sets <code>result</code> to the scale and translation that map the
     * rectangle <code>from</code> onto the rectangle <code>to</code>. An empty
     * dimension of <code>from</code> is not scaled.
     */
    static void createFit(IlvRect from, IlvRect to, _IlvAffineTransform result) {
        // Mapping (0, 0, 100, 50) onto (10, 20, 200, 200) gives sx = 2, sy = 4 and offset (10,
        // 20), so the far corner (100, 50) goes to (210, 220).
        double sx = (from.width == 0) ? 1 : (double) to.width / from.width;
        double sy = (from.height == 0) ? 1 : (double) to.height / from.height;
        result.setTransform(sx, 0, 0, sy,
                            to.x - sx * from.x, to.y - sy * from.y);
    }
}
