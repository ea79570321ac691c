/*
 * Reads each entry in a fixed results directory except summary.csv, ordered oldest to newest by
 * modification time. Each file becomes one TestResults, built from its lines starting with
 * "Passed: ", "Failed: " or "Not run:", and reading stops at a "Total: " line. A summary.csv is
 * then written with one column per file and one row per test case of the oldest file. Each cell
 * holds S, F, NA or ?.
 */
package com.fenlefen.qa;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;

public class ProcessResults {

    /**
     * Status codes returned by getStatus and turned into letters by getStatusAsText.
     */
    public static final int PASSED = 0;
    public static final int FAILED = 1;
    public static final int NOT_RUN = 2;
    public static final int UNKNOWN = 3;

    public void run()
        throws IOException
    {
        // The path is fixed; when it is absent a FileNotFoundException naming it ends the run.
        File resultsDir = new File("c:\\results");
        if (!resultsDir.exists())
            throw new FileNotFoundException(resultsDir.toString());

        // Leaves out the summary written by an earlier run, so it is not parsed as a results file.
        File [] files = resultsDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return !name.equals("summary.csv");
            }
        });
        // Orders files by ascending lastModified, so a file stamped 1000 ms comes before one
        // stamped 2000 ms and takes the earlier column.
        Arrays.sort(files, DATE_COMPARE);
        TestResults [] results = new TestResults[files.length];

        for (int i = 0; i < files.length; i++) {
            TestResults result = loadTestResults(files[i]);
            System.out.println("Results: " + result.toString());
            results[i] = result;
        }

        // FileOutputStream truncates, so each run replaces the previous summary.
        File out = new File(resultsDir, "summary.csv");
        try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(out))) {
            // Write headers
            os.write("Test Case, ".getBytes());
            // Builds the header, e.g. "Test Case, a.txt, b.txt", with no comma after the last
            // name.
            StringBuffer line = new StringBuffer();
            for (int i = 0; i < results.length; i++) {
                line.append(results[i].name);
                    if (i != results.length - 1)
                    line.append(", ");
            }
            line.append("\r\n");
            os.write(line.toString().getBytes());

            line = new StringBuffer();
            // Rows come only from the first (oldest) file's cases. A case seen only in later files
            // gets no row, and a case absent from a later file shows "?" there.
            for (int i = 0; i < results[0].testCases.size(); i++) {
                String caseName = results[0].testCases.get(i);
                line.append(caseName);
                line.append(", ");
                for (int j = 0; j < results.length; j++) {
                    line.append(results[j].getStatusAsText(caseName));
                    if (j != results.length - 1)
                        line.append(", ");
                }
                line.append("\r\n");
            }
            // Every row goes into one buffer, which is written in a single call.
            os.write(line.toString().getBytes());
        }
        
    }

    /**
     * The result is named after the file, and lines with no known prefix are skipped.
     */
    public TestResults loadTestResults(File file)
        throws IOException
    {
        TestResults results = new TestResults(file.getName());
        FileInputStream fstream = new FileInputStream(file);
        DataInputStream in = new DataInputStream(fstream);
        
        try (BufferedReader br = new BufferedReader(new InputStreamReader(in))) {
            String strLine;
            while ((strLine = br.readLine()) != null)   {
                if (strLine.startsWith("Passed: ")) {
                    results.addPassed(strLine);
                }
                else if (strLine.startsWith("Failed: ")) {
                    results.addFailed(strLine);
                }
                else if (strLine.startsWith("Not run:")) {
                    results.addNotRun(strLine);
                }
                else if (strLine.startsWith("Total: ")){
                    // Returning here still closes the reader, because it is a try-with-resources
                    // resource.
                    return results;
                }
            }
        }

        return results;
    }

    /**
     * Holds one file's outcomes; testCases keeps every name in the order read, whatever its
     * status.
     */
    public class TestResults
    {
        Vector<String> testCases = new Vector<String>();
        Vector<String> passed = new Vector<String>();
        Vector<String> failed = new Vector<String>();
        Vector<String> notRun = new Vector<String>();
        String name;
        
        public TestResults(String name)
        {
            this.name = name;
        }

        public void addPassed(String name)
        {
            // replace strips every occurrence, e.g. "Passed: login" gives "login".
            name = name.replace("Passed: ", "");
            passed.add(name);
            testCases.add(name);
        }

        public void addFailed(String name)
        {
            name = name.replace("Failed: ", "");
            // Keeps the text before the first '[', e.g. "Failed: login[timeout]" gives "login". A
            // line with no '[' makes substring throw StringIndexOutOfBoundsException.
            name = name.substring(0, name.indexOf("["));
            failed.add(name);
            testCases.add(name);
        }

        public void addNotRun(String name)
        {
            // The caller matches "Not run:" without a space, but only "Not run: " with the space
            // is removed here.
            name = name.replace("Not run: ", "");
            notRun.add(name);
            testCases.add(name);
        }

        @Override
        public String toString()
        {
            return name + ": Passed=" + passed.size() + " Failed=" + failed.size() + " Not run: " + notRun.size();    
        }

        /**
         * Lists are checked in order passed, failed, notRun, so a name in more than one list
         * reports the first match.
         */
        public int getStatus(String name)
        {
            if (passed.contains(name))
                return PASSED;
            else if (failed.contains(name))
                return FAILED;
            else if (notRun.contains(name))
                return NOT_RUN;
            else 
                return UNKNOWN;
        }

        public String getStatusAsText(String name)
        {
            int status = getStatus(name);
            // getStatus returns only the four codes, so default is reached only for other values.
            switch (status) {
                case PASSED : return "S";
                case FAILED : return "F";
                case NOT_RUN: return "NA";
                case UNKNOWN : return "?";
                default: return "?";
            }
        }

    }
    
    /**
     * Orders Files by lastModified, and any other object throws ClassCastException. Both Date
     * fields are shared by every call and are reset each time.
     */
    public static final Comparator<Object> DATE_COMPARE = new Comparator<Object>() {
        private Date d1 = new Date();
        private Date d2 = new Date();

        @Override
        public int compare(Object file1, Object file2) {
            d1.setTime(((File)file1).lastModified());
            d2.setTime(((File)file2).lastModified());
            return d1.compareTo(d2);
        }
    };

    /**
     * Any exception, including a missing directory, is printed and main returns normally.
     */
    public static void main(String[] args)
    {
        try {
            ProcessResults results = new ProcessResults();
            results.run();
        }
        catch (Exception exp) {
            exp.printStackTrace();
        }
    }

}
