/*
 * Static helpers for board images. They fit a bitmap to a target size by rotating it, scaling it
 * to cover the target and cropping the centre; decode an image from a content URI with a sample
 * size chosen to fit a share of the heap; save and load PNGs in app-private storage and JPEGs in
 * an external folder; and delete media store rows. Errors are reported as string resource IDs,
 * through caller-supplied int arrays or returned arrays, where 0 means no error. ShowToastMessage
 * joins the nonzero IDs into one toast.
 */
package com.melteto.NeonLightBoard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Debug;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

final class Util {
    private static final String TAG = "Util";
    private static final boolean DBG = false;

    // ビットマップ変換(縦横反転、拡大縮小、指定サイズに切り取り)
    static Bitmap ConvertBitmap(Bitmap bmp, int width, int height, int[] rRes) {
        if (bmp == null) return null;

        int bmpWidth = bmp.getWidth();
        int bmpHeight = bmp.getHeight();
        boolean bmpLandscape = (bmpWidth > bmpHeight);
        boolean dstLandscape = (width > height);
        // A landscape source for a portrait target gets 90, a portrait source for a landscape
        // target gets -90, and matching or square shapes get 0; for example, 1600x1200 into
        // 720x1280 gives 90.
        int angle = bmpLandscape & (!dstLandscape) ? 90 : (dstLandscape & (!bmpLandscape) ? -90 : 0);

        // 角度が異なる場合は回転処理実施
        if (angle != 0) {
            // 縦横反転
            Bitmap rotImg = null;
            try {
                Matrix matrix = new Matrix();
                matrix.setRotate(angle);
                rotImg = Bitmap.createBitmap(bmp,0,0, bmpWidth, bmpHeight, matrix, false);
            } catch (IllegalArgumentException e) {
                // エラー処理(無効な画像サイズ)
                rRes[0] = R.string.bmpSizeErr;
                // On failure the unrotated bitmap is kept and processing goes on, with the error
                // already recorded.
                rotImg = bmp;
            } catch (OutOfMemoryError e) {
                // メモリ不足処理
                rRes[0] = R.string.outOfMemErr;
                rotImg = bmp;
            }
            if (bmp != rotImg) bmp.recycle();
            bmp = rotImg;
            if (bmp == null) {
                // エラー処理(作成失敗)
                if (rRes[0] == 0) rRes[0] = R.string.bmpCreateErr;
                return null;
            }
        }

        Bitmap scaleImg = null;
        try {
            // 拡大率算出(リサイズ後のサイズに対する元画像のサイズの比率から)
            float scale = Math.max(((float) width) / bmp.getWidth(), ((float) height) / bmp.getHeight());
            // 新サイズ算出
            bmpWidth = Math.round(bmp.getWidth() * scale);
            bmpHeight = Math.round(bmp.getHeight() * scale);
            scaleImg = Bitmap.createScaledBitmap(bmp, bmpWidth, bmpHeight, false);
        } catch (IllegalArgumentException e) {
            // エラー処理(無効な画像サイズ)
            rRes[0] = R.string.bmpSizeErr;
        } catch (OutOfMemoryError e) {
            // メモリ不足処理
            rRes[0] = R.string.outOfMemErr;
        }
        // If scaling threw, scaleImg is null, so the source is recycled and null is returned.
        if (bmp != scaleImg) bmp.recycle();
        bmp = scaleImg;
        if (bmp == null) {
            // エラー処理(作成失敗)
            if (rRes[0] == 0) rRes[0] = R.string.bmpCreateErr;
            return null;
        }

        // リサイズした画像から中央位置の画像を切り出し
        Bitmap clipImg = null;
        try {
            // The offsets centre the crop window on the scaled image.
            clipImg = Bitmap.createBitmap(bmp, (bmp.getWidth() - width) / 2, (bmp.getHeight() - height) / 2, width, height);
        } catch (IllegalArgumentException e) {
            // エラー処理(無効な画像サイズ)
            rRes[0] = R.string.bmpSizeErr;
        } catch (OutOfMemoryError e) {
            // メモリ不足処理
            rRes[0] = R.string.outOfMemErr;
        }
        if (bmp != clipImg) bmp.recycle();
        // 作成したビットマップをメインデータセット
        bmp = clipImg;
        if (bmp == null) {
            // エラー処理(作成失敗)
            if (rRes[0] == 0) rRes[0] = R.string.bmpCreateErr;
            return null;
        }
        return bmp;
    }

    /**
     * rScale[0] holds the starting sample size on input and the chosen one on return. A nonzero
     * rRes[0], even one set before the call, makes the method return null.
     */
    static Bitmap GetImage(Context con, Uri uri, int[] rScale, int[] rRes) {
        ShowMemory();
        Bitmap retImg = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = rScale[0];
        opts.inPurgeable = true;
        opts.inInputShareable = true;
        // 画像実データ取得
        InputStream is = null;
        try {
            // Opens the stream a second time because the bounds-only decode has consumed the first
            // one. The first is closed before that, the second in finally.
            is = con.getContentResolver().openInputStream(uri);
            // This bounds-only pass only raises the sample size; no pixels are decoded.
            DecodeSize(is, opts);
            if (is != null) is.close();
            rScale[0] = opts.inSampleSize;
            is = con.getContentResolver().openInputStream(uri);
            // The empty Rect receives the image's padding, if it has any.
            retImg = BitmapFactory.decodeStream(is, new Rect(), opts);
        } catch (SecurityException e) {
            // エラー処理(セキュリティエラー)
            rRes[0] = R.string.securityErr;
            retImg = null;
        } catch (IOException e) {
            // エラー処理(読み込めない)
            rRes[0] = R.string.imageLoadErr;
            retImg = null;
        } catch (OutOfMemoryError e) {
            // メモリ不足処理
            rRes[0] = R.string.outOfMemErr;
            retImg = null;
        } finally {
            try {
                if (is != null) is.close();
            } catch (IOException e) {
                // a failed close of a stream only read from loses nothing
            }
        }
        // エラーがある場合は null を返す
        if (rRes[0] != 0) return null;
        return retImg;
    }

    /**
     * For a 4000x3000 image the estimate is 48,000,000 bytes; against a limit of 12,000,000, the
     * square root of the ratio is 2, so the sample goes from 1 to 2, halving each side and cutting
     * memory to a quarter.
     */
    static private void DecodeSize(InputStream is, BitmapFactory.Options opts) {
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, opts);

        long allocSize = opts.outWidth * opts.outHeight * 4;
        float scale = (float)Math.sqrt((float)allocSize 	/ GetAllocMax());
        int sampleSize = opts.inSampleSize;
        while ((scale / sampleSize) > 1) sampleSize = sampleSize << 1;
        opts.inSampleSize = sampleSize;
        opts.inJustDecodeBounds = false;
        Log.i(TAG, "source bmp " + opts.outWidth + " x " + opts.outHeight + " : " + allocSize + " sample " + sampleSize);
    }

    static private long GetAllocMax() {
        final int AllocFactor[] = {30, 30, 30};
        long maxMem = Runtime.getRuntime().maxMemory();
        // The index grows in 20 MB steps of max heap and is capped at 2; since every factor is 30,
        // the result is 30% of max heap, e.g. about 77 MB for a 256 MB heap.
        int idx = (int)(maxMem / (20*1024*1024));
        if (idx > (AllocFactor.length-1)) idx = AllocFactor.length-1;
        return (maxMem / 100) * AllocFactor[idx];
    }

    // ---- ファイル読み書き

    // ボード画像のファイル保存処理
    // 保存した場合エラーなしを返す (画像nullの場合は保存したファイルを削除)
    static int[] WriteBitmap(Context con, String fileName, Bitmap img) {
        // エラーの場合はERROR IDを返す(エラー無しはERROR=0で終了要素)
        final int ERROR_MAX = 2;
        int errNo = 0;
        int res[] = new int[ERROR_MAX];

        if (fileName == null) {
            // エラー処理(ファイル名無効)
            res[errNo++] = R.string.fileNameErr;
            return res;
        }

        // 画像が存在しない場合は該当キー画像ファイルを削除
        if (img == null) {
            con.deleteFile(fileName + ".png");
            return res;
        }

        FileOutputStream fos = null;
        try{
            fos = con.openFileOutput(fileName + ".png", Context.MODE_PRIVATE);
            // PNG is lossless, so the quality value of 100 has no effect.
            if (!img.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                // エラー処理(画像圧縮できない)
                res[errNo++] = R.string.imageCompressErr;
            }
        } catch(FileNotFoundException e) {
            // エラー処理(作成できない)
            res[errNo++] = R.string.imageSaveErr;
        } finally {
            if(fos != null) {
                try{
                    fos.close();
                } catch (IOException e) {
                    // エラー処理(書き込みstream close)
                    res[errNo] = R.string.imageCloseErr;
                }
            }
        }
        return res;
    }

    // ボード画像ファイルの読み込み
    static Bitmap ReadBitmap(Context con, String fileName, int[] rRes) {
        Bitmap retImage = null;
        int errNo = 0;

        if (fileName == null) {
            // エラー処理(ファイル名無効)
            rRes[0] = R.string.fileNameErr;
            return null;
        }

        FileInputStream fis = null;
        try {
            fis = con.openFileInput(fileName + ".png");
            retImage = BitmapFactory.decodeStream(fis);
            // decodeStream returns null for unreadable data instead of throwing.
            if (retImage == null) {
                // エラー処理(画像デコードできない)
                rRes[errNo++] = R.string.imageDecodeErr;
            }
        } catch ( FileNotFoundException e ) {
            // エラー処理(ファイルなし)
            rRes[errNo++] = R.string.imageFileNotFound;
        } catch (OutOfMemoryError e) {
            // メモリ不足処理
            rRes[errNo++] = R.string.outOfMemErr;
        } finally {
            if(fis != null) {
                try{
                    fis.close();
                } catch (IOException e) {
                    // エラー処理(読み込みstream close)
                    rRes[errNo] = R.string.imageCloseErr;
                }
            }
        }
        return retImage;
    }

    /**
     * Missing folders are created with mkdirs. The file name is used as given, with no extension
     * added, and the image is written as JPEG at quality 95.
     */
    static int[] WriteBitmapExternal(String path, String fileName, Bitmap img) {
        // エラーの場合はERROR IDを返す(エラー無しはERROR=0で終了要素)
        final int ERROR_MAX = 2;
        int errNo = 0;
        int res[] = new int[ERROR_MAX];

        if ((path == null) || (fileName == null)) {
            // エラー処理(ファイル名無効)
            res[errNo++] = R.string.fileNameErr;
            return res;
        }

        FileOutputStream fos = null;
        try{
            // フォルダがない場合は作成
            File dir = new File(path);
            if(!dir.isDirectory()) {
                if(!dir.mkdirs()){
                    // エラー処理(フォルダ作成できない)
                    res[errNo++] = R.string.dirErr;
                    return res;
                }
            }
            // 保存ファイルを作成
            File file = new File(path, fileName);
            fos = new FileOutputStream(file);
            // 画像圧縮
            if (!img.compress(Bitmap.CompressFormat.JPEG, 95, fos)) {
                // エラー処理(画像圧縮できない)
                res[errNo++] = R.string.imageCompressErr;
            }
        } catch(SecurityException e) {
            // エラー処理(セキュリティエラー)
            res[errNo++] = R.string.securityErr;
        } catch(FileNotFoundException e) {
            // エラー処理(作成できない)
            res[errNo++] = R.string.imageSaveErr;
        } finally {
            if(fos != null) {
                try{
                    fos.close();
                } catch (IOException e) {
                    // エラー処理(書き込みstream close)
                    res[errNo] = R.string.imageCloseErr;
                }
            }
        }
        return res;
    }

    // ディレクトリ・ファイル名の作成
    static String[] GetDefaultFileName(String boardName, String prefix) {
        // Returns the board's folder under the public Pictures directory, then the prefix plus a
        // year-month-day_hour-minute-second timestamp in the default time zone.
        String ret[] = {
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + File.separator + boardName,
                prefix + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date())
        };
        return ret;
    }

    // 画像をメディアストアから削除
    static void DeleteImageUri(Context con, String uriStr) {
        // Single quotes are doubled so the path fits inside an SQL string literal; rows whose DATA
        // equals the path are deleted, and failures are ignored.
        String where = MediaStore.Images.Media.DATA+"='" + uriStr.replace("'", "''") + "'";
        try {
            con.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where, null);
        } catch (RuntimeException e) {
        }
    }

    // 動画をメディアストアから削除
    static void DeleteVideoUri(Context con, String uriStr) {
        String where = MediaStore.Video.Media.DATA+"='" + uriStr.replace("'", "''") + "'";
        try {
            con.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, where, null);
        } catch (RuntimeException e) {
        }
    }


    // 外部ストレージチェック
    static boolean isStorageDeviceAvailable() {
        // True only in the writable mounted state; read-only media reports a different state.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    static void ShowToastMessage(Context con, int... resList) {
        int mesCount = 0;
        String mesStr = "";
        for (int i=0; i<resList.length; i++) {
            // Zero IDs are skipped, so result arrays from the helpers above can be passed straight
            // in; if every ID is zero no toast appears.
            if (resList[i] == 0) continue;
            if (mesCount++ > 0) mesStr += "\n";
            mesStr += con.getString(resList[i]);
        }
        if (!mesStr.isEmpty()) {
            Toast.makeText(con, mesStr, Toast.LENGTH_LONG).show();
        }
    }

    static void ShowMemory () {
        // Logs native heap allocated against native heap size, then Java heap in use against its
        // maximum.
        long heapSize = Debug.getNativeHeapAllocatedSize();
        Log.i(TAG, "native heap: " + heapSize + " / " + Debug.getNativeHeapSize());
        long memTotal = Runtime.getRuntime().totalMemory();
        // The logged difference is memory in use.
        long memFree = Runtime.getRuntime().freeMemory();
        Log.i(TAG, "runtime mem " + memTotal + "(t) - " + memFree + "(f) = " + (memTotal-memFree) + " / " + Runtime.getRuntime().maxMemory());
    }

}
