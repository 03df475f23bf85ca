package org.ellaria.common.cli;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Files of a directory, and checks on files.
 */
public class FileUtilities {

    private FileUtilities() {
    }

    /** The files of the directory, sorted by name, with those of its subdirectories when asked. */
    public static List<File> getFileList(File directory, boolean recurse) {
        List<File> list = new ArrayList<>();
        // listFiles gives null for a path that is no readable directory, and the list is then
        // empty.
        File[] files = directory.listFiles();
        if (files != null) {
            // listFiles gives no set order; sorting keeps the output the same from run to run.
            Arrays.sort(files);
            for (File file : files) {
                if (file.isDirectory()) {
                    if (recurse) {
                        list.addAll(getFileList(file, true));
                    }
                } else {
                    list.add(file);
                }
            }
        }
        return list;
    }

    /**
     * A missing path and a directory both fail this check.
     */
    public static void verifyFileExist(File file) throws CliClient.ClientException {
        if (!file.isFile()) {
            throw new CliClient.ClientException("File " + CliUtils.quoteString(file.getPath()) + " not found.");
        }
    }
}
