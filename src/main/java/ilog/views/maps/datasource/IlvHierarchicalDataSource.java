/*
 * Distributes map features into a tree of map layers with one level per criterion filter, in list
 * order, starting below the insertion layer. For each feature getKey builds the list of filter
 * values up to the first null; because lists compare by content, that list keys caches of layers,
 * renderers and styles, so features with equal values share one layer, renderer and style.
 * getMapLayer walks the filters downward, reusing a child layer of the same name or creating one,
 * with composite styles on inner levels and a geometry-based style on the last level. Features
 * whose filter value is null go to the parent layer or are dropped, according to acceptNullValues.
 * Persistence stores the file name, the null flag and the filters under indexed keys.
 */
package ilog.views.maps.datasource;

import ilog.views.IlvManagerLayer;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvAttributeProperty;
import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.IlvMapReusableFeatureIterator;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.attribute.IlvBooleanAttribute;
import ilog.views.maps.attribute.IlvDoubleAttribute;
import ilog.views.maps.attribute.IlvIntegerAttribute;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.beans.IlvExceptionMessage;
import ilog.views.maps.beans.IlvFeatureSelectorPanel;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.format.IlvMapDataPathManager;
import ilog.views.maps.graphic.style.IlvMapCompositeStyle;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.maps.raster.IlvMapRasterGeometry;
import ilog.views.maps.raster.datasource.IlvRasterStyle;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DataSource to be used to split the data contained in the file represented by an IlvHierarchicalDataSource to
 * different IlvMapLayers:
 * The criteria to partition a file are specified by CriterionFilter objects. These criteria must be sorted so that the top-level
 * criterion is in first position and all sub levels are added after.
 * <p>
 * If the insertionLayer of the IlvHierarchicalDataSource contains sub layers (some objects  are already defined),
 * they will be used. Only IlvMapLayers having the same name are reused. The same algorithm is used for the sub levels.
  */
public class IlvHierarchicalDataSource
    extends IlvMapDataSource
{
    final static boolean debugEnabled = false;
    private static final String CRITERION_KEY="criterion";
    private static final String FILENAME_KEY="filename";
    private static final String ACCEPT_NULL_KEY="acceptnull";
    /**
     * Source of the features returned by getFeatureIterator.
     */
    protected IlvMapReusableFeatureIterator featureIterator;
    protected String filename;
    /**
     * Maps a key list to its layer; every prefix is stored too, e.g. [FR] for a country layer and
     * [FR, Paris] for its region child.
     */
    private HashMap layersByKey = new HashMap();
    private HashMap renderersByKey = new HashMap();
    private HashMap stylesByKey = new HashMap();
    /**
     * Id-to-name map filled by readInfo.
     */
    protected HashMap nameMap = new HashMap();
    /**
     * Index 0 is the top level; each following filter is one level deeper.
     */
    ArrayList criterionFilters = new ArrayList();
    private boolean acceptNullValues = true;
	
    public IlvMapReusableFeatureIterator getFeatureIterator() {
        return featureIterator;
    }

    /**
     * The file name is optional and is replaced by its resolved path when one exists. Filters are
     * read under criterion_0, criterion_1 and so on until the first missing key ends the list.
     */
    public IlvHierarchicalDataSource(IlvInputStream dis)
        throws IlvReadFileException
    {
        super(dis);
        try {
            filename = dis.readString(FILENAME_KEY);
        } catch (IlvFieldNotFoundException e) {}

        String path = IlvMapDataPathManager.ResolvePath(filename);
        if (path != null)
            filename = path;

        // The layer cache is not persisted; layers are found or rebuilt when features are mapped
        // again.
        layersByKey = new HashMap();
        acceptNullValues = dis.readBoolean(ACCEPT_NULL_KEY);
        try {
            int i = 0;
            while (true) {
                CriterionFilter filter = (CriterionFilter)dis.readPersistentObject(CRITERION_KEY+"_"+i);
                addCriterionFilter(filter);
                i++;
            }
        } catch(IlvFieldNotFoundException e){}
    }

    /**
     * Filters are written with the index suffix the reading constructor expects, e.g. the third
     * filter under "criterion_2".
     */
    public void write(IlvOutputStream dos)
        throws IOException
    {
        super.write(dos);
        if (filename != null)
            dos.write(FILENAME_KEY, filename);
        dos.write(ACCEPT_NULL_KEY, acceptNullValues);
        for (int i=0; i<criterionFilters.size(); i++) {
            CriterionFilter filter = (CriterionFilter)criterionFilters.get(i);
            dos.write(CRITERION_KEY+"_"+i, filter);
        }
    }

    /**
     * @param filename the path of the file to read.
     * The name can be a resource name, an absolute pathname or a
     * remote URL.
     */
    public IlvHierarchicalDataSource(String filename) throws MalformedURLException {
        // A resolved path that is not a URL is turned into a file URL string; a name that does not
        // resolve is kept unchanged.
        String path = IlvMapDataPathManager.ResolvePath(filename);
        if (path != null) {
            try {
                // checks whether the path already is a URL
                new URL(path);
            } catch (MalformedURLException e) {
                File f = new File(path);
                URL url = f.toURL();
                path = url.toString();
            }
            this.filename = path;
        } else {
            this.filename = filename;
        }
    }

    /**
     * Null filters are ignored, which keeps the persisted criterion indexes contiguous.
     */
    public void addCriterionFilter(CriterionFilter filter) {
        if (filter != null)
            criterionFilters.add(filter);
    }
    
    public Iterator getCriterionFilters() {
        return criterionFilters.iterator();
    }
    
    public void removeCriterionFilter(CriterionFilter filter) {
        criterionFilters.remove(filter);
    }

    public void removeAllCriterionFilters() {
        criterionFilters.clear();
    }

    /**
     * Reads information about the features of the file in order to fill in the
     * nameMap variable.
     * @param filename the resource name of the file.
     */
    public void readInfo(String filename) {
        // Cleared first, so entries from an earlier read do not remain. Each Group element's id
        // maps to its name, and each child element's id maps to its name with "!" and the style
        // appended when present, e.g. name "Roads" and style "s1" give "Roads!s1". Any failure is
        // reported through an exception message, leaving the map partly filled.
        nameMap.clear();
        InputStream is = getClass().getClassLoader()
            .getResourceAsStream(filename);
        DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
        dbf.setValidating(false);
        try {
            // external entities are not resolved
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder db=dbf.newDocumentBuilder();
            Document doc=db.parse(is);
            NodeList list = doc.getElementsByTagName("Group");
            for (int i=0; i< list.getLength(); i++) {
                Node n = list.item(i);
                NamedNodeMap attributes = n.getAttributes();
                if (attributes != null) {
                    Node nameItem = attributes.getNamedItem("name");
                    Node idItem = attributes.getNamedItem("id");
                    if (idItem != null && nameItem != null)
                        nameMap.put(idItem.getNodeValue(), nameItem.getNodeValue());
                }
                NodeList childList = n.getChildNodes();
                for(int j=0; j<childList.getLength(); j++) {
                    n = childList.item(j);
                    attributes = n.getAttributes();
                    // Text and comment nodes have null attributes, so only child elements are
                    // read.
                    if (attributes != null) {
                        Node nameItem = attributes.getNamedItem("name");
                        Node idItem = attributes.getNamedItem("id");
                        Node styleItem = attributes.getNamedItem("style");
                        String name = nameItem.getNodeValue();
                        if (styleItem != null)
                            name = name + "!" + styleItem.getNodeValue();
                        nameMap.put(idItem.getNodeValue(), name);
                    }
                }
            }
            is.close();
        }catch(Exception e) {
                 new IlvExceptionMessage(e,IlvMapUtil.getString(IlvFeatureSelectorPanel.class, "IlvFeatureSelectorPanel.CannotReadFeatures"));
        }
    }

    protected IlvFeatureRenderer createFeatureRenderer() 
        throws Exception {
        return IlvDataSourceStylingFactory.getFactory()
            .createDefaultRenderer(false,
                                   isUsingGeodeticComputation());
    }
    
    /**
     * One renderer is created lazily per distinct key and reused for every feature with an equal
     * key.
     */
    public IlvFeatureRenderer getFeatureRenderer(IlvMapFeature feature)
        throws Exception
    {
        Object key = getKey(feature);
        IlvFeatureRenderer renderer = (IlvFeatureRenderer)renderersByKey.get(key);
        if (renderer != null)
            return renderer;
        renderer = createFeatureRenderer();
        renderersByKey.put(key, renderer);
        return renderer;
    }
    
    public IlvFeatureRenderer getFeatureRenderer() 
        throws Exception {
        // Created once and then shared by every call.
        if(renderer==null)
            renderer = createFeatureRenderer();       
        return renderer;
    }
	
    /**
     * Stops at the first null value: with filters country and region, a feature with country FR
     * and no region gives [FR], and a null country gives [] for all such features.
     */
    protected final Object getKey(IlvMapFeature feature) {
        ArrayList filterValues = new ArrayList();
        for (int i=0; i<criterionFilters.size(); i++) {
            CriterionFilter cf = (CriterionFilter)criterionFilters.get(i);
            Object value = cf.getValue(feature);
            if (value == null)
            	break;
            filterValues.add(value);            
        }
        return filterValues;		
    }
    
    /**
     * Styles are cached per key. The geometry falls back to the feature id, and null is returned
     * when both are null, with nothing cached.
     */
    protected IlvMapStyle getStyle(IlvMapFeature feature)
        throws Exception
    {
        Object key = getKey(feature);
		
        Object ret = stylesByKey.get(key);
        if (ret != null)
            return (IlvMapStyle)ret;
		
        Object geometry = feature.getGeometry();
        if (geometry == null)
            geometry = feature.getId();
        if (geometry == null)
            return null;
		
        // The style is described by the last filter's value as a string when it is non-null,
        // otherwise by the key list itself.
        Object criterionDesc = key;
        if (criterionFilters != null && criterionFilters.size()>0) {
            CriterionFilter lastFilter = (CriterionFilter)criterionFilters.get(criterionFilters.size()-1);
            Object o = lastFilter.getValue(feature);
            if (o != null)
                criterionDesc = o.toString();
        }
		
        IlvMapStyle style = IlvDataSourceStylingFactory.getFactory()
            .createDefaultFeatureStyle(geometry.getClass(), criterionDesc, false);
        // A raster style takes its color model from the raster geometry's loader.
        if(geometry instanceof IlvMapRasterGeometry && style instanceof IlvRasterStyle){
            IlvMapRasterGeometry raterGeometry = (IlvMapRasterGeometry)geometry;
            ((IlvRasterStyle)style).setColorModel(raterGeometry.loader.getRasterProperties().getColorModel().getColorModel());
        }
	    
        // Only non-null styles are cached; a null style raises an exception naming the geometry.
        if (style != null) {
            stylesByKey.put(key, style);
            // Attribute info is attached only when attaching is enabled and the style has none
            // yet.
            if(isAttachingAttributes() && style.getAttributeInfo()==null)
                style.setAttributeInfo(feature.getAttributeInfo());
            return style;
        } else throw new Exception("unknown geometry "+geometry);
    }
	
    /**
     * If set to <code>false</code>, then features returned by the CriterionFilter that have null return value will not be inserted.
     * By default the features will be inserted at the level of the parent layer.
     */
    public void setAcceptNullValues(boolean acceptNullValues) {
        this.acceptNullValues = acceptNullValues;
    }
    
    /**
     * If returns <code>false</code>, then features returned by the CriterionFilter that have null return value will not be inserted.
     * By default the features will be inserted at the level of the parent layer.
     */
    public boolean isAcceptNullValues() {
        return acceptNullValues;
    }
    
    protected IlvMapLayer getMapLayer(IlvMapFeature feature) {
        IlvMapLayer parentLayer = null;
        IlvMapLayer ml = null;
        // without criteria, features go to the insertion layer
        if (criterionFilters.size() == 0) {
            if (acceptNullValues)
                ml = getInsertionLayer();
            return ml;
        }
        
        Object key = getKey(feature);
        ml = (IlvMapLayer)layersByKey.get(key);
        // A cached layer is returned when nulls are accepted or the key has full depth; with nulls
        // refused, a shorter key falls through and the loop below returns null at the first null
        // value.
        if (ml!=null && (acceptNullValues || ((ArrayList)key).size() == criterionFilters.size())) //layer already exist
            return ml;
	    
        ml = null;
        // The insertion layer is the root of the walk and gets a composite style if it has none.
        parentLayer=getInsertionLayer();
        if(parentLayer!=null){
            if(parentLayer.getStyle()==null)
                parentLayer.setStyle(new IlvMapCompositeStyle());
        }
        ArrayList keys = new ArrayList();
        for (int i=0;i<criterionFilters.size();i++){
            CriterionFilter filter = (CriterionFilter)criterionFilters.get(i);
            // Only the deepest level receives a feature style; inner levels group sub-layers.
            boolean last = (i == criterionFilters.size()-1);
            Object value = filter.getValue(feature);
            if (value == null) {
                if (acceptNullValues)
                    return parentLayer;
                else
                    return null;
            }
            keys.add(value);
            // keys grows by one value per level, so each lookup uses the prefix up to this level.
            ml = (IlvMapLayer)layersByKey.get(keys);
            if (ml == null) {
                String name = value.toString();
                // An existing child of the parent with the same name is reused before a new layer
                // is created.
                IlvMapLayer[] children = IlvMapLayerTreeProperty.GetMapLayerTreeModel(getManager()).getChildren(parentLayer);
                for (int j=0; j<children.length;j++) {
                    IlvMapLayer ml2 = children[j];
                    if (name.equals(ml2.getName())) {
                        ml = ml2;
                        break;
                    }
                }
                if (ml == null) {
                    ml = new IlvMapLayer();
                    IlvMapStyle style=null;
                    if (last) {
                        try {
                            // If style creation fails, the trace is printed and the layer is
                            // created without a style.
                            style = getStyle(feature);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (style!=null) {
                            ml.setStyle(style); 
                            IlvAttributeInfoProperty aip=feature.getAttributeInfo();
                            if(aip!=null){
                                // The style receives a copy of the attribute info rather than the
                                // feature's own object.
                                style.setAttributeInfo((IlvAttributeInfoProperty)aip.copy());
                            }
                        }
                    }
                    else
                        ml.setStyle(new IlvMapCompositeStyle());
                    ml.setName(name);
                    ml.setManager(getManager());
                    addLayer(parentLayer, ml);
                }
				
                // A layer found by name may have no manager layer yet, so one is inserted.
                if (ml.getManagerLayer() == null)
                    ml.insert(new IlvManagerLayer());
                // Cloned because keys keeps growing in the next iterations and would otherwise
                // change this stored key.
                layersByKey.put(keys.clone(), ml);
            }
            // The next filter searches among this layer's children.
            parentLayer = ml;
        }
        return ml;
    }
    
    protected void addLayer(IlvMapLayer parent, IlvMapLayer child) {
        IlvMapLayerTreeProperty.GetMapLayerTreeModel(getManager())
            .addChild(parent, child);
    }
    
    /**
     * Returns the text after the last dot, e.g. "a.b.C" gives "C"; a name without a dot is
     * returned whole, since lastIndexOf gives -1.
     */
    static String getSimpleClassName(Object o) {
        String name=o.getClass().getName();
        return name.substring(name.lastIndexOf(".")+1);
    }
    
    public void start() throws Exception
    {
        super.start();
    }

    /**
     * Criterion filter using the value of a single attribute of the features.
     */
    public static class SingleAttributeFilter extends CriterionFilter {
        private String attributeName;
        private String attributeDescription;
        private static final String NAME_FIELD_KEY="nameField";
        private static final String DESCRIPTION_FIELD_KEY="descriptionField";

        public SingleAttributeFilter(String attributeName, String attributeDescription) {
            this.attributeName = attributeName;
            this.attributeDescription = attributeDescription;
        }

        public SingleAttributeFilter(IlvInputStream dis)
            throws IlvReadFileException
        {
            attributeName = dis.readString(NAME_FIELD_KEY);
            attributeDescription = dis.readString(DESCRIPTION_FIELD_KEY);
        }

        /**
         * Returns null when the feature has no attributes, no attribute name is set, the attribute
         * type is not handled, or reading throws IllegalArgumentException.
         */
        public Object getValue(IlvMapFeature feature) {
            IlvAttributeProperty attributes = feature.getAttributes();
            if (attributes == null)
                return null;
            if (attributeName == null)
                return null;
            Object value = null;
            try {
                IlvFeatureAttribute attribute = (IlvFeatureAttribute)attributes.getValue(attributeName);
                // String, integer, double and boolean attributes are converted to the matching
                // Java values used in layer keys.
                if (attribute instanceof IlvStringAttribute)
                    value = IlvStringAttribute.StringValue(attributes, attributeName);
                else if (attribute instanceof IlvIntegerAttribute)
                    value = new Integer(IlvIntegerAttribute.IntValue(attributes, attributeName));
                else if (attribute instanceof IlvIntegerAttribute)
                    value = new Integer(IlvIntegerAttribute.IntValue(attributes, attributeName));
                else if (attribute instanceof IlvDoubleAttribute)
                    value = new Double(IlvDoubleAttribute.DoubleValue(attributes, attributeName));
                else if (attribute instanceof IlvBooleanAttribute)
                    value = IlvBooleanAttribute.BooleanValue(attributes, attributeName);
            } catch (IllegalArgumentException e) {}
            return value;
        }

        public String getCriterionDescription() {
            return attributeDescription;
        }

        public String getAttributeName() {
            return attributeName;
        }

        /**
         * Writes the same two keys the reading constructor expects.
         */
        public void write(IlvOutputStream dos)
            throws IOException
        {
            dos.write(NAME_FIELD_KEY, attributeName);
            dos.write(DESCRIPTION_FIELD_KEY, attributeDescription);
        }

        public void setAttributeName(String attributeName) {
            this.attributeName = attributeName;
        }

        public String getAttributeDescription() {
            return attributeDescription;
        }

        public void setAttributeDescription(String attributeDescription) {
            this.attributeDescription = attributeDescription;
        }
    }

    /**
     * Computes, for a feature, the value used to select its layer.
     */
    public static abstract class CriterionFilter implements IlvPersistentObject {
        /**
         * A null value means the feature has no value at this level; getKey stops there and
         * getMapLayer applies acceptNullValues.
         */
        public abstract Object getValue(IlvMapFeature feature);

        public abstract String getCriterionDescription();
    }

}
