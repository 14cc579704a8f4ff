/*
 * Stand-in for the diagrammer framework's IlvSDMServletSupport: answers the requests of a
 * diagrammer's thin client about the manager view that getManagerView finds for the request
 * (none: HTTP 404). It calls prepareManagerView, then answers by the "request" parameter:
 * - image (the default): an image (format=png, else JPEG at the JPEG quality) of width x height
 *   pixels showing the area bbox=x,y,w,h of the manager (default: the view's whole area after
 *   prepareManagerView); with "dynamic", of the layers getDynamicLayers gives; with "overview",
 *   of the layers isOverviewLayer accepts; else of the other (static) layers. Only layers that
 *   are visible are drawn.
 * - zoomlevels: getZoomLevels as text, comma-separated (empty when there are none).
 * - layers: the manager's layers, one a line: index, visible (true/false), name, tab-separated.
 * - visibility: shows (visible=true) or hides the layer named by "layer" (HTTP 404 if none).
 * A missing or wrong parameter answers HTTP 400. It holds only the members the maps library
 * calls, and what its client needs.
 */
package ilog.views.sdm.servlet;

import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvManagerView;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.util.servlet.internal.IlvServletUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IlvSDMServletSupport {

    private final ServletContext context;
    private float jpegQuality = 0.75f;

    public IlvSDMServletSupport(ServletContext context) {
        this.context = context;
    }

    public ServletContext getServletContext() {
        return context;
    }

    public void setJPEGQuality(float quality) {
        jpegQuality = quality;
    }

    /** The view the request is about, or null; this plain one has none. */
    protected IlvManagerView getManagerView(HttpServletRequest request) throws ServletException {
        return null;
    }

    /** Prepares the view before it answers a request; this plain one does nothing. */
    protected void prepareManagerView(HttpServletRequest request, IlvManagerView view) throws ServletException {
    }

    /** The layers drawn for each request (the others are drawn once); this plain one: none. */
    public IlvManagerLayer[] getDynamicLayers(HttpServletRequest request, IlvManagerView view) {
        return new IlvManagerLayer[0];
    }

    /** Whether the overview shows the layer; this plain one: every layer. */
    protected boolean isOverviewLayer(HttpServletRequest request, IlvManagerLayer layer) {
        return true;
    }

    /** The zoom levels of the view; this plain one: none (null). */
    public double[] getZoomLevels(HttpServletRequest request, IlvManagerView view) {
        return null;
    }

    /** Answers the request; false when it answered an error. */
    public boolean handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        IlvManagerView view = getManagerView(request);
        if (view == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "no view " + request.getParameter("id") + " in this session");
            return false;
        }
        synchronized (view) {
            try {
                prepareManagerView(request, view);
                String kind = request.getParameter("request");
                if (kind == null || "image".equals(kind))
                    writeImage(request, response, view);
                else if ("zoomlevels".equals(kind))
                    writeZoomLevels(request, response, view);
                else if ("layers".equals(kind))
                    writeLayers(response, view);
                else if ("visibility".equals(kind))
                    return setVisibility(request, response, view);
                else {
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST, "unknown request " + kind);
                    return false;
                }
            } catch (BadRequest e) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
                return false;
            }
        }
        return true;
    }

    private static class BadRequest extends Exception {
        BadRequest(String message) {
            super(message);
        }
    }

    private static int intParameter(HttpServletRequest request, String name) throws BadRequest {
        try {
            return IlvServletUtil.getIntParameter(request, name);
        } catch (ServletException e) {
            throw new BadRequest(e.getMessage());
        }
    }

    private void writeImage(HttpServletRequest request, HttpServletResponse response, IlvManagerView view)
        throws IOException, BadRequest {
        int width = intParameter(request, "width");
        int height = intParameter(request, "height");
        if (width <= 0 || height <= 0 || width > 4096 || height > 4096)
            throw new BadRequest("image size out of range: " + width + " x " + height);
        IlvManager manager = view.getManager();
        IlvRect area;
        String bbox = request.getParameter("bbox");
        if (bbox != null) {
            String[] v = bbox.split(",");
            try {
                area = new IlvRect(Float.parseFloat(v[0]), Float.parseFloat(v[1]), Float.parseFloat(v[2]), Float.parseFloat(v[3]));
            } catch (RuntimeException e) {
                throw new BadRequest("bbox is not x,y,width,height: " + bbox);
            }
        } else {
            area = new IlvRect(0, 0, view.getWidth() > 0 ? view.getWidth() : width, view.getHeight() > 0 ? view.getHeight() : height);
            view.getTransformer().inverse(area);
        }

        // the layers of the image
        List dynamic = Arrays.asList(getDynamicLayers(request, view));
        boolean[] drawn = new boolean[manager.getLayersCount()];
        for (int i = 0; i < drawn.length; i++) {
            IlvManagerLayer layer = manager.getManagerLayer(i);
            if (request.getParameter("dynamic") != null)
                drawn[i] = dynamic.contains(layer);
            else if (request.getParameter("overview") != null)
                drawn[i] = isOverviewLayer(request, layer);
            else
                drawn[i] = !dynamic.contains(layer);
        }

        boolean png = "png".equalsIgnoreCase(request.getParameter("format"));
        BufferedImage image = new BufferedImage(width, height, png ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        if (!png) {
            g.setColor(view.getBackground() == null ? Color.white : view.getBackground());
            g.fillRect(0, 0, width, height);
        }
        IlvTransformer old = view.getTransformer();
        boolean[] visible = new boolean[drawn.length];
        try {
            for (int i = 0; i < drawn.length; i++) {
                visible[i] = manager.getManagerLayer(i).isVisibleInView(view);
                manager.setVisible(view, i, visible[i] && drawn[i], false);
            }
            view.setTransformer(IlvTransformer.computeTransformer(area, new IlvRect(0, 0, width, height), null));
            manager.draw(g, view);
        } finally {
            g.dispose();
            for (int i = 0; i < drawn.length; i++)
                manager.setVisible(view, i, visible[i], false);
            view.setTransformer(old);
        }

        response.setContentType(png ? "image/png" : "image/jpeg");
        OutputStream out = response.getOutputStream();
        if (png) {
            ImageIO.write(image, "png", out);
        } else {
            ImageWriter writer = (ImageWriter) ImageIO.getImageWritersByFormatName("jpeg").next();
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(jpegQuality);
            ImageOutputStream ios = ImageIO.createImageOutputStream(out);
            writer.setOutput(ios);
            writer.write(null, new IIOImage(image, null, null), param);
            ios.close();
            writer.dispose();
        }
        out.flush();
    }

    private void writeZoomLevels(HttpServletRequest request, HttpServletResponse response, IlvManagerView view) throws IOException {
        double[] zooms = getZoomLevels(request, view);
        response.setContentType("text/plain");
        PrintWriter out = response.getWriter();
        for (int i = 0; zooms != null && i < zooms.length; i++)
            out.print((i == 0 ? "" : ",") + zooms[i]);
        out.flush();
    }

    private void writeLayers(HttpServletResponse response, IlvManagerView view) throws IOException {
        IlvManager manager = view.getManager();
        response.setContentType("text/plain");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        for (int i = 0; i < manager.getLayersCount(); i++)
            out.print(i + "\t" + manager.isVisible(i) + "\t" + manager.getManagerLayer(i).getName() + "\n");
        out.flush();
    }

    private boolean setVisibility(HttpServletRequest request, HttpServletResponse response, IlvManagerView view) throws IOException {
        IlvManager manager = view.getManager();
        String name = request.getParameter("layer");
        boolean visible = "true".equals(request.getParameter("visible"));
        for (int i = 0; i < manager.getLayersCount(); i++) {
            if (name != null && name.equals(manager.getManagerLayer(i).getName())) {
                manager.setVisible(i, visible, false);
                response.setContentType("text/plain");
                response.getWriter().print("ok");
                return true;
            }
        }
        response.sendError(HttpServletResponse.SC_NOT_FOUND, "no layer " + name);
        return false;
    }
}
