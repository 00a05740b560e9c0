/*
 * Shrinks a photo in two passes and writes the result to a new file in the activity's external
 * cache. The first pass is a power-of-two subsample on decode, and the second cuts JPEG quality
 * step by step.
 */
package com.pritatix.forum.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

    /**
     * 压缩图片：尺寸缩小但不小于minWidth × minHeight，再降低JPEG质量直到不大于sizeKB，
     * 保存为新文件；图片无法解码或保存时返回原文件
     */
    public static File compressImage(Activity activity, String filePath, int minWidth, int minHeight, int sizeKB) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating any pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        int sampleSize = 1;
        // Doubles while the next halving still meets both minimums. For example, 4000×3000 with
        // minimums of 1080×720 stops at 2 (2000×1500), since 4000/4 = 1000 < 1080.
        while (options.outWidth / (sampleSize * 2) >= minWidth && options.outHeight / (sampleSize * 2) >= minHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        if (bitmap == null) {
            return new File(filePath);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // Quality drops 100, 90, … and stops at 10 even if the output is still larger than sizeKB.
        while (out.size() > sizeKB * 1024 && quality > 10) {
            quality -= 10;
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        bitmap.recycle();
        // The timestamped name gives each call its own file and leaves the source untouched.
        File file = new File(activity.getExternalCacheDir(), "compress_" + System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                out.writeTo(fos);
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            return new File(filePath);
        }
        return file;
    }
}
