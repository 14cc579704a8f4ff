/*
 * Holds named ellipsoids read from an XML document and finds them by name, case-insensitively. The
 * constructors pass a stream to parseEllipsoids, which runs a SAX parse with an EllipsoidFinder
 * handler. The handler turns each named ellipsoid or ellipsoid-ref element into an IlvEllipsoid
 * and appends it, paired with its name, to the ellipsoids list. A ref attribute is resolved
 * against the kernel collection, which GetKernelCollection loads once from the ellipsoids.xml
 * class resource and caches in a static field. Merge builds a new collection from the entries of
 * two others.
 */
package ilog.views.maps.projection;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * IlvEllipsoidCollection is a collection container for IlvEllipsoids.
 * <p>
 * 
 * @see IlvEllipsoid
 * @see IlvCollectionParseException
 */
public class IlvEllipsoidCollection implements Serializable {
	/**
	 * Holds EllipsoidInfo entries in document order; the no-argument constructor, which every
	 * other constructor calls first, sets it to an empty list. Entries are appended without a
	 * duplicate check, so lookups return the first entry with a matching name.
	 */
	ArrayList                  ellipsoids     = null;

	/**
	 * Created on the first GetKernelCollection call and shared by every later caller, including
	 * createEllipsoid when it resolves ref attributes.
	 */
	private static IlvEllipsoidCollection kernelCollection = null;

	/**
	 * A name is required because every lookup compares entry names; if the name is already
	 * present, lookups keep returning the earlier entry.
	 */
	final void addEllipsoid(IlvEllipsoid ellipsoid)
			throws IlvBadProjectionParameter {
		if (ellipsoid.getName() == null)
			throw new IlvBadProjectionParameter("Ellipsoid must have a name");
		ellipsoids.add(new EllipsoidInfo(ellipsoid.getName(), ellipsoid));
	}

	/**
	 * The stored name can differ from the ellipsoid's own name: for a ref element the entry uses
	 * the element's id while the ellipsoid takes the referenced name.
	 */
	private static class EllipsoidInfo implements Serializable {
		EllipsoidInfo(String name, IlvEllipsoid ellipsoid) {
			this.name = name;
			this.ellipsoid = ellipsoid;
		}

		String getName() {
			return name;
		}

		IlvEllipsoid getEllipsoid() {
			return ellipsoid;
		}

		/**
		 * Compares names case-sensitively, so entries named "ABC" and "abc" are unequal here
		 * although getEllipsoid treats them as the same.
		 */
		public boolean equals(Object obj) {
			if (obj instanceof EllipsoidInfo) {
				EllipsoidInfo ei = (EllipsoidInfo) obj;
				if (ei.name.equals(name))
					return true;
			}
			return false;
		}

		String        name;
		IlvEllipsoid ellipsoid;
	}

	/** Gets an iterator on IlvEllipsoid objects */
	public final Iterator getEllipsoids() {
		// Wraps the list iterator so that callers receive IlvEllipsoid objects rather than the
		// internal entries.
		return new EllipsoidIterator(ellipsoids.iterator());
	}

	static class EllipsoidIterator implements Iterator {
		public EllipsoidIterator(Iterator itor) {
			source = itor;
		}

		public boolean hasNext() {
			return source.hasNext();
		}

		public Object next() {
			return ((EllipsoidInfo) source.next()).getEllipsoid();
		}

		public void remove() {
			// Entries cannot be removed through this iterator.
			throw new UnsupportedOperationException();
		}

		Iterator source;
	}

	/**
	 * Gets an ellipsoid contained in the collection.
	 * 
	 * @param name
	 *            the name of the IlvEllipsoid.
	 * @return the IlvEllipsoid with the given name. If the ellipsoid cannot be
	 *         found it returns <code>null</code>.
	 */
	public final IlvEllipsoid getEllipsoid(String name) {
		// Linear search that returns the first case-insensitive match, so "abc" finds an entry
		// named "ABC"; a null name matches nothing and gives null.
		if (ellipsoids != null) {
			Iterator itor = ellipsoids.iterator();
			while (itor.hasNext()) {
				EllipsoidInfo ei = (EllipsoidInfo) itor.next();
				if (ei.getName().equalsIgnoreCase(name))
					return ei.getEllipsoid();
			}
		}
		return null;
	}

	/** Returns the default ellipsoid.collection **/
	public static IlvEllipsoidCollection GetKernelCollection() {
		// Locking on the class object means only one thread parses the resource, and later callers
		// get the cached instance.
		synchronized (getCachedClass()) {
			try {
				if (kernelCollection == null) {
					// The resource name is relative, so it is looked up in this class's package.
					InputStream s = getCachedClass().getResourceAsStream(
							"ellipsoids.xml");
					if (s == null) {
						throw new IOException(getCachedClass()
								+ ".getResourceAsStream(" + "ellipsoids.xml"
								+ ") returns null");
					}
					kernelCollection = new IlvEllipsoidCollection(s);
					s.close();
				}
			} catch (IOException e) {
				// Both checked failures become unchecked exceptions; kernelCollection stays null,
				// so the next call tries to load the resource again.
				throw new RuntimeException(
						"Cannot read kernel ellipsoid collection");
			} catch (IlvCollectionParseException e) {
				throw new RuntimeException(
						"Cannot get a kernel ellipsoid collection");
			}
		}
		return kernelCollection;
	}

	/** Merges two ellipsoid collections **/
	public static IlvEllipsoidCollection Merge(
			IlvEllipsoidCollection collection1, IlvEllipsoidCollection collection2) {
		// Entries of collection1 come first, then all of collection2, with no duplicate removal. A
		// name in both therefore resolves to collection1's ellipsoid; for example, 3 and 2 entries
		// give 5.
		IlvEllipsoidCollection result = new IlvEllipsoidCollection();
		List entries1 = collection1.ellipsoids;
		List entries2 = collection2.ellipsoids;
		result.ellipsoids = new ArrayList(entries1);
		Iterator itor2 = entries2.iterator();
		while (itor2.hasNext()) {
			result.ellipsoids.add(itor2.next());
		}
		result.ellipsoids.trimToSize();
		return result;
	}

	/**
	 * Returns the live list, so changes made through it change this collection.
	 */
	final List getEntries() {
		return ellipsoids;
	}

	// return null if no ellipsoid is found.
	private IlvEllipsoid parseEllipsoids(InputStream xmlStream,
			String ellipsoidName, List collected) throws IOException,
			IlvCollectionParseException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setValidating(false);
		XMLReader reader = null;
		SAXParser    saxParser           = null;
		try {
			// Create a JAXP SAXParser
			saxParser = factory.newSAXParser();
			reader = saxParser.getXMLReader();
		} catch (Exception e) {
			// If no parser can be created, the method returns null without adding entries, and the
			// calling constructor yields an empty collection.
			return null;
		}

		try {
			// external entities are not resolved
			reader.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			reader.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
		} catch (SAXException e) {
			// the parser does not support these features
		}

		// Called here with a null name and this collection's list, so the finder collects every
		// element instead of searching for one.
		EllipsoidFinder finder = new EllipsoidFinder(ellipsoidName, collected);
		reader.setContentHandler(finder);
		reader.setErrorHandler(finder);

		// Parse
		try {
			reader.parse(new InputSource(xmlStream));
		} catch (SAXException e) {
			throw new IlvCollectionParseException(e.getMessage());
		}

		// Failures the handler recorded without throwing, such as a bad reference or an incomplete
		// definition, surface here. The handler's own IlvCollectionParseException is rethrown as
		// is; other exceptions are wrapped in an IOException.
		if (finder.ok()) {
			return finder.getEllipsoid();
		} else {
			if (finder.getException() instanceof IlvCollectionParseException)
				throw (IlvCollectionParseException) finder.getException();
			else
				throw new IOException(finder.getException().getMessage());
		}
	}

	/**
	 * Builds a new collection retrieved from a file.
	 * 
	 * @param fileName
	 *            file from where the collection is retrieved.
	 */
	public IlvEllipsoidCollection(String fileName) throws IOException,
			IlvCollectionParseException {
		this();
		FileInputStream fs = new FileInputStream(fileName);
		InputStream s = new BufferedInputStream(fs);
		// Parsed entries go straight into this collection's list.
		parseEllipsoids(s, null, ellipsoids);
		fs.close();
	}

	/**
	 * Builds a new collection retrieved from an input stream.
	 * 
	 * @param s
	 *            stream from where the collection is retrieved.
	 */
	public IlvEllipsoidCollection(InputStream s) throws IOException,
			IlvCollectionParseException {
		this();
		// The caller keeps ownership of the stream and must close it.
		parseEllipsoids(s, null, ellipsoids);

	}

	IlvEllipsoidCollection() {
		ellipsoids = new ArrayList();
	}

	private class EllipsoidFinder extends DefaultHandler {

		String          requestedName = null;
		IlvEllipsoid result        = null;
		Exception       exception     = null;
		boolean         failed        = false;
		List            collected     = null;

		public EllipsoidFinder(String ellipsoidName, List collected) {
			this.requestedName = ellipsoidName;
			failed = false;
			this.collected = collected;
		}

		public IlvEllipsoid getEllipsoid() {
			return result;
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

		public void startElement(String namespaceURI, String localName,
				String qName, Attributes attr) throws SAXException {

			if (failed)
				return;

			// In search mode (no list), parsing stops producing ellipsoids once the requested one
			// is found.
			if (result != null && collected == null)
				return;

			// The root element is skipped, and elements with other names are ignored.
			if (qName.equals("ellipsoid-list")) {
				return;
			}

			if (qName.equals("ellipsoid") || qName.equals("ellipsoid-ref")) {
				// id wins over name: id="A" name="B" gives "A". Elements with neither attribute
				// are skipped.
				int ii = attr.getIndex("id");
				int io = -1;

				String ellipsoidName = null;
				if (ii == -1) {
					io = attr.getIndex("name");
					if (io >= 0)
						ellipsoidName = attr.getValue(io);
				} else
					ellipsoidName = attr.getValue(ii);

				if (ellipsoidName == null)
					return;

				if (requestedName != null
						&& ellipsoidName.equalsIgnoreCase(requestedName))
					result = createEllipsoid(ellipsoidName, attr);

				// When requestedName is null, as in every call in this class, result stays null
				// and each element is built by the else branch.
				if (collected != null) {
					if (result != null)
						collected.add(new EllipsoidInfo(ellipsoidName, result));
					// it was the requested ellipsoid, so result is set.
					else {
						// On a bad definition createEllipsoid returns null after setting failed,
						// so the parse is reported as failed.
						IlvEllipsoid e1 = createEllipsoid(ellipsoidName, attr);
						collected.add(new EllipsoidInfo(ellipsoidName, e1));
					}
				}
			}
		}

		IlvEllipsoid createEllipsoid(String ellipsoidName,
				Attributes attr) throws SAXException {
			String          comment = null;
			String          as      = null;
			String          bs      = null;
			String          invfs   = null;
			
			// 10.0 is above the 1.00001 bound checked below, so an element without a ref that
			// gives only "a" falls to the error branch.
			double es = 10.0;
			String          refs    = null;

			int ii = attr.getIndex("ref");
			if (ii >= 0) {
				refs = attr.getValue(ii);
				IlvEllipsoid refe = IlvEllipsoidCollection
						.GetKernelCollection().getEllipsoid(refs);
				if (refe == null) {
					failed = true;
					exception = new IlvCollectionParseException(
							"Bad ellipsoid reference : " + refs);
					return null;
				}
				as = String.valueOf(refe.getA());
				bs = null;
				es = refe.getES();
				comment = refe.getComment();
				// The built ellipsoid takes the referenced ellipsoid's name, while startElement
				// still files the entry under the element's own name.
				ellipsoidName = refe.getName();
			} else {
				ii = attr.getIndex("comment");
				comment = ii >= 0 ? attr.getValue(ii) : null;

				ii = attr.getIndex("a");
				as = ii >= 0 ? attr.getValue(ii) : null;

				ii = attr.getIndex("b");
				bs = ii >= 0 ? attr.getValue(ii) : null;

				ii = attr.getIndex("invf");
				invfs = (ii >= 0) ? attr.getValue(ii) : null;
			}

			IlvEllipsoid ellipsoid = null;

			// Precedence is a with b, then a with invf, then a with the eccentricity copied from a
			// ref. For example, invf="298.257" becomes flattening 1/298.257 before conversion.
			if (as != null && bs != null) {
				double a = Double.parseDouble(as);
				double b = Double.parseDouble(bs);
				es = IlvEllipsoid.ESFromPolarRadius(a, b);
				ellipsoid = new IlvEllipsoid(a, es, ellipsoidName, comment);
			} else if (as != null && invfs != null) {
				double a = Double.parseDouble(as);
				double invf = Double.parseDouble(invfs);
				es = IlvEllipsoid.ESFromFlattening(1. / invf);
				ellipsoid = new IlvEllipsoid(a, es, ellipsoidName, comment);
			} else if (as != null && es <= 1.00001) {
				double a = Double.parseDouble(as);
				ellipsoid = new IlvEllipsoid(a, es, ellipsoidName, comment);
			} else {
				// Returning null with failed set makes startElement ignore the remaining elements.
				failed = true;
				exception = new IlvCollectionParseException(
						"Wrong ellipsoid definition : " + ellipsoidName);
			}
			return ellipsoid;
		}

		// ErrorHandler methods

		public void warning(SAXParseException exception) throws SAXException {
		}

		/**
		 * Records the error, then throws it to stop the parse; parseEllipsoids converts it into an
		 * IlvCollectionParseException.
		 */
		public void error(SAXParseException exception) throws SAXException {
			String message = "Error: " + describeParseError(exception);
			failed = true;
			this.exception = new SAXException(message);
			throw (SAXException) this.exception;
		}

		public void fatalError(SAXParseException exception) throws SAXException {
			String message = "Fatal Error: " + describeParseError(exception);
			failed = true;
			this.exception = new SAXException(message);
			throw (SAXException) this.exception;
		}

		/**
		 * Produces text such as "URI=null Line=12: message" when the parser has no system id.
		 */
		private String describeParseError(SAXParseException exception) {
			String systemId = exception.getSystemId();
			if (systemId == null) {
				systemId = "null";
			}
			return "URI=" + systemId + " Line=" + exception.getLineNumber()
					+ ": " + exception.getMessage();
		}

	}
	
	/**
	 * Filled on first use by getCachedClass and used as both the lock and the resource loader for
	 * the kernel collection.
	 */
	static Class cachedClass;
	
	/**
	 * @return non null
	 */
	static Class loadClass(String className) {
		// The ClassNotFoundException is attached as the cause of the NoClassDefFoundError, so the
		// method never returns null.
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			NoClassDefFoundError ncdfe = new NoClassDefFoundError();
			ncdfe.initCause(e);
			throw ncdfe;
		}
	}

	private static Class getCachedClass() {
		Class cls;
		// Lazy lookup; a repeated lookup by another thread stores the same Class object.
		if (cachedClass == null) {
			cachedClass = loadClass("ilog.views.maps.projection.IlvEllipsoidCollection");
		}
		cls = (cachedClass);
		return cls;
	}

}
