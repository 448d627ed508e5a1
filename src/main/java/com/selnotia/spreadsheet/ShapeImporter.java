package com.selnotia.spreadsheet;

import com.selnotia.drawing.Shape;
import com.selnotia.drawing.SheetObject;
import com.selnotia.opc.PackageStore;
import com.selnotia.opc.Relationships;
import com.selnotia.opc.XmlHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.w3c.dom.Element;

public class ShapeImporter {

    protected SheetDrawing sheet;

    /**
     * Imports an image given in legacy v:imagedata markup and adds it to the
     * sheet list of the drawing.
     *
     * @param pkg the package that holds the image part.
     * @param picture the shape element holding the v:imagedata child.
     * @param drawing the drawing that receives the image.
     * @param rels the relationships used to resolve the image part.
     * @return true.
     */
    public boolean importImage(PackageStore pkg, Element picture, SheetDrawing drawing, Relationships rels) {
        String shapeId = null;
        String pictureTitle = null;

        if (XmlHelper.hasAttribute(picture, "id"))
            shapeId = XmlHelper.getAttribute(picture, "id");

        Element node = XmlHelper.getChild(picture, "v:imagedata");
        String relationId = null;

        if (XmlHelper.hasAttribute(node, "o:relid"))
            relationId = XmlHelper.getAttribute(node, "o:relid");

        if (XmlHelper.hasAttribute(node, "o:title"))
            pictureTitle = XmlHelper.getAttribute(node, "o:title");

        // The o:relid value must name a known relationship; its target is resolved to a package
        // path.
        String path = rels.getById(relationId).getTarget();
        path = OoxmlPartBase.resolveXlPath(path);

        byte[] imageBytes = null;
        try (InputStream content = pkg.getStream(path)) {
            imageBytes = new byte[content.available()];
            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            // Reads in 2048-byte chunks until end of stream, since available() need not report the
            // full size.
            byte[] imageBuffer = new byte[2048];

            int totalRead = 0;
            while ((totalRead = content.read(imageBuffer)) != -1)
                stream.write(imageBuffer, 0, totalRead);

            // convert the baos to a byte array
            imageBytes = stream.toByteArray();

        } catch (Exception e) {
            // Read errors are printed, not rethrown, and the image entry is still added below.
            e.printStackTrace();
        }

        // EMF and WMF parts, matched by lower-case extension, are added hidden.
        boolean isEmf = (path.endsWith(".emf") || path.endsWith(".wmf")) ? true : false;
        SheetObject sheetObj = drawing.getSheetList().addSheet(shapeId, imageBytes, -1, isEmf);

        if (pictureTitle != null)
            sheetObj.setProperty((short) 261, pictureTitle);


        return true;
    }

    public Shape registerShape(Element element, SheetDrawing sheet, LoadContext context) {
        this.sheet = sheet;
        String shapeId = XmlHelper.getAttribute(element, "id");
        // Records the shape id and returns null; no shape is built here.
        context.shapeIds.put(shapeId, "75");
        return null;
    }
}
