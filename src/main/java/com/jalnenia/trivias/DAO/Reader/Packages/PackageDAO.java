/*
 * Keeps one shared, sorted list of question packs in memory, loaded from DatabaseManagerDAO. A
 * pack is marked available only when it is downloaded. Available packs come first, then cheaper
 * ones, then by id. Removal calls work on the database alone, so the list reflects them only after
 * updatePackagesFromDB runs again.
 */
package com.jalnenia.trivias.DAO.Reader.Packages;

import android.content.Context;

import com.jalnenia.trivias.DAO.Model.Database.Package;
import com.jalnenia.trivias.DAO.Reader.Database.DatabaseManagerDAO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Clase que gestiona los packs de preguntas del juego.
 *
 */
public class PackageDAO {

    private static PackageDAO sInstance;
    private ArrayList<Package> packages;

    /**
     * Creates the instance and its empty list on the first call. The context is not kept.
     */
    public static PackageDAO getInstance(Context ctx){
        if(sInstance == null){
            sInstance = new PackageDAO();
            sInstance.init();
        }

        return sInstance;
    }

    private void init(){
        packages = new ArrayList<>();
    }

    /**
     * The same list object is cleared and refilled, so a reference from getPackages sees the new
     * contents.
     */
    public void updatePackagesFromDB(Context ctx){
        packages.clear();
        ArrayList<Package> packagesArray = DatabaseManagerDAO.getInstance(ctx).getAllPackages();
        Package packg;
        Iterator<Package> it = packagesArray.iterator();
        while(it.hasNext()){
            packg = it.next();
            // Availability is overwritten from the downloaded flag on every load.
            if(packg.isDownloaded()) packg.setAvailable(true); else packg.setAvailable(false);
            packages.add(packg);
        }

        Collections.sort(packages, new PackagesComparator());
    }

    public void removePackage(Package packg, Context ctx){
        // Deletes in the database only. The cached list keeps the pack until the next
        // updatePackagesFromDB.
        DatabaseManagerDAO.getInstance(ctx).deletePackage(packg);
    }

    public void removePackageQuestions(String packageId, Context ctx){
        DatabaseManagerDAO.getInstance(ctx).deleteQuestionsFromPackage(packageId);
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<Package> getPackages() {
        return packages;
    }

    public void setPackages(ArrayList<Package> packages) {
        this.packages = packages;
    }

    /*
    * Clase PackagesComparator
    * Comparador necesario para ordenar los packs por disponibilidad e importe de compra
     */
    public class PackagesComparator implements Comparator<Package> {

        /**
         * For example, an available pack at 10 coins sorts before an unavailable one at 0. Two
         * available packs at 5 coins sort by id, with "a" before "b".
         */
        @Override
        public int compare(Package o1, Package o2) {
            int comparationResponse = 1;

            if(o1.isAvailable() == o2.isAvailable()) {
                if (o1.getPriceInCoins() == o2.getPriceInCoins()) comparationResponse = o1.getPackageId().compareTo(o2.getPackageId());
                else {
                    // Equal prices were handled above, so here <= acts as <, and the cheaper pack
                    // comes first.
                    if (o1.getPriceInCoins() <= o2.getPriceInCoins()) comparationResponse = -1;
                    else comparationResponse = 1;
                }
            }else{
                if(o1.isAvailable()) comparationResponse = -1; else comparationResponse = 1;
            }

            return comparationResponse;
        }
    }

}
