/*
 * Reads KML or KMZ documents into map features, one per getNextFeature call, after restart parses
 * the document or borrows a parent reader's parsed state. restart gathers Placemark and
 * GroundOverlay nodes and builds one sub-reader per NetworkLink. Features from linked readers come
 * first, then local placemarks. Each placemark becomes a point, line, polygon, collection or
 * raster geometry tagged with its folder name and its own name. A derived reader shares its
 * parent's document and placemark list but filters by folder name, geometry class and region of
 * interest, and write and the stream constructor persist those filters.
 */
package ilog.views.maps.format.kml;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvDefaultFeatureRenderer;
import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.format.IlvFeatureClassInformation;
import ilog.views.maps.format.IlvGeometryClassFilter;
import ilog.views.maps.format.image.IlvRasterBasicImageReader;
import ilog.views.maps.geometry.IlvMapGeometryCollection;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.geometry.IlvMapPolygon;
import ilog.views.maps.geometry.IlvMapSegmentRing;
import ilog.views.maps.geometry.IlvMapSegmentString;
import ilog.views.maps.raster.IlvMapRasterGeometry;
import ilog.views.maps.raster.IlvRasterImageRenderer;
import ilog.views.maps.raster.IlvRasterProperties;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.tiling.IlvMapRegionOfInterestIterator;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class IlvKMLReader implements IlvMapRegionOfInterestIterator,
		IlvPersistentObject {
	/**
	 * Tag values double as attribute names: "folder" holds the layer name and "name" the
	 * placemark's own name; nameTag is also the element looked for under folders and placemarks.
	 */
	static final String folderTag = "folder";

	static final String nameTag = "name";

	/**
	 * Pattern for root kml elements; fillLayerNames formats it with the node's index, and
	 * getNextFeature uses it as the folder of placemarks with no named parent. The class reference
	 * is cached in kmlReaderClass on first use.
	 */
	static final String mainSectionLayerName = IlvMapUtil.getString(
			IlvKMLReader.kmlReaderClass == null ? (IlvKMLReader.kmlReaderClass = loadClass("ilog.views.maps.format.kml.IlvKMLReader"))
					: IlvKMLReader.kmlReaderClass, "IlvKMLReader.MainSectionLayerName");

	/**
	 * Pattern for Folder elements that have no name child, formatted with the index the same way.
	 */
	static final String folderLayerName = IlvMapUtil.getString(
			IlvKMLReader.kmlReaderClass == null ? (IlvKMLReader.kmlReaderClass = loadClass("ilog.views.maps.format.kml.IlvKMLReader"))
					: IlvKMLReader.kmlReaderClass, "IlvKMLReader.FolderLayerName");

	/**
	 * The two arrays below run parallel to this one: index 0 is the folder attribute and index 1
	 * the name attribute, the order getNextFeature uses when filling values.
	 */
	private static final String[] attributeNames = { folderTag, nameTag };

	private static final Class[] attributeTypes = { IlvKMLReader.stringAttributeClass == null ? (IlvKMLReader.stringAttributeClass = loadClass("ilog.views.maps.attribute.IlvStringAttribute"))
			: IlvKMLReader.stringAttributeClass, IlvKMLReader.stringAttributeClass == null ? (IlvKMLReader.stringAttributeClass = loadClass("ilog.views.maps.attribute.IlvStringAttribute"))
			: IlvKMLReader.stringAttributeClass };

	/**
	 * One flag per attribute, passed unchanged to the attribute info.
	 */
	private static final boolean[] attributeFlags = { true, true };

	/**
	 * Shared by every feature this class returns.
	 */
	static final IlvAttributeInfoProperty attributeInfo = new IlvAttributeInfoProperty(
			attributeNames, attributeTypes, attributeFlags);

	/**
	 * Source of the document; relative NetworkLink and Icon hrefs are resolved against it.
	 */
	private URL url;

	/**
	 * Parsed DOM, null until restart succeeds and again after dispose; getNextFeature and
	 * getLayerNames test it to decide whether to parse.
	 */
	private Document document;

	/**
	 * Placemark and GroundOverlay nodes in document order; a derived reader holds the same list
	 * object as its parent.
	 */
	private ArrayList placemarks;

	/**
	 * One reader per resolvable NetworkLink, drained before local placemarks.
	 */
	private ArrayList networkLinkReaders;

	/**
	 * Maps each kml or Folder DOM node to the layer name fillLayerNames gave it, looked up by a
	 * placemark's parent node.
	 */
	private HashMap folderNames = new HashMap();

	/**
	 * Next position in placemarks.
	 */
	private int featureIndex;

	/**
	 * Index of the linked reader currently being drained.
	 */
	private int networkLinkIndex;

	/**
	 * When set, only placemarks whose layer name equals this object's code are returned.
	 */
	private IlvFeatureClassInformation featureClassInfo;

	private IlvGeometryClassFilter geometryClassFilter;

	/**
	 * The corner getters return null while this is null.
	 */
	private Rectangle2D.Double latLonBounds;

	/**
	 * Kept in degrees; features whose bounds miss it are skipped.
	 */
	private Rectangle2D.Double regionOfInterest;

	/**
	 * Reader whose parsed document this one reuses, set by deriveReader or read from a stream.
	 */
	private IlvKMLReader parentReader;

	/**
	 * Reader whose NetworkLink created this one; isLinkedFrom walks this chain to stop link
	 * cycles.
	 */
	private IlvKMLReader linkingReader;

	/**
	 * Each name is both key and value, so duplicate names collapse to one entry.
	 */
	HashMap layerNames = new HashMap();

	/**
	 * WGS84 to the kernel geographic system, shared by all instances and handed to ground-overlay
	 * image readers.
	 */
	private static final IlvCoordinateTransformation transformation = IlvCoordinateTransformation
			.CreateTransformation(IlvGeographicCoordinateSystem.WGS84,
					IlvGeographicCoordinateSystem.KERNEL);

	static Class kmlReaderClass;

	public IlvKMLReader(URL url) {
		this.url = url;
	}

	/**
	 * Accepts a URL string, or, when it does not parse as one, a file path turned into a file URL;
	 * a MalformedURLException can escape only from that conversion.
	 */
	public IlvKMLReader(String url_string) throws MalformedURLException {
		try {
			url = new URL(url_string);
		} catch (MalformedURLException e) {
			File f = new File(url_string);
			url = f.toURL();
		}
	}

	/**
	 * Parses on demand so names are available before any feature is read.
	 */
	HashMap getLayerNames() {
		if (document == null)
			restart();
		return layerNames;
	}

	/**
	 * Names each node in nodes with the pattern formatted with the node's index, replaced by the
	 * text of a name child; with several name children the last one wins. For example, the third
	 * Folder without a name child gets the folder pattern formatted with 2.
	 */
	private void fillLayerNames(HashMap layerNames, NodeList nodes, String name) {
		for (int i = 0; i < nodes.getLength(); i++) {
			Node folder = nodes.item(i);
			String folderName = MessageFormat.format(name, new Integer(i));
			NodeList children = folder.getChildNodes();
			for (int j = 0; j < children.getLength(); j++) {
				Node child = children.item(j);
				String nodeName = child.getNodeName();
				if (nameTag.equals(nodeName)) {
					folderName = getNodeText(child);
				}
			}
			// The same name from two nodes gives one layerNames entry but two folderNames entries.
			layerNames.put(folderName, folderName);
			folderNames.put(folder, folderName);
		}
	}

	/**
	 * Cache for the string attribute class used in attributeTypes.
	 */
	static Class stringAttributeClass;

	/**
	 * Returns the first child's value only when that child is a text node; an element with no
	 * children, or whose first child is an element or comment, yields null, and text split over
	 * several nodes returns only its first piece.
	 */
	private String getNodeText(Node node) {
		String name = null;
		if (node.hasChildNodes()
				&& node.getFirstChild().getNodeType() == Node.TEXT_NODE) {
			name = node.getFirstChild().getNodeValue();
		}
		return name;
	}

	/**
	 * Rebuilds a reader from the fields write stores; each group is read in its own try, so a
	 * missing group leaves its field null. Nothing is parsed here; the first restart or
	 * getNextFeature does that.
	 */
	public IlvKMLReader(IlvInputStream input) {
		try {
			String urlString = input.readString("url");
			url = new URL(urlString);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IlvFieldNotFoundException e) {
		} catch (IlvReadFileException e) {
		}
		try {
			parentReader = (IlvKMLReader) input.readPersistentObject("reference");
		} catch (IlvReadFileException e1) {
		}
		try {
			String fcCode = input.readString("fcCode");
			String fcName = input.readString("fcName");
			this.featureClassInfo = new IlvFeatureClassInformation(fcName,
					fcCode);
		} catch (IlvReadFileException e) {
		}
		try {
			String classString = input.readString("gcClass");
			String name = input.readString("gcName");
			geometryClassFilter = new IlvGeometryClassFilter(Class
					.forName(classString), name);
		} catch (IlvReadFileException e) {
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		// The region is stored in degrees, as setRegionOfInterest leaves it.
		try {
			Rectangle2D.Double rectangleROI = new Rectangle2D.Double();
			rectangleROI.x = input.readDouble("x");
			rectangleROI.y = input.readDouble("y");
			rectangleROI.width = input.readDouble("width");
			rectangleROI.height = input.readDouble("height");
			regionOfInterest = rectangleROI;
		} catch (IlvReadFileException e) {
		}
	}

	/**
	 * Writes only non-null groups, under the field names the stream constructor reads back; the
	 * parsed document is not written.
	 */
	public void write(IlvOutputStream output) throws IOException {
		if (url != null)
			output.write("url", url.toExternalForm());
		if (parentReader != null)
			output.write("reference", parentReader);
		if (featureClassInfo != null) {
			output.write("fcCode", featureClassInfo.getCode());
			output.write("fcName", featureClassInfo.getName());
		}
		if (geometryClassFilter != null) {
			output.write("gcClass", geometryClassFilter.getFeatureClass()
					.getName());
			output.write("gcName", geometryClassFilter.getName());
		}
		if (regionOfInterest != null) {
			output.write("x", regionOfInterest.x);
			output.write("y", regionOfInterest.y);
			output.write("width", regionOfInterest.width);
			output.write("height", regionOfInterest.height);
		}
	}

	/**
	 * Resets iteration. A derived reader makes sure its parent is parsed, shares its document and
	 * placemarks, and derives fresh readers from the parent's link readers so its filters and
	 * region reach them. A root reader reparses from url. Both then rebuild the layer names.
	 */
	public void restart() {
		NodeList nodeNetworkLinks = null;
		if (parentReader != null) {
			// The parent parses first so the lists exist before they are shared.
			if (parentReader.document == null)
				parentReader.restart();
			placemarks = parentReader.placemarks;
			networkLinkReaders = new ArrayList();
			for (int i = 0; i < parentReader.networkLinkReaders.size(); i++) {
				IlvKMLReader linked = (IlvKMLReader) parentReader.networkLinkReaders.get(i);
				IlvKMLReader derived = (IlvKMLReader) linked.deriveReader(
						featureClassInfo, geometryClassFilter);
				// deriveReader does not copy the region, so it is set here.
				derived.regionOfInterest = regionOfInterest;
				networkLinkReaders.add(derived);
			}
			featureIndex = 0;
			networkLinkIndex = 0;
			document = parentReader.document;
		} else {
			// Cleared first so a failed parse leaves document null and getNextFeature returns
			// null.
			clearDocument();
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				// Validation, external entities and external DTD loading are turned off, so the
				// parser reads only the given stream.
				dbf.setValidating(false);
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputStream in = url.openStream();
				// For .kmz, the zip stream is advanced to the first entry whose name ends in .kml,
				// and that entry is parsed.
				if (url.getPath().endsWith(".kmz")) {
					// position the zip stream on the first .kml entry
					ZipInputStream zin = new ZipInputStream(in);
					ZipEntry ze = zin.getNextEntry();
					while (ze != null && !ze.getName().endsWith(".kml")) {
						ze = zin.getNextEntry();
					}
					in = zin;
				}
				document = db.parse(in);
				placemarks = new ArrayList();
				// A recursive walk, so placemarks inside nested Folder and Document elements are
				// found in document order.
				collectNodes(placemarks, document, new String[] { "Placemark",
						"GroundOverlay", });
				nodeNetworkLinks = document
						.getElementsByTagName("NetworkLink");
				featureIndex = 0;
				networkLinkIndex = 0;
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
			// Created even after a parse failure, so later loops see an empty list.
			networkLinkReaders = new ArrayList();
			if (nodeNetworkLinks != null) {
				for (int i = 0; i < nodeNetworkLinks.getLength(); i++) {
					Node nodeNetworkLink = nodeNetworkLinks.item(i);
					NodeList list = nodeNetworkLink.getChildNodes();
					String strURL = null;
					for (int j = 0; j < list.getLength(); j++) {
						Node node = list.item(j);
						String type = node.getNodeName();
						// Only the first Link child and its first href are used; the text is
						// trimmed and resolved against this reader's url, so relative links follow
						// the parent's location.
						if ("Link".equals(type)) {
							NodeList list2 = node.getChildNodes();
							for (int k = 0; k < list2.getLength(); k++) {
								node = list2.item(k);
								type = node.getNodeName();
								if ("href".equals(type)) {
									strURL = getNodeText(node);
									break;
								}
							}
							if (strURL != null)
								strURL = strURL.trim();
							try {
								strURL = new URL(url, strURL).toString();
							} catch (MalformedURLException e) {
								strURL = null;
								e.printStackTrace();
							}
							break;
						}
					}
					// Links already on the chain from this reader back through linkingReader are
					// skipped, so a document that links to itself, directly or through others,
					// does not recurse forever. Each linked reader is parsed at once, so links are
					// followed depth first.
					if (strURL != null && !isLinkedFrom(strURL)) {
						try {
							IlvKMLReader reader = new IlvKMLReader(strURL);
							reader.linkingReader = this;
							networkLinkReaders.add(reader);
							reader.restart();
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		// Names come from root kml elements first, then from Folders, each taken from this
		// document and then from every linked document that parsed.
		layerNames.clear();
		folderNames.clear();
		if (document != null) {
			NodeList nodes = document.getElementsByTagName("kml");
			fillLayerNames(layerNames, nodes, mainSectionLayerName);
			for (int i = 0; i < networkLinkReaders.size(); i++) {
				Document linked = ((IlvKMLReader) networkLinkReaders.get(i)).document;
				if (linked == null)
					continue;
				nodes = linked.getElementsByTagName("kml");
				fillLayerNames(layerNames, nodes, mainSectionLayerName);
			}
			nodes = document.getElementsByTagName("Folder");
			fillLayerNames(layerNames, nodes, folderLayerName);
			for (int i = 0; i < networkLinkReaders.size(); i++) {
				Document linked = ((IlvKMLReader) networkLinkReaders.get(i)).document;
				if (linked == null)
					continue;
				nodes = linked.getElementsByTagName("Folder");
				fillLayerNames(layerNames, nodes, folderLayerName);
			}
		}
	}

	/**
	 * Compares exact external-form strings, so two spellings of the same address count as
	 * different.
	 */
	private boolean isLinkedFrom(String strURL) {
		for (IlvKMLReader r = this; r != null; r = r.linkingReader) {
			if (r.url != null && strURL.equals(r.url.toExternalForm()))
				return true;
		}
		return false;
	}

	/**
	 * Depth first, adding a node before its descendants; a node matching several tag names is
	 * added once.
	 */
	private static void collectNodes(ArrayList collector, Node node,
			String[] tagNames) {
		String name = node.getNodeName();
		for (int i = 0; i < tagNames.length; i++) {
			if (name.equals(tagNames[i])) {
				collector.add(node);
				break;
			}
		}
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			collectNodes(collector, child, tagNames);
		}
	}

	/**
	 * Drains linked readers in order first; a sub-reader that returns null moves networkLinkIndex
	 * on for good, so it is not asked again until restart. Then walks local placemarks, skipping
	 * those that fail the folder filter, have no parsable geometry, fall outside the region or
	 * fail the geometry-class filter, and returns the first that passes. Returns null when all are
	 * used.
	 */
	public IlvMapFeature getNextFeature() {
		if (document == null) {
			restart();
		}
		// Still null means parsing failed.
		if (document == null)
			return null;
		int nbPlacemarks = placemarks.size();
		if (networkLinkReaders != null) {
			while (networkLinkIndex < networkLinkReaders.size()) {
				IlvKMLReader subReader = (IlvKMLReader) networkLinkReaders
						.get(networkLinkIndex);
				IlvMapFeature feature = subReader.getNextFeature();
				if (feature != null) {
					return feature;
				}
				networkLinkIndex++;
			}
		}
		while (featureIndex < nbPlacemarks) {
			IlvMapFeature feature = new IlvMapFeature();
			IlvMapGeometry geometry = null;
			Node placeMark = (Node) placemarks.get(featureIndex);
			featureIndex++;
			String featureName = null;
			NodeList children = placeMark.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				Node child = children.item(i);
				String nodeName = child.getNodeName();
				// The first name child is used; with none the name is empty.
				if (nameTag.equals(nodeName)) {
					featureName = getNodeText(child);
					break;
				}
			}
			if (featureName == null)
				featureName = "";
			// A placemark whose parent is not a kml or Folder node, such as one inside a Document,
			// takes the main section pattern as its folder.
			String folder = (String) folderNames.get(placeMark.getParentNode());
			if (folder==null)
				folder = mainSectionLayerName;
			// The folder filter compares the layer name with the filter's code.
			if (featureClassInfo != null
					&& !folder.equals(featureClassInfo.getCode()))
				continue;
			// Placemark nodes hold their geometry in a child, and the first child that parses
			// wins; GroundOverlay nodes are parsed themselves.
			if (placeMark.getNodeName().startsWith("Place")) {
				children = placeMark.getChildNodes();
				for (int i = 0; i < children.getLength(); i++) {
					Node placeNode = children.item(i);
					geometry = parseGeometry(placeNode);
					if (geometry != null)
						break;
				}
			} else {
				geometry = parseGeometry(placeMark);
			}
			if (geometry == null)
				continue;
			feature.setGeometry(geometry);
			// A single point has zero width and height and is tested by containment, because
			// intersects is false for an empty rectangle; other bounds need only overlap. For
			// example, a point at (10,20) passes a region at (0,0) with width and height 30.
			if (regionOfInterest != null) {
				Rectangle2D.Double bounds = new Rectangle2D.Double();
				geometry.getBounds(bounds);
				if (regionOfInterest != null) {
					if (bounds.width == 0 && bounds.height == 0) {
						if (!regionOfInterest.contains(bounds.x, bounds.y))
							continue;
					} else {
						if (!regionOfInterest.intersects(bounds)) {
							continue;
						}
					}
				}
			}
			// Raster features use their tile loader as id.
			if (geometry instanceof IlvMapRasterGeometry) {
				feature.setId(((IlvMapRasterGeometry) geometry).loader);
			}
			feature.setCoordinateSystem(getCoordinateSystem());
			feature.setAttributeInfo(attributeInfo);
			IlvFeatureAttribute[] features = new IlvFeatureAttribute[attributeNames.length];
			// Applied after the region check, to the geometry's runtime class.
			if (geometryClassFilter != null) {
				if (!geometryClassFilter.accept(feature.getGeometry()
						.getClass())) {
					continue;
				}
			}
			// Order matches attributeNames.
			features[0] = new IlvStringAttribute(folder);
			features[1] = new IlvStringAttribute(featureName);
			feature.setAttributes(new IlvFeatureAttributeProperty(
					attributeInfo, features));
			return feature;
		}
		return null;
	}

	/**
	 * Maps one DOM node to a geometry. Text nodes and the listed non-geometry tags give null,
	 * boundary wrappers return their first parsable child, and unknown tags are reported on
	 * standard error and give null. Coordinates stay in degrees as read.
	 */
	private IlvMapGeometry parseGeometry(Node node) {
		String nodeName = node.getNodeName();
		if ("#text".equals(nodeName)) {
			return null;
		}
		if ("description".equals(nodeName)) {
			return null;
		}
		if ("LookAt".equals(nodeName)) {
			return null;
		}
		if ("name".equals(nodeName)) {
			return null;
		}
		if ("Style".equals(nodeName)) {
			return null;
		}
		if ("styleUrl".equals(nodeName)) {
			return null;
		}
		// The ring inside a boundary is a LinearRing, parsed below as a line string.
		if ("outerBoundaryIs".equals(nodeName)
				|| "innerBoundaryIs".equals(nodeName)) {
			NodeList list = node.getChildNodes();
			for (int k = 0; k < list.getLength(); k++) {
				IlvMapGeometry g = parseGeometry(list.item(k));
				if (g != null)
					return g;
			}
			return null;
		}
		if ("Polygon".equals(nodeName)) {
			// Starts with no exterior ring; a boundary that does not yield a segment string is
			// dropped.
			IlvMapPolygon poly = new IlvMapPolygon(null);
			NodeList list = node.getChildNodes();
			for (int k = 0; k < list.getLength(); k++) {
				Node rn = list.item(k);
				String rnName = rn.getNodeName();
				if ("outerBoundaryIs".equals(rnName)) {
					IlvMapGeometry g = parseGeometry(rn);
					if (g instanceof IlvMapSegmentString) {
						poly
								.setExteriorRing(new IlvMapSegmentRing(
										(IlvMapSegmentString) g));
					}
				} else if ("innerBoundaryIs".equals(rnName)) {
					IlvMapGeometry g = parseGeometry(rn);
					if (g instanceof IlvMapSegmentString) {
						poly
								.addInteriorRing(new IlvMapSegmentRing(
										(IlvMapSegmentString) g));
					}
				}
			}
			return poly;
		}
		if ("LineString".equals(nodeName)) {
			IlvCoordinate[] coordinates = parseCoordinates(node);
			return new IlvMapLineString(0, coordinates.length, coordinates);
		}
		// Rings come back as line strings; Polygon wraps them into segment rings.
		if ("LinearRing".equals(nodeName)) {
			IlvCoordinate[] coordinates = parseCoordinates(node);
			return new IlvMapLineString(0, coordinates.length, coordinates);
		}
		// Needs all four LatLonBox edges and an Icon href, otherwise null. The image reader gets
		// its bounds in radians and one tile covering the whole image, while the corners and
		// projected points stay in degrees.
		if ("GroundOverlay".equals(nodeName)) {
			IlvMapRasterGeometry g = new IlvMapRasterGeometry();
			NodeList list = node.getChildNodes();
			String url = null;
			double north = Double.NaN, south = Double.NaN, east = Double.NaN, west = Double.NaN;
			for (int j = 0; j < list.getLength(); j++) {
				Node sn = list.item(j);
				String snName = sn.getNodeName();

				if ("Icon".equals(snName)) {
					NodeList children = sn.getChildNodes();
					for (int k = 0; k < children.getLength(); k++) {
						Node child = children.item(k);
						String name = child.getNodeName();
						// With several href children the last one wins.
						if ("href".equals(name)) {
							url = getNodeText(child);
						}
					}
				} else if ("LatLonBox".equals(snName)) {
					NodeList children = sn.getChildNodes();
					for (int k = 0; k < children.getLength(); k++) {
						Node child = children.item(k);
						if (child == null)
							continue;
						String name = child.getNodeName();
						try {
							if ("north".equals(name)) {
								north = Double.parseDouble(getNodeText(child));
							} else if ("south".equals(name)) {
								south = Double.parseDouble(getNodeText(child));
							} else if ("east".equals(name)) {
								east = Double.parseDouble(getNodeText(child));
							} else if ("west".equals(name)) {
								west = Double.parseDouble(getNodeText(child));
							}
						} catch (NumberFormatException ex) {
							ex.printStackTrace();
						}
					}
				}

			}
			if (Double.isNaN(north) || Double.isNaN(south)
					|| Double.isNaN(east) || Double.isNaN(west) || (url==null))
				return null;
			URL resolvedURL = resolveUrl(url);
			IlvRasterBasicImageReader reader = new IlvRasterBasicImageReader();
			reader.setTransformation(getTransformation());
			reader.addMap(resolvedURL);
			reader
					.setImageBounds(0, Math.toRadians(west), Math
							.toRadians(north), Math.toRadians(east), Math
							.toRadians(south));
			g.loader = reader.getTileLoader(0);
			IlvRasterProperties prop = reader.getRasterProperties(0);
			prop.setTileWidth(prop.getNumColumns());
			prop.setTileHeight(prop.getNumLines());
			g.upperLeftCorner = new IlvCoordinate(west, north);
			g.lowerRightCorner = new IlvCoordinate(east, south);
			// Projected y is the negated latitude; for example, north 45 gives y -45.
			g.projectedP1 = new Point2D.Double(west, -north);
			g.projectedP2 = new Point2D.Double(east, -south);
			return g;
		}
		// Children that parse are added and the rest are skipped, so the collection can be empty.
		if ("MultiGeometry".equals(nodeName)) {
			NodeList list = node.getChildNodes();
			IlvMapGeometryCollection geometries = new IlvMapGeometryCollection();
			for (int i = 0; i < list.getLength(); i++) {
				IlvMapGeometry g = parseGeometry(list.item(i));
				if (g != null)
					geometries.addGeometry(g);
			}
			return geometries;
		}
		// Only the first coordinate is used.
		if ("Point".equals(nodeName)) {
			IlvCoordinate[] coordinates = parseCoordinates(node);
			return new IlvMapPoint(coordinates[0]);
		}
		System.err.println("Ignoring <" + nodeName + "> tag ");
		return null;
	}

	public IlvCoordinateTransformation getTransformation() {
		return transformation;
	}

	/**
	 * Inside a .kmz, the path is resolved as an archive entry through a jar URL; otherwise it is
	 * resolved against url. The URL is opened and closed once to check that it can be read, and
	 * any IOException gives null.
	 */
	private URL resolveUrl(String strFile) {
		URL fileUrl = null;
		try {
			if (url.getPath().endsWith(".kmz")) {
				fileUrl = new URL("jar:" + url + "/!/" + strFile);
			} else
				fileUrl = new URL(url, strFile);

			InputStream in = fileUrl.openStream();
			in.close();
		} catch (IOException e) {
			fileUrl = null;

		}

		return fileUrl;

	}

	/**
	 * Splits each coordinates text on whitespace into tuples and each tuple on commas, keeping
	 * longitude and latitude and ignoring altitude; "1.5,2.5,0 3,4" gives (1.5,2.5) and (3,4). A
	 * missing or unparsable part stays NaN, but the tuple is still added.
	 */
	private IlvCoordinate[] parseCoordinates(Node node) {
		NodeList list = node.getChildNodes();
		ArrayList results = new ArrayList();
		for (int j = 0; j < list.getLength(); j++) {
			Node cnode = list.item(j);
			String cnodeName = cnode.getNodeName();
			if ("coordinates".equals(cnodeName)) {
				String text = getNodeText(cnode);
				StringTokenizer st = new StringTokenizer(text);
				while (st.hasMoreTokens()) {
					String nxt = st.nextToken();
					StringTokenizer tok2 = new StringTokenizer(nxt, ",");
					double xd = Double.NaN;
					double yd = Double.NaN;
					try {
						if (tok2.hasMoreTokens()) {
							String x = tok2.nextToken();
							xd = Double.parseDouble(x);
						}
						if (tok2.hasMoreTokens()) {
							String y = tok2.nextToken();
							yd = Double.parseDouble(y);
						}
					} catch (NumberFormatException ex) {
						ex.printStackTrace();
					}
					results.add(new IlvCoordinate(xd, yd));
				}
			}
		}
		return (IlvCoordinate[]) results.toArray(new IlvCoordinate[0]);
	}

	public boolean isGeoreferenced() {
		return true;
	}

	/**
	 * Features are always reported in WGS84 degrees.
	 */
	public IlvCoordinateSystem getCoordinateSystem() {
		return IlvGeographicCoordinateSystem.WGS84;
	}

	public IlvCoordinate getUpperLeftCorner() {
		IlvCoordinate c = null;
		if (latLonBounds != null)
			c = new IlvCoordinate(latLonBounds.getMinX(), latLonBounds
					.getMaxY());
		return c;
	}

	public IlvCoordinate getLowerRightCorner() {
		IlvCoordinate c = null;
		if (latLonBounds != null)
			c = new IlvCoordinate(latLonBounds.getMaxX(), latLonBounds
					.getMinY());
		return c;
	}

	/**
	 * Adds an image renderer so GroundOverlay raster geometries can be drawn.
	 */
	public IlvFeatureRenderer getDefaultFeatureRenderer() {
		IlvDefaultFeatureRenderer renderer = new IlvDefaultFeatureRenderer();
		renderer.setImageRenderer(new IlvRasterImageRenderer());
		return renderer;
	}

	/**
	 * Drops this document and, recursively, those of the linked readers; a later getNextFeature
	 * restarts.
	 */
	public void dispose() {
		clearDocument();
		if (networkLinkReaders != null) {
			for (int i = 0; i < networkLinkReaders.size(); i++) {
				((IlvKMLReader) networkLinkReaders.get(i)).dispose();
			}
		}
	}

	private void clearDocument() {
		document = null;
	}

	/**
	 * The new reader parses nothing itself: its first restart shares this reader's document, and
	 * the region is not copied here.
	 */
	public IlvMapRegionOfInterestIterator deriveReader(
			IlvFeatureClassInformation fcInformation,
			IlvGeometryClassFilter gcFilter) {
		IlvKMLReader reader = new IlvKMLReader(url);
		reader.parentReader = this;
		reader.setFeatureClassFilter(fcInformation);
		reader.setGeometryClassFilter(gcFilter);
		return reader;
	}

	public void setFeatureClassFilter(IlvFeatureClassInformation fcInformation) {
		this.featureClassInfo = fcInformation;
	}

	public void setGeometryClassFilter(IlvGeometryClassFilter gcFilter) {
		this.geometryClassFilter = gcFilter;
	}

	/**
	 * Takes radians with corners in any order and stores a rectangle in degrees; for example, lon1
	 * 0.2 and lon2 0.1 give x = toDegrees(0.1), about 5.73, and a width of the same value.
	 */
	public void setRegionOfInterest(double lon1, double lat1, double lon2,
			double lat2) {
		regionOfInterest = new Rectangle2D.Double(Math.toDegrees(Math.min(lon1,
				lon2)), Math.toDegrees(Math.min(lat1, lat2)), Math
				.toDegrees(Math.abs(lon2 - lon1)), Math.toDegrees(Math
				.abs(lat2 - lat1)));
	}

	public Rectangle2D getLatLonBounds() {
		return latLonBounds;
	}

	/**
	 * Turns a missing class into an error, so the static initializers need no checked exception.
	 */
	static Class loadClass(String string) {
		try {
			return Class.forName(string);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}

}
