package com.fenlefen.common.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Determine which files match a particular Glob.  Expands only
 * local file names.
 */
public class Glob {
    private static File dot = new File(".");
    /**
     * True when File equality tells "a" from "A" on this platform. Otherwise character comparison
     * ignores case.
     */
    private static boolean caseSensitive = ! new File("a").equals(new File("A"));

    private List<File> files = new ArrayList<File>();
    private ArrayList<String> components = new ArrayList<String>();
    private File root;

    private static boolean charsEqual(char a, char b) {
        if (!caseSensitive) {
            a = Character.toUpperCase(a);
            b = Character.toUpperCase(b);
        }
        return a == b;
    }

    private static boolean match(char[] patternA, int patternI, char[] inputA, int inputI) {
        // A match needs the pattern and the input to run out together.
        if (patternA.length == patternI) {
            return (inputA.length == inputI);
        }
        char pc = patternA[patternI];

        switch (pc) {
        case '?' :
            // '?' consumes exactly one character and fails at the end of input.
            return ((inputA.length != inputI) &&
                    match(patternA, patternI + 1, inputA, inputI + 1));

        case '*' :
            // '*' tries every split, from empty up to the whole remainder, which is why i may
            // equal the length. Backtracking grows quickly when a pattern has many stars.
            for (int i = inputI; i <= inputA.length; i++) {
                if (match(patternA, patternI + 1, inputA, i)) {
                    return true;
                }
            }
            return false;

        default :
            return ((inputA.length != inputI) &&
                    charsEqual(inputA[inputI], pc) &&
                    match(patternA, patternI + 1, inputA, inputI + 1));
        }
    }
    
    /**
     * Matches <code>input</code> to <code>pattern</code>. If a match is found, <code>true</code>
     * is returned, <code>false</code> otherwise.
     * 
     * The following characters are allowed in <code>pattern</code>:
     * <ul>
     * <li><code>*</code> - matches any characters</li>
     * <li><code>?</code> - matches one character</li>
     * </ul>
     *
     * @param pattern the pattern to check the input against.
     * @param input the input to check against the pattern.
     * @return <code>true</code> if a glob match was found, otherwise <code>false</code>.
     */
    public static boolean match(String pattern, String input) {
        return match(pattern.toCharArray(), 0, input.toCharArray(), 0);
    }

    private void glob(File parent, int index)
        throws IOException
    {        
        // components is stored leaf first, so index counts down to 0 as the search descends.
        String pattern = components.get(index);
        File[] subs = parent.listFiles();

        // listFiles returns null when parent is not a directory or cannot be read. That branch is
        // then dropped.
        if (subs == null) {
            System.out.println("can't expand");
            return;
        }

        for (File f : subs) {
            if (match(pattern, f.getName())) {
                // Only matches of the last component are collected. Earlier matches recurse, and
                // plain files among them end in the null branch above.
                if (index == 0) {
                    files.add(f);
                } else {
                    glob(f, index - 1);
                }
            }
        }
    }

    /**
     * Create a new Glob object for the particular glob pattern passed in.
     *
     * @param pattern the glob pattern to use.
     */
    public Glob(String pattern) throws IOException
    {
        File component = new File(pattern);

        while (true) {
            File parent = component.getParentFile();
            if (parent == null) {
                root = component;
                // A relative pattern keeps its top name as a component and is searched from "." An
                // absolute pattern searches from its root.
                if (!root.isAbsolute()) {
                    components.add(root.getName());
                    root = dot;
                }
                break;
            }

            components.add(component.getName());
            component = parent;
        }
    }

    /**
     * Get the list of the file matching the pattern.
     *
     * @return list of files that match glob.
     */
    public List<File> list()
        throws IOException
    {
        // The same list object is cleared and refilled, so a list returned by an earlier call
        // changes too.
        files.clear();
        glob(root, components.size() - 1);

        return files;
    }

    /**
     * Get list of files matching a pattern.
     *
     * @param p pattern to use.
     * @return list of matching files.
     */
    public static List<File> list(String p)
        throws IOException
    {
        return new Glob(p).list();
    }

    /**
     * Small test main.
     */
    public static void main(String[] args)
        throws IOException
    {
        Map<String, String> m = new HashMap<String, String>();
        Pattern p = Pattern.compile("=");

        for (int i = 1; i < args.length; i++) {
            String[] values = p.split(args[i]);
            m.put(values[0], values[1]);
        }

        for (File f : list(args[0])) {
            System.out.println("file: " + f);
        }
    }
}
