/*
 * Stream and zip helpers: one fills a buffer across short reads, the other extracts a zip into a
 * folder, checking each entry's canonical path before writing it.
 */
package com.obnomex.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FilesUtil {

    /** Reads until buf is full or the stream ends; returns the bytes read, -1 at the end. */
    public static int readStreamToFillBuffer(InputStream in, byte[] buf) throws IOException {
        int total = 0;
        while (total < buf.length) {
            int n = in.read(buf, total, buf.length - total);
            if (n < 0) {
                break;
            }
            total += n;
        }
        // A partly filled buffer means the stream ended; -1 comes only when nothing was read,
        // which also happens for a zero-length buf.
        return total == 0 ? -1 : total;
    }

    /** Unpacks zip into dir; entries that would land outside dir are refused. */
    public static void zipFileUnpack(File zip, File dir, boolean deleteZip) throws IOException {
        // The trailing separator stops a sibling from passing the prefix test: with dir /d/x,
        // entry ../x2/a resolves to /d/x2/a, which does not start with /d/x/ and is refused.
        String root = dir.getCanonicalPath() + File.separator;
        byte[] buf = new byte[64 * 1024];
        ZipFile zf = new ZipFile(zip);
        try {
            for (Enumeration<? extends ZipEntry> e = zf.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                File f = new File(dir, entry.getName());
                if (!f.getCanonicalPath().startsWith(root)) {
                    throw new SecurityException("entry outside target: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    f.mkdirs();
                    continue;
                }
                // Parents are created because a file entry may come without entries for its
                // folders.
                f.getParentFile().mkdirs();
                InputStream in = zf.getInputStream(entry);
                OutputStream out = new FileOutputStream(f);
                try {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    out.close();
                    in.close();
                }
            }
        } finally {
            zf.close();
        }
        // Reached only when every entry was written; a refused entry or an I/O error leaves the
        // zip in place and keeps the files already extracted.
        if (deleteZip) {
            zip.delete();
        }
    }
}
