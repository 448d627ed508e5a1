package com.selnotia.ss;

/**
 * Helpers for the XML text that parts are written as.
 */
public final class XmlUtil {

    private XmlUtil() {
    }

    /**
     * The text with &amp;, &lt;, &gt;, &quot; and &apos; written as entities; null gives "".
     */
    public static String escape(String text) {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&apos;");
                break;
            default:
                sb.append(ch);
            }
        }
        return sb.toString();
    }
}
