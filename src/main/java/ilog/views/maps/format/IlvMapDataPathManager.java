package ilog.views.maps.format;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Maintains a static global list of named paths that can be dynamically
 * resolved to create valid paths.
 * <p>
 * To support this, <code>IlvMapDataPathManager</code> maintains
 * a global list of <code>IlvMapDataPathResolver<code> that can be
 * used to convert path names at runtime. <code>IlvMapDataPathResolver</code>
 * can be registered with the <code>AddDataPathResolver()</code> method.
 * Resolvers can resolve both URLs and file names.
 * <p>
 * Resolvers are consulted in the order in which they were registered.
 * <p>It is important to note that implementation of this class as a static
 * requires its users to be carefull when using it in a multithreaded 
 * or multiuser environment.
 * @see IlvMapDataPathResolver
 */
public class IlvMapDataPathManager {

	/**
	 * One list shared by every caller. All access goes through methods synchronized on the class.
	 * Registration order is also the order in which resolvers are consulted.
	 */
	static Vector resolvers = new Vector();

	// Package-private constructor: the class only has static members.
	IlvMapDataPathManager() {
	}

	/**
	 * Adds a <code>resolver</code> to the current list of resolvers.
	 * @throws IllegalArgumentException if <code>resolver</code> is
	 *             <code>null</code>.
	 * 
	 * @see IlvMapDataPathResolver
	 */
	public static synchronized void AddDataPathResolver(IlvMapDataPathResolver resolver) {
		if (resolver == null)
			throw new IllegalArgumentException("Null resolver");
		resolvers.add(resolver);
	}

	/**
	 * Removes <code>resolver</code> from the current list of resolvers.
	 * <p> This method returns <code>true</code> if <code>resolver</code> 
	 * was found and removed, and <code>false</code> otherwise.
	 * @see IlvMapDataPathResolver
	 */
	public static synchronized boolean RemoveDataPathResolver(IlvMapDataPathResolver resolver) {
		return resolvers.remove(resolver);
	}

	/**
	 * Returns an enumeration of the current resolvers.
	 * 
	 * @see #AddDataPathResolver(IlvMapDataPathResolver)
	 * @see #RemoveDataPathResolver(IlvMapDataPathResolver)
	 */
	public static synchronized Enumeration GetDataPathResolvers() {
		// The enumeration walks the shared vector itself, not a snapshot, and the class lock is
		// released once it is returned.
		return resolvers.elements();
	}

	/**
	 * Called from map data sources to resolve paths.
	 * <p>
	 * If the <code>path</code> points a valid URL location or if it addresses
	 * an absolute file location that exists, no resolution is performed and
	 * <code>path</code> is returned unmodified.
	 * <p>
	 * Otherwise the <code>resolvePath()</code> method of each registered
	 * resolver is called, and the first non-<code>null</code> result is
	 * returned. If no resolver can resolve the path, <code>null</code> is
	 * returned.
	 */
	public static synchronized String ResolvePath(String path) {
		if (path == null)
			return null;
		// Any string the URL constructor accepts is returned unchanged, whether or not something
		// exists at that location. Resolvers are not consulted.
		try {
			// if path points to a valid URL, no resolution is performed
			@SuppressWarnings("unused")
			URL url = new URL(path);			
			return path;
		} catch (MalformedURLException ex) {
			File file = new File(path);
			// Relative paths reach the resolvers. So do absolute paths that do not exist or cannot
			// be checked.
			if (file.isAbsolute()) {
				// if file points to an absolute file that exists, no resolution is performed
				try {
					if (file.exists())
						return path;					
				} catch (SecurityException ex2) {
				// we do not have the privileges for checking the file
				}
			}
			// The first non-null result wins, and later resolvers are not asked.
			Vector l = resolvers;
			int cnt = l.size();
			for (int i = 0; i < cnt; i++) {
				IlvMapDataPathResolver resolver = (IlvMapDataPathResolver) l.elementAt(i);
				String resolved = resolver.resolvePath(path);
				if (resolved != null)
					return resolved;
			}
			// no resolver was found, resolution cannot be performed
			return null;
		}
	}

	/**
	 * Called from map data sources to resolve URLs.
	 * <p>
	 * <code>path</code> is resolved against the locations returned by the
	 * <code>resolveURL()</code> method of the currently registered
	 * resolvers. If a valid URL is found using this method the URL is returned.
	 * <p>
	 * Otherwise <code>path</code> itself is converted to a URL; if it is not
	 * a valid URL, <code>null</code> is returned.
	 */
	public static synchronized URL ResolveURL(String path) {
		if (path == null)
			return null;
		// Unlike ResolvePath, resolvers are consulted first, even for a string that is already a
		// valid URL.
		Vector l = resolvers;
		int cnt = l.size();
		for (int i = 0; i < cnt; i++) {
			IlvMapDataPathResolver resolver = (IlvMapDataPathResolver) l.elementAt(i);
			URL resolved = resolver.resolveURL(path);
			if (resolved != null)
				return resolved;
		}
		// Any failure to build the URL yields null rather than an exception.
		try {
			return new URL(path);
		} catch (Exception ex) {
		}
		return null;
	}
}
