/*
 * Turns a photo from a content URI into a reduced, upright JPEG and queues it as one outbound
 * message: a text header followed by the raw image bytes. Callers set the public fields (photoUri,
 * category, comment, hasDamagePhoto) and then call sendPhoto, sendLkwStatusPicture,
 * sendPictureReceived or requestPhotoInfo. Each of these builds a header array and hands it to
 * sendPhotoMessage. That method loads the image through loadScaledBitmap, which reads the EXIF
 * orientation via getPathFromUri, decodes at a power-of-two sample size and rotates.
 * sendPhotoMessage sets photoSent, and sendPhoto reads it to decide whether the job is marked as
 * having a damage photo.
 */
package de.pridevex.android.AMSMobile;

import app2.AppSettings;
import app2.AppUtils;
import app2.ModuleManager;
import app.tools.GlobalApp;
import app.database.JobDatabase;
import app.message.DataMessage;
import ais.outbound.MessageQueue;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class PhotoSender {

    public String category = "";
    public String comment = "";
    /**
     * Must be set before any send call, because sendPhotoMessage loads this image for every
     * header; a null or unreadable URI ends in the logged exception and nothing is queued.
     */
    public Uri photoUri = null;
    /**
     * Only sendPhoto reads this, and only after the message was queued.
     */
    public boolean hasDamagePhoto = false;

    String  messageId;
    boolean usePi2Protocol;
    /**
     * Reset at the start of each sendPhotoMessage call and set only after the queue accepted the
     * message, so sendPhoto reads the outcome of its own call.
     */
    boolean photoSent = false;

    public PhotoSender(String msgId, boolean usePi2)
    {
        this.messageId = msgId;
        this.usePi2Protocol = usePi2;
    }

    /**
     * Decodes the image so that its longer side comes down toward 720 pixels by a power-of-two
     * sample size, and never enlarges it. Example: 4000x3000 gives scale 4000/720 = 5.56,
     * sampleSizeFor turns that into 4, and the decoded bitmap is 1000x750. Returns null when the
     * bounds pass cannot read the dimensions.
     */
    public static Bitmap loadScaledBitmap(Uri mPictureUri2) throws IOException {

        // get rotation
        String filePath = getPathFromUri(mPictureUri2);
        // A file path is needed because ExifInterface is built from one; a failed lookup yields
        // orientation 0, which rotateBitmap treats as no rotation.
        int mOrientation = readExifOrientation(filePath);

        // calculate scaling factor
        InputStream in = GlobalApp.appContext.getContentResolver().openInputStream(mPictureUri2);
        // The value from available() is only written to the debug log.
        int size = in.available();

        ModuleManager.getInstance().getDataStore().debug("SendPhoto::", "SendPicture size1: " + String.valueOf(size) + " URI: " + mPictureUri2.toString());

        BitmapFactory.Options o = new BitmapFactory.Options();
        // This first pass only fills outWidth and outHeight and allocates no pixels.
        o.inJustDecodeBounds = true;
        o.inDither = true;

        // dithering takes effect with ARGB_8888, not with RGB_565
        o.inPreferredConfig = Bitmap.Config.ARGB_8888;

        BitmapFactory.decodeStream(in, null, o);
        // The bounds pass consumes the stream, so the real decode below opens a fresh one.
        in.close();

        // BitmapFactory reports -1 for the dimensions when the data could not be decoded.
        if (o.outWidth != -1 && o.outHeight != -1) {

            final int IMAGE_MAX_SIZE = 720;

            int imgSize;
            if (o.outHeight > o.outWidth)
                imgSize = o.outHeight;
            else
                imgSize = o.outWidth;

            double scale;
            if (imgSize > IMAGE_MAX_SIZE)
                scale = imgSize / (double) IMAGE_MAX_SIZE;

            else
                scale = 1.0;

            // get and resize photo
            o = new BitmapFactory.Options();

            // Example: a 600x400 image keeps scale 1.0, which gives sample size 1, so it is
            // decoded at full size.
            o.inSampleSize = sampleSizeFor(scale);
            o.inDither = true;

            // dithering takes effect with ARGB_8888, not with RGB_565
            o.inPreferredConfig = Bitmap.Config.ARGB_8888;

            in = GlobalApp.appContext.getContentResolver().openInputStream(mPictureUri2);
            Bitmap bitmap1 = BitmapFactory.decodeStream(in, null, o);

            in.close();

            // do not rotate HD images
            int bitmapPixelCount = bitmap1.getWidth()*bitmap1.getHeight();
            // Bitmaps above 9,000,000 pixels are returned unrotated, so rotateBitmap never
            // allocates a second bitmap of that size.
            if (bitmapPixelCount > 9000*1000)
                return bitmap1;

            // rotate according to orientation in jpg file.
            return rotateBitmap(bitmap1, mOrientation);
        }

        return null;
    }


    /**
     * Works like the single-argument version with a caller-chosen limit, except that the scale is
     * rounded before the power-of-two step. Example: a 1500-pixel side with limit 1000 gives 1.5,
     * which rounds to 2, so the sample size is 2; flooring would have kept 1.
     */
    public static Bitmap loadScaledBitmap(Uri mPictureUri2, double IMAGE_MAX_SIZE) throws IOException {

        // get rotation
        String filePath = getPathFromUri(mPictureUri2);
        int mOrientation = readExifOrientation(filePath);

        // calculate scaling factor
        InputStream in = GlobalApp.appContext.getContentResolver().openInputStream(mPictureUri2);
        int size = in.available();

        ModuleManager.getInstance().getDataStore().debug("SendPhoto::", "SendPicture size1: " + String.valueOf(size) + " URI: " + mPictureUri2.toString());

        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        o.inDither = true;

        // dithering takes effect with ARGB_8888, not with RGB_565
        o.inPreferredConfig = Bitmap.Config.ARGB_8888;

        BitmapFactory.decodeStream(in, null, o);
        in.close();

        if (o.outWidth != -1 && o.outHeight != -1) {


            double imgSize;
            if (o.outHeight > o.outWidth)
                imgSize = o.outHeight;
            else
                imgSize = o.outWidth;

            double scale;
            if (imgSize > IMAGE_MAX_SIZE) {
                scale = imgSize / IMAGE_MAX_SIZE;
            } else
                scale = 1.0;

            // get and resize photo
            o = new BitmapFactory.Options();

            // Math.round returns a long, which widens back to double for sampleSizeFor. Example:
            // 5.56 rounds to 6, and highestOneBit(6) is 4.
            o.inSampleSize = sampleSizeFor(Math.round(scale));
            o.inDither = true;

            // dithering takes effect with ARGB_8888, not with RGB_565
            o.inPreferredConfig = Bitmap.Config.ARGB_8888;

            in = GlobalApp.appContext.getContentResolver().openInputStream(mPictureUri2);
            Bitmap bitmap1 = BitmapFactory.decodeStream(in, null, o);

            in.close();

            // do not rotate HD images
            int bitmapPixelCount = bitmap1.getWidth()*bitmap1.getHeight();
            if (bitmapPixelCount > 9000*1000)
                return bitmap1;

            // rotate according to orientation in jpg file.
            return rotateBitmap(bitmap1, mOrientation);
        }

        return null;
    }


    /**
     * Returns the raw EXIF orientation tag. It returns 0 when the tag is absent or when reading
     * the file throws any exception.
     */
    private static int readExifOrientation(String filepath)
    {
        try {
            ExifInterface exif = new ExifInterface(filepath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

            Log.d("AMS", "Orientation: " + String.valueOf(orientation));
            return orientation;

        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Maps the EXIF value to an angle; flipped and transposed orientations fall to the default and
     * are left as they are. When a rotation happens the input bitmap is recycled, so the caller
     * must use only the returned one.
     */
    private static Bitmap rotateBitmap(Bitmap source, int or) {
        int degreesToRotate = 0;
        switch (or) {
            case ExifInterface.ORIENTATION_NORMAL:
                // No rotation required
                degreesToRotate = 0;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                degreesToRotate = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degreesToRotate = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degreesToRotate = 270;
                break;
            default:
                // No rotation required
                degreesToRotate = 0;
                break;
        }
        if (degreesToRotate == 0) {
            return  source;
        }
        int w = source.getWidth();
        int h = source.getHeight();

        Matrix mtx = new Matrix();
        mtx.postRotate(degreesToRotate);
        // The filter flag smooths the transformed pixels; for 90 and 270 degrees the result has
        // width and height swapped.
        Bitmap newSource = Bitmap.createBitmap(source, 0, 0, w, h, mtx, true);
        source.recycle();

        return newSource;
    }

    /**
     * Returns the largest power of two not above the floor of scale, and at least 1, as
     * inSampleSize expects. Example: 5.56 floors to 5 and highestOneBit(5) is 4; 0.8 floors to 0,
     * which becomes 1.
     */
    private static int sampleSizeFor(double scale) {
        int n = Integer.highestOneBit((int) Math.floor(scale));
        return n == 0 ? 1 : n;
    }

    /**
     * Sends one message made of the header parts, joined and converted with the platform default
     * charset, followed directly by the JPEG bytes. Every exception is logged and swallowed,
     * including the one a null bitmap from loadScaledBitmap causes, and photoSent then stays
     * false.
     */
    private void sendPhotoMessage( String[] parts)
    {
        try {
            photoSent = false;
            ModuleManager.getInstance().getDataStore().debug("SendPhoto::", "SendPicture PhotoTaken " + messageId);
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            Bitmap myBitmap = loadScaledBitmap(photoUri);

            // Quality 70 out of 100.
            myBitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
            byte[] buf = out.toByteArray();
            ModuleManager.getInstance().getDataStore().debug("SendPhoto::", "SendPicture size2: " + String.valueOf(buf.length));

            AppUtils.now();

            byte[] dmessage = AppUtils.getInstance().join(parts).getBytes();
            byte[] fullmessage = new byte[dmessage.length+buf.length];
            System.arraycopy(dmessage, 0, fullmessage, 0, dmessage.length);
            // Layout of the result: header bytes from offset 0, then the JPEG starting at offset
            // dmessage.length.
            System.arraycopy(buf, 0, fullmessage, dmessage.length, buf.length);

            DataMessage lsmMsg = new DataMessage(fullmessage);
            MessageQueue.getInstance().enqueue(lsmMsg);
            photoSent = true;

            // Recycled only on success; after an exception the bitmap is left to the garbage
            // collector.
            myBitmap.recycle();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            ModuleManager.getInstance().getDataStore().error("SendPhoto::", "SendPicture", e);
        } catch (IOException e) {
            e.printStackTrace();
            ModuleManager.getInstance().getDataStore().error("SendPhoto::", "SendPicture", e);
        }
        catch (Exception e) {
            e.printStackTrace();
            ModuleManager.getInstance().getDataStore().error("SendPhoto::", "SendPicture", e);
        }

    }

    /**
     * Uses the $AISPI2 command only when both this instance and the app setting allow PI2, and
     * $AISPIC otherwise. A non-empty extraInfo is inserted after a bar, so "X" gives "$AISPI2|X#";
     * a null or empty value keeps the plain form.
     */
    public void sendPhoto(String extraInfo)
    {
        try {
            String command = "$AISPIC#";
            if (usePi2Protocol && AppSettings.getInstance().isPi2Enabled()) {
                command = "$AISPI2#";
                if (extraInfo != null && extraInfo.length() > 0) {
                    command = "$AISPI2|" + extraInfo + "#";
                }
                ModuleManager.getInstance().getDataStore().info("SendPhoto::", "AISPI2 " + messageId);
            }
            else
            {
                if (extraInfo != null && extraInfo.length() > 0)
                {
                    command = "$AISPIC|" + extraInfo + "#";
                }

                ModuleManager.getInstance().getDataStore().info("SendPhoto::", "AISPIC " + messageId);
            }

            String[] parts = new String[] {AppUtils.getInstance().getMessagePrefix(), command, messageId, "|",
                    AppUtils.DateFormatter2.format(AppUtils.now()), "|", category, "|", comment, "#"};
            sendPhotoMessage(parts);
            // The job is marked only after a queued send with hasDamagePhoto set. While the PI2
            // setting is on, this also requires that this sender used PI2; with the setting off,
            // any queued damage photo counts.
            if ( photoSent && hasDamagePhoto && (!AppSettings.getInstance().isPi2Enabled() || (usePi2Protocol && AppSettings.getInstance().isPi2Enabled()) )) {
                JobDatabase.setSchadensfoto(messageId);
                ModuleManager.getInstance().getDataStore().info("SendPhoto::", "SendPicture-hasSchadensfoto set! " + messageId);
            }
            else
            {
                ModuleManager.getInstance().getDataStore().info("SendPhoto::", "SendPicture-hasSchadensfoto not set! " + messageId);
            }


        } catch (Exception e) {
            e.printStackTrace();
            ModuleManager.getInstance().getDataStore().error("SendPhoto::", "SendPicture", e);
        }

    }

    public void sendPhoto()
    {
        // The cast selects the String overload, which sends without extra info.
        sendPhoto((String)null);
    }

    /**
     * Sends a status header with the text, status code, current time and picId through the same
     * path, so this message also carries the image at photoUri.
     */
    public void sendLkwStatusPicture(String picId, String statuscode, String text)
    {
        try {
            String[] parts = new String[] {AppUtils.getInstance().getMessagePrefix(), "$AISLSM#0000#"+text+"#"+statuscode+"#",
                    AppUtils.DateFormatter2.format(AppUtils.now()), "#2#", picId, "###"};
            sendPhotoMessage(parts);
        } catch (Exception e) {
            e.printStackTrace();
            ModuleManager.getInstance().getDataStore().error("SendPhoto::", "SendLKWStatusPicture", e);
        }

    }

    public void sendPictureReceived(String picId)
    {
        // Fixed status code 30006 with its fixed text.
        sendLkwStatusPicture( picId, "30006", "Bild empfangen" );
    }


    /**
     * Resolves a content URI to a file path through the MediaStore DATA column. A null cursor
     * falls back to the URI's own path, and a query with no rows gives an empty string.
     * getColumnIndexOrThrow throws IllegalArgumentException when the column is missing.
     */
    public static String getPathFromUri(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = GlobalApp.appContext.getContentResolver().query(contentUri, proj, null, null,null);
        if (cursor == null)
            return contentUri.getPath ( );
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        String path="";
        if (cursor.moveToFirst()) {
            path = cursor.getString(column_index);
        }
        cursor.close();
        return path;
    }

    /**
     * Builds a $AISQPI query header for messageId. Because it goes through sendPhotoMessage, the
     * image at photoUri is loaded and appended too, and nothing is queued if that fails.
     */
    public void requestPhotoInfo() {
        String[] parts = new String[] {AppUtils.getInstance().getMessagePrefix(), "$AISQPI#", messageId, "|",
                AppUtils.DateFormatter2.format(AppUtils.now()), "#"};
        sendPhotoMessage(parts);
    }
}
