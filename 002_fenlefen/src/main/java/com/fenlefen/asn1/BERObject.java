/*
 * Reads one BER-encoded value from a stream into a tree of objects. The caller decodes a BERTag
 * and passes it to read(), which stores the stream and tag. getValue then chooses how to read the
 * content. Object identifiers become an ObjectID and UTF8String becomes a String. Other
 * non-constructed content becomes a byte array. Constructed content becomes a list of children,
 * each created by getChild and read recursively. encodedLength counts the bytes consumed after the
 * tag, so getConstructed can tell when the parent's declared length is used up.
 */
package com.fenlefen.asn1;

import com.fenlefen.security.openssl.ObjectID;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class BERObject {
    /**
     * Identifier and length of this value, set by read() before any content is read; its length
     * (-1 for indefinite) bounds the content reads.
     */
    public BERTag tag ;

    /**
     * Counts the bytes consumed after this value's own tag: content bytes, plus each child's tag
     * octets and content for constructed values. read() resets it to 0.
     */
    public int encodedLength;

    /**
     * Children in stream order; stays null unless getConstructed ran.
     */
    public List<BERObject> constructed;

    /**
     * Decoded content of a non-constructed value: byte[] by default, ObjectID for object
     * identifiers, String for UTF8String.
     */
    public Object primitive;

    private InputStream is;

    protected int nextByte() throws IOException {
        int b = is.read();
        if(b == -1)
            throw new IOException("unexpected end of input");
        encodedLength++;
        return ((b + 256) & 0xff);
    }

    // override this in subclasses to get correct child objects
    public BERObject getChild(BERTag tag) throws IOException
    {
        return new BERObject();
    }

    public Object getPrimitive() throws IOException
    {
        if(tag.length < 0)
            throw new IOException("invalid length for primitive value");
        // The buffer is capped at 8192 bytes, so a large declared length does not allocate it all
        // up front; a zero length gives an empty array with no reads.
        int chunkSize = Math.min(tag.length, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte [] chunk = new byte[chunkSize];
        int remaining = tag.length;
        // read may return fewer bytes than asked, so the loop runs until the declared length is
        // used up; for example 20000 bytes take at least three reads of 8192, 8192 and 3616.
        while(remaining > 0) {
            int count = is.read(chunk, 0, Math.min(remaining, chunk.length));
            if(count == -1)
                throw new IOException("unexpected end of input");
            out.write(chunk, 0, count);
            remaining -= count;
            encodedLength += count;
        }
        return out.toByteArray();
    }

    public void getConstructed() throws IOException
    {
        constructed = new ArrayList<BERObject>();
        // Example: a length-6 SEQUENCE holding two one-byte INTEGERs counts 2 tag bytes plus 1
        // content byte per child, reaching 3 and then 6, where the loop stops. With indefinite
        // length (-1) the count never matches, so only the end-of-contents marker below ends the
        // loop.
        while(encodedLength != tag.length) {
            BERTag child = new BERTag(is);
            encodedLength += child.tagLen;

            // SHORT form [0 0   i.e. len == -1 && tag == 0 && encodingClass == UNIVERSAL && tag.length == 0
            // is useful for streaming forms.

            if(tag.length == -1 && child.tag == 0 && child.encodingClass == EncodingClass.UNIVERSAL && child.length == 0) break;

            // getChild chooses the child's class, so subclasses decide the types in the tree; the
            // child reads its own content from the same stream.
            BERObject o = getChild(child);
            o.read(child, is);
            constructed.add(o);
            encodedLength += o.encodedLength;
        }
    }

    public void getValue()
        throws IOException
    {
        
        // handle special cases (OBJECTID, UTF8String)
        if(tag.encodingClass == EncodingClass.UNIVERSAL) {
            UniversalTags uni = UniversalTags.get(tag.tag);

            // These two tags are checked before the constructed bit, so they take this path
            // whatever that bit says.
            if(uni == UniversalTags.OBJECTID) {
                if(tag.length < 0)
                    throw new IOException("invalid length for object identifier");
                primitive = new ObjectID(is, tag.length);
                // Advanced by the declared length rather than by counting the bytes read.
                encodedLength += tag.length;
                return;
            } else if(uni == UniversalTags.UTF8String) {
                byte [] octets = (byte []) getPrimitive();
                primitive = new String(octets, "utf-8");
                return;
            }
        }

        if(tag.isConstructed)
            getConstructed();
        else
            primitive = getPrimitive();

    }

    public void read(BERTag tag, InputStream is) throws IOException
    {
        this.is = is;
        this.tag = tag;
        encodedLength = 0;
        getValue();
    }

    public void dump()
    {
        dump("");
    }

    /**
     * Each level adds one space of indent; tag.dump ends the line.
     */
    public void dump(String indent)
    {
        System.out.print(indent + getClass().getName() + " ");
        tag.dump("");
        if(constructed != null)
            for(BERObject o : constructed)
                o.dump(indent + " ");
    }

    public static void main(String[] args)
        throws IOException
    {
        // Decodes the first value in the file named by the first argument.
        InputStream is = new FileInputStream(new File(args[0]));
        BERObject bo = new BERObject();
        bo.read(new BERTag(is), is); 
    }
}
