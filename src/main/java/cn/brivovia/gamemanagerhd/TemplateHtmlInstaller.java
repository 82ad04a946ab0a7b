/*
 * Keeps the HTML template tree under files/html up to date from two zip sources: the one bundled
 * in assets and a downloaded .latest_template.zip in the files directory. On first use it installs
 * the bundled zip and records that in a preference. On later checks it compares the version entry
 * inside each zip with files/html/version and installs a source that is newer than the installed
 * tree, preferring the bundled zip when it beats both others. The check runs at most once per
 * instance, and getUrlMapper lazily builds an HtmlResource over conf/urlmapping.conf inside the
 * same tree.
 */
package cn.brivovia.gamemanagerhd;

import android.content.Context;
import android.content.SharedPreferences;

import cn.brivovia.gamemanagerhd.browser.HtmlResource;
import cn.brivovia.gamemanagerhd.util.CommonUtil;
import cn.brivovia.gamemanagerhd.util.PackageUtil;
import cn.brivovia.gamemanagerhd.util.TaskExecutor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class TemplateHtmlInstaller {

    final private Context context;

    final public String templateZipName = ".latest_template.zip";
    final public String builtinZipName = "html.zip";
    final public String devZipName = "html-dev.zip";
    /**
     * The constructor appends the package suffix, so each package variant tracks its own first
     * unpack.
     */
    private String unzippedPrefKey = "pref_key_ever_unzipped_builtin_html_res_";
    private boolean pendingCheck = true;

    private String assetZipName = builtinZipName;

    private String htmlDir;

    private HtmlResource urlMapper;

    TemplateHtmlInstaller(Context context) {
        this.htmlDir = context.getFilesDir().getAbsolutePath() + "/html";
        this.unzippedPrefKey += PackageUtil.getPackageSuffix(context);
        this.context = context;
    }

    public String getHtmlDir() {
        return htmlDir;
    }

    public HtmlResource getUrlMapper() {
        // Built on first request and reused afterwards, so later changes to the mapping file are
        // not picked up by this instance.
        if (this.urlMapper == null) {
            this.urlMapper = new HtmlResource(context, this.htmlDir + "/conf/urlmapping.conf");
        }

        return this.urlMapper;
    }

    public void unpackTemplateIfNeeded() {
        if (pendingCheck) {
            pendingCheck = false;

            SharedPreferences gp = this.context.getSharedPreferences("BrivoViaClient", Context.MODE_MULTI_PROCESS);
            boolean everUnzipped = gp.getBoolean(unzippedPrefKey, false);
            // A first run installs the bundled zip and returns without comparing versions or
            // writing pref_template_version.
            if (!everUnzipped) {
                unzipBuiltinHtml();
                return;
            }

            // Each version stays 0 when its source is absent or unreadable, so that source loses
            // any comparison against a positive version.
            int builtinVersion = 0;
            InputStream builtin = null;
            try {
                builtin = this.context.getAssets().open(assetZipName);
                builtinVersion = readTemplateVersion(builtin);
            } catch (IOException e) {
                // do nothing
            } finally {
                CommonUtil.closeQuietly(builtin);
            }

            int latestVersion = 0;
            File latestZip = new File(this.context.getFilesDir() + "/" + templateZipName);
            if (latestZip.exists()) {
                FileInputStream latest = null;
                try {
                    latest = new FileInputStream(latestZip);
                    latestVersion = readTemplateVersion(latest);
                } catch (IOException e) {
                    // do nothing
                } finally {
                    CommonUtil.closeQuietly(latest);
                }
            }

            int currentVersion = 0;
            File sdkFile = new File(this.context.getFilesDir(), "html/version");
            if (sdkFile.exists()) {
                FileInputStream cur = null;
                try {
                    cur = new FileInputStream(sdkFile);
                    currentVersion = CommonUtil.readVersionNumber(cur);
                } catch (Exception e) {
                } finally {
                    CommonUtil.closeQuietly(cur);
                }
            }

            InputStream codeFile = null;
            try {
                String vs = null;
                // Example: bundled 5, downloaded 7 and installed 6 skips this branch and installs
                // the downloaded zip, because 7 > 6. With an existing install the zip goes through
                // installDirectory's swap; with none, it is unzipped straight into htmlDir.
                if (builtinVersion > latestVersion && builtinVersion > currentVersion) {
                    File codeDir = new File(htmlDir);
                    if (currentVersion > 0) {
                        codeFile = this.context.getAssets().open(assetZipName);
                        installDirectory(codeFile, codeDir);
                    } else {
                        codeFile = this.context.getAssets().open(assetZipName);
                        CommonUtil.unzipStream(codeFile, new File(htmlDir));
                    }
                    vs = String.valueOf(builtinVersion);
                } else if (latestVersion > currentVersion) {
                    File codeDir = new File(htmlDir);
                    if (currentVersion > 0) {
                        codeFile = this.context.openFileInput(templateZipName);
                        installDirectory(codeFile, codeDir);
                    } else {
                        codeFile = this.context.openFileInput(templateZipName);
                        CommonUtil.unzipStream(codeFile, new File(htmlDir));
                    }
                    // The downloaded zip is removed once it is installed, so it is not compared
                    // again.
                    new File(this.context.getFilesDir(), templateZipName).delete();
                    vs = String.valueOf(latestVersion);
                }

                // When no source is newer, vs stays null and null is both stored and passed to
                // setTemplateVersion.
                gp.edit().putString("pref_template_version", vs).commit();
                CommonUtil.setTemplateVersion(vs);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                CommonUtil.closeQuietly(codeFile);
            }
        }
    }

    private void unzipBuiltinHtml() {
        InputStream htmlzip = null;
        try {
            SharedPreferences gp = this.context.getSharedPreferences("BrivoViaClient", Context.MODE_MULTI_PROCESS);
            htmlzip = this.context.getAssets().open(assetZipName);
            installDirectory(htmlzip, new File(htmlDir));
            gp.edit().putBoolean(unzippedPrefKey, true).commit();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            CommonUtil.closeQuietly(htmlzip);
        }
    }

    /**
     * Unzips into tmp_template, moves any existing tree aside with a .to_be_deleted suffix,
     * deletes that copy on a background task, and then renames the new tree into place, so the new
     * files are never written into the old tree.
     */
    private void installDirectory(InputStream source, File target) {
        File newdir = new File(this.context.getFilesDir(), "tmp_template");
        CommonUtil.unzipStream(source, newdir);

        final File stale = new File(target.getAbsolutePath() + ".to_be_deleted");
        if (target.exists()) {
            target.renameTo(stale);
            TaskExecutor.execute2(new Runnable() {
                @Override
                public void run() {
                    CommonUtil.clearDirectory(stale, true);
                }
            });
        }
        newdir.renameTo(target);
    }

    /**
     * Scans the entries until it finds one named exactly "version" at the zip root, and parses it.
     * It returns 0 when there is no such entry or reading fails. Closing the ZipInputStream also
     * closes the stream it wraps.
     */
    private int readTemplateVersion(InputStream zip) {
        int result = 0;
        ZipInputStream codeStream = null;
        try {
            codeStream = new ZipInputStream(zip);
            ZipEntry e = null;

            while ((e = codeStream.getNextEntry()) != null) {
                if ("version".equals(e.getName())) {
                    result = CommonUtil.readVersionNumber(codeStream);
                    break;
                }
                codeStream.closeEntry();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            CommonUtil.closeQuietly(codeStream);
        }
        return result;
    }

}
