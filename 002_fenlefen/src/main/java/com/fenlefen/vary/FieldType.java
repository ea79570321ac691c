/*
 * Enumerates two field value kinds, integer and string.
 */
package com.fenlefen.vary;

public enum FieldType {
    INTEGER,
    STRING
}
