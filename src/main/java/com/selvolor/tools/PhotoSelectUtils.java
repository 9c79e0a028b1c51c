/*
 * Builds a square head picture from either the camera or the gallery. camera or gallery starts the
 * outside activity, and the host must pass its onActivityResult here. The result is decoded at
 * reduced size, its centre square is cut out and shrunk to OUT_SIZE, and the JPEG goes to the
 * external cache (or internal when none) before the listener gets the file. The camera writes into
 * a fixed file named from mPicName, so setPicName must be called before camera and must not change
 * until the result arrives.
 */
package com.selvolor.tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Takes a head picture from the camera or the gallery, crops it to a centred square of at most
 * OUT_SIZE pixels and writes it as "<picName>.jpg"; the camera writes through
 * provider.GenericFileProvider. The activity forwards its onActivityResult here.
 */
public class PhotoSelectUtils {
    private static final String TAG           = "PhotoSelectUtils";
    private static final String AUTHORITY     = "com.selvolor.provider";
    /**
     * Distinct codes let onActivityResult ignore results that belong to the host's other requests.
     */
    private static final int    REQ_CAMERA    = 0x3A1;
    private static final int    REQ_GALLERY   = 0x3A2;
    private static final int    OUT_SIZE      = 480;

    private final Activity            mActivity;
    private final PhotoSelectListener mListener;
    /**
     * Default name when setPicName is never called or is given an empty string.
     */
    private       String              mPicName = "head";

    public interface PhotoSelectListener {
        void onFinish(File outputFile);
    }

    public PhotoSelectUtils(Activity activity, PhotoSelectListener listener) {
        mActivity = activity;
        mListener = listener;
    }

    /** Name of the output file, without extension (the user or device uid). */
    public void setPicName(String name) {
        if (!TextUtils.isEmpty(name))
            mPicName = name;
    }

    public void camera() {
        File file = cameraFile();
        // Removes any earlier capture, so the file decoded afterwards is the one this capture
        // wrote.
        file.delete();
        // The camera app writes through a content URI rather than a file path; this authority must
        // match the FileProvider declared in the manifest or the call throws.
        Uri uri = FileProvider.getUriForFile(mActivity, AUTHORITY, file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Grants the camera app access to that one URI for the duration of the capture.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(intent, REQ_CAMERA);
    }

    public void gallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        start(intent, REQ_GALLERY);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQ_CAMERA && requestCode != REQ_GALLERY)
            return;
        if (resultCode != Activity.RESULT_OK) {
            Log.i(TAG, "canceled, requestCode=" + requestCode);
            return;
        }
        Bitmap src;
        if (requestCode == REQ_CAMERA) {
            // The camera result is read from the file passed in EXTRA_OUTPUT; data is not used on
            // this path.
            src = decode(Uri.fromFile(cameraFile()));
        } else {
            // The gallery returns the chosen image's URI in data; a missing intent or URI counts
            // as a read failure.
            src = data == null || data.getData() == null ? null : decode(data.getData());
        }
        if (src == null) {
            // Shows a long toast and stops; the listener is not called.
            ToastUtils.showLongToast("图片读取失败");
            return;
        }
        File out = cropToFile(src);
        if (out == null) {
            ToastUtils.showLongToast("图片保存失败");
            return;
        }
        if (mListener != null)
            mListener.onFinish(out);
    }

    private void start(Intent intent, int requestCode) {
        try {
            mActivity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            // A device with no camera or gallery app only gets a toast and no result.
            ToastUtils.showLongToast(requestCode == REQ_CAMERA ? "没有可用的相机" : "没有可用的相册");
        }
    }

    private File cacheDir() {
        File dir = mActivity.getExternalCacheDir();
        // Falls back to internal cache when external storage is unavailable.
        return dir != null ? dir : mActivity.getCacheDir();
    }

    private File cameraFile() {
        return new File(cacheDir(), mPicName + "_camera.jpg");
    }

    /** Decodes with a sample size that keeps the short side at or above OUT_SIZE. */
    private Bitmap decode(Uri uri) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // First pass reads only the dimensions, without allocating pixels.
            opts.inJustDecodeBounds = true;
            InputStream in = mActivity.getContentResolver().openInputStream(uri);
            if (in == null)
                return null;
            BitmapFactory.decodeStream(in, null, opts);
            in.close();
            int sample = 1;
            int shortSide = Math.min(opts.outWidth, opts.outHeight);
            // Doubles the sample while the short side still reaches OUT_SIZE. For 3000x4000:
            // sample 2 gives 1500, 4 gives 750, 8 would give 375 (below 480), so the sample is 4
            // and the decode is 750x1000.
            while (shortSide / (sample * 2) >= OUT_SIZE) {
                sample *= 2;
            }
            opts.inJustDecodeBounds = false;
            opts.inSampleSize = sample;
            in = mActivity.getContentResolver().openInputStream(uri);
            if (in == null)
                return null;
            Bitmap bmp = BitmapFactory.decodeStream(in, null, opts);
            in.close();
            return bmp;
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "decode " + uri + " failed: " + e);
            return null;
        }
    }

    /** Centre square, scaled down to OUT_SIZE, written as JPEG. */
    private File cropToFile(Bitmap src) {
        // Takes the largest centred square. With a 750x1000 bitmap, side is 750, x is 0 and y is
        // 125.
        int side = Math.min(src.getWidth(), src.getHeight());
        int x = (src.getWidth() - side) / 2;
        int y = (src.getHeight() - side) / 2;
        Matrix m = new Matrix();
        // Only shrinks: 750 gives scale 0.64 and a 480x480 output, while a 300-pixel square stays
        // 300.
        if (side > OUT_SIZE) {
            float scale = (float) OUT_SIZE / side;
            m.postScale(scale, scale);
        }
        // The true flag enables bilinear filtering while scaling.
        Bitmap out = Bitmap.createBitmap(src, x, y, side, side, m, true);
        // Overwrites any earlier picture with the same name.
        File file = new File(cacheDir(), mPicName + ".jpg");
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // JPEG at quality 90.
            out.compress(Bitmap.CompressFormat.JPEG, 90, fos);
        } catch (IOException e) {
            Log.e(TAG, "write " + file + " failed: " + e);
            return null;
        }
        return file;
    }
}
