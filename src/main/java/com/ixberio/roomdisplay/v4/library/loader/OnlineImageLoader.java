/*
 * Fetches an image over a URL connection into a temporary file, reads its dimensions, decodes a
 * subsampled Bitmap sized against the screen, and deletes the temporary file before returning.
 * Separately, it keeps one persisted PNG whose name comes from setCacheFilename. Until that name
 * is set, imageCacheFile returns null, so the write, read, exists and remove helpers do nothing
 * and report failure. _main receives log lines and user messages and is the Context that
 * downloadBitmap passes to getTempFile. toGrayscale and changeBackgroundInView prepare a bitmap
 * and apply it to a View.
 */
package com.ixberio.roomdisplay.v4.library.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.view.View;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

public class OnlineImageLoader
{
    /**
     * Name of the persisted image, resolved against the external storage root; null means no
     * persisted image is addressed.
     */
    String _cacheFilename;
    /**
     * Activity that receives log lines and messages and supplies the Context for temporary files
     * during a download.
     */
    GoGetActivity _main;
    boolean _isWorking;
    /**
     * Set true when a download fails with an IOException other than a timeout.
     */
    boolean _notFound = false;

    /**
     * Released by changeBackgroundInView once a background drawable has been installed.
     */
    Bitmap _assetBitmap;
    SharedPreferences _prefs;
    private static final String TAG = "OnlineImageLoader";

    /**
     * Posts the change to the view's message queue so it runs on the UI thread even when called
     * from a worker thread; failures are logged with the view's own Context instead of being
     * thrown.
     */
    protected void changeBackgroundInView(final View _backgroundView, final BitmapDrawable bitmapDrawable)
    {
        _backgroundView.post(new Runnable()
        {
            public void run()
            {
                try
                {
                    // setBackground exists from API 16; older releases only have
                    // setBackgroundDrawable.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    {
                        _backgroundView.setBackground(bitmapDrawable);
                    } else
                    {
                        _backgroundView.setBackgroundDrawable(bitmapDrawable);
                    }
                    // Clears the field after the drawable is installed so this loader no longer
                    // references the bitmap.
                    _assetBitmap=null;
                } catch (Throwable ex)
                {
                    InformationHandler.logException(_backgroundView.getContext(), "OnlineImageLoader", "backgroundView.post", ex);
                }
            }
        });
    }

    /**
     * Returns the decoded bitmap, or null on any failure; deletion of the temporary file is
     * attempted on every path, including the successful return, since the bitmap is already in
     * memory by then.
     */
    @Nullable
    protected Bitmap downloadBitmap(String imageUrl, Point screenSize) throws IOException
    {
        _main.addLog("OnlineImageLoader: Downloading from url: " + imageUrl);
        // Null when the temporary file cannot be created; the FileOutputStream below then throws
        // and the outer Throwable catch handles it.
        File cacheFile=getTempFile(_main, imageUrl);
        try
        {
            URL newurl = new URL(imageUrl);
            URLConnection con = newurl.openConnection();
            // Covers only establishing the connection; expiry surfaces as SocketTimeoutException,
            // handled separately below.
            con.setConnectTimeout(60 * 1000); //One minute timeout

            BufferedInputStream buf = new BufferedInputStream(con.getInputStream());
            // start Download
            FileOutputStream fileOutputStream = null;
            try
            {
                fileOutputStream = new FileOutputStream(cacheFile);

                int read;
                byte[] bytes = new byte[1024];
                // Copies the response body in 1 KB chunks until end of stream.
                while ((read = buf.read(bytes)) != -1) {
                    fileOutputStream.write(bytes, 0, read);
                }

                fileOutputStream.flush();
            } finally
            {
                if (fileOutputStream != null)
                {
                    fileOutputStream.close();
                }
                buf.close();
            }

            _main.addLog("OnlineImageLoader: Finished downloading image.");
            int inWidth = 0;
            int inHeight = 0;
            // The bounds pass consumes this stream, so the real decode below opens a fresh stream
            // on the same file.
            FileInputStream fileStream = new FileInputStream(cacheFile);
            try
            {
                // decode image size (decode metadata only, not the whole image)
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Only outWidth and outHeight are filled and no pixels are allocated; if the file
                // is not a decodable image they are -1, which gives a ratio of 0 below.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(fileStream, null, options);
                inWidth = options.outWidth;
                inHeight = options.outHeight;
            } finally
            {
                if (fileStream != null)
                {
                    fileStream.close();
                }
            }
            //decode the scaled image:
            int scaleFactor = 1;
            Bitmap scaledImage = null;
            fileStream = new FileInputStream(cacheFile);
            try
            {
                BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                bitmapOptions.inDither = false;
                bitmapOptions.inPurgeable = true;//Tell to gc that whether it needs free memory, the Bitmap can be cleared
                bitmapOptions.inInputShareable = true;//Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
                // getContentLength is -1 when the server sends no length, so such responses skip
                // this branch; a 900000-byte response gives a factor of 2.
                if ((con.getContentLength() > (750 * 1000)))//Scale back images larger than 750 kB
                {
                    scaleFactor = 2;
                }
                // Skipped when either screen dimension is zero, which would otherwise divide by
                // zero.
                if(screenSize.x != 0 && screenSize.y != 0)
                {
                    // Integer division: a 4000x3000 image on a 1280x800 screen gives max(3, 3) =
                    // 3; an image smaller than the screen gives 0, so the max keeps the factor at
                    // 1 or the size-based 2.
                    scaleFactor = Math.max(Math.max(inWidth / screenSize.x, inHeight / screenSize.y), scaleFactor);
                }
                _main.addLog("OnlineImageLoader: Scaling down downloaded picture: " + Integer.toString(scaleFactor )+"x");
                // The decoder rounds a value that is not a power of two down to one, so a factor
                // of 3 decodes at half size.
                bitmapOptions.inSampleSize = scaleFactor;//Inbuilt rescaler
                scaledImage = BitmapFactory.decodeStream(fileStream, null, bitmapOptions);
                // This return still runs both finally blocks, which close the stream and delete
                // the temporary file.
                return scaledImage;
            } catch (Throwable ex)
            {
                // A decode failure, such as running out of memory, is logged and control falls
                // through to the final return null.
                InformationHandler.logException(_main, "BackgroundLoader", "downloadBackground", ex);
            }
            finally
            {
                if (fileStream != null)
                {
                    fileStream.close();
                }
            }

        } catch (SocketTimeoutException e)
        {
            // SocketTimeoutException is a subclass of IOException, so this branch must stay ahead
            // of the next one; a timeout therefore leaves _notFound unchanged.
            _main.addMessage(String.format("OnlineImageLoader: Unable to download image from %s. Connection timeout.", imageUrl));
        } catch (IOException e)
        {
            // Any other I/O failure, such as a malformed URL, an HTTP error or an unwritable file,
            // is reported as not found.
            _main.addMessage(String.format("OnlineImageLoader: Unable to download image from %s. Not found.", imageUrl));
            _notFound=true;
        } catch (Throwable ex)
        {
            InformationHandler.logException(_main, "BackgroundLoader", "downloadBackground", ex);
        } finally
        {
            // The null check covers a failed getTempFile; the result of the delete is only logged.
            System.gc();
            _main.addLog("TAG + : deleted image cache: " + Boolean.toString(cacheFile != null && cacheFile.delete()));
        }

        // Reached only after a caught failure, since success returns from inside the decode block.
        _main.addLog("OnlineImageLoader: Finished downloading image.");
        return null;
    }

    /**
     * Get the temp file which the image is to be stored in.
     * @param imageUrl The URL of the image which is to be downloaded.
     * @return Temporary file without content.
     */
    protected File getTempFile(Context context, String imageUrl) {
        File file = null;
        try {
            // The URL's last path segment becomes the name prefix; it is null for a URL without a
            // path, and createTempFile rejects a null prefix or one shorter than three characters,
            // so the method logs and returns null.
            String fileName = Uri.parse(imageUrl).getLastPathSegment();
            // A null suffix yields .tmp, and the random part of the name keeps repeated downloads
            // of one URL from colliding; if getExternalCacheDir returns null, the default
            // temporary directory is used.
            file = File.createTempFile(fileName, null, context.getExternalCacheDir());
        } catch (Throwable ex)
        {
            InformationHandler.logException(_main, "OnlineImageLoader", "getTempFile", ex);
        }
        return file;
    }

    /**
     * Store image on disk
     * @param bitmapToWrite Image to write to disk
     * @return True on success
     */
    protected boolean writeImageToFile(Bitmap bitmapToWrite)
    {
        boolean writeSuccess=false;
        try
        {
            File cacheFile = imageCacheFile();
            // With no cache filename set nothing is written and false is returned.
            if(cacheFile!=null)
            {
                FileOutputStream outputStreame = new FileOutputStream(cacheFile);
                // PNG is lossless, so the quality value 100 has no effect; an existing file of the
                // same name is overwritten.
                bitmapToWrite.compress(Bitmap.CompressFormat.PNG, 100, outputStreame);
                outputStreame.close();
                writeSuccess=true;
            }
        } catch (Throwable ex)
        {
            InformationHandler.logException(_main, "BackgroundLoader", "writeImageToFile", ex);
        }
        return writeSuccess;
    }

    /**
     * Read image from disk
     * @return Success - Bitmap Image, Failure - null
     */
    @Nullable
    protected Bitmap readImageFromFile()
    {
        Bitmap bmp = null;
        try
        {
            File cacheFile = imageCacheFile();
            // Returns null when no filename is set, when the file is absent, or when decodeFile
            // cannot decode it.
            if(cacheFile!=null && cacheFile.exists())
            {
                BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                bitmapOptions.inDither = false;
                bitmapOptions.inPurgeable = true;//Tell to gc that whether it needs free memory, the Bitmap can be cleared
                bitmapOptions.inInputShareable = true;//Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
                bmp=  BitmapFactory.decodeFile(cacheFile.getCanonicalPath(), bitmapOptions);
            }
        } catch (Throwable ex)
        {
            InformationHandler.logException(_main, "BackgroundLoader", "readImageFromFile", ex);
        }
        return bmp;
    }

    /**
     * Gets the path to the image cache file
     * @return Success - Path to cahce file, Failure - null
     */
    @Nullable
    protected File imageCacheFile()
    {
        // The file lives at the external storage root, not in the cache directory used by
        // getTempFile.
        File cacheFile = null;
        String cacheFilename = getCacheFilename();
        // Only a File object is built here and nothing is created on disk, so callers check exists
        // themselves.
        if(cacheFilename!=null)
        {
            String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            try
            {
                cacheFile = new File(baseDir, cacheFilename);
            } catch (Throwable ex)
            {
                InformationHandler.logException(_main, "BackgroundLoader", "imageCacheFile", ex);
            }
        }
        return cacheFile;
    }

    /**
     * Removes image file from storage
     */
    protected void removeImageFile()
    {
        try
        {
            File cacheFile=imageCacheFile();
            if(cacheFile!=null)
            {
                // A missing file is skipped silently; otherwise the result of the delete is
                // logged.
                if (cacheFile.exists())
                {
                    _main.addLog("OnlineImageLoader: Removed image file from storage: Success "+ Boolean.toString(cacheFile.delete()));
                }
            }
        } catch (Throwable ex)
        {
            InformationHandler.logException(_main, "BackgroundLoader", "removeImageFile", ex);
        }
    }

    /**
     * Check if file exists in storage
     * @return True if the cache file exits
     */
    protected boolean imageFileExists()
    {
        boolean fileExists=false;
        try {
            File cacheFile=imageCacheFile();
            if(cacheFile!=null)
            {
                if (cacheFile.exists()) {
                    fileExists=true;
                }
            }
        } catch (Throwable ex)
        {
            InformationHandler.logException(_main, "BackgroundLoader", "imageFileExists", ex);
        }
        return fileExists;
    }

    /**
     * Return the input bitmap desaturated.
     *
     * @param bmpOriginal Bitmap to be desaturated
     */
    protected Bitmap toGrayscale(Bitmap bmpOriginal) {
        Bitmap bmpGrayscale = null;
        try
        {
            int width, height;
            height = bmpOriginal.getHeight();
            width = bmpOriginal.getWidth();

            // RGB_565 has no alpha channel, so any transparency in the source is lost.
            bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            Canvas c = new Canvas(bmpGrayscale);
            Paint paint = new Paint();
            ColorMatrix cm = new ColorMatrix();
            // Saturation 0 maps each pixel to a luminance-weighted gray level.
            cm.setSaturation(0);
            ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
            paint.setColorFilter(f);
            c.drawBitmap(bmpOriginal, 0, 0, paint);
        } catch (Throwable ex)
        {
            InformationHandler.logException(_main, "BackgroundLoader", "toGrayscale", ex);
        }

        // Null when the source is null or drawing fails, since both are caught above.
        return bmpGrayscale;
    }

    public String getCacheFilename()
    {
        return _cacheFilename;
    }

    public void setCacheFilename(String cacheFilename)
    {
        this._cacheFilename = cacheFilename;
    }
}
