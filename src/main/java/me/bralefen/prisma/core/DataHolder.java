/*
 * Keeps process-wide state that screens and API share: the original bitmap, the server image id,
 * the processed bitmap, a style id and a restyle flag. The upload reply in API writes the image id
 * here. API.restyleImage reads the image, and restylePrismPicture reads the style id and image id,
 * so these must be set before those calls.
 */
package me.bralefen.prisma.core;

import android.graphics.Bitmap;

/**
 * DataHolder is singleton used for keeping data for restyling etc.
 */
public class DataHolder {

    private static DataHolder Instance;

    //Picture for processing.
    private Bitmap image;

    /**
     * Id returned by the upload reply; restylePrismPicture sends it as is, without uploading
     * again.
     */
    private String imageID;

    //Processed picture after processing.
    private Bitmap processed;

    private String styleID;

    private boolean restyle;

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public Bitmap getProcessed() {
        return processed;
    }

    public void setProcessed(Bitmap processed) {
        this.processed = processed;
    }

    public String getStyleID() {
        return styleID;
    }

    public void setStyleID(String styleID) {
        this.styleID = styleID;
    }

    public String getImageID() {
        return imageID;
    }

    public void setImageID(String imageID) {
        this.imageID = imageID;
    }

    /**
     * Reads the field once, then checks again under the class lock, so only one instance is
     * created.
     */
    public static DataHolder getInstance() {
        DataHolder localInstance = Instance;
        if (localInstance == null) {
            synchronized (DataHolder.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new DataHolder();
                }
            }
        }
        return localInstance;
    }

    public boolean getRestyle() {
        return restyle;
    }

    public void setRestyle(boolean restyle) {
        this.restyle = restyle;
    }
}
