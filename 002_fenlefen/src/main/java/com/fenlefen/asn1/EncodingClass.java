/*
 * Lists the four tag classes in the order that BERTag indexes by the identifier's top two bits.
 */
package com.fenlefen.asn1;

public enum EncodingClass {
    UNIVERSAL(0),
        APPLICATION(1),
        CONTEXT_SPECIFIC(2),
        PRIVATE(3);

    int value;
    EncodingClass(int v)
    {
        value = v;
    }

}
