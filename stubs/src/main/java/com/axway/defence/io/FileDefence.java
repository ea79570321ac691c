/*
 * Stand-in for com.axway.defence.io.FileDefence of Axway's "defence"
 * library (not available): checks of directory and file names before a
 * path is built from them. Directory names must not be empty, hold
 * control characters (e.g. NUL) or a ".." step; file names must in
 * addition hold no path separator and not be "." or "..".
 */
package com.axway.defence.io;

import com.axway.defence.errors.ValidationException;

import java.io.File;

public final class FileDefence {

    private FileDefence() {}

    public static void validateDirectoryName(File directory) throws ValidationException {
        if (directory == null) {
            throw new ValidationException("No directory name given");
        }
        validateDirectoryName(directory.getPath());
    }

    public static void validateDirectoryName(String directory) throws ValidationException {
        checkText("directory name", directory);
        for (String step : directory.split("[/\\\\]")) {
            if (step.equals("..")) {
                throw new ValidationException("Directory name must not step up to a parent: " + directory);
            }
        }
    }

    public static void validateFilename(String filename) throws ValidationException {
        checkText("file name", filename);
        if (filename.indexOf('/') >= 0 || filename.indexOf('\\') >= 0) {
            throw new ValidationException("File name must not hold a path separator: " + filename);
        }
        if (filename.equals(".") || filename.equals("..")) {
            throw new ValidationException("Invalid file name: " + filename);
        }
    }

    private static void checkText(String what, String text) throws ValidationException {
        if (text == null || text.isEmpty()) {
            throw new ValidationException("No " + what + " given");
        }
        for (int i = 0; i < text.length(); i++) {
            if (Character.isISOControl(text.charAt(i))) {
                throw new ValidationException("The " + what + " holds a control character");
            }
        }
    }
}
