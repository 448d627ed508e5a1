/*
 * Pairs each XML data type name with a numeric code; the constant names carry an xs_ prefix, which
 * the XML reader adds to attribute values and the writer strips off.
 */
package com.selnotia.l.querytable;

public enum XmlDataType {
    xs_string(0x1),
    xs_normalizedString(0x2),
    xs_byte(0x4),
    xs_unsignedByte(0x5),
    xs_integer(0x8),
    xs_positiveInteger(0x9),
    xs_negativeInteger(0xA),
    xs_nonPositiveInteger(0xB),
    xs_nonNegativeInteger(0xC),
    xs_int(0xD),
    xs_unsignedInt(0xE),
    xs_long(0xF),
    xs_unsignedLong(0x10),
    xs_short(0x11),
    xs_unsignedShort(0x12),
    xs_decimal(0x13),
    xs_float(0x14),
    xs_double(0x15),
    xs_boolean(0x16),
    xs_time(0x17),
    xs_dateTime(0x18),
    xs_date(0x1A),
    xs_Name(0x20),
    xs_anyType(0x2D);
    public int code;

    XmlDataType(int code) {
        this.code = code;
    }

    /**
     * Searches values() in a linear pass. The codes have gaps, so fromCode(3) gives the fallback
     * xs_string, while fromCode(0xD) gives xs_int.
     */
    public static XmlDataType fromCode(int code) {
        for (XmlDataType type : XmlDataType.values()) {
            if (type.code == code) {
                return type;
            }
        }
        return XmlDataType.xs_string;
    }
}
