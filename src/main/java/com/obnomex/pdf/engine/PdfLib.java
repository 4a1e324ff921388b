package com.obnomex.pdf.engine;

import com.obnomex.util.FilesUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The opened issue folder. Its pages are listed in issue.json:
 * {"pages":[{"ressort":"Titel"},...]}; the PDF renderer itself is not rebuilt.
 */
public class PdfLib {

    private final File mDir;
    private final JSONArray mPages;

    public PdfLib(File dir) throws IOException, JSONException {
        mDir = dir;
        File f = new File(dir, "issue.json");
        byte[] b = new byte[(int) f.length()];
        InputStream in = new FileInputStream(f);
        try {
            FilesUtil.readStreamToFillBuffer(in, b);
        } finally {
            in.close();
        }
        mPages = new JSONObject(new String(b, "UTF-8")).getJSONArray("pages");
    }

    public File getDir() {
        return mDir;
    }

    public int getPageCount() {
        return mPages.length();
    }

    /** The page's entry in issue.json. */
    public JSONObject getPage(int idx) {
        return mPages.optJSONObject(idx);
    }
}
