package com.fenlefen.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * Tokenises an X.509 distinguished name into a map of lower-cased
 * attribute names to lists of values.
 * Handles special characters e.g. commas, quotes and equals within values,
 * case insensitivity in attribute names and alternative names
 * e.g. EMAIL and EMAILADDRESS.
 */
public final class X509AttrTokeniser extends  HashMap<String, List> {
    private static Hashtable replace = new Hashtable();
    
    private String source;
    private boolean invalid = false;
    
    /**
     * Alternative attribute names and the names they are replaced with
     */
    static {
        replace.put("OID.2.5.4.20", "telephoneNumber"); 
        replace.put("2.5.4.20", "telephoneNumber"); 
        replace.put("OID.0.9.2342.19200300.100.1.3", "mail"); 
        replace.put("0.9.2342.19200300.100.1.3", "mail");
        replace.put("EMAIL", "EMAILADDRESS");
        replace.put("E", "EMAILADDRESS");
    }
    
  
    
    /**
     * Parsing happens here. Malformed elements do not throw; check isValid afterwards.
     */
    public X509AttrTokeniser(String tokens) {
        source = tokens;
        
        tokeniseAttributes(tokens);
    }
    
    /**
     * Keys are stored lower-cased, so lookups ignore case.
     */
    public List get(String attrName) {
        return super.get(attrName.toLowerCase());
    }
    
    public final String getSource() {
        return source;
    }
    
    /**
     * True when every value of every attribute in other is also here. Extra attributes here are
     * ignored. An empty other gives true. Values are compared case-sensitively.
     */
    public final boolean contains(X509AttrTokeniser other) {
        if(other==null) {
            return false;
        }
        
        Set<String> keys = other.keySet();
        
        for(String key: keys) {
            List<String> otherValues = other.get(key);
            List<String> ourValues = get(key);
            
            if(otherValues==null) {
                return false;
            }

            if(ourValues==null) {
                return false;
            }

            for(String otherValue: otherValues) {
                if(!ourValues.contains(otherValue)) {
                    return false;
                }
            }
        }
        
        return true;
    }
    
   private void tokeniseAttributes(String input) {
        char[] chars = input.toCharArray();
            
        int start=0;
        StringBuffer nextToken = new StringBuffer();

        // The loop ends when getNextToken returns 0, which happens only once start passes the
        // array length. For "cn=a,c=b" (length 8) it returns 5, then 9, then 0. A trailing comma
        // gives one empty last token, which marks the name invalid. An empty input adds nothing
        // and stays valid.
        while((start=getNextToken(start, chars, nextToken)) != 0) {
            String token=nextToken.toString();
            // Surrounding blanks are dropped, so ", c=ie" is read as "c=ie".
            String nudie=token.trim();
            
            addToken(nudie);
            nextToken=new StringBuffer();
        }
    }
    
    /**
     * Gets the next token in the comma-separated list starting
     * at start. Returns the index of the next unprocessed
     * character.
     */
    private int getNextToken(int start, char[] chars, StringBuffer nextToken) {
        if(chars==null || chars.length==0 || start > chars.length) {
            return 0;
        }
        
        int nextComma=getUnescapedChar(start, chars, ',');
        
        if(nextComma==-1) {
            nextComma=chars.length;
        }
        
        for(int i=start; i<nextComma; i++) {
            nextToken.append(chars[i]);
        }
        
        return nextComma+1;
    }
    
    /**
     * Gets the index of the first charToFind which is not escaped by a \
     * and not enclosed within quotes " ", or -1 if there is none
     */
    private int getUnescapedChar(int start, char[] chars, char charToFind) {
        if(chars==null || chars.length==0) {
            return -1;
        }
        
        int nextChar=-1;
        
        char lastChar=chars[0];
        boolean doubleQuoteEscaperOpen=false;
        
        for(int i=start; i<chars.length; i++) {           
            // A quote toggles the quoted state unless a backslash comes before it. An unmatched
            // quote keeps the rest of the input quoted, so no later comma splits it.
            if(chars[i]=='\"' && lastChar!='\\') {
                doubleQuoteEscaperOpen=!doubleQuoteEscaperOpen;
            }
                      
            // A comma inside quotes or straight after a backslash does not split. For example,
            // "cn=\"Bloggs, Joe\"" stays one element.
            if(chars[i]==charToFind && lastChar!='\\' && !doubleQuoteEscaperOpen) {
                nextChar=i;
                break;
            }
            
            lastChar=chars[i];
        }
        
        return nextChar;
    }
    
    /**
     * Splits a name-value element and adds the value to the tokens.
     */
    private void addToken(String token) {
        // Only the first unescaped, unquoted '=' splits name from value. "cn=a=b" gives the value
        // "a=b".
        int unescapedEquals=getUnescapedChar(0, token.toCharArray(), '=');
        
        if(unescapedEquals<0) {
            // An element with no '=' is skipped and marks the whole name invalid. Parsing of later
            // elements goes on.
            invalid=true;
            return;
        }
        
        String name=token.substring(0, unescapedEquals).trim();
        String value=token.substring(unescapedEquals+1).trim();
           
        /**
         * Strip off starting and ending quotes if any.
         */
        value = unquote (value);
        
        /**
         * Strip away any escaping
         */
        value=unescape(value.toCharArray());
        
        /**
         * We may need to replace the name e.g. for email address
         */
        String replacement =  (String)replace.get (name);
        // The table is keyed by the name exactly as written, before lower-casing. "E" and "EMAIL"
        // become "emailaddress", but "e" stays "e".
        if (replacement != null)
        {
            name = replacement;
        }
     
        /**
         * RDN attribute names are NOT case sensitive
         */
        name = name.toLowerCase();
        
        List values =  get (name);
        
        /**
         * Create new list to hold the values.
         */
        if (values == null) {
            // Values keep input order and duplicates are kept. Repeated OU elements all land in
            // one "ou" list.
            values = new ArrayList();
            put(name, values);
        }
        
        /**
         * Strip away any remaining escaping
         */
        value=unescape(value.toCharArray());
        
        /**
         * Add value to list
         */
        values.add(value);
    }
    
    /**
     * If str has starting and ending quotes, removes them.
     * Otherwise, returns str as it was.
     * @param str The string to strip quotes from.
     * @return The stripped string not contained in quotes.
     */
    private String unquote (String str) {
        
        str = str.trim();
        
        char[] charArray = str.toCharArray();
        // The length check stops a lone '"' from counting as both opening and closing quote, which
        // would make substring(1, 0) throw.
        if(charArray.length >= 2 && charArray[0] == '\"' && charArray[str.length()-1] == '\"')
            return str.substring (1, str.length()-1);
        else
            return str;
    }
    
    /**
     * Removes escaping backslashes from value if necessary.
     * @param chars The characters to remove escapes from
     * @return The element with escaping backslashes removed
     */
    private String unescape(char[] chars) {
        if(chars==null || chars.length==0) {
            return "";
        }
        
        StringBuffer unescaped = new StringBuffer();
        char lastChar=chars[0];
        
        for(int i=0; i<chars.length; i++) {
            // A backslash is dropped unless the character before it was a backslash. "a\,b"
            // becomes "a,b".
            if(chars[i]!='\\' || (chars[i]=='\\' && lastChar=='\\')) {
                unescaped.append(chars[i]);
            }
            lastChar=chars[i];
        }
    
        return unescaped.toString();
    }
    
    public boolean isValid() {
        return !invalid;
    }


    
public static void main(String[] args)
   {
       X509AttrTokeniser tokens = new X509AttrTokeniser("cn=Joe Bloggs, c=ie");
       System.out.println("tokens=" + tokens);
       
       // escaped comma
       tokens = new X509AttrTokeniser("cn=Bloggs\\, Joe, c=ie");
       System.out.println("tokens=" + tokens);
       
       // quoted value
       tokens = new X509AttrTokeniser("cn=\"Bloggs, Joe\", c=ie");
       System.out.println("tokens=" + tokens);
       
       // embedded equals
       tokens = new X509AttrTokeniser("cn=\"Bloggs =Blogger= Joe\", c=ie");
       System.out.println("tokens=" + tokens);
       
       // escaped quotes
       tokens = new X509AttrTokeniser("cn=Bloggs \\\"Blogger\\\" Joe, c=ie");
       System.out.println("tokens=" + tokens);
       
     tokens = new X509AttrTokeniser("OU=VeriSign Trust Network,OU=(c) 1998 VeriSign\\, Inc. - For authorized use only,OU=Class 1 Public PrimaryCertification Authority - G2,O=VeriSign\\, Inc.,C=US");
     System.out.println("tokens=" + tokens);
   }
}
