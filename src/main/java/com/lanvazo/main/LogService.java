/*
 * Writes timestamped lines to logcat and to one log file in external storage that stays open for
 * the process. The first loggingFile call opens the file lazily, after pruning old log files from
 * that directory. Later calls share the static stream.
 */
package com.lanvazo.main;

import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

public class LogService {

    public static final String TAG = "LogService";

    public static String sdCardPath = "";
    public static String fileName = "";
    public static FileOutputStream logFile;
    public static FileOutputStream logStream;

    /**
     * The constructor also stores itself here, so the last instance created wins.
     */
    public static LogService instance;

    public static LogService getInstance() {
        if (instance == null) {
            instance = new LogService();
            Log.v(TAG, "@NAVI_PHONE >>> Database > getInstance()");
        }
        return instance;
    }

    public LogService() {
        instance = this;
    }

    /**
     * Removes only plain files whose name contains NEW_GOLF_NAVI_ and whose age exceeds 30 whole
     * days. Errors are printed and true is returned regardless.
     */
    public boolean deleteMyFiles(String path) {
        try {
            File myDirectory = new File(path, "");
            if (myDirectory.exists()) {
                File[] children = myDirectory.listFiles();
                if (children != null) {
                    for (int i = 0; i < children.length; i++) {
                        File currentChild = children[i];
                        if (currentChild.isFile()) {
                            long createTimeStamp = children[i].lastModified();
                            // Truncating division: a file 30.9 days old gives 30 and is kept, one
                            // 31.2 days old gives 31 and is deleted.
                            int pastdays = (int) ((System.currentTimeMillis() - createTimeStamp) / 1000 / 3600 / 24);
                            if (children[i].getName().contains("NEW_GOLF_NAVI_") && pastdays > 30) {
                                currentChild.delete();
                                Thread.sleep(10);
                            }
                        }

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    public void loggingFile(String Tag, String line) {
        try {
            if(logStream == null) {
                sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                deleteMyFiles(sdCardPath);
                // Relies on MyPackageInfo.app_name already being set; kk is the 1-24 hour. If
                // createNewFile fails, the stream stays null and the next call tries again under a
                // new timestamp.
                fileName = MyPackageInfo.app_name + "_"
                        + DateFormat.format("yyyy-MM-dd_kk-mm-ss", System.currentTimeMillis()).toString().concat(".log");
                Log.v(TAG,"@>> saved logfile name = " + sdCardPath + "\\" + fileName);
                File file = new File(sdCardPath,fileName);
                if (file.createNewFile()){
                    logStream = new FileOutputStream(file);
                    Thread.sleep(100);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.v(TAG,e.getMessage());
        }

        try {
            // Every line reaches logcat first. A failed file write, including when no stream is
            // open, only prints the error.
            line = DateFormat.format("kk:mm:ss", System.currentTimeMillis()).toString() + " @>> "  + line + "\n";
            Log.v(Tag, line);
            logStream.write(line.getBytes());
            logStream.flush();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
