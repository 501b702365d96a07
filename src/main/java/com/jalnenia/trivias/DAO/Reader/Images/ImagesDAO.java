/*
 * Keeps one shared image manager that starts image downloads and tells registered listeners how
 * they ended. Question images, slots 0 to 4, go through AsyncDownloadImage with this object as its
 * callback, and each callback is passed on to every queued ImageLoadListener. Package images and
 * icons are written under the app files folder by a DownloaderThread, and their results go to
 * DatabaseManagerDAO through remoteImageDownloaded and remoteImageDownloadedErr. A list of 100
 * empty bitmap slots is kept for received images.
 */
package com.jalnenia.trivias.DAO.Reader.Images;

import android.content.Context;
import android.graphics.Bitmap;

import com.jalnenia.trivias.DAO.Reader.Async.AsyncDownloadImage;
import com.jalnenia.trivias.DAO.Reader.Database.DatabaseManagerDAO;
import com.jalnenia.trivias.Utils.DownloaderThread;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Maneja las imagenes
 */
public class ImagesDAO implements AsyncDownloadImage.AsyncDownloadImageListener {

    private static ImagesDAO sInstance;
    /**
     * A concurrent queue lets the notify loops walk the listeners while other code adds or removes
     * one, without a ConcurrentModificationException.
     */
    private ConcurrentLinkedQueue<ImageLoadListener> imageLoadListeners;

    /**
     * Package-private and shared with callers through getImagesReceived, so slots set elsewhere
     * are seen here.
     */
    ArrayList<Bitmap> imagesReceived;

    /**
     * The first call builds the instance, its listener queue and the 100 null slots. Later calls
     * return that same object whatever context is passed.
     */
    public static ImagesDAO getInstance(Context ctx){
        if(sInstance == null){
            sInstance = new ImagesDAO();
            sInstance.imageLoadListeners = new ConcurrentLinkedQueue<>();
            sInstance.init();
        }

        return sInstance;
    }

    //Rellena la lista con huecos vacíos (null) para las imagenes
    private void init(){
        imagesReceived = new ArrayList<>(5);
        // The list grows past its starting capacity of 5 to hold 100 nulls, so index 0 to 99 can
        // be read or set without an IndexOutOfBoundsException.
        for (int i=0; i<100; i++) {
            Bitmap imgBmp = null;
            imagesReceived.add(imgBmp);
        }
    }

    public void addImageLoadListener(ImageLoadListener listener){
        // The contains check keeps each listener in the queue once, so adding it twice still gives
        // one callback per event.
        if(!sInstance.imageLoadListeners.contains(listener)){
            sInstance.imageLoadListeners.add(listener);
        }
    }

    public void removeImageLoadListener(ImageLoadListener listener){
        if(sInstance.imageLoadListeners.contains(listener)){
            sInstance.imageLoadListeners.remove(listener);
        }
    }

    public void downloadQuestionImage(String imageURL, int arrayIndex, Context ctx){
        // Only slots 0 to 4 are downloaded. For example, index 5 or a null URL makes every
        // listener get onFailureImageLoaded, and no task starts.
        if(imageURL == null || arrayIndex < 0 || arrayIndex >= 5) {
            Iterator<ImageLoadListener> it = imageLoadListeners.iterator();
            ImageLoadListener lstnr;
            while (it.hasNext()) {
                lstnr = it.next();
                if (lstnr != null) lstnr.onFailureImageLoaded();
                else imageLoadListeners.remove(lstnr);
            }
            return;
        }

        // Each call makes a new task. The slot index travels as text, so index 3 is passed as "3"
        // after the URL.
        AsyncDownloadImage asyncDownloadImage = new AsyncDownloadImage(this, ctx);
        asyncDownloadImage.execute(imageURL, String.valueOf(arrayIndex));
    }




    @Override
    public void onSuccessfulExecuteDownloadImage(){
        Iterator<ImageLoadListener> it = imageLoadListeners.iterator();
        ImageLoadListener lstnr;
        while(it.hasNext()) {
            lstnr = it.next();
            if (lstnr != null) lstnr.onSuccessfulImageLoaded();
            else imageLoadListeners.remove(lstnr);
        }//Obviamente si es nulo no puede escuchar nada ni molestar...
    }

    @Override
    public void onFailureExecuteDownloadImage(String errorMessage){
        Iterator<ImageLoadListener> it = imageLoadListeners.iterator();
        ImageLoadListener lstnr;
        while(it.hasNext()) {
            lstnr = it.next();
            if (lstnr != null) lstnr.onFailureImageLoaded();
            else imageLoadListeners.remove(lstnr);
        }//Obviamente si es nulo no puede escuchar nada ni molestar...
    }
    /**
     * Lets other code send the same failure call to every listener without a task having run.
     */
    public void downloadImageError() {
        Iterator<ImageLoadListener> it = imageLoadListeners.iterator();
        ImageLoadListener lstnr;
        while(it.hasNext()) {
            lstnr = it.next();
            if (lstnr != null) lstnr.onFailureImageLoaded();
            else imageLoadListeners.remove(lstnr);
        }//Obviamente si es nulo no puede escuchar nada ni molestar...
    }

    /**
     * Clears and refills to 100 nulls, so the list keeps its size and any earlier bitmaps are
     * dropped.
     */
    public void resetImagesArray() {
        imagesReceived.clear();
        for (int i=0; i<100; i++) {
            Bitmap imgBmp = null;
            imagesReceived.add(imgBmp);
        }
    }

    /*
    - Método que construye el nombre del fichero, la URL remota y la URL donde se guardara localmente la imagen
    - Por último, inicia la descarga de la imagen.
     */
    public void downloadRemoteImage(String imageUrl, String packageId, Context ctx){

        //Definir el nombre del fichero
        int lowStrindLastIndex = imageUrl.lastIndexOf('/');
        String localImgFilename;
        if(lowStrindLastIndex >= 0){
            localImgFilename = imageUrl.substring(lowStrindLastIndex +1);
        }else{
            localImgFilename = imageUrl;
        }

        //Ruta donde guardar la imagen
        String pathToDownload = ctx.getFilesDir()+"/"+packageId+"/"+localImgFilename;

        // The image is saved at filesDir/packageId/name. For example, package "p1" gives
        // ".../files/p1/q1.png".
        DownloaderThread downloaderThread = new DownloaderThread(imageUrl, pathToDownload, ctx);
        downloaderThread.start();
    }

    /**
     * Passes a package image success to the database manager, which handles what happens next.
     */
    public void remoteImageDownloaded(Context ctx){
        DatabaseManagerDAO.getInstance(ctx).packageImagesDownloadedOK(ctx);
    }

    public void remoteImageDownloadedErr(Context ctx) {
        DatabaseManagerDAO.getInstance(ctx).packageImagesDownloadedErr(ctx);
    }

    public void downloadRemotePackageIcon(String packageIconURL, String packageId, Context ctx){
        // The icon name comes from the package id, not the URL. For example, "p7" is saved as
        // ".../files/p7/iconp7.png".
        String pathToDownload = ctx.getFilesDir()+"/" +packageId+"/icon"+packageId+".png";
        DownloaderThread downloaderThread = new DownloaderThread(packageIconURL, pathToDownload, ctx);
        // Its report, through remoteImageDownloaded, stores the questions and starts the pictures.
        downloaderThread.start();
    }

    /**
     * Returns the list itself, so changes made by callers change this object's slots.
     */
    public ArrayList<Bitmap> getImagesReceived() {
        return imagesReceived;
    }

    /**
     * Replaces the list, and resetImagesArray then clears and refills the new one.
     */
    public void setImagesReceived(ArrayList<Bitmap> imagesReceived) {
        this.imagesReceived = imagesReceived;
    }

    /**
     * Listener calls carry no data, so a listener must read any image from getImagesReceived
     * itself.
     */
    public interface ImageLoadListener{
        void onSuccessfulImageLoaded();
        void onFailureImageLoaded();
    }

}
