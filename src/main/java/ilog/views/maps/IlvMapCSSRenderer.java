package ilog.views.maps;

import ilog.views.IlvGraphic;
import ilog.views.graphic.IlvGraphicSet;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.format.IlvMapDataPathManager;
import ilog.views.maps.geometry.IlvMapArea;
import ilog.views.maps.geometry.IlvMapCurve;
import ilog.views.maps.geometry.IlvMapGeometryCollection;
import ilog.views.maps.geometry.IlvMapImage;
import ilog.views.maps.geometry.IlvMapMultiPoint;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.geometry.IlvMapRaster;
import ilog.views.maps.geometry.IlvMapText;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;
import ilog.views.util.beans.IlvPropertyEditorManager;
import ilog.views.util.css.Util;
import ilog.views.util.css.model.IlvBeansInterpretation;
import ilog.views.util.styling.IlvStylable;
import ilog.views.util.styling.IlvStylingException;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

/**
 * An {@link IlvFeatureRenderer} that creates graphic product based on a set of
 * CSS files. <p>
 * 
 * This renderer directly uses the attributes of the feature that it renders.
 *
 */
public class IlvMapCSSRenderer
extends IlvDefaultFeatureRenderer
    implements IlvStylable
{
    /**
     * Style sheet rules are read from this model; each feature builds a Node against it so the
     * rules can match the feature.
     */
    private CSSmodel cssModel;
    private MapBeanCustomizationListener customizationListener;
    private IlvBeansInterpretation interpretation;
    private String rendererType;
    
    private HashMap rendererCache;
    
    private int styleSheetDebugMask;
    
    // the default renderer
    private IlvFeatureRenderer renderer;
    
    /**
     * Shared with the customization listener, which records the properties the style sheets change
     * on a bean. restoreBean then puts them back, so one feature's styling does not carry over to
     * the next feature drawn by the same renderer.
     */
    private Util.BeanState beanState = new Util.BeanState();   
    private String[] styleSheets;
   
    /**
     * Constructor.
     * 
     * @param renderer The renderer to use for all of the features styled
     *                 by this CSS renderer, or <code>null</code> to let the
     *                 style sheet specify the Java class of the renderer.
     * @param rendererType The type of the CSS renderer.
     * @param styleSheets The list of style sheet files to use to customize the renderer.
     * @throws FileNotFoundException If one of the style sheets could not be found
     * @throws IOException If one of the style sheets could not be read
     * @throws IlvStylingException If one of the style sheets could not be found
     * 
     */
    public IlvMapCSSRenderer(IlvFeatureRenderer renderer,
                             String rendererType,
                             String[] styleSheets) throws FileNotFoundException, IOException, IlvStylingException
    {
        initialize(renderer, rendererType, styleSheets);
    }
    
    /**
     * Constructor for reading from an input stream.
     *
     * @param input The input stream.
     * @throws IlvReadFileException Throws by the <CODE>read</CODE> method of the
     * superclass.
     * @throws FileNotFoundException If one of the style sheets could not be found. 
     * @throws IOException If one of the style sheets could not be read.
     */
    public IlvMapCSSRenderer(IlvInputStream input)
    throws IlvReadFileException, FileNotFoundException, IOException, IlvStylingException
    {
        super(input);
        
        String type = input.readString("type");
        String[] styleSheets = input.readStringArray("styleSheets");
        IlvFeatureRenderer renderer = null;
        try {
           // A missing field leaves renderer null, and the style sheets then choose the renderer
           // class for each feature.
           renderer = (IlvFeatureRenderer)input.readPersistentObject("renderer");
        } catch (IlvFieldNotFoundException ex) {
            // Accepts files which don't have a "renderer" field
        }
        
        initialize(renderer, type, styleSheets);
    }
    
    /** 
     * Saves the data for this object.
     *
     * @param output The output stream.
     * @exception java.io.IOException General exception for input/output errors.
     * @see IlvInputStream
     * @see IlvOutputStream
     */
    public void write(IlvOutputStream output) throws IOException
    {
        // The field names written here must match the ones read by the stream constructor: "type",
        // "styleSheets", and the optional "renderer".
        output.write("type",rendererType);
        output.write("styleSheets", styleSheets);
        if ((renderer != null) && (renderer.isPersistent()))
            output.write("renderer", renderer);
    }
    
    private void initialize(IlvFeatureRenderer renderer,
                            String rendererType,
                            String[] styleSheets) throws FileNotFoundException, IOException, IlvStylingException
    {
        if (styleSheets == null)
            throw new IllegalArgumentException("No style sheet provided");
        
        cssModel = new CSSmodel();
        interpretation = new IlvBeansInterpretation();
        
        this.rendererType = rendererType;
        
        this.renderer = renderer;
        
        customizationListener = new MapBeanCustomizationListener(beanState);
        interpretation.addBeanCustomizationListener(customizationListener);
        
        // The style sheets must be loaded before applyDeclarations, or no rule could match the
        // renderer itself.
        setStyleSheets(styleSheets);
        
        // The node has no feature and the type "IlvMapCSSRenderer", so the rules that apply here
        // are the ones aimed at the renderer object, not at features.
        Node identifier = new Node(this.rendererType, null);
        identifier.setType("IlvMapCSSRenderer");
        
        // Customize the current object
        applyDeclarations(identifier, this);
    }
    
    private void applyDeclarations(Node ident, Object bean) {
        interpretation.createBeanAndApplyDeclarations(cssModel, ident, ident, bean, null);
    }
   
    protected IlvGraphic dispatch(IlvMapFeature feature, IlvCoordinateTransformation transformation) throws IlvCoordinateTransformationException, IlvMapRenderException {
        IlvMapGeometry geometry = feature.getGeometry();
        if (geometry instanceof IlvMapGeometryCollection) {
            IlvMapGeometryCollection collection = (IlvMapGeometryCollection)geometry;
            int size = collection.getSubElementCount();
            if (size == 0) 
                return null;
            // With one sub-element no graphic set is built. The feature's own geometry is put back
            // afterwards because the feature belongs to the caller.
            if (size == 1) {
                // We don't create a separate graphic set in this case but we have
                // to temporarily set the feature's geometry to its only sub-element
                // so that the correct renderer is found
                feature.setGeometry(collection.getSubElement(0));
                IlvGraphic result = makeGraphic(feature, transformation);
                feature.setGeometry(geometry);
                return result;
            }
            IlvGraphicSet set = new IlvGraphicSet();
            // Each sub-element goes back through makeGraphic, so nested collections become nested
            // sets. Sub-elements that give a null graphic are left out of the set.
            for (int i = 0; i < size; i++) {
                feature.setGeometry(collection.getSubElement(i));
                IlvGraphic graphic = makeGraphic(feature, transformation);
                if (graphic != null)
                    set.addObject(graphic, false);
            }
            feature.setGeometry(geometry);
            return set;
        }
        
        IlvFeatureRenderer renderer = null;
        IlvMapRenderException toThrow = null;
        
        // A fixed renderer given to the constructor wins. Otherwise the style sheet's "class"
        // declaration for this feature picks one. Only when both are absent does the geometry type
        // decide.
        Node identifier = new Node(this.rendererType, feature);
        IlvGraphic result = null;
                        
        renderer = this.renderer;
        if (renderer == null) {
            renderer = resolveRenderer(identifier);
        }
        
        if (renderer == null) {
            // These checks are not exclusive. If a geometry is an instance of more than one of
            // these types, the last match wins.
            if (geometry instanceof IlvMapPoint)
                renderer = getPointRenderer();
            if (geometry instanceof IlvMapCurve)
                renderer = getCurveRenderer();
            if (geometry instanceof IlvMapArea)
                renderer = getAreaRenderer();
            if (geometry instanceof IlvMapImage)
                renderer = getImageRenderer();
            if (geometry instanceof IlvMapMultiPoint)
                renderer = getMultiPointRenderer();
            if (geometry instanceof IlvMapRaster)
                renderer = getRasterRenderer();
            if (geometry instanceof IlvMapText)
                renderer = getTextRenderer();
            // A null geometry gives no graphic only on this fallback path. A renderer from the
            // constructor or the style sheet still receives the feature.
            if (geometry == null) {
                return null;
            } else if (renderer == null) {
                throw new IlvMapRenderException("unknown geometry : " + geometry);
            }
        }
        
        // Declarations are applied to the renderer just before drawing and undone just after. This
        // matters because the same renderer instance serves many features.
        applyDeclarations(identifier, renderer);
        // Call the renderer
        result = renderer.makeGraphic(feature, transformation);        
        
        beanState.restoreBean(renderer);
        
        return result;
    }
    
    /**
     * Returns the customized version of this CSS renderer.
     * <p>
     * This is the renderer that is used to style the specified feature and
     * that would be used if
     * {@link #makeGraphic} was called with this feature.
     * @param feature A feature for which to retrieve the renderer.
     * @return The customized renderer, which styles the specified feature.
     * @throws IlvMapRenderException If the customized renderer could not be retrieved.
     */
    public IlvFeatureRenderer getCustomizedRenderer(IlvMapFeature feature) throws IlvMapRenderException
    {
        IlvFeatureRenderer renderer = null;
        IlvMapRenderException toThrow = null;
        
        Node identifier = new Node(this.rendererType, feature);
                        
        renderer = this.renderer;
        if (renderer == null) {
            renderer = resolveRenderer(identifier);
        }
        
        if (renderer == null) {
            IlvMapGeometry geometry = feature.getGeometry();
            if (geometry instanceof IlvMapPoint)
                renderer = getPointRenderer();
            if (geometry instanceof IlvMapCurve)
                renderer = getCurveRenderer();
            if (geometry instanceof IlvMapArea)
                renderer = getAreaRenderer();
            if (geometry instanceof IlvMapImage)
                renderer = getImageRenderer();
            if (geometry instanceof IlvMapMultiPoint)
                renderer = getMultiPointRenderer();
            if (geometry instanceof IlvMapRaster)
                renderer = getRasterRenderer();
            if (geometry instanceof IlvMapText)
                renderer = getTextRenderer();
            if (geometry == null) {
                return null;
            } else if (renderer == null) {
                throw new IlvMapRenderException("unknown geometry : " + geometry);
            }
        }
        
        // Unlike makeGraphic, the declarations are not undone here. The returned renderer keeps
        // this feature's styling until another feature's declarations are applied.
        applyDeclarations(identifier, renderer);
        
        return renderer;
    }

    private IlvFeatureRenderer resolveRenderer(Node identifier) {
        Object renderer = null;
        // The value of the "class" declaration is the cache key. All features whose rules name the
        // same class share one renderer instance.
        Object clazz = this.interpretation.getDeclarations(this.cssModel, identifier, identifier, null).get("class");
        if (clazz != null) {
            if (rendererCache != null) {
                renderer = rendererCache.get(clazz);
            }
            if (renderer == null) {
                try {
                    // A bean that cannot be created leaves renderer null. Nothing is cached in
                    // that case, so creation is tried again for the next feature with that class.
                    renderer = interpretation.createBean(this.cssModel, identifier, identifier, null);
                    if (renderer != null) {
                        if (rendererCache == null) {
                            rendererCache = new HashMap();
                        }
                        rendererCache.put(clazz, renderer);
                    }
                } catch (Exception e) {
                    // report the error and fall back to the default renderers
                    e.printStackTrace();
                }
            }
        }
        
        IlvMapRenderException toThrow = null;
        try {
            if (renderer != null) {
                return (IlvFeatureRenderer)renderer;
            }
        } catch (ClassCastException toCast) {
           // can happen if class does not implement IlvFeatureRenderer
        }
        
        return null;
    }
    
    /**
     * Collections go through the same CSS dispatch as single geometries instead of the superclass
     * handling.
     */
    protected IlvGraphic makeGraphicFromCollection(IlvMapFeature feature, IlvCoordinateTransformation transformation) throws IlvCoordinateTransformationException, IlvMapRenderException 
    {
        return dispatch(feature, transformation);
    }
       
    /**
     * Makes a graphic which implements the <CODE>IlvGraphic</CODE> interface.
     * <p>
     * The graphic returned by the method will be used to display the
     * geometry of the instance of <CODE>IlvMapFeature</CODE>. 
     * The renderer is chosen using
     * the information in the <CODE>feature</CODE>, the appropriate customization 
     * is applied using the style sheets and then the method <CODE>makeGraphic</CODE> of the 
     * renderer is called.
     * </p>
     * @param feature    The feature that is provided to an implementation of the 
     *                   <CODE>IlvMapLayer</CODE> interface 
     *                   by a data source. The features 
     *                   cannot be the same instance. They must be implementations
     *                   of the interface <CODE>IlvMapFeature</CODE>.
     * @param transformation The transformation to use to transform the coordinates
     * of the feature into view coordinates. 
     * @return A graphic which can be displayed. This method can return
     *         <CODE>null</CODE> if the graphic could not be created successfully.
     * @exception IlvCoordinateTransformationException
     *            This exception is thrown if an error occurs in the method
     *            makeGraphic of the internal renderer.
     * @exception IlvMapRenderException
     *            This exception is thrown if the type of geometry is not supported 
     *            or if an error occurs in the internal renderer.
     * @see IlvMapFeature
     */
    public IlvGraphic makeGraphic(IlvMapFeature feature, IlvCoordinateTransformation transformation) throws IlvMapRenderException, IlvCoordinateTransformationException {
        return dispatch(feature, transformation);
    }
    
    public boolean isPersistent()
    {
        return true;
    }
    
    /**
     * Lookup order is: the map data path manager, then the name as a local file path, then a URL.
     * Any exception counts as unresolved and gives null.
     */
    private final static String resolveStyleSheetPath(String sheet) {
        try {
            String resolved = IlvMapDataPathManager.ResolvePath(sheet);
            if (resolved == null) {
                File file = new File(sheet);
                if (file.exists())
                    resolved = sheet;
            }
            if (resolved != null)
                return resolved;
            return IlvMapDataPathManager.ResolveURL(sheet).toString();
        } catch (Exception e) {
            // ignore the errors
            return null;
        }
    }
    
    /**
     * Sets the the list of style sheets for this renderer.
     *  
     * @exception IlvStylingException If one of the style sheet files cannot be found.
     * @see #setStyleSheets(int, String)
     */
    public synchronized void setStyleSheets(String[] styleSheets) throws IlvStylingException {
        // A null array throws NullPointerException here. Every entry is resolved before anything
        // is stored, so one bad name leaves the current sheets in place.
        int length = styleSheets.length;
        String[] files = new String[length];
        for (int i = 0; i < length; i++) {
            files[i] = resolveStyleSheetPath(styleSheets[i]);
            if (files[i] == null)
                throw new IlvStylingException("Bad file or URL name " + styleSheets[i]);
        }
        
        // The names are stored as given, not as resolved; write saves these names.
        this.styleSheets = styleSheets;
        
        interpretation.setStyleSheets(files);
    }
    
    /**
     * Sets the style sheet at the specified index.
     *  
     * @exception IlvStylingException If the style sheet file cannot be found.
     * @see #setStyleSheets(String[])
     */
    public synchronized void setStyleSheets(int index, String styleSheet) throws IlvStylingException {
        String file = resolveStyleSheetPath(styleSheet);
        if (file == null)
            throw new IlvStylingException("Bad file or URL name " + styleSheet);
        
        // The index must be inside the array set earlier. An out-of-range index throws only after
        // the name has been resolved.
        styleSheets[index] = styleSheet;
        interpretation.setStyleSheets(index, file);
    }

    /**
     * Returns the style sheet at the specified index.
     * @see #getStyleSheets()
     */
    public synchronized String getStyleSheets(int index) {
        return styleSheets[index];
    }
    
    /**
     * Returns the list of style sheets used to customize this renderer.
     * @see #setStyleSheets(String[])
     * @see #setStyleSheets(int, String)
     */
    public synchronized String[] getStyleSheets() {
        // The stored array is returned as it is, so writing into it changes the saved names but
        // not the loaded sheets.
        return styleSheets;
    }
    
    public synchronized void setStyleSheetDebugMask(int mask) {
        styleSheetDebugMask = mask;
        interpretation.setStyleSheetDebugMask(mask);
    }
    
    public synchronized int getStyleSheetDebugMask() {
        return styleSheetDebugMask;
    }
    
    public final void setStyleSheet(String name) throws IlvStylingException {
        // Requires a style sheet array with at least one entry.
        setStyleSheets(0, name);
    }
    
    public final String getStyleSheet() {
        return getStyleSheets(0);
    }
    
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        interpretation.addPropertyChangeListener(listener);
    }
    
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        interpretation.removePropertyChangeListener(listener);
    }
    
    // used internally to register the beans editors
    static Class stringArrayClass;
    static Class stringArrayEditorClass;
    static {
        // The static fields are null when the class is first loaded, so both classes are always
        // loaded here. If either is missing, NoClassDefFoundError makes class initialization fail.
        IlvPropertyEditorManager.registerEditor(stringArrayClass == null ?
                                                (stringArrayClass = loadClass("[Ljava.lang.String;")) : stringArrayClass,
                                                stringArrayEditorClass == null ?
                                               (stringArrayEditorClass = loadClass("ilog.views.maps.beans.editor.StringArrayEditor")) : stringArrayEditorClass);

    }
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch(ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
