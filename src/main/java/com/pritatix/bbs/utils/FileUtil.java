/*
 * Static file helpers, most of which report failure through their return value. saveData and
 * loadData work on any directory and use the platform charset. The SD card trio takes paths
 * relative to the external storage root, reads and writes UTF-8, and first checks that storage is
 * mounted, returning false or null when it is not. writeLine appends one line, copyFile duplicates
 * one file into a directory, and cleanDirectory empties a tree recursively. saveData, saveToSDCard
 * and copyFile create missing target directories.
 */
package com.pritatix.bbs.utils;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class FileUtil {
    /**
     * Overwrites fileName under path with data in the platform default charset; I/O errors
     * propagate to the caller.
     */
    public static void saveData(String data, String path, String fileName) throws IOException {
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        // The leading slash is resolved as a child of path, so path "/a" with fileName "b.txt"
        // gives "/a/b.txt".
        file = new File(path, "/" + fileName);
        FileOutputStream output = new FileOutputStream(file);
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(output);
            writer.write(data);
            writer.flush();
        } catch (IOException e) {
            throw e;
        } finally {
            // Closing the writer also closes output, so the second close on the stream does
            // nothing.
            if (writer != null) {
                writer.close();
            }
            if (output != null) {
                output.close();
            }
        }
    }


    /**
     * Returns null when the directory or file is missing or the file is empty. Otherwise it
     * returns the lines joined with their line breaks dropped, e.g. "a\nb" reads back as "ab".
     */
    public static String loadData(String path, String fileName) throws IOException {
        String ret = null;
        File file = new File(path);
        if (!file.exists()) {
            return ret;
        }
        file = new File(path, "/" + fileName);
        if (!file.exists()) {
            return ret;
        }
        FileInputStream input = new FileInputStream(file);
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(input));
            String line = null;
            StringBuilder builder = new StringBuilder();
            while ((line = br.readLine()) != null) {
                builder.append(line);
            }
            if (builder.length() != 0) {
                ret = builder.toString();
            }
        } catch (IOException e) {
            throw e;
        } finally {
            if (br != null) {
                br.close();
            }
            if (input != null) {
                input.close();
            }
        }
        return ret;
    }

    /**
     * Appends info plus the platform line separator to file, creating the file if absent. Closing
     * the BufferedWriter closes the underlying streams too.
     */
    public static void writeLine(File file, String info) throws FileNotFoundException, IOException {
        FileOutputStream fOs = new FileOutputStream(file, true);
        OutputStreamWriter os = new OutputStreamWriter(fOs);
        BufferedWriter br = new BufferedWriter(os);
        try {
            br.write(info);
            br.newLine();
            br.flush();
        } finally {
            br.close();
        }
    }

    /**
     * Overwrites fileName in filePath under the external storage root with fileContent as UTF-8.
     * Returns true only when the write and flush complete; unmounted storage or any exception,
     * which is swallowed, gives false.
     */
    public static boolean saveToSDCard(String filePath, String fileName,
                                       String fileContent) {
        boolean result = false;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            FileOutputStream fos = null;
            try {
                File dir = new File(Environment.getExternalStorageDirectory(),
                        filePath);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File file = new File(dir.getAbsolutePath(), fileName);
                fos = new FileOutputStream(file, false);
                fos.write(fileContent.getBytes("utf-8"));
                fos.flush();
                result = true;
            } catch (Exception e) {
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }


    /**
     * Returns the file's whole text, decoded as UTF-8 as saveToSDCard writes it. Returns null when
     * storage is unmounted, the file is absent, or reading throws.
     */
    public static String readFromSDCard(String filePath, String fileName) {
        String result = null;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            FileInputStream fin = null;
            try {
                File dir = new File(Environment.getExternalStorageDirectory(),
                        filePath);
                File file = new File(dir.getAbsolutePath(), fileName);
                if (!file.exists()) {
                    return result;
                }

                fin = new FileInputStream(file);
                // Collects raw bytes in 1 KB chunks and decodes once at the end, so a UTF-8
                // character split across two reads still decodes correctly.
                byte[] buf = new byte[1024];
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                while (true) {
                    int l = fin.read(buf);
                    if (l != -1) {
                        bytes.write(buf, 0, l);
                    } else {
                        break;
                    }
                }
                result = bytes.toString("utf-8");
            } catch (Exception e) {
            } finally {
                if (fin != null) {
                    try {
                        fin.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns true when the file is gone afterwards, including when it never existed. Returns
     * false when storage is unmounted or the delete fails.
     */
    public static boolean deleteFile(String filePath, String fileName) {
        boolean result = false;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            File dir = new File(Environment.getExternalStorageDirectory(),
                    filePath);
            File file = new File(dir.getAbsolutePath(),fileName);
            if (!file.exists()) {
                result = true;
            } else {
                result = file.delete();
            }
        }
        return result;
    }


    /**
     * Copies a regular file into targetDir under the same name and returns the copy. Returns null
     * when the source is missing, is a directory, or any step throws.
     */
    public static File copyFile(String sourceFile, String targetDir) {
        try {
            File file = new File(sourceFile);
            if (file.exists()) {
                if (file.isDirectory()) {
                    return null;
                }
                File desDir = new File(targetDir);
                if (!desDir.exists()) {
                    desDir.mkdirs();
                }
                // The substring keeps the leading separator, e.g. "/x/y.txt" gives "/y.txt", which
                // File resolves as a child of desDir.
                file = new File(desDir, sourceFile.substring(sourceFile.lastIndexOf(File.separator)));
                InputStream in = new FileInputStream(new File(sourceFile));
                FileOutputStream out = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int byteread;
                try {
                    while ((byteread = in.read(buffer)) != -1) {
                        out.write(buffer, 0, byteread);
                    }
                } finally {
                    // The streams are closed in finally even when copying throws; the exception
                    // then reaches the outer catch and null is returned.
                    in.close();
                    out.close();
                }
                return file;
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Deletes everything under dir depth first, emptying each subdirectory before removing it.
     * isDelSelf decides only whether dir itself goes too, and failed deletions are ignored. If dir
     * is not a directory and isDelSelf is true, it is deleted as a plain file.
     */
    public static void cleanDirectory(File dir, boolean isDelSelf) {
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            // listFiles returns null on an I/O error; the loop is then skipped and nothing inside
            // is removed.
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        cleanDirectory(file, true);
                    } else {
                        file.delete();
                    }
                }
            }
        }
        if (isDelSelf) {
            dir.delete();
        }
    }

}
