package com.elrolor.turckrfid2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.nordalio.api.Ugi;
import com.nordalio.api.UgiServer;
import com.nordalio.api.Util;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Cache {

    String getFileBase() { return fileBase; }
    public void setFileBase(String fileBase) {
        // The trailing slash lets getFullPath join by plain concatenation, so base "dir" becomes
        // "dir/" and relative "a.png" resolves to "dir/a.png".
        this.fileBase = fileBase.endsWith("/") ? fileBase : fileBase + "/";
        Ugi.log("Cache: fileBase = " + this.fileBase);
    }
    /**
     * Stays null until setFileBase is called, and while it is null every relative path fails with
     * "illegal path".
     */
    private String fileBase = null;

    /**
     * Field initializers run first, so cacheDir is already set here; localDir can come back null,
     * and fileInDir then builds the file from the path alone, without the containment check.
     */
    public Cache() {
        cacheDir.mkdirs();
        localDir = ElrolorRfidApp.app().getExternalFilesDir(null);
        if (localDir == null)
            Ugi.log("ERROR: getExternalFilesDir is null");
        else {
            Ugi.log("cacheDir = " + cacheDir.getAbsolutePath());
            Ugi.log("localDir = " + localDir.getAbsolutePath());
        }
    }

    void clearCache() { Util.deleteAllFilesInDir(cacheDir); }

    private String getFullPath(String path, String[] err) {
        err[0] = null;
        if (path.startsWith("/") || path.startsWith("http://") || path.startsWith("https://"))
            return path;
        if (fileBase != null)
            return fileBase + path;
        err[0] = "illegal path: " + path;
        return null;
    }

    /**
     * Both paths are canonicalized and the target must equal the directory or lie beneath it.
     * Adding the separator keeps "/d/cache2" from matching base "/d/cache", and a path such as
     * "../x" under "/d/cache" resolves to "/d/x" and is refused. A resolution failure also yields
     * null.
     */
    private static File fileInDir(File dir, String path) {
        File file = new File(dir, path);
        if (dir == null)
            return file;
        try {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            if (target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator))
                return file;
        }
        catch (IOException e) {
            Ugi.log("fileInDir: can't resolve path " + path, e);
        }
        return null;
    }

    /**
     * Returns the File when it is available at once, an error String on failure, or null when an
     * asynchronous download has started and the result will arrive through the completion.
     * needRefresh is true only when it comes from a finished download.
     */
    public Object getFile(String path, CacheStrategy strategy, GetFileCompletion completion) {
        String[] err = new String[1];
        String fullPath = getFullPath(path, err);
        if (fullPath == null) {
            if (completion != null)
                completion.exec(null, err[0], false);
            return err[0];
        }
        if (fullPath.startsWith("http://") || fullPath.startsWith("https://")) {
            // The cache name comes from the caller's path, not fullPath, so the same relative path
            // under a different fileBase maps to the same cached file.
            File file = getRemoteFileIfCached(path, strategy);
            if (file != null) {
                if (completion != null)
                    completion.exec(file, null, false);
                return file;
            }
            // A remote file that is not cached can only be fetched with a completion to receive
            // it.
            if (completion != null) {
                getRemoteFileAsync(path, fullPath, strategy, completion);
                return null;
            }
            return "can't load remote file synchronously: " + path;
        }
        else if (fullPath.startsWith("cache://")) {
            File file = fileInDir(cacheDir, fullPath.substring(8));
            if ((file != null) && file.exists()) {
                if (completion != null)
                    completion.exec(file, null, false);
                return file;
            }
            String msg = "getFile: local cached file not found: " + fullPath;
            if (completion != null)
                completion.exec(null, msg, false);
            return msg;
        }
        else if (fullPath.startsWith("/")) {
            // A leading slash does not mean the device root: File(dir, "/notes/a.txt") joins onto
            // localDir, giving localDir/notes/a.txt.
            File file = fileInDir(localDir, fullPath);
            if ((file != null) && file.exists()) {
                if (completion != null)
                    completion.exec(file, null, false);
                return file;
            }
            String msg = "getFile: local file not found: " + fullPath;
            if (completion != null)
                completion.exec(null, msg, false);
            return msg;
        }
        else {
            String msg = "getFile: illegal path: " + path;
            if (completion != null)
                completion.exec(null, msg, false);
            return msg;
        }
    }

    /**
     * NoCaching never hits the cache. AppLifetime hits only for a file written after this Cache
     * was constructed, and Forever hits for any existing file.
     */
    private File getRemoteFileIfCached(String path, CacheStrategy strategy) {
        if (strategy == CacheStrategy.NoCaching)
            return null;
        String fileName = getFileNameFromPath(path);
        File file = new File(cacheDir, fileName);
        if (file.exists() && ((strategy != CacheStrategy.AppLifetime) || (file.lastModified() > startTime.getTime())))
            return file;
        return null;
    }

    private static final int MAX_FILE_NAME_LENGTH = 80;

    // Long names are shortened to a prefix plus the hash of the remainder
    private String getFileNameFromPath(String path) {
        String encoded = UgiServer.urlEncode(path);
        if (encoded.length() <= MAX_FILE_NAME_LENGTH)
            return encoded;
        // Keeps up to 60 characters of the path, then adds "_" and the hash of the rest. For a
        // 200-character path that encodes to itself, the name is 60 + 1 + at most 11 hash
        // characters, at most 72, so one pass suffices. Paths whose characters expand when encoded
        // shrink the prefix by 10 per pass until the name fits in 80.
        int len = Math.min(MAX_FILE_NAME_LENGTH - 20, path.length());
        while (true) {
            encoded = UgiServer.urlEncode(path.substring(0, len) + "_" + path.substring(len).hashCode());
            if (encoded.length() <= MAX_FILE_NAME_LENGTH)
                break;
            len -= 10;
        }
        return encoded;
    }

    /**
     * While fullPath is loading, a later request is queued and rerun after the load ends and its
     * caller is told, so it finds the downloaded file instead of fetching it again.
     */
    private void getRemoteFileAsync(String path, String fullPath, CacheStrategy strategy, GetFileCompletion completion) {
        List<Runnable> list = remoteFilesBeingLoaded.get(fullPath);
        if (list != null) {
            list.add(() -> { getRemoteFileAsync(path, fullPath, strategy, completion); });
            return;
        }
        String fileName = getFileNameFromPath(path);
        File file = new File(cacheDir, fileName);
        // NoCaching discards any earlier copy so the download starts fresh, and AppLifetime
        // discards copies older than startTime.
        if (strategy == CacheStrategy.NoCaching)
            file.delete();
        else if ((strategy == CacheStrategy.AppLifetime) && file.exists() && (file.lastModified() < startTime.getTime()))
            file.delete();
        // Reached for Forever, or for an AppLifetime file written during this run, which is
        // returned without a download.
        if (file.exists()) {
            completion.exec(file, null, false);
            return;
        }
        // The empty queue is registered before the load starts, so any call for the same fullPath
        // made until the callback runs is queued instead of starting a second download.
        remoteFilesBeingLoaded.put(fullPath, new ArrayList<>());
        UgiServer.getSingleton().loadFile(fullPath, file, (status, statusMessage, headers) -> {
            // The entry is removed before the completions run, so queued requests that rerun get
            // past the queue check and hit the file directly.
            List<Runnable> runnables = remoteFilesBeingLoaded.remove(fullPath);
            if (status == HttpURLConnection.HTTP_OK) {
                boolean needRefresh = false;

                // Header directives are lowercased and trimmed before matching, so "Private,
                // Max-Age=0" splits into "private" and "max-age=0", and the second one sets
                // needRefresh.
                List<String> values = headers.get("Cache-Control");
                if (values != null) {
                    for (String value : values) {
                        String[] directives = value.toLowerCase().split(",");
                        for (String directive : directives) {
                            directive = directive.trim();
                            if (directive.equals("no-cache") || directive.equals("no-store") || directive.equals("max-age=0") || directive.equals("must-revalidate"))
                                needRefresh = true;
                        }
                    }
                }

                values = headers.get("Pragma");
                if (values != null) {
                    for (String value : values) {
                        String[] directives = value.toLowerCase().split(",");
                        for (String directive : directives) {
                            directive = directive.trim();
                            if (directive.equals("no-cache"))
                                needRefresh = true;
                        }
                    }
                }
                // The downloaded file stays in the cache, and needRefresh only asks the caller to
                // discard it after use, as getBitmap does.
                completion.exec(file, null, needRefresh);
            }
            else {
                completion.exec(null, "getFile: can't load " + fullPath + " - " + statusMessage, false);
            }
            // The queued requests run only after this caller is done with the file, since a
            // NoCaching one deletes and reloads it.
            for (Runnable runnable : runnables)
                runnable.run();
        });
    }

    public interface GetFileCompletion {
        void exec(File file, String errorMessage, boolean needRefresh);
    }

    /**
     * Returns null both on local success and when a remote PUT has been started, so remote results
     * arrive only through the completion. Any other outcome returns the error message.
     */
    public String putFile(String path, String content, PutFileCompletion completion) {
        byte[] byteArray;
        try {
            byteArray = content.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            String msg = "putFile: illegal data: " + content;
            if (completion != null)
                completion.exec(msg);
            return msg;
        }

        String[] err = new String[1];
        String fullPath = getFullPath(path, err);
        if (fullPath == null) {
            if (completion != null)
                completion.exec(err[0]);
            return err[0];
        }

        if (fullPath.startsWith("http://") || fullPath.startsWith("https://")) {
            Util.loadUrlToByteArray(fullPath, "PUT", byteArray, "text/plain", UgiServer.getSingleton().getTimeoutSeconds(), (data, status, statusMessage, headers) -> {
                String message = null;
                if (status != HttpURLConnection.HTTP_OK) {
                    // Only status 200 counts as success. Status 0 is reported with the localized
                    // connection-refused string, and other codes with the server's status message.
                    message = status == 0 ? ElrolorRfidApp.app().getString(R.string.ConnectionRefused) : statusMessage;
                }
                if (completion != null)
                    completion.exec(message);
            });
            return null;
        }
        else if (fullPath.startsWith("cache://")) {
            String msg = "putFile: illegal path: " + path;
            if (completion != null)
                completion.exec(msg);
            return msg;
        }
        else if (fullPath.startsWith("/")) {
            File file = fileInDir(localDir, fullPath);
            if (file == null) {
                String msg = "putFile: illegal path: " + path;
                if (completion != null)
                    completion.exec(msg);
                return msg;
            }
            try {
                Util.byteArrayToFile(file, byteArray);
                if (completion != null)
                    completion.exec(null);
                return null;
            }
            catch (IOException e) {
                Ugi.log("putFile: error saving local file " + path, e);
                String msg = e.getMessage();
                if (completion != null)
                    completion.exec(msg);
                return msg;
            }
        }
        else {
            String msg = "putFile: illegal path: " + path;
            if (completion != null)
                completion.exec(msg);
            return msg;
        }
    }

    public interface PutFileCompletion {
        void exec(String errorMessage);
    }

    /**
     * Only local files inside localDir can be deleted; every other case is just logged, and the
     * result of delete is not checked.
     */
    public void deleteFile(String path) {
        String[] err = new String[1];
        String fullPath = getFullPath(path, err);
        if (fullPath == null) {
            Ugi.log("delete file: " + err[0]);
            return;
        }
        if (fullPath.startsWith("http://") || fullPath.startsWith("https://"))
            Ugi.log("deleteFile: can't delete URL: " + fullPath);
        else if (fullPath.startsWith("cache://"))
            Ugi.log("deleteFile: can't delete cached file: " + fullPath);
        else if (fullPath.startsWith("/")) {
            File file = fileInDir(localDir, fullPath);
            if (file != null)
                file.delete();
            else
                Ugi.log("deleteFile: illegal path: " + path);
        }
        else
            Ugi.log("deleteFile: illegal path: " + path);
    }

    /**
     * Every failure, including a missing file or a URL, returns -1, and the length is cast to int.
     */
    public int fileSize(String path) {
        String[] err = new String[1];
        String fullPath = getFullPath(path, err);
        if (fullPath == null) {
            Ugi.log("fileSize: " + err[0]);
            return -1;
        }
        if (fullPath.startsWith("http://") || fullPath.startsWith("https://")) {
            Ugi.log("fileSize: can't get size of URL: " + fullPath);
            return -1;
        }
        else if (fullPath.startsWith("cache://")) {
            File file = fileInDir(cacheDir, fullPath.substring(8));
            return ((file != null) && file.exists()) ? (int)file.length() : -1;
        }
        else if (fullPath.startsWith("/")) {
            File file = fileInDir(localDir, fullPath);
            return ((file != null) && file.exists()) ? (int)file.length() : -1;
        }
        else {
            Ugi.log("fileSize: illegal path: " + path);
            return -1;
        }
    }

    public void appendFile(String path, String content) {
        String[] err = new String[1];
        String fullPath = getFullPath(path, err);
        if (fullPath == null) {
            Ugi.log("appendFile: " + err[0]);
            return;
        }
        if (fullPath.startsWith("http://") || fullPath.startsWith("https://")) {
            Ugi.log("appendFile: can't append to URL: " + fullPath);
            return;
        }
        else if (fullPath.startsWith("cache://")) {
            Ugi.log("appendFile: can't append to file in ZIP: " + fullPath);
            return;
        }
        else if (fullPath.startsWith("/")) {
            File file = fileInDir(localDir, fullPath);
            if (file == null) {
                Ugi.log("appendFile: illegal path: " + path);
                return;
            }
            // A missing file is created with the content, and an existing one is extended.
            byte[] contentBytes = Util.utf8StringToBytes(content);
            try {
                if (file.exists())
                    Util.byteArrayAppendToFile(file, contentBytes);
                else
                    Util.byteArrayToFile(file, contentBytes);
            }
            catch (IOException e) {
                Ugi.log("appendFile: error appending local file " + path, e);
            }
        }
        else {
            Ugi.log("appendFile: illegal path: " + path);
        }
    }

    /**
     * The path is taken relative to localDir directly, skipping getFullPath and fileBase, and null
     * means it resolves outside localDir.
     */
    public File getLocalFile(String path) {
        return fileInDir(localDir, path);
    }

    /**
     * Both names must stay inside localDir, and false covers both an escaping path and a failed
     * rename.
     */
    public boolean renameLocalFile(String path1, String path2) {
        File file1 = fileInDir(localDir, path1);
        File file2 = fileInDir(localDir, path2);
        if ((file1 == null) || (file2 == null))
            return false;
        return file1.renameTo(file2);
    }

    public String[] listLocalFiles(String dir) {
        File file = fileInDir(localDir, dir);
        // File.list returns null when the path is not a directory, so null can mean either that or
        // an escaping path.
        return (file != null) ? file.list() : null;
    }

    public void getBitmap(String path, double scale, GetBitmapCompletion completion) {
        // AppLifetime reuses a download within one app run, so the completion may run
        // synchronously or after a download.
        getFile(path, CacheStrategy.AppLifetime, (file, err, needRefresh) -> {
            if (file != null) {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                // The file is decoded before it is deleted, so the current image is still shown
                // while the next request downloads a fresh copy.
                if (needRefresh)
                    file.delete();
                // Scaled sizes are truncated, so a 201x101 bitmap at scale 0.5 becomes 100x50.
                if ((bitmap != null) && (scale != 1.0))
                    bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * scale), (int)(bitmap.getHeight() * scale), false);
                completion.exec(bitmap, null);
            }
            else
                completion.exec(null, err);
        });
    }

    public interface GetBitmapCompletion {
        void exec(Bitmap bitmap, String errorMessage);
    }

    /**
     * The last four characters of the name are dropped as the extension, so "pack.zip" unpacks
     * into cacheDir/pack, which any earlier contents are cleared from. The zip is deleted whether
     * or not unpacking works, and on failure the partial directory is removed and null is
     * returned.
     */
    public File unzipCachedZipFile(File zipFile) {
        String zipFileName = zipFile.getName();
        String dirName = zipFileName.substring(0, zipFileName.length() - 4);
        File dir = new File(cacheDir, dirName);
        Util.recursiveDelete(dir);
        dir.mkdir();
        boolean ok = Util.unzipFile(zipFile, dir);
        zipFile.delete();
        if (ok)
            return dir;
        else {
            Util.recursiveDelete(dir);
            return null;
        }
    }

    /**
     * Lives in the app's internal files directory, unlike localDir, which comes from external
     * storage.
     */
    private final File cacheDir = new File(ElrolorRfidApp.app().getFilesDir(), "cache");
    private final File localDir;
    /**
     * Maps each fullPath being downloaded to the requests that arrived meanwhile; a key is present
     * only while its download is running.
     */
    private final Map<String, List<Runnable>> remoteFilesBeingLoaded = new HashMap<>();
    /**
     * Marks the construction time; AppLifetime treats cached files modified before it as stale.
     */
    private final Date startTime = new Date();

    enum CacheStrategy {
        NoCaching,
        AppLifetime,
        Forever
    }
}
