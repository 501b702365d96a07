/*
 * Keeps the app's local SQLite store of trivia packages, their 100-question sets and each user's
 * recent friends, and drives the download of package content and pictures into it. A
 * synchronisation starts at synchronizePackages and asks DatabaseSyncDAO for the remote package
 * definition. updatePackagesFromRemote compares that definition with the Package table, and the
 * queued packages are then downloaded one at a time; a single package chosen from the list goes
 * through downloadPackage or updatePackage instead. Each download runs the same callback chain:
 * the content arrives, the icon is fetched, the questions are stored, and every question picture
 * is fetched until 100 have completed. Both flows share packageToDownload, packageToSnycId, the
 * image counter and the timeout flags, so a second download started before the first ends
 * overwrites that state, and results go out to the registered DatabaseManagerDAOListener objects.
 */
package com.jalnenia.trivias.DAO.Reader.Database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalnenia.trivias.DAO.Model.Backend.Opponent;
import com.jalnenia.trivias.DAO.Model.Database.Package;
import com.jalnenia.trivias.DAO.Model.Database.PackagesDefinition;
import com.jalnenia.trivias.DAO.Model.Database.Question;
import com.jalnenia.trivias.DAO.Model.Database.RecentFriend;
import com.jalnenia.trivias.DAO.Reader.Backend.UserDAO;
import com.jalnenia.trivias.DAO.Reader.Goods.GoodsDAO;
import com.jalnenia.trivias.DAO.Reader.Images.ImagesDAO;
import com.jalnenia.trivias.DAO.Reader.Packages.PackageDAO;
import com.jalnenia.trivias.Utils.FileHandler;
import com.jalnenia.trivias.Utils.Reachability;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single instance, reached through getInstance, that is both the SQLite helper for the four tables
 * and the listener that DatabaseSyncDAO calls back with package definitions and package content.
 * Its public packageImagesDownloadedOK and packageImagesDownloadedErr take the outcome of each
 * icon or picture fetch.
 */
public class DatabaseManagerDAO extends SQLiteOpenHelper implements DatabaseSyncDAO.GetPackagesDBDefinitionListener, DatabaseSyncDAO.GetPackageContentListener {
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, which drops every table and
     * rebuilds them empty.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "trivias";
    private static final String TABLE_DATABASE = "Database";
    private static final String TABLE_PACKAGES  = "Package";
    private static final String TABLE_QUESTIONS = "Question";
    private static final String TABLE_RECENT_FRIENDS = "RecentFriend";

    /**
     * Last definition fetched from the server. It is cleared at the start of each check and
     * rebuilt only when DatabaseSyncDAO holds one, and updatePackagesFromRemote does nothing while
     * it is null.
     */
    PackagesDefinition remotePackagesDefinition;
    /**
     * Definition read from the bundled asset file; storeDefaultPackages depends on
     * readDefaultPackagesDefinition having filled it first.
     */
    PackagesDefinition defaultPackagesDefinition;

    private Thread syncPackagesThread;

    static final private String KEY_PCK_AVAILABLE = "available";
    static final private String KEY_PCK_DOWNLOADED = "downloaded";
    static final private String KEY_PCK_ICONID = "iconId";
    static final private String KEY_PCK_ICONURL = "iconURL";
    static final private String KEY_PCK_LANGUAGE = "language";
    static final private String KEY_PCK_LICENSES = "licenses";
    static final private String KEY_PCK_NAME = "name";
    /**
     * The same column name serves the Package and Question tables. Neither table declares it
     * unique, so the code deletes before inserting to avoid duplicate rows.
     */
    static final private String KEY_PCK_PACKAGEID = "packageId";
    static final private String KEY_PCK_PENDINGTODOWNLOAD = "pendingToDownload";
    static final private String KEY_PCK_PRICEINCOINS = "priceInCoins";
    static final private String KEY_PCK_VERSION = "version";

    static final private String KEY_DB_DATE = "date";
    static final private String KEY_DB_VERSION = "version";

    static final private String KEY_QST_DIFFICULTY = "difficulty";
    static final private String KEY_QST_PACKAGEID = "packageId";
    static final private String KEY_QST_PICTUREURL = "pictureURL";
    static final private String KEY_QST_QUESTIONID = "questionId";
    static final private String KEY_QST_RECENTLYUSED = "recentlyUsed";
    static final private String KEY_QST_RIGHTANSWER = "rightAnswer";
    static final private String KEY_QST_TITLE = "title";
    static final private String KEY_QST_WRONGANSWER1 = "wrongAnswer1";
    static final private String KEY_QST_WRONGANSWER2 = "wrongAnswer2";
    static final private String KEY_QST_WRONGANSWER3 = "wrongAnswer3";

    static final private String KEY_REC_DEVICEID = "deviceId";
    static final private String KEY_REC_FRIENDID = "friendId";
    static final private String KEY_REC_NAME = "name";
    static final private String KEY_REC_USERID = "userId";

    /**
     * Set once by getInstance; every helper method opens the database through this reference.
     */
    private static DatabaseManagerDAO sInstance = null;

    /**
     * Ids still to download in the current synchronisation, in order. The head is the package
     * whose content is being fetched, and it is removed only when that package completes.
     */
    ArrayList<String> packagesPendingToSynchronize;
    /**
     * Incremented under synchronized(this). The image callbacks all arrive on the main thread.
     * Volatile makes the comparison with 100 see the latest value.
     */
    volatile int imagesDownloaded;
    /**
     * Non-null while a package chosen with downloadPackage or updatePackage is downloading.
     * syncPackagesFromServer sets it to null, and that null is how the callbacks tell a
     * synchronisation's download from a list download.
     */
    Package packageToDownload;
    /**
     * Set when the timeout fires or an image fails; while it is true, image callbacks are ignored.
     * enableTimeoutTimer and packageContentDownloadedOK clear it for the next download.
     */
    boolean imagesDownloadTimeout;
    /**
     * Chooses between the update and download variants of the success and failure callbacks.
     * updatePackage sets it, and it is cleared when a download ends either way.
     */
    boolean updatingPackage;

    /**
     * A ConcurrentLinkedQueue lets the timer thread iterate over the listeners while callers add
     * or remove them, without ConcurrentModificationException.
     */
    ConcurrentLinkedQueue<DatabaseManagerDAOListener> databaseManagerDAOListeners;

    /**
     * Time allowed, 60000 ms or one minute, from downloadPackage or updatePackage until every
     * picture has arrived.
     */
    int miliSecsTimeout = 60000;
    Timer timeoutTimer;

    /**
     * Single listener, told only when a synchronisation ends successfully, from
     * syncPackagesFromServer or packageSyncedOK.
     */
    volatile PackageListUpdateListener packageListUpdateListener;
    /**
     * Id of the queue head being fetched during a synchronisation; packageSyncedOK marks this id
     * as downloaded.
     */
    String packageToSnycId;
    /**
     * True from synchronizePackages until finishSynchronization, a definition error, a content
     * failure or stopSynchronizing clears it.
     */
    volatile boolean isSynchronizing;

    /**
     * True between asking for a package icon and its callback, so the first
     * packageImagesDownloadedOK after a content download is read as the icon and not counted as a
     * picture.
     */
    volatile boolean downloadingIcon;

    /**
     * Sets only the flags. init, run by getInstance, creates the listener queue and the pending
     * list.
     */
    public DatabaseManagerDAO (Context ctx){
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
        isSynchronizing = false;
        timeoutTimer = null;
        imagesDownloadTimeout = false;
        downloadingIcon = false;
    }

    /**
     * Builds and wires the instance on the first call only; later calls return it whatever Context
     * they pass. It registers for definition callbacks here and for content callbacks in init.
     */
    public static DatabaseManagerDAO getInstance(Context ctx) {
        if(sInstance == null) {
            sInstance = new DatabaseManagerDAO(ctx);
            DatabaseSyncDAO.getInstance(ctx).addGetPackagesDBDefinitionListener(sInstance);
            sInstance.init(ctx);
        }
        return sInstance;
    }

    /**
     * Creates the collections that every sync and download method uses and resets the shared
     * download state.
     */
    private void init(Context ctx){
        DatabaseSyncDAO.getInstance(ctx).addGetPackageContentListener(this);
        packagesPendingToSynchronize = new ArrayList<String>();
        imagesDownloaded = 0;
        packageToSnycId = "";
        imagesDownloadTimeout = false;
        updatingPackage = false;
        databaseManagerDAOListeners = new ConcurrentLinkedQueue<>();
        packageListUpdateListener = null;
    }

    /**
     * Duplicates are skipped, so each listener receives each callback once.
     */
    public void addDatabaseManagerDAOListener(DatabaseManagerDAOListener listener) {
        if (! sInstance.databaseManagerDAOListeners.contains(listener)) {
            sInstance.databaseManagerDAOListeners.add(listener);
        }
    }

    /**
     * Removing a listener that was never added does nothing.
     */
    public void removeDatabaseManagerDAOListener(DatabaseManagerDAOListener listener) {
        if (sInstance.databaseManagerDAOListeners.contains(listener)) {
            sInstance.databaseManagerDAOListeners.remove(listener);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        String CREATE_DATABASE_TABLE = "CREATE TABLE " + TABLE_DATABASE + "("
                + KEY_DB_DATE + " TEXT,"
                + KEY_DB_VERSION + " TEXT"
                + ")";

        // SQLite gives BOOL columns numeric affinity, so the flags hold the 0 or 1 that the update
        // queries write.
        String CREATE_PACKAGE_TABLE = "CREATE TABLE " + TABLE_PACKAGES + "("
                + KEY_PCK_AVAILABLE + " BOOL DEFAULT 0,"
                + KEY_PCK_DOWNLOADED + " BOOL DEFAULT 0,"
                + KEY_PCK_ICONID + " TEXT,"
                + KEY_PCK_ICONURL + " TEXT,"
                + KEY_PCK_LANGUAGE + " TEXT,"
                + KEY_PCK_LICENSES + " TEXT,"
                + KEY_PCK_NAME + " TEXT,"
                + KEY_PCK_PACKAGEID + " TEXT,"
                + KEY_PCK_PENDINGTODOWNLOAD + " BOOL DEFAULT 0,"
                + KEY_PCK_PRICEINCOINS + " TEXT,"
                + KEY_PCK_VERSION + " TEXT"
                + ")";

        String CREATE_QUESTION_TABLE = "CREATE TABLE " + TABLE_QUESTIONS + "("
                + KEY_QST_DIFFICULTY + " INTEGER,"
                + KEY_QST_PACKAGEID + " TEXT,"
                + KEY_QST_PICTUREURL + " TEXT,"
                + KEY_QST_QUESTIONID + " TEXT,"
                + KEY_QST_RECENTLYUSED + " TEXT,"
                + KEY_QST_RIGHTANSWER + " TEXT,"
                + KEY_QST_TITLE + " TEXT,"
                + KEY_QST_WRONGANSWER1 + " TEXT,"
                + KEY_QST_WRONGANSWER2 + " TEXT,"
                + KEY_QST_WRONGANSWER3 + " TEXT"
                + ")";

        // deviceId is INTEGER while storeNewRecentFriend binds a string; SQLite's affinity stores
        // it as a number when the text is numeric.
        String CREATE_RECENT_FRIEND_TABLE = "CREATE TABLE " + TABLE_RECENT_FRIENDS + "("
                + KEY_REC_DEVICEID + " INTEGER,"
                + KEY_REC_FRIENDID + " TEXT,"
                + KEY_REC_NAME + " TEXT,"
                + KEY_REC_USERID + " TEXT"
                + ")";

        // Order does not matter here, since no table refers to another.
        db.execSQL(CREATE_DATABASE_TABLE);
        db.execSQL(CREATE_PACKAGE_TABLE);
        db.execSQL(CREATE_QUESTION_TABLE);
        db.execSQL(CREATE_RECENT_FRIEND_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DATABASE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PACKAGES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_QUESTIONS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECENT_FRIENDS);
        onCreate(db);
    }

//DatabaseSyncDAO.GetPackagesDBDefinitionListener

    @Override
    public void onSuccessfulGetPackagesDBDefinition(Context ctx) {
        checkPackagesDBDefinition(ctx);
    }

    @Override
    public void onFailureGetPackagesDBDefinition(String message, Context ctx) {
        checkPackagesDBDefinition(ctx);
    }

//DatabaseSyncDAO.GetPackageContentListener

    @Override
    public void onSuccessfulGetPackageContent(Context ctx) {
        packageContentDownloadedOK(ctx);
    }

    @Override
    public void onFailureGetPackageContent(String message, Context ctx) {
        // A download from the list fails as a download, which also stops its timeout.
        if(packageToDownload != null){
            handlePackageDownloadedError(ctx);
            return;
        }
        // Here the failed content belonged to a synchronisation, which ends now, and the remaining
        // queue is flagged as pending.
        isSynchronizing = false;
        handlePackageSyncedError(ctx);
    }

//core

    public void synchronizePackages(Context ctx){
        isSynchronizing = true;
        SharedPreferences settings = ctx.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
        // The preference defaults to false here, so default packages are installed only when
        // something has stored true under firstRun.
        boolean firstRun = settings.getBoolean("firstRun", false);
        if(firstRun) {
            configureDefaultPackages(ctx);
            // Installed once: a later sync of this launch must not wipe the Package table again.
            settings.edit().putBoolean("firstRun", false).commit();
        }
        // The remote definition is requested even after a default install, so the bundled packages
        // are then compared with the server's versions.
        DatabaseSyncDAO.getInstance(ctx).requestGetPackagesDBDefinition(ctx);
    }

    /**
     * Clears the flag at once. Downloads already requested keep their listener registration and
     * still reach the callbacks.
     */
    public void stopSynchronizing(){
        if(syncPackagesThread != null){
            syncPackagesThread.interrupt();
        }
        isSynchronizing = false;
    }

    /**
     * Reloads PackageDAO from the Package table before clearing the flag, so a caller that sees
     * isSynchronizing as false finds the refreshed packages.
     */
    void finishSynchronization(Context ctx){
        PackageDAO.getInstance(ctx).updatePackagesFromDB(ctx);
        isSynchronizing = false;
    }

    /**
     * Drops the previous remote definition first, so a failed fetch never lets
     * updatePackagesFromRemote reuse old data.
     */
    void checkPackagesDBDefinition(Context ctx){
        if(remotePackagesDefinition != null){
            remotePackagesDefinition = null;
        }
        JSONObject packagesDBDefinition = DatabaseSyncDAO.getInstance(ctx).getPackagesDBDefinition();
        if(packagesDBDefinition == null){
            //error getting packages database definition
            isSynchronizing = false;
            // Listeners hear onFailureGetPackagesDBDefinition and no package row is touched.
            // isSynchronizing is cleared before they are called.
            if(databaseManagerDAOListeners != null){
                for (DatabaseManagerDAOListener lstnr : databaseManagerDAOListeners){
                    if(lstnr != null) {
                        lstnr.onFailureGetPackagesDBDefinition();
                    }
                    else
                        databaseManagerDAOListeners.remove(lstnr);
                }
            }
        }
        else{
            //got packages database definition
            remotePackagesDefinition = new PackagesDefinition(packagesDBDefinition);
            // Comparison and downloads continue from here, using the definition just stored in
            // remotePackagesDefinition.
            updatePackagesFromRemote(ctx);
        }
    }

    /**
     * Order matters: storeDefaultPackages reads the definition loaded by the first step, and the
     * date register inserted last is the row that updateDatabaseRegisterWithDate later rewrites.
     */
    public void configureDefaultPackages(Context ctx) {

//save default packages in db
        readDefaultPackagesDefinition(ctx);
        storeDefaultPackages(ctx);
        createFirstDatabaseRegister();

    }

    /**
     * Parses the bundled packages/packagesDB.json into defaultPackagesDefinition; only this
     * definition feeds the default install.
     */
    void readDefaultPackagesDefinition(Context ctx){
        final String packagesDBJsonFile = "packages/packagesDB.json";
        JSONObject jsonObject = FileHandler.getJSONObjectFromFile(packagesDBJsonFile, ctx);
        defaultPackagesDefinition = new PackagesDefinition(jsonObject);
    }

    void storeDefaultPackages(Context ctx){
        // Only the es language list is used. A missing key throws JSONException, caught below,
        // before any row is deleted.
        JSONObject defPackagesByLanguage = defaultPackagesDefinition.getPackagesByLanguage();
        try {
            JSONObject esPackages = defPackagesByLanguage.getJSONObject("es");
            JSONArray esPackagesInfo = esPackages.getJSONArray("packageInfo");

            // Every package row goes first, so the loop rebuilds the table from the asset list;
            // questions are not touched here.
            deleteAllPackages();
            for (int i = 0; i < esPackagesInfo.length(); i++) {
                JSONObject packageInfo = esPackagesInfo.getJSONObject(i);
                boolean isPackageDefault = packageInfo.getBoolean("defaultPackage");
                String packageId = packageInfo.getString("packageId");
                if(isPackageDefault){
                    String jsonFileName = "packages/package_" + packageId + ".json";
                    JSONObject database = FileHandler.getJSONObjectFromFile(jsonFileName, ctx);
                    JSONArray questions = database.getJSONArray("questions");
                    for(int j = 0; j < questions.length(); j++){
                        JSONObject q = questions.getJSONObject(j);
                        String imageURL = q.getString("pictureURL");
                        // Keeps the last segment of pictureURL, so a/b/img3.png gives img3.png,
                        // the name used both in the asset folder and in internal storage.
                        StringTokenizer imagePaths = new StringTokenizer(imageURL, "/");
                        String imageName = "";
                        while(imagePaths.hasMoreTokens()){
                            imageName = imagePaths.nextToken();
                        }
                        String sourceImage = "packages/" + packageId + "/" + imageName;
                        String destinationPath = ctx.getFilesDir() + "/" + packageId + "/" + imageName;
                        FileHandler.copyImageFromAssetToInternalStorage(ctx, sourceImage, destinationPath);
                    }
                    // The register is written before the questions because
                    // createRegisterForPackage deletes the package's questions through
                    // deletePackage; the other order would erase the questions just stored.
                    createRegisterForPackage(packageInfo, "es");
                    // Questions are stored only when the file has exactly 100; the pictures copied
                    // above stay either way.
                    storeQuestionsForPackage(database);

                }
                // Icons are copied for every listed package, not only for defaults.
                String sourceIconImage = "packages/" + packageId + "/" + "icon" + packageId + ".png";
                String destinationIconImage = ctx.getFilesDir() + "/" + packageId + "/" + "icon" + packageId + ".png";
                FileHandler.copyImageFromAssetToInternalStorage(ctx, sourceIconImage, destinationIconImage);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the server's es package list and decides for each id whether to create, update or
     * queue it. Only queued ids are downloaded in this synchronisation; the others are just
     * flagged pendingToDownload.
     */
    void updatePackagesFromRemote(Context ctx){
        if(remotePackagesDefinition != null) {
            // contains is a substring test on the string GoodsDAO returns.
            String purchasedPackages = GoodsDAO.getInstance(ctx).getPurchasedPackages();
            JSONObject defPackagesByLanguage = remotePackagesDefinition.getPackagesByLanguage();
            try {
                JSONObject esPackages = defPackagesByLanguage.getJSONObject("es");
                JSONArray esPackagesInfo = esPackages.getJSONArray("packageInfo");
                // The queue is rebuilt for each definition, which also drops ids left over from a
                // failed synchronisation.
                packagesPendingToSynchronize.clear();
                for (int i = 0; i < esPackagesInfo.length(); i++) {
                    JSONObject packageInfo = esPackagesInfo.getJSONObject(i);
                    String packageId = packageInfo.getString("packageId");
                    Package packg = getPackageWithId(packageId);
                    if (packg != null) {
//package was already registered
                        float localPackageVersion = Float.parseFloat(packg.getVersion());
                        float remotePackageVersion = (float) packageInfo.getDouble("version");
                        int priceInCoins = packageInfo.getInt("priceInCoins");
                        // A package that is already flagged pending and costs coins is left
                        // untouched; a free one, or one that is not pending, is checked against
                        // the server version.
                        if (!packg.isPendingToDownload() || priceInCoins == 0) {
                            // Example: local version "1.0" and remote 1.5 give 1.5 > 1.0. The
                            // register is rewritten, which resets pendingToDownload to 0, and an
                            // available package is then flagged again and queued.
                            if (remotePackageVersion > localPackageVersion) {
                                updatePackageRegister(packageInfo, "es");
                                if (packg.isAvailable()) {
                                    markPackageAsPendingToDownload(packageId);
                                    packagesPendingToSynchronize.add(packageId);
                                }
                            }
                            else{
                                // Same or older version: a purchased package whose question count
                                // is not exactly 100 is flagged for a later download but not
                                // queued now.
                                if (purchasedPackages.contains(packageId)) {
                                    int questionAmount = getAmountOfQuestionsForPackage(packg.getPackageId());
                                    if( questionAmount != 100){
                                        markPackageAsPendingToDownload(packageId);
                                    }
                                }
                            }
                        }
                    } else {
//the package was not found in db
                        createRegisterForPackage(packageInfo, "es");
                        // A purchased new package is flagged but not queued; only a new default
                        // package is both flagged and queued.
                        if(purchasedPackages != null && purchasedPackages.length() != 0 && purchasedPackages.contains(packageId)){
                            markPackageAsPendingToDownload(packageId);
                        }
                        else{
                            boolean defaultPackage = packageInfo.getBoolean("defaultPackage");
                            if(defaultPackage) {
                                markPackageAsPendingToDownload(packageId);
                                packagesPendingToSynchronize.add(packageId);
                            }
                        }
                    }
                }
                // The Database register takes the remote date and version before any download
                // starts, so it keeps them even if the downloads fail.
                updateDatabaseRegisterWithDate(remotePackagesDefinition.getDate(), remotePackagesDefinition.getVersion());
                // Starts the queue; with nothing queued, the synchronisation finishes at once.
                syncPackagesFromServer(ctx);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    void syncPackagesFromServer(Context ctx){
        // Clearing this puts the callbacks in synchronisation mode, where success goes through
        // packageSyncedOK.
        packageToDownload = null;
        if(packagesPendingToSynchronize.size() > 0) {
//connectivity check
            if( ! Reachability.isOnline(ctx)){
                for(String packageId : packagesPendingToSynchronize){
                    markPackageAsPendingToDownload(packageId);
                }
                PackageDAO.getInstance(ctx).updatePackagesFromDB(ctx);
                for (DatabaseManagerDAOListener lstnr : databaseManagerDAOListeners){
                    if(lstnr != null) {
                        lstnr.packagesPendingToUpdate();
                    }
                    else
                        databaseManagerDAOListeners.remove(lstnr);
                }
            }
            else {
                // Only the head is requested. Each later id is requested from packageSyncedOK
                // after the previous one finishes, so downloads run one after another.
                String packageId = packagesPendingToSynchronize.get(0);
                packageToSnycId = packageId;
                DatabaseSyncDAO.getInstance(ctx).addGetPackageContentListener(this);
                DatabaseSyncDAO.getInstance(ctx).requestGetPackageContent(packageId, ctx);
            }

        }
        else{
            // Empty queue: the synchronisation finishes, then the single list listener and every
            // registered listener are told.
            finishSynchronization(ctx);
            if(packageListUpdateListener != null){
                packageListUpdateListener.onSuccessfulPackageListUpdate();
            }
            for (DatabaseManagerDAOListener lstnr : databaseManagerDAOListeners){
                if(lstnr != null) {
                    lstnr.onSuccessfulPackagesUpdate();
                }
                else
                    databaseManagerDAOListeners.remove(lstnr);
            }
        }
    }

    /**
     * Called after a synchronisation package's last picture. Example: queue [A, B] becomes [B] and
     * B is requested; after B the queue is empty and the synchronisation ends.
     */
    void packageSyncedOK(Context ctx){
        // Marks the id remembered when the download was requested, not the id found in the
        // downloaded content.
        markPackageAsDownloaded(packageToSnycId);

        if(packagesPendingToSynchronize != null && packagesPendingToSynchronize.size() > 0)
            packagesPendingToSynchronize.remove(0);

        if(packagesPendingToSynchronize.size() > 0) {
            String packageId = packagesPendingToSynchronize.get(0);
            packageToSnycId = packageId;
            DatabaseSyncDAO.getInstance(ctx).addGetPackageContentListener(this);
            DatabaseSyncDAO.getInstance(ctx).requestGetPackageContent(packageId, ctx);
        }
        else{
            // Unregisters from content callbacks once the queue is done; each new request
            // registers again before asking.
            DatabaseSyncDAO.getInstance(ctx).removeGetPackageContentListener(this);
            finishSynchronization(ctx);
            if(packageListUpdateListener != null){
                packageListUpdateListener.onSuccessfulPackageListUpdate();
            }
            for (DatabaseManagerDAOListener lstnr : databaseManagerDAOListeners){
                if(lstnr != null) {
                    lstnr.onSuccessfulPackagesUpdate();
                }
                else
                    databaseManagerDAOListeners.remove(lstnr);
            }
        }
    }

    /**
     * Same as downloadPackage, but it sets updatingPackage, so the outcome goes to
     * onSuccessfulPackageUpdate or onFailurePackageUpdate and no purchase is recorded.
     */
    public void updatePackage(Package packg, Context ctx) {
        updatingPackage = true;
        packageToDownload = packg;
        // The timer starts before the request, so the one-minute limit covers the content, the
        // icon and all the pictures.
        enableTimeoutTimer(ctx);
        DatabaseSyncDAO.getInstance(ctx).addGetPackageContentListener(this);
        DatabaseSyncDAO.getInstance(ctx).requestGetPackageContent(packg.getPackageId(), ctx);
    }

    /**
     * Downloads a package chosen from the list. Success ends in packageImagesDownloadedOK; failure
     * or timeout ends in handlePackageDownloadedError.
     */
    public void downloadPackage(Package packg, Context ctx) {
        packageToDownload = packg;
        enableTimeoutTimer(ctx);
        DatabaseSyncDAO.getInstance(ctx).addGetPackageContentListener(this);
        DatabaseSyncDAO.getInstance(ctx).requestGetPackageContent(packg.getPackageId(), ctx);
    }

    /**
     * Reads the content DatabaseSyncDAO kept. The questions are not stored yet; that happens after
     * the icon arrives, in packageIconDownloadedOK.
     */
    void packageContentDownloadedOK(Context ctx){
        JSONObject questionsJsonFile = DatabaseSyncDAO.getInstance(ctx).getPackageContent();

        if(questionsJsonFile == null){
            handlePackageDownloadedError(ctx);
        }
        else{
            try {
                String packageId = questionsJsonFile.getString("packageId");
                // The local register supplies the icon URL, so the package must already have a row
                // in the Package table.
                Package packg = getPackageWithId(packageId);
//start downloading the package icon
                downloadingIcon = true;
                // Cleared so that a failure in an earlier download does not make this download's
                // image callbacks be ignored. Synchronisation downloads start no timer, so this is
                // their only reset.
                imagesDownloadTimeout = false;
                ImagesDAO.getInstance(ctx).downloadRemotePackageIcon(packg.getIconURL(), packageId, ctx );
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs after the icon callback. It reads the same content again from DatabaseSyncDAO, so that
     * content must still be held there.
     */
    public void packageIconDownloadedOK(Context ctx){
        JSONObject questionsJsonFile = DatabaseSyncDAO.getInstance(ctx).getPackageContent();
        // Missing content fails the download the same way a content error does.
        if(questionsJsonFile == null){
            handlePackageDownloadedError(ctx);
        }
        else{
//save questions of the package
            storeQuestionsForPackage(questionsJsonFile);

            // URLs are taken in question order, one per question, duplicates included.
            ArrayList<String> imagesURLs = new ArrayList<String>();
            try {
                String packageId = questionsJsonFile.getString("packageId");
                JSONArray questions = questionsJsonFile.getJSONArray("questions");
                for(int i = 0; i < questions.length(); i++){
                    JSONObject question = questions.getJSONObject(i);
                    String imageURL = question.getString("pictureURL");
                    imagesURLs.add(imageURL);
                }
//run images download
                downloadPackageImages(imagesURLs, packageId, ctx);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The counter is reset before any request, so each success for this package counts from zero.
     */
    void downloadPackageImages(ArrayList<String> imagesURLs, String packageId, Context ctx){
        imagesDownloaded = 0;
        for(String imageURL:imagesURLs){
            ImagesDAO.getInstance(ctx).downloadRemoteImage(imageURL, packageId, ctx);
        }
    }

    /**
     * The call while downloadingIcon is true is the icon's: it stores the questions and starts
     * the pictures. Each later call counts one image. The package counts as complete
     * only when the count reaches exactly 100, the same number storeQuestionsForPackage insists
     * on. If fewer callbacks arrive, only the timeout ends the wait. Once the download has failed
     * and imagesDownloadTimeout is true, these callbacks are ignored.
     */
    public void packageImagesDownloadedOK(Context ctx){
        if(! imagesDownloadTimeout){
            if(!downloadingIcon) {
                synchronized (this){imagesDownloaded++;}
                for (DatabaseManagerDAOListener lstnr : databaseManagerDAOListeners){
                    if(lstnr != null) {
                        lstnr.incrementProgressBar(1);
                    }
                    else
                        databaseManagerDAOListeners.remove(lstnr);
                }
                // Example: with 100 questions, the 100th picture callback lifts the count from 99
                // to 100 and ends the download here; the count then restarts at 0.
                if(imagesDownloaded == 100){
                    synchronized (this){imagesDownloaded = 0;}
                    // Cancels the timer first so that it cannot fire and report a failure for a
                    // download that has just succeeded.
                    disableTimeoutTimer();
//package was successfully downloaded
//mark package as downloaded in db
                    if(packageToDownload != null && packageToDownload.getPackageId() != null && packageToDownload.getPackageId().length() != 0) {
                        // Only list downloads are marked here; a synchronisation's package is
                        // marked by packageSyncedOK through packageToSnycId.
                        markPackageAsDownloaded(packageToDownload.getPackageId());
                    }
//update packages in package dao
                    PackageDAO.getInstance(ctx).updatePackagesFromDB(ctx);
                    // In training mode the purchase is reported to listeners directly; otherwise a
                    // list download asks UserDAO to record it on the server.
                    boolean trainingMode = UserDAO.getInstance(ctx).isTrainingMode();
                    if(updatingPackage){
                        for (DatabaseManagerDAOListener lstnr : databaseManagerDAOListeners){
                            if(lstnr != null) {
                                lstnr.onSuccessfulPackageUpdate();
                            }
                            else
                                databaseManagerDAOListeners.remove(lstnr);
                        }
                    }
                    else if(trainingMode && packageToDownload != null){
                        for (DatabaseManagerDAOListener lstnr : databaseManagerDAOListeners){
                            if(lstnr != null) {
                                lstnr.onSuccessfulAddUserPurchasedPackage();
                            }
                            else
                                databaseManagerDAOListeners.remove(lstnr);
                        }
                    }
                    else if (packageToDownload != null){
                        UserDAO.getInstance(ctx).requestAddUserPurchasedPackage(packageToDownload, ctx);
                    }
                    updatingPackage = false;
                    // Unregisters before packageSyncedOK, which registers again when another
                    // queued id remains.
                    DatabaseSyncDAO.getInstance(ctx).removeGetPackageContentListener(this);
                    // A synchronisation's download marks packageToSnycId as downloaded and moves
                    // the queue on. When the queue is empty it unregisters, finishes the sync and
                    // notifies both kinds of listener. A download of the list leaves the queue alone.
                    if(packageToDownload == null)
                        packageSyncedOK(ctx);
                }
            }
            else{
                // The icon callback clears the flag before the question pictures start, so their
                // callbacks are counted.
                downloadingIcon = false;
                packageIconDownloadedOK(ctx);
            }
        }
    }

    /**
     * A package icon or picture that could not be fetched fails the whole download as its content
     * would, a list's download or the synchronisation's, and the later callbacks of that download
     * are ignored.
     */
    public void packageImagesDownloadedErr(Context ctx){
        if(! imagesDownloadTimeout){
            // Set before reporting, so picture callbacks still arriving for this download are
            // dropped.
            imagesDownloadTimeout = true;
            downloadingIcon = false;
            // Passing through onFailureGetPackageContent picks the list path or the
            // synchronisation failure path by packageToDownload.
            onFailureGetPackageContent(null, ctx);
        }
    }

//database helper interface

    void updatePackageRegister(JSONObject packageDict, String language){
        String query = "";
        SQLiteDatabase db = null;
        try {
            String packageId = packageDict.getString("packageId");

            query += "UPDATE " + TABLE_PACKAGES
                    + " SET "
                    + KEY_PCK_ICONID + "=?, "
                    + KEY_PCK_ICONURL + "=?, "
                    + KEY_PCK_LANGUAGE + "=?, "
                    + KEY_PCK_NAME + "=?, "
                    + KEY_PCK_PENDINGTODOWNLOAD + "=" + 0 + ", "
                    + KEY_PCK_PRICEINCOINS + "=" + packageDict.getInt("priceInCoins") + ", "
                    + KEY_PCK_VERSION + "=? "
                    + "WHERE " + KEY_PCK_PACKAGEID + "=?";
            Object[] args = new Object[]{
                    packageDict.getString("iconId"),
                    packageDict.getString("iconURL"),
                    String.valueOf(language),
                    packageDict.getString("name").replace("\"", "\'"),
                    packageDict.getString("version"),
                    packageId
            };

            db = sInstance.getWritableDatabase();
            db.execSQL(query, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if(db != null)
                db.isOpen();
        }
    }

    /**
     * Marks every row with this id as present: downloaded and available become 1 and
     * pendingToDownload becomes 0. An unknown id changes nothing.
     */
    void markPackageAsDownloaded(String packageId){
        String query = "";
        SQLiteDatabase db = null;
        try {
            int downloaded = 1;
            int available = 1;
            int pendingToDownload = 0;

            query += "UPDATE " + TABLE_PACKAGES
                    + " SET "
                    + KEY_PCK_DOWNLOADED + "=" + downloaded + ", "
                    + KEY_PCK_AVAILABLE + "=" + available + ", "
                    + KEY_PCK_PENDINGTODOWNLOAD + "=" + pendingToDownload + " "
                    + "WHERE " + KEY_PCK_PACKAGEID + "=?";

            db = sInstance.getWritableDatabase();
            db.execSQL(query, new Object[]{ String.valueOf(packageId) });
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if(db != null)
                db.isOpen();
        }
    }

    /**
     * Sets only pendingToDownload. An id with no row changes nothing, so the register must exist
     * first.
     */
    void markPackageAsPendingToDownload(String packageId){
        String query = "";
        SQLiteDatabase db = null;
        try {
            int pendingToDownload = 1;

            query += "UPDATE " + TABLE_PACKAGES
                    + " SET "
                    + KEY_PCK_PENDINGTODOWNLOAD + "=" + pendingToDownload + " "
                    + "WHERE " + KEY_PCK_PACKAGEID + "=?";

            db = sInstance.getWritableDatabase();
            db.execSQL(query, new Object[]{ String.valueOf(packageId) });
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if(db != null)
                db.isOpen();
        }
    }

    /**
     * Clears the Package table only; questions stay until storeQuestionsForPackage or
     * deletePackage replaces them.
     */
    void deleteAllPackages(){
        String query = "";
        SQLiteDatabase db = null;
        try {
            query += "DELETE FROM " + TABLE_PACKAGES;
            db = sInstance.getWritableDatabase();
            db.execSQL(query);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if(db != null)
                db.isOpen();
        }
    }

    /**
     * Removes the package's rows and then its questions; the question delete runs even if the
     * first one failed.
     */
    public void deletePackage(Package packg){
        String query = "";
        SQLiteDatabase db = null;
        try {
            String packageId = packg.getPackageId();

            query += "DELETE FROM " + TABLE_PACKAGES + " "
                    + "WHERE " + KEY_PCK_PACKAGEID + "=?";

            db = sInstance.getWritableDatabase();
            db.execSQL(query, new Object[]{ String.valueOf(packageId) });
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if(db != null)
                db.isOpen();
        }
        deleteQuestionsFromPackage(packg.getPackageId());
    }

    /**
     * Same as the Package overload but by id. createRegisterForPackage relies on it to clear an id
     * before inserting, which also drops that id's questions.
     */
    public void deletePackage(String packageId){
        String query = "";
        SQLiteDatabase db = null;
        try {

            query += "DELETE FROM " + TABLE_PACKAGES + " "
                    + "WHERE " + KEY_PCK_PACKAGEID + "=?";

            db = sInstance.getWritableDatabase();
            db.execSQL(query, new Object[]{ String.valueOf(packageId) });
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if(db != null)
                db.isOpen();
        }
        deleteQuestionsFromPackage(packageId);
    }

    /**
     * With duplicate rows the loop keeps building, so the last row returned wins; the result is
     * null when no row matches or the query fails.
     */
    Package getPackageWithId(String packageId){
        String query = "";
        SQLiteDatabase db = null;
        Package packg = null;

        Cursor cursor = null;
        try {
            query += "SELECT * FROM " + TABLE_PACKAGES + " "
                    + "WHERE " + KEY_PCK_PACKAGEID + "=?";
            db = sInstance.getWritableDatabase();
//            query cursor
            cursor = db.rawQuery(query, new String[]{ String.valueOf(packageId) });
            if (cursor.moveToFirst()) {
                do {
                    packg = new Package(cursor);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if(db!= null)
                db.isOpen();
            if(cursor != null && ! cursor.isClosed()){
                cursor.close();
            }
        }
        return packg;
    }

    /**
     * GROUP BY packageId returns one entry per id even when duplicate rows exist, and SQLite fills
     * the other columns from one of the group's rows. An error or an empty table gives an empty
     * list.
     */
    public ArrayList<Package> getAllPackages(){
        String query = "";
        SQLiteDatabase db = null;
        ArrayList<Package> packages = new ArrayList<>();
        Cursor cursor = null;
        try {
            query += "SELECT * FROM " + TABLE_PACKAGES + " "
                    + "GROUP BY " + KEY_PCK_PACKAGEID;
            db = sInstance.getWritableDatabase();
//            query cursor
            cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    Package packg = new Package(cursor);
                    packages.add(packg);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if(db != null)
                db.isOpen();
            if(cursor != null && ! cursor.isClosed())
                cursor.close();
        }
        return packages;
    }

    /**
     * Replaces any register for this id with a fresh one. A default package is stored as
     * downloaded and available with licenses "*"; any other starts at 0 with empty licenses.
     * pendingToDownload always starts at 0.
     */
    void createRegisterForPackage(JSONObject packageJSON, String language){
        SQLiteDatabase db = null;
        String query = "";
        try{
            String packageId = packageJSON.getString("packageId");

            // Deleting first keeps one row per id, but it also removes the id's stored questions.
            deletePackage(packageId);
            boolean defaultPackage = packageJSON.getBoolean("defaultPackage");
            int downloaded = 0;
            int available = 0;
            String licenses = "";
            if(defaultPackage){
                downloaded = 1;
                available = 1;
                licenses = "*";
            }

            query += "INSERT INTO " + TABLE_PACKAGES + " ("
                    + KEY_PCK_AVAILABLE + ", "
                    + KEY_PCK_DOWNLOADED + ", "
                    + KEY_PCK_ICONID + ", "
                    + KEY_PCK_ICONURL + ", "
                    + KEY_PCK_LANGUAGE + ", "
                    + KEY_PCK_LICENSES + ", "
                    + KEY_PCK_NAME + ", "
                    + KEY_PCK_PACKAGEID + ", "
                    + KEY_PCK_PENDINGTODOWNLOAD + ", "
                    + KEY_PCK_PRICEINCOINS + ", "
                    + KEY_PCK_VERSION + " "
                    + ") VALUES ( "
                    + available + ","
                    + downloaded + ","
                    + "?,"
                    + "?,"
                    + "?,"
                    + "?,"
                    + "?,"
                    + "?,"
                    + 0 + ","
                    + packageJSON.getInt("priceInCoins") + ","
                    + "? "
                    + ")";
            Object[] args = new Object[]{
                    packageJSON.getString("iconId"),
                    packageJSON.getString("iconURL"),
                    String.valueOf(language),
                    licenses,
                    packageJSON.getString("name").replace("\"", "\'"),
                    packageJSON.getString("packageId"),
                    packageJSON.getString("version")
            };

            db = sInstance.getWritableDatabase();
            db.execSQL(query, args);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if(db != null)
                db.isOpen();
        }
    }

    /**
     * Inserts the date register with today's date as eight digits in yyyyMMdd form and version
     * 1.0; each call adds one more row.
     */
    void createFirstDatabaseRegister(){
        String query = "";
        SQLiteDatabase db = null;
        try{
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            String stringDate = sdf.format(new Date());

            query += "INSERT INTO " + TABLE_DATABASE + " ("
                    + KEY_DB_DATE + ", "
                    + KEY_DB_VERSION + " "
                    + ") VALUES ( "
                    + "\"" + stringDate + "\", "
                    + "\"" + "1.0" + "\" "
                    + ")";
            db = sInstance.getWritableDatabase();
            db.execSQL(query);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if(db != null)
                db.isOpen();
        }
    }

    /**
     * There is no WHERE clause, so every row of the Database table takes the new date and version,
     * and with no row nothing is stored. A null date throws inside format and is caught, so
     * nothing changes.
     */
    void updateDatabaseRegisterWithDate(Date date, String version){
        SQLiteDatabase db = null;
        String query = "";
        try{
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            String stringDate = sdf.format(date);

            query += "UPDATE " + TABLE_DATABASE
                    + " SET "
                    + KEY_DB_DATE + "=?, "
                    + KEY_DB_VERSION + "=?";

            db = sInstance.getWritableDatabase();
            db.execSQL(query, new Object[]{ stringDate, String.valueOf(version) });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if(db != null)
                db.isOpen();
        }
    }

//questions

    void storeQuestionsForPackage(JSONObject database){
        try {
            if(database != null){
                String packageId = database.getString("packageId");
                if(packageId != null){
                    JSONArray questions  = database.getJSONArray("questions");
                    int numQuestions = questions.length();
                    if(questions != null && numQuestions == 100){
                        // Old questions are deleted first so that storing the same package again
                        // does not double its rows.
                        deleteQuestionsFromPackage(packageId);
                        for(int i = 0; i < questions.length(); i++){
                            JSONObject q = questions.getJSONObject(i);
                            createQuestionsWithDict(q, packageId);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts every question row with this id, used and unused alike, and gives 0 on error.
     * updatePackagesFromRemote compares the count with 100 to spot incomplete packages.
     */
    int getAmountOfQuestionsForPackage(String packageId){
        String query = "";
        SQLiteDatabase db = null;
        int questionsAmount = 0;

        Cursor cursor = null;
        try {
            query += "SELECT * FROM " + TABLE_QUESTIONS + " "
                    + "WHERE " + KEY_QST_PACKAGEID + " ="
                    + "?";
            db = sInstance.getWritableDatabase();
//            query cursor
            cursor = db.rawQuery(query, new String[]{ String.valueOf(packageId) });
            questionsAmount = cursor.getCount();
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if(db != null)
                db.isOpen();
            if(cursor != null && ! cursor.isClosed())
                cursor.close();
        }

        return questionsAmount;
    }

    public void deleteQuestionsFromPackage(String packageId){
        String query = "";
        SQLiteDatabase db = null;
        try {
            query += "DELETE FROM " + TABLE_QUESTIONS + " "
                    + "WHERE " + KEY_QST_PACKAGEID + "=?";
            db = sInstance.getWritableDatabase();
            db.execSQL(query, new Object[]{ String.valueOf(packageId) });
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if(db != null)
                db.isOpen();
        }
    }

    /**
     * Inserts one question with recentlyUsed set to 0, and an empty difficulty becomes "1". A
     * missing key skips only this question, and the caller goes on with the next.
     */
    void createQuestionsWithDict(JSONObject database, String packageId){
        String query = "";
        SQLiteDatabase db = null;
        try{
            String difficulty = database.getString("difficulty");
            if(difficulty.equalsIgnoreCase("")){
                difficulty = "1";
            }
            String questionId = database.getString("questionId");

            query += "INSERT INTO " + TABLE_QUESTIONS + " ("
                    + KEY_QST_DIFFICULTY + ", "
                    + KEY_QST_PACKAGEID + ", "
                    + KEY_QST_PICTUREURL + ", "
                    + KEY_QST_QUESTIONID + ", "
                    + KEY_QST_RECENTLYUSED + ", "
                    + KEY_QST_RIGHTANSWER + ", "
                    + KEY_QST_TITLE + ", "
                    + KEY_QST_WRONGANSWER1 + ", "
                    + KEY_QST_WRONGANSWER2 + ", "
                    + KEY_QST_WRONGANSWER3 + " "
                    + ") VALUES ( "
                    + "?,"
                    + "?,"
                    + "?,"
                    + "?,"
                    + 0 + ","
                    + "?,"
                    + "?,"
                    + "?,"
                    + "?,"
                    + "? "
                    + ")";
            // The answers and the title have double quotes changed to single quotes; pictureURL
            // and questionId are stored as given.
            Object[] args = new Object[]{
                    difficulty,
                    String.valueOf(packageId),
                    database.getString("pictureURL"),
                    questionId,
                    database.getString("rightAnswer").replace("\"", "\'"),
                    database.getString("title").replace("\"", "\'"),
                    database.getString("wrongAnswer1").replace("\"", "\'"),
                    database.getString("wrongAnswer2").replace("\"", "\'"),
                    database.getString("wrongAnswer3").replace("\"", "\'")
            };

            db = sInstance.getWritableDatabase();
            db.execSQL(query, args);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if(db != null)
                db.isOpen();
        }
    }

    /**
     * Picks a random unused question of the package, not in the blacklist, and marks it used.
     * When none is left and isFirstExecution is true, all flags are reset and the search runs once
     * more with false. The result is null when the package has no such question at all.
     */
    public Question getRandomQuestion(String packageId, ArrayList<Question> blackList, boolean isFirstExecution){
        String query = "";
        SQLiteDatabase db = null;
        Cursor cursor = null;
        Question selectedQuestion = null;
//array para elegir la nueva pregunta
        ArrayList<Question> questions = new ArrayList<>();
        try {
            query += "SELECT * FROM " + TABLE_QUESTIONS + " "
                    + "WHERE " + KEY_QST_PACKAGEID + "=? "
                    + "AND " + KEY_QST_RECENTLYUSED + " = " + 0;
            db = sInstance.getWritableDatabase();
//            query cursor
            cursor = db.rawQuery(query, new String[]{ String.valueOf(packageId) });
            if (cursor.moveToFirst()) {
                do {
                    Question q = new Question(cursor);
                    questions.add(q);
                } while (cursor.moveToNext());
            }
            // Equals questions.size(), since every row was added above.
            int numQuestionsAvailable = cursor.getCount();

            if(numQuestionsAvailable == 0){
//all questions used: reset them once and try again
                if(isFirstExecution) {
                    resetRecentlyUsedQuestionsForPackage(packageId);
                    // The retry runs with false, so each call makes at most one reset and one
                    // extra query.
                    selectedQuestion = getRandomQuestion(packageId, blackList, false);
                }
                else{
                    selectedQuestion = null;
                }

            }
            else {
//chose random question
                Random random = new Random();
                // nextInt needs a positive bound; the zero case was handled above.
                int questionNumber = random.nextInt(numQuestionsAvailable);
                selectedQuestion = questions.get(questionNumber);


//check if it is in the blacklist of questions
                boolean elementInBlackList = false;
                for(Question question : blackList){
                    // Ids are compared as integers, so "07" and "7" count as the same question.
                    if(Integer.valueOf(question.getQuestionId()).equals(Integer.valueOf(selectedQuestion.getQuestionId()))){
//it is the same question
                        elementInBlackList = true;
                        break;
                    }
                }
                // Each pass removes one candidate, so the loop ends after at most as many passes
                // as there were candidates. Example: with 3 unused questions, 2 of them
                // blacklisted, at worst both are drawn and removed before the third is chosen.
                while(elementInBlackList){
//question was in the blacklist, get new question
                    // It is dropped from the choice; with only blacklisted questions left, it is
                    // as if none were left.
                    questions.remove(questionNumber);
                    numQuestionsAvailable = questions.size();
                    if(numQuestionsAvailable == 0){
                        if(isFirstExecution) {
                            resetRecentlyUsedQuestionsForPackage(packageId);
                            // Returning from inside try still runs finally, so the cursor is
                            // closed.
                            return getRandomQuestion(packageId, blackList, false);
                        }
                        return null;
                    }
                    random = new Random();
                    questionNumber = random.nextInt(numQuestionsAvailable);
                    selectedQuestion = questions.get(questionNumber);
//again check
                    elementInBlackList = false;
                    for(Question question : blackList){
                        if(Integer.valueOf(question.getQuestionId()).equals(Integer.valueOf(selectedQuestion.getQuestionId()))){
//it is the same question
                            elementInBlackList = true;
                            break;
                        }
                    }
                }

//set question recentlyUsed in true
                setRecentlyUsedQuestion(selectedQuestion);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if(db != null)
                db.isOpen();
            if(cursor != null && ! cursor.isClosed())
                cursor.close();
        }
        return selectedQuestion;
    }

    /**
     * Sets recentlyUsed back to 0 for every question of the package, making all of them candidates
     * again.
     */
    void resetRecentlyUsedQuestionsForPackage(String packageId){
        String query = "";
        SQLiteDatabase db = null;
        try {
            int recentlyUsed = 0;

            query += "UPDATE " + TABLE_QUESTIONS
                    + " SET "
                    + KEY_QST_RECENTLYUSED + "=" + recentlyUsed + " "
                    + "WHERE " + KEY_QST_PACKAGEID + "=?";

            db = sInstance.getWritableDatabase();
            db.execSQL(query, new Object[]{ String.valueOf(packageId) });
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if(db != null)
            db.isOpen();
        }
    }

    /**
     * Marks one question as used. The package id is matched too, since the table does not keep
     * questionId unique across packages.
     */
    void setRecentlyUsedQuestion(Question question){
        String query = "";
        SQLiteDatabase db = null;
        try {
            int recentlyUsed = 1;

            query += "UPDATE " + TABLE_QUESTIONS
                    + " SET "
                    + KEY_QST_RECENTLYUSED + "=" + recentlyUsed + " "
                    + "WHERE " + KEY_QST_PACKAGEID + "=? "
                    + "AND " + KEY_QST_QUESTIONID + "=?";

            db = sInstance.getWritableDatabase();
            db.execSQL(query, new Object[]{ String.valueOf(question.getPackageId()), String.valueOf(question.getQuestionId()) });
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if(db != null)
                db.isOpen();
        }
    }

//Recent friends
    boolean recentFriendAlreadyExists(Opponent opponent, Context ctx){
        boolean exists = false;
        String query = "";
        SQLiteDatabase db = null;
        String userId = UserDAO.getInstance(ctx).getCurrentUserId(ctx);

        Cursor cursor = null;
        try {
            query += "SELECT * FROM " + TABLE_RECENT_FRIENDS + " "
                    + "WHERE " + KEY_REC_FRIENDID + "=? "
                    + "AND " + KEY_REC_USERID + "=" + "?";
            db = sInstance.getWritableDatabase();
            //            query cursor
            cursor = db.rawQuery(query, new String[]{ String.valueOf(opponent.getUserId()), String.valueOf(userId) });
            int count = cursor.getCount();
            if(count > 0){
                exists = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
//on error assume the friend is already stored
            exists = true;
        }
        finally {
            if(db != null)
                db.isOpen();
            if(cursor != null && ! cursor.isClosed())
                cursor.close();
        }
        return exists;
    }

    /**
     * A friend already stored for the current user is not stored again.
     */
    public void storeNewRecentFriend(Opponent opponent, Context ctx){
        if(recentFriendAlreadyExists(opponent, ctx))
            return;

        SQLiteDatabase db = null;
        // Rows are tied to the current user, so the same opponent is stored once for each user of
        // the device.
        String userId = UserDAO.getInstance(ctx).getCurrentUserId(ctx);
        String query = "";
        try{

            query += "INSERT INTO " + TABLE_RECENT_FRIENDS + " ("
                    + KEY_REC_DEVICEID + ", "
                    + KEY_REC_FRIENDID + ", "
                    + KEY_REC_NAME + ", "
                    + KEY_REC_USERID + " "
                    + ") VALUES ( "
                    + "?,"
                    + "?,"
                    + "?,"
                    + "?"
                    + ")";
            Object[] args = new Object[]{
                    String.valueOf(opponent.getDeviceId()),
                    String.valueOf(opponent.getUserId()),
                    opponent.getName().replace("\"", "\'"),
                    String.valueOf(userId)
            };
            db = sInstance.getWritableDatabase();
            db.execSQL(query, args);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if(db != null)
                db.isOpen();
        }
    }

    /**
     * Returns the friends stored for the current user.
     */
    public ArrayList<RecentFriend> getAllStoredRecentFriends(Context ctx){
        String query = "";
        SQLiteDatabase db = null;
        ArrayList<RecentFriend> recentFriends = new ArrayList<RecentFriend>();
        Cursor cursor = null;
        try {
            query += "SELECT * FROM " + TABLE_RECENT_FRIENDS + " WHERE " + KEY_REC_USERID + "=?";
            db = sInstance.getWritableDatabase();
//            query cursor
            cursor = db.rawQuery(query, new String[]{ String.valueOf(UserDAO.getInstance(ctx).getCurrentUserId(ctx)) });
            if (cursor.moveToFirst()) {
                do {
                    RecentFriend recentFriend = new RecentFriend(cursor);
                    recentFriends.add(recentFriend);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if(db != null)
                db.isOpen();
            if(cursor != null && ! cursor.isClosed())
                cursor.close();
        }
        return recentFriends;
    }

//error handling and timers
    void handlePackageSyncedError(Context ctx){
        for(String packageId : packagesPendingToSynchronize){
            markPackageAsPendingToDownload(packageId);
        }
        imagesDownloaded = 0;
        updatingPackage = false;
        // No timer runs in synchronisation mode, so none is cancelled here.
        DatabaseSyncDAO.getInstance(ctx).removeGetPackageContentListener(this);
        for (DatabaseManagerDAOListener lstnr : databaseManagerDAOListeners){
            if(lstnr != null) {
                lstnr.onFailurePackagesUpdate();
            }
            else
                databaseManagerDAOListeners.remove(lstnr);
        }
    }

    /**
     * Ends a list download or update that failed or timed out. It cancels the timer, unregisters,
     * and sends onFailurePackageUpdate or onFailurePackageDownload.
     */
    void handlePackageDownloadedError(Context ctx){
        disableTimeoutTimer();
        DatabaseSyncDAO.getInstance(ctx).removeGetPackageContentListener(this);
        for (DatabaseManagerDAOListener lstnr : databaseManagerDAOListeners){
            if(lstnr != null) {
                if(updatingPackage)
                    lstnr.onFailurePackageUpdate();
                else
                    lstnr.onFailurePackageDownload();
            }
            else
                databaseManagerDAOListeners.remove(lstnr);
        }
        // Reset after the loop, which still needs updatingPackage to pick the callback.
        imagesDownloaded = 0;
        updatingPackage = false;
    }

    /**
     * Only one timer exists at a time, because an earlier one is cancelled first. The task runs on
     * the Timer's own thread, so the failure callbacks it triggers reach listeners off the main
     * thread.
     */
    private void enableTimeoutTimer(final Context ctx){
        if(timeoutTimer != null){
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        imagesDownloadTimeout = false;
        timeoutTimer = new Timer();
        timeoutTimer.schedule( new TimerTask(){
            public void run() {
                disableTimeoutTimer();
                // Set right after cancelling so that later picture callbacks of this download are
                // ignored.
                imagesDownloadTimeout = true;
//error downloading images
                handlePackageDownloadedError(ctx);
            }
        }, miliSecsTimeout);
    }

    /**
     * Does nothing when no timer is set; both the success path and the failure paths call it.
     */
    private void disableTimeoutTimer(){
        if(timeoutTimer != null){
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    /**
     * Callbacks sent to every registered listener. A synchronisation can end in
     * onSuccessfulPackagesUpdate, onFailurePackagesUpdate, onFailureGetPackagesDBDefinition or
     * packagesPendingToUpdate. A list download ends in the download, update or purchase callbacks,
     * and incrementProgressBar arrives once per picture.
     */
    public interface DatabaseManagerDAOListener {
        void onSuccessfulPackagesUpdate();
        void onFailurePackageImagesDownload();
        void onFailurePackageDownload();
        void onFailurePackagesUpdate();
        void onFailureGetPackagesDBDefinition();
        void incrementProgressBar(int progress);
        void onSuccessfulPackageUpdate();
        void onFailurePackageUpdate();
        void onSuccessfulAddUserPurchasedPackage();
        void packagesPendingToUpdate();
    }

    public PackageListUpdateListener getPackageListUpdateListener() {
        return packageListUpdateListener;
    }

    /**
     * Holds one listener only: setting a new one replaces the previous one, and null stops the
     * notices.
     */
    public void setPackageListUpdateListener(PackageListUpdateListener packageListUpdateListener) {
        this.packageListUpdateListener = packageListUpdateListener;
    }

    public boolean isSynchronizing() {
        return isSynchronizing;
    }

    /**
     * Sets the flag directly, without starting or stopping any work.
     */
    public void setSynchronizing(boolean synchronizing) {
        isSynchronizing = synchronizing;
    }

    /**
     * Notified on each successful end of a synchronisation, after PackageDAO has been refreshed.
     */
    public interface PackageListUpdateListener {
        void onSuccessfulPackageListUpdate();
    }
}
