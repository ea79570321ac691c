/*
 * Builds a list of class names from one or more root classes and passes it, with the input stream,
 * to ValidatingObjectInputStream. For each root class the list gets its name, its nested classes,
 * its whole superclass chain and, recursively, the types of its declared fields. Any name
 * containing "map" in any case also pulls in Map, HashSet, LinkedHashSet, HashMap, LinkedHashMap
 * and Collections. One shared list is threaded through every call and doubles as the visited set.
 */
package com.fenlefen.common.defence;

import com.axway.defence.validation.ValidatingObjectInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Creates a ValidatingObjectInputStream accepting the given classes,
 * their declared classes, superclasses and field types.
 */
public class ValidObjectInputStream {

    public static ValidatingObjectInputStream validObject(InputStream inputStream, List<Class> aClassList) throws IOException {

        // Starts empty, so the order of names follows the order of the walk.
        List<String> classNameList = new ArrayList<String>();
        createClassNameList(aClassList, classNameList);
        return new ValidatingObjectInputStream(inputStream, classNameList);
    }
    
    /**
     * Wraps the single class in a list so both entry points collect names the same way.
     */
    public static ValidatingObjectInputStream validObject(InputStream inputStream, Class<?> aClass) throws IOException {

        List<Class> theClass = new ArrayList<Class>();
        theClass.add(aClass);
        return validObject (inputStream, theClass);
    }
    
    
    private static void createClassNameList(List<Class> aClassList, List<String> classNameList) {
        //creation of a list with the class and superClasse's names 
        for (Class<?> aClass : aClassList) {
            String aClassName = aClass.getName();
            addClassNameInList(aClassName,classNameList);
            
            // Nested classes are only added by name; their own fields and superclasses are not
            // walked.
            Class<?>[] declaredClassList =aClass.getDeclaredClasses();
            for (Class<?> declaredClass : declaredClassList) {
                addClassNameInList(declaredClass.getName(),classNameList);
            }

            // Walks up to and including java.lang.Object, adding names only; superclass fields are
            // not inspected.
            Class<?> superClass = aClass.getSuperclass();
            while (superClass != null) {
                aClassName = superClass.getName();
                addClassNameInList(aClassName,classNameList);
                superClass = superClass.getSuperclass();
            }
            // Field types cover primitives and arrays too, so names such as "int" or "[B" can end
            // up in the list.
            for (Field field : aClass.getDeclaredFields()) {
                Class<?> fieldClass = field.getType();
                String fieldClassName  = fieldClass.getName();
                // Skipping already listed types stops the recursion, so a self-referencing field
                // such as a Node next does not loop forever.
                if (!classNameList.contains(fieldClassName)) {
                    createClassNameList(fieldClass, classNameList);
                }
            }

        }

    }

    //intentionnaly not public
    private static void createClassNameList(Class<?> aClass, List<String> classNameList) {
        List<Class> aClassList = new ArrayList<Class>();
        aClassList.add(aClass);
        ValidObjectInputStream.createClassNameList(aClassList, classNameList);
    }

    private static void addClassNameInList(String aClassName,List<String> classNameList){
        // The contains check keeps each name unique; the list search is linear.
        if (!classNameList.contains(aClassName)) {
            classNameList.add(aClassName);

            // The match is a plain substring test, so "java.util.TreeMap" and "com.x.Bitmap" both
            // trigger it; each extra class is walked at most once.
            if (aClassName.toUpperCase().contains("MAP")) {
                if (!classNameList.contains(Map.class.getName())) {
                    createClassNameList(Map.class, classNameList);
                }
                if (!classNameList.contains(HashSet.class.getName())) {
                    createClassNameList(HashSet.class, classNameList);
                }
                if (!classNameList.contains(LinkedHashSet.class.getName())) {
                    createClassNameList(LinkedHashSet.class, classNameList);
                }
                if (!classNameList.contains(HashMap.class.getName())) {
                    createClassNameList(HashMap.class, classNameList);
                }
                if (!classNameList.contains(LinkedHashMap.class.getName())) {
                    createClassNameList(LinkedHashMap.class, classNameList);
                }
                
                if (!classNameList.contains(Collections.class.getName())) {
                    createClassNameList(Collections.class, classNameList);
                }
            }
        }
    }
}
