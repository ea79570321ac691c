/*
 * Builds two native-backed types, Sub with Base as parent, each adding an integer and a string
 * field; main makes a Sub object, sets one field from each type and prints everything.
 */
package com.fenlefen.vary;

public class Variant {
    static class Base extends VariantType {
        public IntegerField thingOne;
        public StringField thingTwo;
        Base() {
            super("Base", null);
            
            thingOne = new IntegerField(this, "thingOne");
            thingTwo = new StringField(this, "thingTwo");
        }
    };

    /**
     * Initialised before sub, because Sub's constructor passes base as its parent.
     */
    static Base base = new Base();

    static class Sub extends VariantType {
        public StringField greenEggs;
        public IntegerField ham;
        Sub() {
            super("Sub", base);
            
            greenEggs = new StringField(this, "greenEggs");
            ham = new IntegerField(this, "ham");
        }
    }

    static Sub sub = new Sub();

    public static void main(String [] args) {
        VariantObject obj = new VariantObject(sub);

        try {
            // A Base field is set on a Sub object, relying on Sub deriving from Base.
            base.thingOne.set(obj, 10L);
            sub.greenEggs.set(obj, "yuk");
            
            System.out.println("base: " + base);
            System.out.println("sub: " + sub);
            System.out.println("obj: " + obj);
        } catch(Throwable e) {
            e.printStackTrace();
        }
    }
}
