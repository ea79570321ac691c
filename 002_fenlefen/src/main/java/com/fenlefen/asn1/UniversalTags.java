/*
 * Gives names to the universal tag numbers. BERObject.getValue uses them to pick the OBJECTID and
 * UTF8String handling, and BERTag.dump uses them to print tag names.
 */
package com.fenlefen.asn1;

public enum UniversalTags {
    RESERVED(0),
        BOOLEAN(1),
        INTEGER(2),
        BITSTRING(3),
        OCTETSTRING(4),
        NULL(5),
        OBJECTID(6),
        OBJECTDESCR(7),
        EXTERNAL(8),
        REAL(9),
        ENUMERATED(10),
        EMBEDDEDPDV(11),
        UTF8String(12),
        RELATIVEOID(13),
        UNKNOWN(15),
        SEQUENCE(16),
        SET(17),
        CHARSTRING_18(18),
        PRINTABLESTRING(19),
        CHARSTRING_20(20),
        CHARSTRING_21(21),
        CHARSTRING_22(22),
        UTCTIME(23),
        TIME_24(24);
    
    int value;
    

    UniversalTags(int tag)
    {
        value = tag;
    }

    public int tag()
    {
        return value;
    }    

    /**
     * Linear search over the constants; returns null for numbers with no constant, such as 14 or
     * anything above 24, so callers must check for null.
     */
    static UniversalTags get(int value) {
        for(UniversalTags u : UniversalTags.values())
            if(u.value == value)
                return u;
        return null;
    }    

}
