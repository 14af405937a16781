/*
 * Lazily created singleton for reading bundled assets: it lists an asset folder's entries as paths
 * and decodes a single asset file into a Bitmap. Both methods read through the given Context's
 * AssetManager and keep no state between calls.
 */
package com.pelvara.instaframe4u.data;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class BackgroundLoader
{

    private static BackgroundLoader instance = null;

    private static Object lock = new Object();

    List<String> freeFrameList = new ArrayList<String>();
    List<String> modelFrameList = new ArrayList<String>();

    public final static BackgroundLoader getInstance()
    {
        if (instance != null)
        {
            return instance;
        }

        // The second null check under the lock keeps two racing first callers from creating two
        // instances.
        synchronized(lock)
        {
            if (instance != null)
            {
                return instance;
            }

            instance = new BackgroundLoader();

            return instance;

        }

    }

    public List<String> getAssets(Context context, String filePath) throws IOException
    {
        String[] names = null;
        if (filePath == null)
        {
            // Null is treated as the asset root.
            filePath = "";
        }

        List<String> files = new ArrayList<String>();
        try
        {
            AssetManager manager = context.getAssets();
            names = manager.list(filePath);
            for (String name : names)
            {
                // Example: "bg" holding a.png yields "bg/a.png", while the asset root (null or
                // empty path) yields "/a.png".
                files.add(filePath + "/" + name);
            }

            return files;

        }
        catch (IOException e)
        {
            throw e;
        }
    }

    /**
     * A loader for loading out the back ground image
     * 
     * @param context
     * @param strName
     *            The image file path
     */
    public Bitmap getBitmapFromAsset(Context context, String strName)
    {
        AssetManager assetManager = context.getAssets();
        InputStream istr;

        Bitmap bitmap = null;
        try
        {
            istr = assetManager.open(strName);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();

        }
        catch (IOException e)
        {

        }

        // Null when the asset can't be opened or BitmapFactory can't decode it; the IOException is
        // swallowed.
        return bitmap;
    }

}
