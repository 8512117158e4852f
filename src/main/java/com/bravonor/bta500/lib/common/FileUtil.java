/*
 * Reads and writes whole text files as UTF-8. Both readers hand their stream to
 * AsyncHttpClient.readAll, which drains it, closes it and decodes the bytes. writeFile encodes the
 * string and overwrites the target file.
 */
package com.bravonor.bta500.lib.common;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Whole-file text reads and writes in UTF-8.
 */
public class FileUtil {
    /**
     * A missing file throws FileNotFoundException, which is an IOException.
     */
    public static String readFile(String name, String dirPath) throws IOException {
        return AsyncHttpClient.readAll(new FileInputStream(new File(dirPath, name)));
    }

    /**
     * Creates the folder when needed and replaces the file's content.
     */
    public static void writeFile(String name, String dirPath, String content) throws IOException {
        File dir = new File(dirPath);
        // The result of mkdirs is not checked; if the folder still does not exist, the
        // FileOutputStream below throws.
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static String readTextFromUri(Uri uri, ContentResolver contentResolver) throws IOException {
        InputStream in = contentResolver.openInputStream(uri);
        // ContentResolver.openInputStream can return null, so that case becomes an IOException
        // that names the uri.
        if (in == null) {
            throw new IOException("cannot open " + uri);
        }
        return AsyncHttpClient.readAll(in);
    }
}
