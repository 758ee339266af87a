/*
 * File helpers used when moving a folder of stored data to a new place.
 */
package com.dorvovan.common;

import java.io.File;

public class FileUtils {

    public static boolean isFileExists(String path) {
        return path != null && new File(path).exists();
    }

    /** Moves the folder's contents into the target folder; true when everything moved. */
    public static boolean moveDir(String from, String to) {
        File source = new File(from);
        File target = new File(to);
        if (!source.isDirectory() || !(target.isDirectory() || target.mkdirs())) {
            return false;
        }
        boolean moved = true;
        File[] children = source.listFiles();
        for (File child : children == null ? new File[0] : children) {
            File dest = new File(target, child.getName());
            moved &= child.isDirectory()
                    ? moveDir(child.getPath(), dest.getPath())
                    : child.renameTo(dest);
        }
        return source.delete() && moved;
    }
}
