package cn.brivovia.gamemanagerhd.browser;

import android.content.Context;

import cn.brivovia.gamemanagerhd.util.CommonUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * Maps template URLs to the files of the unpacked html folder (files/html). The templates'
 * conf/urlmapping.conf may move pages: one mapping a line, "&lt;page path&gt; = &lt;file
 * path&gt;", both relative to the html folder (e.g. "article/list.html = article/list2.html");
 * blank lines and lines starting with '#' are skipped. A page without a mapping is its own file.
 */
public class HtmlResource {

    private final String htmlDir;

    private final String htmlDirUrl;

    private final HashMap<String, String> mappings = new HashMap<String, String>();

    public HtmlResource(Context context, String confPath) {
        this.htmlDir = new File(context.getFilesDir(), "html").getAbsolutePath();
        // With the trailing slash, the prefix matches only inside the folder, and the remainder
        // has no leading slash, as mapping keys are stored.
        this.htmlDirUrl = "file://" + htmlDir + "/";
        loadMappings(confPath);
    }

    private void loadMappings(String confPath) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(confPath), "utf-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                int eq = line.indexOf('=');
                if (line.length() == 0 || line.startsWith("#") || eq == -1) {
                    continue;
                }
                // Keys are normalised like lookups, so "/a.html" and "a.html" match. For a
                // repeated key the last line wins. Lines read before a read error are kept.
                mappings.put(trimSlashes(line.substring(0, eq)), trimSlashes(line.substring(eq + 1)));
            }
        } catch (IOException e) {
            // no mapping file: every page is its own file
        } finally {
            CommonUtil.closeQuietly(reader);
        }
    }

    private static String trimSlashes(String path) {
        path = path.trim();
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return path;
    }

    private String map(String relativePath) {
        String mapped = mappings.get(relativePath);
        return mapped != null ? mapped : relativePath;
    }

    /**
     * A file URL inside the html folder gets its mapped page, keeping its query and fragment;
     * any other URL is returned as it is.
     */
    public String resolveUrl(String url) {
        if (url == null || !url.startsWith(htmlDirUrl)) {
            return url;
        }
        String path = url.substring(htmlDirUrl.length());
        String rest = "";
        // Only the path is looked up. Example: "a.html?x=1#t" maps "a.html" and keeps "?x=1#t".
        int end = indexOfAny(path, "?#");
        if (end != -1) {
            rest = path.substring(end);
            path = path.substring(0, end);
        }
        return htmlDirUrl + map(path) + rest;
    }

    /**
     * The local file for a file URL's path. A path outside the html folder is taken as relative to
     * it, so only files of the html folder are served: a path that climbs out of it gives null.
     */
    public String getLocalFilePath(String path) {
        if (path == null) {
            return null;
        }
        String relative;
        if (path.startsWith(htmlDir + "/")) {
            relative = path.substring(htmlDir.length() + 1);
        } else {
            relative = trimSlashes(path);
        }
        // The check comes after mapping, so a mapping's target must also lie inside the folder. A
        // target such as "../x" gives null.
        File file = new File(htmlDir, map(relative));
        if (!CommonUtil.isUnderDir(new File(htmlDir), file)) {
            return null;
        }
        return file.getAbsolutePath();
    }

    private static int indexOfAny(String s, String chars) {
        for (int i = 0; i < s.length(); i++) {
            if (chars.indexOf(s.charAt(i)) != -1) {
                return i;
            }
        }
        return -1;
    }
}
