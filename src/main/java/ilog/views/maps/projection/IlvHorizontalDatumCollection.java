package ilog.views.maps.projection;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An $IlvHorizontalDatumCollection$ is a set of horizontal datum objects.
 * IlvHorizontalDatumCollection.GetKernelCollection() will return a collection
 * populated with the kernel horizontal datum objects. You can also create
 * your own $IlvHorizontalDatumCollection$ based on XML files
 * containing $IlvHorizontalDatum$ descriptions.
 * @see IlvHorizontalDatum
 */
public class IlvHorizontalDatumCollection implements Serializable {
    /**
     * Contains information about datum objects.
     */
    ArrayList datums = null;
    /**
     * Contains the kernel collection.
     */
    private static IlvHorizontalDatumCollection kernelCollection = null;
    /**
     * The ellipsoid collection used for defining horizontal datums.
     */
    private IlvEllipsoidCollection ellipsoidCollection = null;

    /**
     * Creates an empty horizontal datum collection.
     */
    IlvHorizontalDatumCollection() {
        // The package-private constructor uses the kernel ellipsoids and starts empty; Merge and
        // addDatum fill it.
        ellipsoidCollection = IlvEllipsoidCollection.GetKernelCollection();
        datums = new ArrayList();
    }

    /**
     * Creates a horizontal datum collection and reads the datum descriptions 
     * from the specified file.
     * @param fileName The name of the XML file that contains
     * the datum descriptions.
     * @param collection The collection containing the descriptions of
     * the ellipsoids used in the file.
     * @throws java.io.IOException Thrown when something fails while reading
     * from the file. 
     * @throws ilog.views.maps.projection.IlvCollectionParseException Thrown
     * when something fails parsing the file. 
     */
    public IlvHorizontalDatumCollection(String fileName,
                                        IlvEllipsoidCollection collection)
        throws IOException, IlvCollectionParseException {
        ellipsoidCollection = collection;
        datums = new ArrayList();
        // The stream is closed only when parsing succeeds; an exception leaves it open.
        FileInputStream input = new FileInputStream(fileName);
        parseDatums(new BufferedInputStream(input), null, datums);
        input.close();
    }

    /**
     * Creates a horizontal datum collection and reads the datum
     * descriptions from the specified input stream.
     * @param input The input stream
     * @param collection The collection containing the descriptions of
     * the ellipsoids used in the input stream.
     * @throws java.io.IOException Thrown when something fails while reading
     * from the file. 
     * @throws ilog.views.maps.projection.IlvCollectionParseException Thrown 
     * when something fails parsing the file. 
     */
    public IlvHorizontalDatumCollection(InputStream input,
                                        IlvEllipsoidCollection collection)
        throws IOException, IlvCollectionParseException {
        ellipsoidCollection = collection;
        datums = new ArrayList();
        parseDatums(input, null, datums);
    }
    
    /** 
     * Retrieves an iterator over the list of datums in the collection. 
     * @return The requested list of datums
     */
    public final Iterator getDatums() {
        return new DatumIterator(datums.iterator());

    }
    /**
     * Returns the datum with the specified name from the collection.
     * @param name name of a datum, compared ignoring case.
     * @return the datum, or <code>null</code> if none is found. 
     */
    public final IlvHorizontalDatum getDatum(String name) {
        // Linear scan in insertion order, so with duplicate names the first entry wins, and after
        // Merge entries of the first collection take precedence.
        if (datums != null) {
            for (Iterator it = datums.iterator(); it.hasNext();) {
                DatumInfo ed = (DatumInfo) it.next();
                // A null name never matches, because equalsIgnoreCase returns false for null.
                if (ed.getName().equalsIgnoreCase(name)) {
                    return ed.getDatum();
                }
            }
        }
        return null;
    }
    
    /**
     * Returns the default collection of datums.
     * @return the default datum collection.
     */
    public static IlvHorizontalDatumCollection GetKernelCollection() {
        // Locking on the class object makes the kernel collection load once even under concurrent
        // first calls.
        synchronized (IlvHorizontalDatumCollection.class) {
            try {
                if (kernelCollection == null) {
                    // kernel collection file name
                    String fileName = "datums.xml";
                    // initialize the kernel collection reading the datums
                    InputStream is;// reading from the predefined file
                    is = IlvHorizontalDatumCollection.class
                            .getResourceAsStream(fileName);
                    if (is == null) {
                        // the predefined file has not been found! Inform the
                        // user
                        throw new IOException(
                                IlvHorizontalDatumCollection.class
                                + ".getResourceAsStream(" + fileName
                                + ") returns null");
                    }
                    // create the kernel collection
                    kernelCollection =
                            new IlvHorizontalDatumCollection
                            (is, IlvEllipsoidCollection.GetKernelCollection());
                    is.close();
                }
            } catch (IOException ex) {
                // Read and parse failures become unchecked exceptions, so callers of
                // GetKernelCollection need not handle checked ones.
                throw new RuntimeException("Cannot read kernel datum collection");
            } catch (IlvCollectionParseException ex) {
                throw new RuntimeException("Cannot get a kernel datum collection");
            }
        }
        return kernelCollection;
    }

    /**
     * Merges two collections together. The entries of the second collection
     * are appended after those of the first collection.
     * @param collection1 The first collection
     * @param collection2 The second collection
     * @return the new collection 
     */
    public static IlvHorizontalDatumCollection Merge
        (IlvHorizontalDatumCollection collection1,
         IlvHorizontalDatumCollection collection2) {
        IlvHorizontalDatumCollection c = new IlvHorizontalDatumCollection();
        ArrayList v1 = collection1.datums;
        ArrayList v2 = collection2.datums;
               
        // The copy keeps the entries of the first collection first; shared DatumInfo objects are
        // not copied.
        c.datums = new ArrayList(v1); 
        Iterator it = v2.iterator();
        while (it.hasNext()) {
            c.datums.add(it.next());
        } 
        c.datums.trimToSize();
        return c;
    }
    
    void addDatum(String name, IlvHorizontalDatum datum) {
        datums.add(new DatumInfo(name, datum));
    }
    
    /**
     * With a non-null idToLookFor the matching datum is returned; with a non-null list every
     * parsed datum is appended.
     */
    private IlvHorizontalDatum parseDatums(InputStream input, 
            String idToLookFor, List list) 
        throws IOException, IlvCollectionParseException {
        
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setValidating(true);
        // external entities and external DTDs are not needed to read datum descriptions
        setParserFeature(factory, "http://xml.org/sax/features/external-general-entities", false);
        setParserFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false);
        setParserFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        XMLReader xmlReader = null;
        try {
            SAXParser sp = factory.newSAXParser();
            xmlReader = sp.getXMLReader();
        } catch(Exception e) {
            // If no parser can be built the method returns null quietly and the collection stays
            // empty.
            return null;    
        }
        DatumFinder dh = new DatumFinder(idToLookFor, list);
        xmlReader.setContentHandler(dh);
        xmlReader.setErrorHandler(dh);
        // Every external entity resolves to empty text, so parsing never loads outside resources
        // even where the features above are unsupported.
        xmlReader.setEntityResolver(new org.xml.sax.EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new java.io.StringReader(""));
            }
        });
        try {
            xmlReader.parse(new InputSource(input));
        }
        catch (SAXParseException e) {
            throw new IlvCollectionParseException(formatParseError(e));
        }
        catch (SAXException e) {
            throw new IlvCollectionParseException(e.getMessage());
        }
     
        // A failure recorded by the handler without a thrown SAX error, such as a bad reference or
        // unknown ellipsoid, shows up here.
        if(!dh.ok()) {
           if(dh.getException() instanceof IlvCollectionParseException)
               throw (IlvCollectionParseException)dh.getException();
          
           throw new IOException(dh.getException().getMessage());
        }
    
        return dh.getDatum();
    }
    
    private static void setParserFeature(SAXParserFactory factory, String feature, boolean value) {
        try {
            factory.setFeature(feature, value);
        } catch (Exception e) {
            // the parser does not support this feature
        }
    }

    private String formatParseError(SAXParseException e) {
        String source = e.getSystemId();
        if(source == null)
            source = "null";
        String msg = "URI=" + source + " Line=" + e.getLineNumber() + ": "
                + e.getMessage();
        return msg;
    }
  
    private class DatumFinder extends DefaultHandler {
        IlvHorizontalDatum datum = null;
        String targetName = null;
        boolean failed = false;
        List datums = null;
        Exception exception;
        
        public DatumFinder(String targetName, List list) {
            super();
            this.targetName = targetName;
            failed = false;
            this.datums = list;
        }
        
        public IlvHorizontalDatum getDatum() {
            return datum;
        }
        
        public boolean ok() {
            return !failed;
        }
        
        public Exception getException() {
            return exception;
        }
        
        public void startDocument() {
        }

        public void endDocument() {
        }
        
        public void startElement(String namespaceURI,
                String lName,
                String qName,
                Attributes attrs) throws SAXException {
            if(failed)
                return;
            // Once the target is found and no list is being filled, later elements are skipped.
            if(datum != null) {
                if(datums == null)
                return;
            }
            String eName = qName;
            if(eName.equals("datum-list"))
               return;
                
            DatumInfo vertex = null;
           
            if (eName.equals("datum")) {
                int index = attrs.getIndex("name");
                if (index == -1)
                    throw new SAXException("Name is a required field for datums");
                
                String id = attrs.getValue(index);
                // Names are compared ignoring case, as in getDatum.
                if (targetName != null && id.equalsIgnoreCase(targetName))
                        datum = createDatum(id, attrs);
                if (datums != null) {
                    if (datum != null)
                        vertex = new DatumInfo(id, datum);
                    else {
                        IlvHorizontalDatum geo = createDatum(id,attrs);
                        // A datum that fails to build is left out; the handler's failed flag then
                        // stops further elements.
                        if (geo != null)
                            vertex = new DatumInfo(id, geo);
                    }
                }
            }
            
            if (eName.equals("datum-ref")) {
                int index = attrs.getIndex("id");
                if (index == -1)
                    throw new SAXException("ID is a required field for datums references");
                
                String id = attrs.getValue(index);
                if (targetName != null && id.equalsIgnoreCase(targetName))
                        datum = createDatum(id, attrs);
                if (datums != null) {
                    if (datum != null)
                        vertex = new DatumInfo(id, datum);
                    else {
                        IlvHorizontalDatum geo = createDatum(id, attrs);
                        // Unlike the datum branch, a failed reference is still added, with a null
                        // datum.
                        vertex = new DatumInfo(id, geo);
                    }
                }
            }        
            
            if (vertex != null && datums != null)
                datums.add(vertex);
        }
        
        IlvHorizontalDatum createDatum(String name, Attributes attrs) throws SAXException {
            double dx, dy, dz, ex, ey, ez, ppm;
            dx = dy = dz = ex = ey = ez = ppm = 0.0;
            String ellipsoidName, region;
            ellipsoidName = region = null;
 
            // A ref attribute copies name, region, ellipsoid and offsets from the kernel
            // collection, overriding the given name; the other attributes are ignored then.
            int index = attrs.getIndex("ref");
            if (index >= 0) {
                IlvHorizontalDatum ref = IlvHorizontalDatumCollection
                	.GetKernelCollection().getDatum(attrs.getValue(index));
                if (ref != null) {
                    name = ref.getName();
                    if (ref instanceof IlvHorizontalShiftDatum) {
                        IlvHorizontalShiftDatum shiftRef = (IlvHorizontalShiftDatum) ref;
                        region = shiftRef.getRegionOfUse();
                        ellipsoidName = ref.getEllipsoid().getName();
                        dx = shiftRef.getDX();
                        dy = shiftRef.getDY();
                        dz = shiftRef.getDZ();
                    }
                } else {
                    failed = true;
                    exception = new IlvCollectionParseException("Bad datum reference : " + 
                            attrs.getValue(index));
                    return null;
                }
            } else {
                region = readStringAttribute("region", attrs);
                ellipsoidName = readStringAttribute("ellipsoid", attrs);
                dx = readDoubleAttribute("dx", attrs);
                dy = readDoubleAttribute("dy", attrs);
                dz = readDoubleAttribute("dz", attrs);
                // ex, ey, ez and ppm are parsed but not passed on; only dx, dy and dz reach the
                // datum.
                ex = readDoubleAttribute("ex", attrs);
                ey = readDoubleAttribute("ey", attrs);
                ez = readDoubleAttribute("ez", attrs);
                ppm = readDoubleAttribute("ppm", attrs);
            }
    
            // With no ellipsoid collection every datum uses WGS84, whatever its ellipsoid
            // attribute.
            IlvEllipsoid ellipsoid = (ellipsoidCollection == null) ? 
            		IlvEllipsoid.WGS84 : ellipsoidCollection.getEllipsoid(ellipsoidName);
            if (ellipsoid == null) {
            	failed = true;
                exception = new NoSuchElementException("Undefined ellipsoid : " + ellipsoidName);
                return null;
            }
    
            IlvHorizontalDatum gcdatum = new IlvHorizontalShiftDatum(name, region, ellipsoid, dx, dy, dz);
            return gcdatum;
        }
        
        private String readStringAttribute(String name, Attributes attributes) {
            int index = attributes.getIndex(name);
            if (index > -1)
            {
                return attributes.getValue(index);
            }
            return null;
        }
        
        private double readDoubleAttribute(String name, Attributes attributes) {
            int index = attributes.getIndex(name);
            if (index > -1) {
                // A non-numeric value throws NumberFormatException, which is not caught here; a
                // missing attribute gives 0.
                return Double.parseDouble(attributes.getValue(index));
            } else {
                return 0.0;
            }
        }
        
        /**
         * Ignore warnings.
         */
        public void warning(SAXParseException spe) throws SAXException {
        	// Nothing to do
        }
    
        /**
         * Validation errors are made fatal by throwing, so a file that fails its DTD is rejected.
         */
        public void error(SAXParseException spe) throws SAXException {
            String message = "Error: " + formatParseError(spe);
            failed = true;
            exception = new SAXException(message);
            throw (SAXException)exception;
        }
    
        public void fatalError(SAXParseException spe) throws SAXException {
            String message = "Fatal Error: " + formatParseError(spe);
            failed = true;
            exception = new SAXException(message);
            throw (SAXException)exception;
        }
        
    }

	/**
	 * Yields the datums themselves, hiding the name entries; remove is unsupported so the
	 * collection cannot change through the iterator.
	 */
	static class DatumIterator implements Iterator {

        Iterator iterator;
        
        public DatumIterator(Iterator iterator) {
            this.iterator = iterator;
        }
        public boolean hasNext() {
            return iterator.hasNext();
        }
        public Object next() {
            return ((DatumInfo)iterator.next()).getDatum();
        }
        public void remove() {
            throw new UnsupportedOperationException();
        }

    }

    private static class DatumInfo implements Serializable {
        String name;
        IlvHorizontalDatum datum;
         
        DatumInfo(String name, IlvHorizontalDatum datum) {
            this.name = name;
            this.datum = datum;
        }
         
        String getName() {
            return name;
        }
         
        IlvHorizontalDatum getDatum() {
            return datum;
        }
         
        public boolean equals(Object object) {
            // Equality uses the stored name only, case-sensitive, and a null name here throws;
            // hashCode is not overridden.
            if (object instanceof DatumInfo && ((DatumInfo)object).name.equals(name)) {
                return true;
            } else {
                return false;
            }
        }
	}

}
