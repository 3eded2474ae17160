package com.calviria.sociomall.utils.data;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;

import com.calviria.sociomall.providers.ApplicationsProvider;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * Utils to determine application installation and downloads.
 * <example>
 * <pre>
 * {@code
 * AppInstalledUtils.isAppInstalled(context, "Your-package-name");
 * }
 * </pre>
 * </example>
 */
public final class AppInstalledUtils {

    /**
     * Determines if application is installed.
     *
     * @param context context
     * @param packageName package name of the application
     * @return true if the application is installed
     */
    public static boolean isAppInstalled(final Context context, final String packageName) {
        final PackageManager pm = context.getPackageManager();
        // Flags 0 requests no extra package details. The whole installed list is scanned linearly.
        // A null packageName never matches, so it returns false.
        final List<PackageInfo> lst = pm.getInstalledPackages(0);
        if ((lst == null) || lst.isEmpty()) {
            return false;
        } else {
            for (final PackageInfo pi : lst) {
                if (pi.packageName.equals(packageName)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Determine if the book is downloaded
     * 
     * @param context context
     * @param bookId id of the book
     * @return true if file is downloaded
     */
    public static boolean isBookDownloaded(final Context context, final long bookId) {
        // A long formats as digits only, so the id can be concatenated into the selection without
        // quoting.
        final String selection = 
                "_id" + "=" + bookId;
        final String[] projection = { "_id" };
        final ContentResolver cr = context.getContentResolver();
        final Cursor c = cr.query(ApplicationsProvider.CONTENT_URI, projection, selection, null, null);
        // Only the row count decides the result. The cursor is closed on both return paths.
        c.moveToFirst();
        if (c.getCount() > 0) {
            c.close();
            return true;
        }
        c.close();
        return false;
    }
    
    /** 
     * get downloaded books 
     * 
     * @param context
     * @return downloaded books 
     */
    public static List<String> getDownloadedBooks(final Context context) {
        final List<String> booksDownloaded = new ArrayList<String>();
        final File booksFolder = new File(
                Environment.getExternalStorageDirectory().toString(), "/Soc.io Mall/Downloads/Books/");
        // A missing folder yields an empty list.
        if (booksFolder.exists()) {
            FileFilter filter = new FileFilter() {
                public boolean accept(File pathname) {
                    // The suffix match is case-sensitive. The extension is stripped below, so
                    // "title.epub" is reported as "title".
                    return pathname.getName().endsWith(".epub");
                }
            };
            File[] bookFiles = booksFolder.listFiles(filter);
            
            // listFiles gives null when the folder cannot be read
            if (bookFiles != null) {
                for (File f : bookFiles) {
                    booksDownloaded.add(f.getName().substring(0, f.getName().length() - ".epub".length()));
                }
            }
            return booksDownloaded;
        } else {
            return booksDownloaded;
        }
    }
}
