package ilog.views.maps.servlet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;

import ilog.views.maps.faces.dhtml.taglib.IlvFacesMapViewTag;

/**
 * The test web application of the web tier (src/test/resources/ilog/views/maps/faces/webapp: a JSF
 * page map.faces with the map view and the layer visibility tool, and the maps servlet at
 * /IlvFacesMapsServlet), hosted by Jetty with JSP and the JSF 1.2 implementation, on localhost,
 * at /maps; the map /maps/map.ivl is IlvManagerTilerTest's map. The library's jar is stood for
 * by target/classes: its META-INF (faces-config, tag library, scripts) is given to the container.
 */
public class WebTier {

    private final Server server;
    public final String base;

    /** A response: status, content type, body, and the session cookie, if one was set. */
    public static class Response {
        public int status;
        public String type;
        public byte[] body;
        public String cookie;

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** Starts the web application, its files (the map) in the folder. */
    public WebTier(File folder) throws Exception {
        // The folder is the first base resource, so the map written here is served at the path
        // /maps/map.ivl of the application.
        new File(folder, "maps").mkdirs();
        IlvManagerTilerTest.writeMap(new File(folder, "maps/map.ivl"), true);
        // Handed to the container as javax.servlet.context.tempdir below, so the JSP compiler
        // writes its work under the folder.
        File scratch = new File(folder, "jsp");
        scratch.mkdirs();
        URL webapp = WebTier.class.getResource("/ilog/views/maps/faces/webapp/");
        Resource classes = Resource.newResource(IlvFacesMapViewTag.class.getProtectionDomain().getCodeSource().getLocation());
        Resource jsf = Resource.newResource(com.sun.faces.config.ConfigureListener.class.getProtectionDomain().getCodeSource().getLocation());

        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        // Only the loopback interface; port 0 lets the system pick a free port, read back from the
        // connector once the server has started.
        connector.setHost("127.0.0.1");
        connector.setPort(0);
        server.addConnector(connector);
        WebAppContext context = new WebAppContext();
        context.setContextPath("/maps");
        // Looked up in this order: the folder first, then the page and servlet files, then the
        // library's META-INF/resources.
        context.setBaseResource(new ResourceCollection(new Resource[] {
            Resource.newResource(folder), Resource.newResource(webapp), classes.addPath("META-INF/resources/") }));
        // The classes come from the test class path first, as the application has no jars of its
        // own.
        context.setParentLoaderPriority(true);
        context.setAttribute("javax.servlet.context.tempdir", scratch);
        // the container's jars the web application sees as its own: their tag libraries
        context.getMetaData().addContainerResource(classes);
        context.getMetaData().addContainerResource(jsf);
        // JSP support: the Jasper initializer is run by the starter bean added below, and Jasper
        // takes its InstanceManager from the context attribute set next.
        context.setAttribute("org.eclipse.jetty.containerInitializers",
            Arrays.asList(new ContainerInitializer[] { new ContainerInitializer(new JettyJasperInitializer(), null) }));
        context.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
        context.addBean(new ServletContainerInitializersStarter(context), true);
        server.setHandler(context);
        server.start();
        // Only valid after start: before it the connector has no local port.
        base = "http://127.0.0.1:" + connector.getLocalPort() + "/maps";
    }

    public void stop() throws Exception {
        server.stop();
    }

    /** GETs the path of the web application (with the session cookie, if not null). */
    public Response get(String path, String cookie) throws Exception {
        return send("GET", path, null, cookie);
    }

    /** POSTs the form data to the path. */
    public Response post(String path, String form, String cookie) throws Exception {
        return send("POST", path, form, cookie);
    }

    private Response send(String method, String path, String form, String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod(method);
        if (cookie != null)
            c.setRequestProperty("Cookie", cookie);
        if (form != null) {
            c.setDoOutput(true);
            // The form must already be URL-encoded; it is sent as UTF-8 bytes.
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = c.getOutputStream();
            out.write(form.getBytes(StandardCharsets.UTF_8));
            out.close();
        }
        Response r = new Response();
        r.status = c.getResponseCode();
        r.type = c.getContentType();
        String setCookie = c.getHeaderField("Set-Cookie");
        // Keeps only the name=value part of the first Set-Cookie header; with none, the cookie
        // given is passed on, so a session carries across calls.
        r.cookie = setCookie == null ? cookie : setCookie.split(";")[0];
        // For a status of 400 or more, getInputStream throws, so the body comes from
        // getErrorStream, which can be null; the body is then empty.
        InputStream in = r.status >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(bytes);
            in.close();
        }
        r.body = bytes.toByteArray();
        return r;
    }
}
