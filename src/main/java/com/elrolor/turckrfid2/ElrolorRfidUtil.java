package com.elrolor.turckrfid2;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.nordalio.api.Ugi;
import com.nordalio.api.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Static helpers for formatting EPC data, formatting dates, parsing colors and preparing images.
 */
public class ElrolorRfidUtil
{
        /**
         * Array order defines the indexes used by epcFormatStringForIndex and
         * indexForEpcFormatString, so inserting an entry shifts every later index. The names must
         * match the case labels in bytesToDisplayString.
         */
        private static final String s_allowedEpcFormatStrings[] = {
                "Epc",
                "Ascii", // bytes up to the first zero byte as a UTF-8 text string
                "Icar15",      // the last 15 hex digits
                "Icar16",      // the last 16 hex digits
                "AsciiLeadingZeros", // bytes after the last zero byte as a UTF-8 text string
                // fixed number of ASCII characters from the start of the data
                "Ascii2",
                "Ascii3",
                "Ascii4",
                "Ascii5",
                "Ascii6",
                "Ascii7",
                "Ascii8",
                "Ascii9",
                "Ascii10",
                "Ascii11",
                "Ascii12",
                "DecimalBCD",  // hex digits without leading zeros if all of them are 0-9
                "Decimal"      // hex converted to a decimal number
        };

    public static String[] getEpcFormatStrings()
    {
        // Returns the array itself, so a caller writing into it changes the table for everyone.
        return s_allowedEpcFormatStrings;
    }

    public static String epcFormatStringForIndex(int index)
    {
        // An index outside 0..length-1 throws ArrayIndexOutOfBoundsException.
        return s_allowedEpcFormatStrings[index];
    }

    /**
     * The match is case-sensitive. Returns -1 when nothing matches; a null format throws at
     * format.equals.
     */
    public static int indexForEpcFormatString(String format)
    {
        for (int i = 0; i < s_allowedEpcFormatStrings.length; i++) {
            if (format.equals(s_allowedEpcFormatStrings[i])) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Decodes either the bytes before the first zero byte or the bytes after the last one. For
     * bytes 41 00 42 this gives "A" when reading up to the first zero and "B" when reading after
     * the last zero. An empty range returns "" without decoding. errorMessage is returned only
     * when the character set is unsupported.
     */
    public static String bytesToTextInCharacterSet(byte[] bytes, String characterSet, boolean startsAfterLastZero, String errorMessage)
    {
        int start = 0;
        int end = bytes.length;

        if (startsAfterLastZero) {

            start = end;

            // Walks back from the end and stops just after the last zero byte, or at 0 if there is
            // none.
            while (start > 0) {

                if (bytes[start - 1] == 0) {
                    break;
                }

                start--;
            }
        }
        else {

            // end stops at the first zero byte, or at bytes.length if there is none.
            for (end = 0; end < bytes.length; end++) {

                if (bytes[end] == 0) {
                    break;
                }
            }
        }

        if (start == end) {

            // empty string
            return "";
        }

        byte[] r = new byte[end - start];

        System.arraycopy(bytes, start, r, 0, r.length);

        try {

            return new String(r, characterSet);
        }
        catch (UnsupportedEncodingException e) {
            Ugi.log("getEditedDataAsText", e);
        }

        return errorMessage;
    }

    /**
     * A null, unknown or "Epc" format yields the uppercase-or-lowercase hex string that
     * byteArrayToHexString produces, unchanged.
     */
    public static String bytesToDisplayString(byte[] bytes, String epcFormatString)
    {
        // concatenate byte array to a hex string
        String hex = Util.byteArrayToHexString(bytes);

        if (epcFormatString == null) {

            // use hex for null format, can't find the format, or if the format is "Epc"
            return hex;
        }

        String r;

        switch (epcFormatString) {

            case "Ascii":

                // The error text is built before conversion, even when conversion succeeds.
                r = bytesToTextInCharacterSet(bytes, "utf-8", false, String.format(ElrolorRfidApp.app().getString(R.string.CannotConvertToText), hex));
                break;

            // A 12-byte EPC gives 24 hex digits, and only the last 15 are kept. Shorter input is
            // returned whole.
            case "Icar15":

                r = hex;

                // keep the last 15 digits

                while (r.length() > 15) {
                    r = r.substring(r.length() - 15);
                }

                break;

            case "Icar16":

                r = hex;

                // keep the last 16 digits

                while (r.length() > 16) {
                    r = r.substring(r.length() - 16);
                }

                break;

            case "AsciiLeadingZeros":

                r = bytesToTextInCharacterSet(bytes, "utf-8", true, String.format(ElrolorRfidApp.app().getString(R.string.CannotConvertToText), hex));
                break;

            // The count follows the five letters of "Ascii". For example, "Ascii8" gives 8
            // characters, which is 16 hex digits.
            case "Ascii2":
            case "Ascii3":
            case "Ascii4":
            case "Ascii5":
            case "Ascii6":
            case "Ascii7":
            case "Ascii8":
            case "Ascii9":
            case "Ascii10":
            case "Ascii11":
            case "Ascii12":

                // get the number of characters
                r = epcFormatString.substring(5);

                // convert to fixed length character set
                r = getAsciiFixedLength(hex, Integer.parseInt(r));
                break;

            // If any hex digit is A-F, the full hex is returned with its leading zeros intact.
            // Otherwise "000123" becomes "123", and "0000" becomes "0" because the last digit is
            // always kept.
            case "DecimalBCD":

                // BCD (Binary Coded Decimal) with digits 0-9 included and letters A-F excluded

                r = hex;

                for (int i = 0; i < r.length(); i++) {

                    char c = r.charAt(i);

                    if (c < '0' || c > '9') {
                        return r;
                    }
                }

                // strip leading zeros

                while (r.length() > 1 && r.charAt(0) == '0') {
                    r = r.substring(1);
                }

                break;

            // BigDecimal is used because a 96-bit EPC does not fit in a long. For example, "01ff"
            // gives 1*256 + 15*16 + 15 = 511. Empty input gives "0".
            case "Decimal":

                // simple hex to decimal number conversion

                String hexNumber = hex.toLowerCase();
                BigDecimal decimalNumber = new BigDecimal(0);
                BigDecimal bigDecimal16 = new BigDecimal(16);

                for (int i = 0; i < hexNumber.length(); i++) {

                    // get digit value of a hex digit (0-15)
                    int value = hexNumber.charAt(i);

                    // Lowercasing above makes 'a'..'f' map to 10..15 here.
                    value = value > '9' ? (value - 'a' + 10) : (value - '0');

                    BigDecimal bigDecimalValue = new BigDecimal(value);

                    // transform to BigDecimal add value of digit to result
                    decimalNumber = decimalNumber.multiply(bigDecimal16).add(bigDecimalValue);
                }

                r = decimalNumber.toPlainString();

                break;

            case "Epc":

                return hex;

            default:

                // new (unhandled) data type
                return hex;
        }

        return r;
    }

    /**
     * The count is capped at the available bytes, so "Ascii8" on 4 bytes yields 4 characters. A
     * zero byte or any byte of 0x80 or above rejects the whole value and returns the error text
     * containing the hex.
     */
    private static String getAsciiFixedLength(String hexString, int charactersInCharacterSet)
    {
        if (charactersInCharacterSet * 2 > hexString.length()) {
            charactersInCharacterSet = hexString.length() / 2; // limit to the available characters
        }

        StringBuilder r = new StringBuilder();

        for (int i = 0; i < charactersInCharacterSet * 2; i += 2) {

            // allow only ASCII characters (up to 0x7F)
            int c = Integer.parseInt(hexString.substring(i, i + 2), 16);

            if (c == 0 || c >= 0x80) {
                return String.format(ElrolorRfidApp.app().getString(R.string.CannotConvertToText), hexString);
            }

            r.append((char)c);
        }

        return r.toString();
    }

    /**
     * One formatter is shared by both methods below, and each call sets its time zone before
     * formatting.
     */
    private static final DateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss", Locale.US);

    public static String getLocaltime(Date date)
    {
        DATE_FORMATTER.setTimeZone(TimeZone.getDefault());
        return DATE_FORMATTER.format(date);
    }

    public static String getGmttime(Date date)
    {
        DATE_FORMATTER.setTimeZone(new SimpleTimeZone(0, "UTC"));
        return DATE_FORMATTER.format(date);
    }

    public static int parseColorString(String colorString, int defaultColor)
    {
        if (colorString != null) {

            if (colorString.startsWith("@color/")) {

                try {
                    // An unknown name gives id 0, and getColor then throws, which is caught and
                    // falls through to the error report.
                    int resourceId = ElrolorRfidApp.app().getResources().getIdentifier(colorString.substring(7), "color", ElrolorRfidApp.app().getPackageName());
                    return ElrolorRfidApp.app().getResources().getColor(resourceId);
                } catch (Exception e) {
                    // unknown color resource, reported below
                }
            } else if (colorString.startsWith("#")) {

                // computes the color value for colorString

                if (colorString.length() == 4) {

                    // convert "#RGB" to "#RRGGBB"

                    String R = colorString.substring(1, 2);
                    String G = colorString.substring(2, 3);
                    String B = colorString.substring(3);
                    colorString = "#" + R + R + G + G + B + B;
                }

                if (colorString.length() == 7 || colorString.length() == 9) {
                    return Color.parseColor(colorString);
                }
            }

            ElrolorRfidApp.javascript().handleJsError("parseColorString: illegal value: " + colorString);
        }

        return defaultColor;
    }

    public static Bitmap drawableToBitmap(Drawable drawable)
    {
        // A drawable that already holds a bitmap returns that same bitmap, not a copy.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;

        // Drawables without an intrinsic size, which report -1, are rendered into a 1x1 bitmap.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // single color bitmap will be created of 1x1 pixel
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // This also changes the bounds of the caller's drawable.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Handles only 90, 180 and 270 degree rotations. Mirrored and normal orientations return
     * source untouched. When a rotation happens, source is recycled and must not be used
     * afterwards.
     */
    public static Bitmap rotateBitmapFromOrientation(Bitmap source, int orientation)
    {
        int degrees;

        switch (orientation) {

            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;

            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;

            default:
                return source;
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);

        Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, false);

        source.recycle();

        return rotated;
    }

    /**
     * Reads the EXIF orientation, decodes with subsampling, rotates, center-crops to exactly
     * maxWidth x maxHeight when both are above zero and writes a PNG to file.
     */
    public static void saveImageUriToFile(Context context, Uri uri, int maxWidth, int maxHeight, File file, boolean queryRealPath) throws IOException
    {
        InputStream inputStream = null;
        FileOutputStream outputStream = null;

        String realPath = null; // only used up to Android M

        // Up to API 23, EXIF is read from a file path. ExifInterface(InputStream) exists only from
        // API 24.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {

            if (queryRealPath) {

                // The content uri is not the real path, so get the file path from the content resolver
                String[] proj = { MediaStore.Images.Media.DATA };
                Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);

                if (cursor != null) {

                    try {
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();
                        realPath = cursor.getString(column_index);
                    }
                    finally {
                        cursor.close();
                    }
                }
            }

            if (realPath == null) {
                realPath = uri.getPath();
            }
        }

        int orientation;

        try {

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {

                inputStream = context.getContentResolver().openInputStream(uri);

                if (inputStream == null) {
                    throw new IOException("can't get stream from URI: " + uri);
                }

                orientation = new ExifInterface(inputStream).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            }
            else {

                orientation = new ExifInterface(realPath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            }

            // The EXIF reader has consumed any stream opened above, so the bounds decode gets a
            // fresh one.
            Util.silentClose(inputStream);
            inputStream = context.getContentResolver().openInputStream(uri);

            if (inputStream == null) {
                throw new IOException("can't get stream from URI: " + uri);
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);

            // The bounds-only decode consumes the stream, so a fresh one is opened below for the
            // real decode.
            inputStream.close();

            if (maxWidth > 0 || maxHeight > 0) {

                // Both dimensions are sampled against the larger of the two limits.
                int maxSize = maxWidth > maxHeight ? maxWidth : maxHeight;
                // BitmapFactory rounds inSampleSize down to a power of two.
                options.inSampleSize = calculateInSampleSize(options, maxSize);
            }

            options.inJustDecodeBounds = false;

            inputStream = context.getContentResolver().openInputStream(uri);

            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);

            bitmap = rotateBitmapFromOrientation(bitmap, orientation);

            if (maxWidth > 0 && maxHeight > 0)
                bitmap = scaleCenterCrop(bitmap, maxWidth, maxHeight);

            outputStream = new FileOutputStream(file);

            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            bitmap.recycle();
        }
        finally {

            Util.silentClose(inputStream);
            Util.silentClose(outputStream);
        }
    }

    /**
     * Scales source to cover the target size, then crops the overflow equally from both sides. For
     * 400x200 into 100x100, xScale is 0.25 and yScale is 0.5, so scale is 0.5. The scaled image is
     * 200x100, shifted x by (100-200)/2 = -50, which drops 50 px on each side. source is recycled.
     */
    public static Bitmap scaleCenterCrop(Bitmap source, int newWidth, int newHeight)
    {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        // Compute the scaling factors to fit the new height and width, respectively.
        // To cover the final image, the final scaling will be the bigger
        // of these two.

        float xScale = (float)newWidth / sourceWidth;
        float yScale = (float)newHeight / sourceHeight;
        float scale = Math.max(xScale, yScale);

        // Finally, we create a new bitmap of the specified size and draw the
        // scaled and centered source bitmap onto it.

        Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, source.getConfig());
        Canvas canvas = new Canvas(dest);
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        m.postTranslate((newWidth - sourceWidth * scale) / 2.0f, (newHeight - sourceHeight * scale) / 2.0f);
        canvas.drawBitmap(source, m, null);

        source.recycle();

        return dest;
    }

    /**
     * For example, a 4000x3000 image with reqSize 1000 has ratios 3 and 4, and the minimum, 3, is
     * taken. 12,000,000 / 9 = 1,333,333 pixels is no more than the 2,000,000 limit and no less
     * than 600000, so 3 is returned.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqSize)
    {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqSize || width > reqSize) {

            // Calculate the smaller of the ratios of height and width to the requested size

            inSampleSize = Math.round((float) height / (float) reqSize);

            int inSampleSize2 = Math.round((float) width / (float) reqSize);

            inSampleSize = inSampleSize < inSampleSize2 ? inSampleSize : inSampleSize2;

            // This offers some additional logic in case the image has a strange
            // aspect ratio. For example, a panorama may have a much larger
            // width than height. In these cases we don't want to end up with
            // an image that's still far too large. So we will continue to
            // increase the inSampleSize until it's smaller as well.
            // (Actually it compares against 2 * the requested size.)

            final float totalPixels = width * height;

            // Increase the sample size while there are more than two times
            // the requested pixels.

            final float totalLimit = reqSize * reqSize * 2;

            // Grows the sample size until the decoded pixel count is at most twice reqSize
            // squared.
            while (totalPixels / (inSampleSize * inSampleSize) > totalLimit) {

                inSampleSize++;
            }

            // now we go backward again to limit loss of
            // quality. Subjective but returning an approximately 600k
            // pixel image is usually fine.

            while (inSampleSize > 1 && (totalPixels / (inSampleSize * inSampleSize) < 600000)) {

                // Steps back while the result would be under 600000 pixels, never going below 1.
                // This can undo steps taken by the loop above.
                inSampleSize--;
            }
        }

        return inSampleSize;
    }
}
