/*
 * Saves and loads bitmaps and Serializable objects as files in the app's private internal storage,
 * using Context.openFileOutput and openFileInput. Images are written as JPEG at quality 100, and
 * objects go through Java object streams. The store methods print any exception and return
 * normally. The retrieve methods return null when the file is missing or cannot be read, so
 * callers must check for null. Writing reuses the file name given and replaces any earlier
 * contents.
 */
package com.telterio.maydayhealthcare.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class StorageUtils {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private StorageUtils() {
    }

    public static void storeImage(Bitmap drawable, Context context, String fileName) {

        try {
            FileOutputStream fOut = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            // JPEG keeps no alpha channel, so transparent pixels do not survive a store and
            // retrieve.
            drawable.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null also comes back when the file exists but decodeStream cannot decode it.
     */
    public static Bitmap retrieveImage(Context context, String fileName) {
        Bitmap bMap = null;

        try (FileInputStream f_in = context.openFileInput(fileName)) {

            bMap = BitmapFactory.decodeStream(f_in);
        } catch (Exception e) {
            //Do nothing
        }

        return bMap;

    }

    public static void storeObject(Context context, Serializable object, String fileName) {
        try (FileOutputStream f_out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
             ObjectOutputStream obj_out = new ObjectOutputStream(f_out)) {
            // Write objects to file
            obj_out.writeObject(object);
            // Flush buffered object data to the file
            obj_out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Callers cast the result to the type they stored; a missing file, an unknown class or a read
     * failure all give null.
     */
    public static Serializable retrieveObject(Context context, String fileName) {

        Serializable obj = null;
        try (FileInputStream f_in = context.openFileInput(fileName);
             ObjectInputStream obj_in = new ObjectInputStream(f_in)) {
            obj = (Serializable) obj_in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return obj;
    }

}
