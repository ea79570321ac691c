/*
 * Decodes a BER identifier and length from a stream, leaving the stream at the first content byte.
 * The first octet holds the class in its top two bits, the constructed flag in bit 0x20 and the
 * tag number in its low five bits; 0x1f switches to base-128 continuation octets. tagLen counts
 * every octet read. Example: 30 82 01 00 gives UNIVERSAL, constructed, tag 16, length 256, tagLen
 * 4.
 */
package com.fenlefen.asn1;

import java.io.IOException;
import java.io.InputStream;

public class BERTag {
    public int tag;
    public int tagLen;
    /**
     * Content length in bytes, or -1 for the indefinite form (length octet 0x80).
     */
    public int length;
    public boolean isConstructed;
    public EncodingClass encodingClass;                

    public void dump(String indent) {            
        // Known universal tags print by their enum name; all other tags print as class and number.
        System.out.println(indent + (encodingClass == EncodingClass.UNIVERSAL && UniversalTags.get(tag) != null ? UniversalTags.get(tag).toString() : encodingClass.toString() + " " + tag) + 
                           (isConstructed ? " cons" : " prim") + ", len " + length);
    }

    int nextByte(InputStream is)
        throws IOException 
    {
        int b = is.read();
        if(b == -1)
            throw new IOException("unexpected end of input");
        tagLen++;
        return ((b + 256) & 0xff);
    }
    public BERTag(InputStream is) 
        throws IOException
    {
        int octet = nextByte(is);
        
        encodingClass = EncodingClass.values()[octet >> 6];
        isConstructed = (octet & 0x20) != 0;
        tag = octet & 0x1f;
        if(tag == 0x1f) {
            tag = 0;
            // High-tag form: seven bits per octet, most significant first, until an octet with bit
            // 7 clear.
            do {
                octet = nextByte(is);
                tag = (tag << 7) | (octet & 127);
            } while((octet & (1 << 7)) != 0);
        }
                
        // get length
        octet = nextByte(is);
        if((octet & (1<<7)) != 0) {
            // long form
            octet = octet & 127;
            if(octet == 0)
                // indefinite form
                length = -1;
            else {
                length = 0;
                for(int i = 0; i < octet; i++) {
                    // Refuses an octet that would push the value past 31 bits, so length stays
                    // non-negative and cannot be confused with -1.
                    if((length >>> 23) != 0)
                        throw new IOException("length too large");
                    length = (length << 8) | nextByte(is);
                }
            }
        } else
            length = octet;
    }
}
