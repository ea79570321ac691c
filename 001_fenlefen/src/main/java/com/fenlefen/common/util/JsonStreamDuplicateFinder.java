package com.fenlefen.common.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Utility class to validate for duplicate fields on streaming JSON objects.
 */
public class JsonStreamDuplicateFinder {

    /**
     * Finds duplicate fields on a streaming json object. This method can find
     * duplicate fields at any depth of the given json object, however, objects
     * at different levels of depth are treated as independent objects.
     * 
     * @param jsParser the parser to read the json from.
     * @param end the ending object type. This can be {@link JsonToken#END_ARRAY} or {@link JsonToken#END_OBJECT}
     * @throws IOException if any problem occurs reading the json.
     */
    public static void findDuplicates(JsonParser jsParser, JsonToken end)
        throws IOException {

        // Each call has its own set, so the same name at a different depth is not a duplicate.
        Set<String> fields = new HashSet<String>();

        JsonToken tok;
        // Stops at the end token this call expects, or when the parser runs out of tokens.
        while ((tok = jsParser.nextToken()) != end && tok != null) {

            switch (tok) {
            case START_ARRAY:
            // Objects inside arrays also get a fresh call, so two array elements may share field
            // names.
            case START_OBJECT:
                // The JsonToken for the end of object is dependent on the type
                // of the starting object.
                JsonToken nextTok = (tok == JsonToken.START_OBJECT ?
                    JsonToken.END_OBJECT : JsonToken.END_ARRAY);

                // Recurse into the child object with the expected end token.
                findDuplicates(jsParser, nextTok);
                // skip past the children we have already gone thru. 
                jsParser.skipChildren();
                break;

            case FIELD_NAME: {
                // If adding the field name into the set fails, then
                // we have a duplicate key and should stop here.
                String fieldName = jsParser.getText();
                // Set.add returns false when the name is already present, which ends parsing with
                // an IOException naming the field.
                if (!fields.add(fieldName)) {
                    throw new IOException("Duplicate claim entry " + " \"" +
                        fieldName + "\" found. Duplicate JWT claims are not allowed");
                }
                break;
            }
            default:
                // Ignore
            }
        }
    }

}
