/*
 * Stores each field under its lowercased name, with a FieldPair holding the spelling it was last
 * set with and its value, so lookups in any case reach the same entry. setField writes the
 * lowercased key, and getField and removeField lowercase the name they are given before reaching
 * the table. getFieldNames and toString read the stored spellings back, and both cast every value
 * to FieldPair. The copy constructor keeps only String keys: FieldPair values are stored as they
 * are, String values go through setField, and anything else is traced and dropped.
 */
package com.fenlefen.common.soap;

import com.fenlefen.trace.Trace;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** A Hashtable where its keys are case-insensitive but case-preserving. */
public class CaseInsensitiveHashtable extends Hashtable<Object, Object>
{
  class FieldPair
  {
    public String name = null;
    public String value = null;

    FieldPair (String name, String value)
    {
        this.name  = name;
        this.value = value;
    }
  }

  /**
   * A Vector read through its own cursor, filled completely before it is handed out.
   */
  class Enumerator extends Vector<Object> implements Enumeration<Object>
  {
    private int currentIndex = 0;

    public Enumerator ()
    {
    }

    public boolean hasMoreElements ()
    {
      return (currentIndex < size ());
    }

    public Object nextElement ()
    {
      return (get (currentIndex++));
    }
  }

  public CaseInsensitiveHashtable ()
  {
    super ();
  }

  public CaseInsensitiveHashtable (Hashtable<?, ?> copy)
  {
    Enumeration<?> keys = copy.keys ();
    String name = null;
    Object obj = null;

    while (keys.hasMoreElements ())
    {
      obj = keys.nextElement ();
      if (!(obj instanceof String))
      {
        Trace.debug("CaseInsensitiveHashtable copy omitting class " + obj.getClass ().getName ());
        continue;
      }

      name = (String) obj;
      obj = copy.get (name);

      if (obj instanceof FieldPair)
      {
        // The FieldPair keeps the spelling it already holds, not the copy's key.
        put (name.toLowerCase (), obj);
      }
      else if (obj instanceof String)
      {
          setField (name, (String) obj);
      }
      else
      {
        Trace.debug("CaseInsensitiveHashtable copy omitting class " + obj.getClass ().getName ());
      }
    }
  }

  /** Adds or replaces a field. */
  public void setField (String name, String value)
  {
    String lowercase = name.toLowerCase ();
    // A second set that differs only in case replaces the entry. For example, Host=a then HOST=b
    // leaves key "host" with name "HOST" and value "b".
    put (lowercase, new FieldPair (name, value));
  }

  /** Returns the value of a field, or null. */
  public String getField (String name)
  {
    String lowercase = name.toLowerCase ();
    // Every value in the table must be a FieldPair, or this cast fails.
    FieldPair hp = (FieldPair) get (lowercase);
    if (hp == null)
      return null;
    return hp.value;
  }
  
  /** Returns the value of a field. If the field is null the default value is returned.*/
  public String getField (String name, String defaulT)
  {
    String val = getField(name);
    if(val == null)
      val = defaulT;
      
    return val;
  }

  public Object removeField (String key)
  {
    // Returns the removed FieldPair, or null if there was none.
    return remove (key.toLowerCase ());
  }

  public void put (String name, String value)
  {
    // Puts with String arguments are case-folded through setField, while other argument types
    // reach Hashtable.put unchanged.
    setField (name, value);
  }

  public Enumeration<?> getFieldNames ()
  {
    Enumeration<?> keys       = keys ();
    Enumerator enumerator = new Enumerator ();

    while (keys.hasMoreElements ())
    {
      enumerator.addElement (((FieldPair) get (keys.nextElement ())).name);
    }
    
    return (enumerator);
  }

  /** Renders a HTTP format header. */
  public String toString ()
  {
    Enumeration<?> keys = keys ();
    StringBuffer buf  = new StringBuffer ();
    FieldPair    fp   = null;
    
    while (keys.hasMoreElements ())
    {
      fp = (FieldPair) get (keys.nextElement ());
      
      buf.append (fp.name);
      buf.append (": ");
      buf.append (fp.value);
      buf.append ("\r\n");
    }

    // A blank line ends the header block, so an empty table renders as just CRLF.
    buf.append ("\r\n");
    return (buf.toString ());
  }
}
