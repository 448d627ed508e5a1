package com.selnotia.ss;

/**
 * Names of the parts of a workbook package.
 */
public final class PartNames {

    /** The folder of the drawing parts, which their relationship targets are relative to. */
    private static final String DRAWINGS = "/xl/drawings/";

    private PartNames() {
    }

    /**
     * The absolute part name of a relationship target of a drawing part: "../media/image1.png"
     * gives "/xl/media/image1.png"; an absolute target is kept.
     */
    public static String toPartName(String target) {
        if (target.startsWith("/"))
            return target;
        String path = DRAWINGS + target;
        java.util.ArrayList<String> parts = new java.util.ArrayList<String>();
        for (String segment : path.split("/")) {
            if (segment.isEmpty() || segment.equals("."))
                continue;
            if (segment.equals("..")) {
                if (!parts.isEmpty())
                    parts.remove(parts.size() - 1);
            } else {
                parts.add(segment);
            }
        }
        return "/" + String.join("/", parts);
    }
}
