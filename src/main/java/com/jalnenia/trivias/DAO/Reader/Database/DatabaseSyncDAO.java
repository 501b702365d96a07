package com.jalnenia.trivias.DAO.Reader.Database;

import android.content.Context;

import com.jalnenia.trivias.DAO.Reader.Async.AsyncGetPackageContent;
import com.jalnenia.trivias.DAO.Reader.Async.AsyncGetPackagesDBDefinition;
import com.jalnenia.trivias.R;
import com.jalnenia.trivias.Utils.ErrorHandler;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

/**
 * <p/>
 * The {@code DatabaseSyncDAO} singleton is in charge of getting the packages database
 * definition and the package contents from the server.
 * <p/>
 * The connectivity is carried out in asynchronous tasks {@link com.jalnenia.trivias.DAO.Reader.Async.AsyncGetPackagesDBDefinition}
 * and {@link com.jalnenia.trivias.DAO.Reader.Async.AsyncGetPackageContent}
 */
public class DatabaseSyncDAO implements AsyncGetPackagesDBDefinition.AsyncGetPackagesDBDefinitionListener, AsyncGetPackageContent.AsyncGetPackageContentListener {

    /**
     * Created lazily by getInstance; the listener queues exist only on this instance.
     */
    private static DatabaseSyncDAO sInstance;

    /**
     * Last definition received, kept so listeners can read it after being notified.
     */
    JSONObject packagesDBDefinition;
    JSONObject packageContent;

    /**
     * ConcurrentLinkedQueue lets a listener be removed while the queue is iterated without a
     * ConcurrentModificationException.
     */
    private ConcurrentLinkedQueue<GetPackagesDBDefinitionListener> getPackagesDBDefinitionListeners;
    private ConcurrentLinkedQueue<GetPackageContentListener> getPackageContentListeners;

    /**
     * Get a singleton instance of this class.
     *
     * @return the current instance of this class
     */
    public static DatabaseSyncDAO getInstance(Context context) {
        // The listener queues are created only here, so an instance not obtained through
        // getInstance has null queues.
        if (sInstance == null) {
            sInstance = new DatabaseSyncDAO();

            //Init the listener queues
            sInstance.getPackagesDBDefinitionListeners = new ConcurrentLinkedQueue<GetPackagesDBDefinitionListener>();
            sInstance.getPackageContentListeners = new ConcurrentLinkedQueue<GetPackageContentListener>();

        }
        return sInstance;
    }

    public interface GetPackagesDBDefinitionListener {
        void onSuccessfulGetPackagesDBDefinition(Context ctx);

        void onFailureGetPackagesDBDefinition(String errorMessage, Context ctx);
    }

    public interface GetPackageContentListener {
        void onSuccessfulGetPackageContent(Context ctx);

        void onFailureGetPackageContent(String errorMessage, Context ctx);
    }

    /**
     * Add a DatabaseSyncDAO.GetPackagesDBDefinitionListener.
     *
     * @param listener a listener to add
     */
    public void addGetPackagesDBDefinitionListener(GetPackagesDBDefinitionListener listener) {
        // Keeps each listener once (by equals), so a repeated add does not cause duplicate
        // notifications.
        if (!sInstance.getPackagesDBDefinitionListeners.contains(listener)) {
            sInstance.getPackagesDBDefinitionListeners.add(listener);
        }
    }

    /**
     * Remove a DatabaseSyncDAO.GetPackagesDBDefinitionListener.
     *
     * @param listener a listener to remove
     */
    public void removeGetPackagesDBDefinitionListener(GetPackagesDBDefinitionListener listener) {
        // Removing a listener that is not registered does nothing.
        if (sInstance.getPackagesDBDefinitionListeners.contains(listener)) {
            sInstance.getPackagesDBDefinitionListeners.remove(listener);
        }
    }

    /**
     * Add a DatabaseSyncDAO.GetPackageContentListener.
     *
     * @param listener a listener to add
     */
    public void addGetPackageContentListener(GetPackageContentListener listener) {
        if (!sInstance.getPackageContentListeners.contains(listener)) {
            sInstance.getPackageContentListeners.add(listener);
        }
    }

    /**
     * Remove a DatabaseSyncDAO.GetPackageContentListener.
     *
     * @param listener a listener to remove
     */
    public void removeGetPackageContentListener(GetPackageContentListener listener) {
        if (sInstance.getPackageContentListeners.contains(listener)) {
            sInstance.getPackageContentListeners.remove(listener);
        }
    }

    /**
     * Get the packages database definitions from the server.
     *
     * @param ctx The context where the request is carried out.
     */
    public void requestGetPackagesDBDefinition(Context ctx) {
        // A new task is built on every call because an AsyncTask can be executed only once.
        // Overlapping calls may finish in any order, and the last success sets the stored
        // definition.
        AsyncGetPackagesDBDefinition asyncGetPackagesDBDefinition = new AsyncGetPackagesDBDefinition(this, ctx);
        asyncGetPackagesDBDefinition.execute();
    }

    /**
     * The result is stored before notifying, so listeners can read it through
     * getPackagesDBDefinition inside their callback.
     */
    @Override
    public void onSuccessfulExecuteGetPackagesDBDefinition(JSONObject jsonObject, Context ctx) {
        //save the new received data (packages database definition)
        this.packagesDBDefinition = jsonObject;

        if (getPackagesDBDefinitionListeners != null) {
            //notify
            for (GetPackagesDBDefinitionListener lstnr : getPackagesDBDefinitionListeners) {
                if (lstnr != null) {
                    lstnr.onSuccessfulGetPackagesDBDefinition(ctx);
                } else {
                    getPackagesDBDefinitionListeners.remove(lstnr);
                }

            }
        }
    }

    @Override
    public void onFailureExecuteGetPackagesDBDefinition(String errorCode, Context ctx) {
        //get the error message
        String errorMessage = ErrorHandler.getErrorMessage(errorCode, ctx);
        // Falls back to the generic local message when ErrorHandler gives none. Listeners
        // therefore always receive a message string in the errorMessage argument.
        errorMessage = (errorMessage != null) ? errorMessage : ctx.getResources().getString(R.string.get_packages_db_definition_error);

        if (getPackagesDBDefinitionListeners != null) {
            //notify
            for (GetPackagesDBDefinitionListener lstnr : getPackagesDBDefinitionListeners) {
                if (lstnr != null) {
                    lstnr.onFailureGetPackagesDBDefinition(errorMessage, ctx);
                } else {
                    getPackagesDBDefinitionListeners.remove(lstnr);
                }

            }
        }
    }


    /**
     * Request the content of a given package.
     *
     * @param databaseId ID of the package to request
     * @param ctx        Context where the request is carried out
     */
    public void requestGetPackageContent(String databaseId, Context ctx) {
        //Check parameter
        if (databaseId == null || databaseId.length() == 0) {
            //notify the failed request
            for (GetPackageContentListener lstnr : getPackageContentListeners) {
                // A null or empty id fails at once, on the calling thread, with the generic
                // message. No task is started and the stored package content is left unchanged.
                lstnr.onFailureGetPackageContent(ctx.getResources().getString(R.string.get_package_content_error), ctx);
            }
            return;
        }

        //Handle the request asynchronously
        AsyncGetPackageContent asyncGetPackageContent = new AsyncGetPackageContent(this, ctx);
        // The id is handed to the task as its execute argument, and a new task is started for each
        // request.
        asyncGetPackageContent.execute(databaseId);
    }

    /**
     * The content is stored before notifying, so getPackageContent already returns it inside the
     * listener callbacks.
     */
    @Override
    public void onSuccessfulExecuteGetPackageContent(JSONObject jsonObjectResponse, Context ctx) {
        //save the new received data (package data)
        this.packageContent = jsonObjectResponse;

        if (getPackageContentListeners != null) {
            //notify
            for (GetPackageContentListener lstnr : getPackageContentListeners) {
                if (lstnr != null) {
                    lstnr.onSuccessfulGetPackageContent(ctx);
                } else {
                    getPackageContentListeners.remove(lstnr);
                }

            }
        }
    }

    @Override
    public void onFailureExecuteGetPackageContent(String errorCode, Context ctx) {
        //get the error message
        String errorMessage = ErrorHandler.getErrorMessage(errorCode, ctx);
        // Same fallback as the definition failure: the local generic message replaces a null from
        // ErrorHandler.
        errorMessage = (errorMessage != null) ? errorMessage : ctx.getResources().getString(R.string.get_package_content_error);

        if (getPackageContentListeners != null) {
            //notify
            for (GetPackageContentListener lstnr : getPackageContentListeners) {
                if (lstnr != null) {
                    lstnr.onFailureGetPackageContent(errorMessage, ctx);
                } else {
                    getPackageContentListeners.remove(lstnr);
                }

            }
        }
    }


    public JSONObject getPackagesDBDefinition() {
        return packagesDBDefinition;
    }

    /**
     * Overwrites the cached definition; the next successful request replaces it again.
     */
    public void setPackagesDBDefinition(JSONObject packagesDBDefinition) {
        this.packagesDBDefinition = packagesDBDefinition;
    }

    public JSONObject getPackageContent() {
        return packageContent;
    }

    public void setPackageContent(JSONObject packageContent) {
        this.packageContent = packageContent;
    }
}
