package com.fenlefen.vary;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fenlefen.Fork;

/** K5 native typed objects (vjni): a derived type, an object of it and two fields set. */
class VariantTest {

    @TempDir
    Path dir;

    @Test
    void mainPrintsTypesAndAnObjectWithItsInheritedFields() throws Exception {
        // trim() drops surrounding whitespace such as a final newline. In the expected object, the
        // fields left unset appear as null for the string and 0 for the integer.
        assertEquals(String.join("\n",
                "base: Base { integer thingOne, string thingTwo }",
                "sub: Sub extends Base { string greenEggs, integer ham }",
                "obj: Sub { thingOne = 10, thingTwo = null, greenEggs = \"yuk\", ham = 0 }"),
                Fork.run(dir.toFile(), "com.fenlefen.vary.Variant").trim());
    }
}
