/*
 * Keeps the app's single shared record of who is signed in and relays user account requests to
 * background tasks. Callers obtain the one instance through getInstance, register a listener for
 * the operation they care about, then call the matching request method; the request validates its
 * input and either reports failure to listeners at once or starts an async task with this object
 * as its callback. The task's success or failure callback then walks that operation's listener
 * queue, turning error codes into display messages first. Login mode flags, the stored user id,
 * the device token and the first-run and awards flags live in the "UserPreferences" store and are
 * mirrored in fields.
 */
package com.jalnenia.trivias.DAO.Reader.Backend;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.model.GraphUser;
import com.jalnenia.trivias.DAO.Model.Backend.Opponent;
import com.jalnenia.trivias.DAO.Model.Backend.UserASTrivial;
import com.jalnenia.trivias.DAO.Reader.Async.AsyncAddUserInAppExpense;
import com.jalnenia.trivias.DAO.Reader.Async.AsyncAddUserPurchasedPackage;
import com.jalnenia.trivias.DAO.Reader.Async.AsyncGetFacebookContacts;
import com.jalnenia.trivias.DAO.Reader.Async.AsyncLoginUser;
import com.jalnenia.trivias.DAO.Reader.Async.AsyncRecoverPassword;
import com.jalnenia.trivias.DAO.Reader.Async.AsyncRefreshUserData;
import com.jalnenia.trivias.DAO.Reader.Async.AsyncRegisterUser;
import com.jalnenia.trivias.DAO.Reader.Async.AsyncSearchUsers;
import com.jalnenia.trivias.DAO.Reader.Facebook.FacebookDAO;
import com.jalnenia.trivias.R;
import com.jalnenia.trivias.Utils.ErrorHandler;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Each Async*Listener it implements is the callback for one background task, so every request
 * method passes this object to the task it creates and the result returns through the matching
 * onSuccessful/onFailure method below.
 */
public class UserDAO implements AsyncRegisterUser.AsyncRegisterUserListener, 
								AsyncLoginUser.AsyncLoginUserListener, 
								AsyncRefreshUserData.AsyncRefreshUserDataListener,
								AsyncAddUserPurchasedPackage.AsyncAddUserPurchasedPackageListener,
								AsyncRecoverPassword.AsyncRecoverPasswordListener,
								AsyncSearchUsers.AsyncSearchUsersListener,
								AsyncGetFacebookContacts.AsyncGetFacebookContactsListener,
								AsyncAddUserInAppExpense.AsyncAddUserInAppExpenseListener
{

	/**
	 * Each nested interface pairs a success and a failure callback for one operation; despite the
	 * parameter name, failure callbacks receive a display message resolved by the onFailure*
	 * methods here, not the raw server code.
	 */
	public interface UserDAORegisterUserListener {
		void onSuccessfulUserRegister();
		void onFailureUserRegister(String errorCode);
	}
	public interface UserDAOLoginUserListener {
		void onSuccessfulUserLogin(UserASTrivial user);
		void onFailureUserLogin(String errorCode);
	}
	public interface UserDAORefreshUserDataListener {
		void onRefreshUserDataOK();
		void onRefreshUserDataERR(String errorCode);
	}
	public interface UserDAOAddUserPurchasedPackageListener {
		void onSuccessfulAddUserPurchasedPackage();
		void onFailureAddUserPurchasedPackage(String errorCode);
	}
	
	public interface UserDAORecoverPasswordListener {
		void onFailureRecoverPassword(String errorCode);
		void onSuccessfulRecoverPassword();
	}
	
	public interface UserDAOSearchUsersListener {
		void onSuccessfulSearchUsers();
		void onFailureSearchUsers(String errorCode);
	}
	
	public interface UserDAOGetFacebookContactsListener {
		void onFailureGetFacebookContacts(String errorCode);
		void onSuccessfulGetFacebookContacts();
	}
	
	public interface UserDAOAddUserInAppExpenseListener {
		void onSuccessfulAddUserInAppExpense();
		void onFailureAddUserInAppExpense(String errorCode);
	}
	
	/**
	 * Created lazily by getInstance and then reused for the life of the process, so all fields
	 * below are shared by every caller.
	 */
	private static UserDAO m_sInstance = null;	
	private boolean isRefresh;
	private boolean alternativeEndpoint;
	private int refreshUserDataRetries;
	private UserASTrivial currentUser;
	private boolean userLogged;
	private boolean userEmailLogged;
	private boolean userFacebookLogged;
	private boolean userTrainingLogged;
	/**
	 * Set by loadUserLoggedState and markUserAsTrainingLogged, cleared by markUserAsNotLogged, and
	 * flipped either way by checkFacebookSession depending on whether the Facebook session is
	 * still valid.
	 */
	private boolean trainingMode;
	/**
	 * Not set in init, so it starts as the Java default false until a caller sets it.
	 */
	private boolean needToRefreshUserData;
	/**
	 * Starts as an empty list in init; callers replace it through setSearchedOpponents and read it
	 * back through getSearchedOpponents.
	 */
	private ArrayList<Opponent> searchedOpponents;
	/**
	 * One queue per operation; a listener registered here stays referenced until its remove method
	 * is called.
	 */
	private ConcurrentLinkedQueue<UserDAORegisterUserListener> registerUserListeners;
	private ConcurrentLinkedQueue<UserDAOLoginUserListener> loginUserListeners;	
	private ConcurrentLinkedQueue<UserDAORefreshUserDataListener> refreshUserDataListeners;
	private ConcurrentLinkedQueue<UserDAOAddUserPurchasedPackageListener> addUserPurchasedPackageListeners;
	private ConcurrentLinkedQueue<UserDAORecoverPasswordListener> recoverPasswordListeners;
	private ConcurrentLinkedQueue<UserDAOSearchUsersListener> searchUsersListeners;
	private ConcurrentLinkedQueue<UserDAOGetFacebookContactsListener> getFacebookContactsListeners;
	private ConcurrentLinkedQueue<UserDAOAddUserInAppExpenseListener> addUserInAppExpenseListeners;
	
	/**
	 * Holds the context passed to the first getInstance call only.
	 */
	Context ctx;
	
	/**
	 * The first call builds the instance, creates every listener queue before init runs, and loads
	 * the saved login flags from ctx; later calls return the same instance and ignore their ctx
	 * argument.
	 */
	public static UserDAO getInstance(Context ctx) {

		if (m_sInstance == null) {
			m_sInstance = new UserDAO();
			m_sInstance.registerUserListeners = new ConcurrentLinkedQueue<UserDAORegisterUserListener>(); 
			m_sInstance.loginUserListeners = new ConcurrentLinkedQueue<UserDAOLoginUserListener>();
			m_sInstance.refreshUserDataListeners = new ConcurrentLinkedQueue<UserDAORefreshUserDataListener>();
			m_sInstance.addUserPurchasedPackageListeners = new ConcurrentLinkedQueue<UserDAOAddUserPurchasedPackageListener>();
			m_sInstance.recoverPasswordListeners = new ConcurrentLinkedQueue<UserDAORecoverPasswordListener>();
			m_sInstance.searchUsersListeners = new ConcurrentLinkedQueue<UserDAOSearchUsersListener>();
			m_sInstance.getFacebookContactsListeners = new ConcurrentLinkedQueue<UserDAOGetFacebookContactsListener>();
			m_sInstance.addUserInAppExpenseListeners = new ConcurrentLinkedQueue<UserDAOAddUserInAppExpenseListener>();
			m_sInstance.init(ctx);
		}
		return m_sInstance;
	}
		
	/**
	 * Resets the in-memory flags and then overwrites the login flags with whatever was saved in
	 * preferences, so a restart restores the last login mode.
	 */
	private void init(Context ctx) {
		this.isRefresh = false;
		this.alternativeEndpoint = false;
		this.refreshUserDataRetries = 0;
		this.userLogged = false;
		this.userEmailLogged = false;
		this.userFacebookLogged = false;
		this.userTrainingLogged = false;
		this.trainingMode = false;
		this.searchedOpponents = new ArrayList<Opponent>();
		// Called before this.ctx is assigned, which works because loadUserLoggedState reads only
		// its own parameter.
		loadUserLoggedState(ctx);
		this.ctx = ctx;
	}
	
	/**
	 * The contains check keeps one listener from being queued twice, so it is notified once per
	 * event; the other add methods follow the same rule.
	 */
	public void addRegisterUserListener(UserDAORegisterUserListener lstnr) {
		if (!m_sInstance.registerUserListeners.contains(lstnr)) {
			m_sInstance.registerUserListeners.add(lstnr);
		}
	}
	
	/**
	 * Removing a listener that was never added does nothing; the other remove methods behave the
	 * same way.
	 */
	public void removeRegisterUserListener(UserDAORegisterUserListener lstnr) {
		if (m_sInstance.registerUserListeners.contains(lstnr)) {
			m_sInstance.registerUserListeners.remove(lstnr);
		}
	}
	
	public void addLoginUserListener(UserDAOLoginUserListener lstnr) {
		if (!m_sInstance.loginUserListeners.contains(lstnr)) {
			m_sInstance.loginUserListeners.add(lstnr);
		}
	}
	
	public void removeLoginUserListener(UserDAOLoginUserListener lstnr) {
		if (m_sInstance.loginUserListeners.contains(lstnr)) {
			m_sInstance.loginUserListeners.remove(lstnr);
		}
	}
	
	public void addRefreshUserDataListener(UserDAORefreshUserDataListener lstnr) {
		if (!m_sInstance.refreshUserDataListeners.contains(lstnr)) {
			m_sInstance.refreshUserDataListeners.add(lstnr);
		}
	}
	
	public void removeRefreshUserDataListener(UserDAORefreshUserDataListener lstnr) {
		if (m_sInstance.refreshUserDataListeners.contains(lstnr)) {
			m_sInstance.refreshUserDataListeners.remove(lstnr);
		}
	}

	public void addUserPurchasedPackageListener(UserDAOAddUserPurchasedPackageListener lstnr) {
		if (!m_sInstance.addUserPurchasedPackageListeners.contains(lstnr)) {
			m_sInstance.addUserPurchasedPackageListeners.add(lstnr);
		}
	}
	
	public void removeUserPurchasedPackageListener(UserDAOAddUserPurchasedPackageListener lstnr) {
		if (m_sInstance.addUserPurchasedPackageListeners.contains(lstnr)) {
			m_sInstance.addUserPurchasedPackageListeners.remove(lstnr);
		}
	}
	
	public void addRecoverPasswordListener(UserDAORecoverPasswordListener lstnr) {
		if (!m_sInstance.recoverPasswordListeners.contains(lstnr)) {
			m_sInstance.recoverPasswordListeners.add(lstnr);
		}
	}
	
	public void removeRecoverPasswordListener(UserDAORecoverPasswordListener lstnr) {
		if (m_sInstance.recoverPasswordListeners.contains(lstnr)) {
			m_sInstance.recoverPasswordListeners.remove(lstnr);
		}
	}
	
	public void addSearchUsersListener(UserDAOSearchUsersListener lstnr) {
		if (!m_sInstance.searchUsersListeners.contains(lstnr)) {
			m_sInstance.searchUsersListeners.add(lstnr);
		}
	}
	
	public void removeSearchUsersListener(UserDAOSearchUsersListener lstnr) {
		if (m_sInstance.searchUsersListeners.contains(lstnr)) {
			m_sInstance.searchUsersListeners.remove(lstnr);
		}
	}
	
	public void addGetFacebookContactsListener(UserDAOGetFacebookContactsListener lstnr) {
		if (!m_sInstance.getFacebookContactsListeners.contains(lstnr)) {
			m_sInstance.getFacebookContactsListeners.add(lstnr);
		}
	}
	
	public void removeGetFacebookContactsListener(UserDAOGetFacebookContactsListener lstnr) {
		if (m_sInstance.getFacebookContactsListeners.contains(lstnr)) {
			m_sInstance.getFacebookContactsListeners.remove(lstnr);
		}
	}
	
	public void addAddUserInAppExpenseListener(UserDAOAddUserInAppExpenseListener lstnr) {
		if (!m_sInstance.addUserInAppExpenseListeners.contains(lstnr)) {
			m_sInstance.addUserInAppExpenseListeners.add(lstnr);
		}
	}
	
	public void removeAddUserInAppExpenseListener(UserDAOAddUserInAppExpenseListener lstnr) {
		if (m_sInstance.addUserInAppExpenseListeners.contains(lstnr)) {
			m_sInstance.addUserInAppExpenseListeners.remove(lstnr);
		}
	}
	
	/****************************** User Register **********************************/
	
	public void requestRegisterUser(UserASTrivial user, Context ctx) {
		// All three of id, email and password must be non-null and non-empty; if any fails, no
		// task starts and every register listener is told synchronously with the empty-fields
		// message.
		if (user != null && user.getIdUser() != null && user.getIdUser().length() != 0
				&& user.getEmail() != null && user.getEmail().length() != 0 &&
				user.getPassword() != null && user.getPassword().length() != 0)
		{
		
			// Passes this object as the callback, so the result arrives later through
			// onSuccessfulExecuteUserRegister or onFailureExecuteUserRegister.
			AsyncRegisterUser asyncRegisterUser = new AsyncRegisterUser(this, ctx);
			asyncRegisterUser.execute(user);
		}
		else {
			for (UserDAORegisterUserListener lstnr : registerUserListeners) {
				lstnr.onFailureUserRegister(ctx.getResources().getString(R.string.register_empty_fields_error));
			}
		}
	}
	
	/**
	 * Notifies every register listener of success; no user state is stored here, unlike the login
	 * success path.
	 */
	public void onSuccessfulExecuteUserRegister() {
		for (UserDAORegisterUserListener lstnr :registerUserListeners) {
			if (lstnr != null) {
				lstnr.onSuccessfulUserRegister();
			}
			else {
				registerUserListeners.remove(lstnr);
			}
		}
	}

	@Override
	public void onFailureExecuteUserRegister(String errorCode, Context ctx) {
		// ErrorHandler maps the server code to a message; when it returns null the generic
		// register error string is sent instead, and each onFailure method below uses this same
		// pattern with its own fallback string.
		String errorMsg = ErrorHandler.getErrorMessage(errorCode, ctx);
		if (errorMsg == null) {
			errorMsg = ctx.getResources().getString(R.string.register_error);
		}
		for (UserDAORegisterUserListener lstnr :registerUserListeners) {
			if (lstnr != null) {
				lstnr.onFailureUserRegister(errorMsg);
			}
			else {
				registerUserListeners.remove(lstnr);
			}
		}		
	}
	
	/****************************** User Login **********************************/
	public void requestLoginUser(UserASTrivial user, Context ctx){
		// Checks run in a fixed order and stop at the first failure: a null user gets the generic
		// register error, then an empty id, then an empty password, so a request with both fields
		// empty reports only the id error. Email is not checked for login.
		if (user == null) {
			for (UserDAOLoginUserListener lstnr: loginUserListeners) {
				lstnr.onFailureUserLogin(ctx.getResources().getString(R.string.register_error));
			}
			return;
		}
		if (user.getIdUser() == null || user.getIdUser().length() == 0) {
			for (UserDAOLoginUserListener lstnr: loginUserListeners) {
				lstnr.onFailureUserLogin(ctx.getResources().getString(R.string.login_empty_user_field_error));
			}
			return;
		}
		if (user.getPassword() == null || user.getPassword().length() == 0) 
		{
			for (UserDAOLoginUserListener lstnr: loginUserListeners) {
				lstnr.onFailureUserLogin(ctx.getResources().getString(R.string.login_empty_pass_field_error));
			}
			return;
		}
		AsyncLoginUser asyncLoginUser = new AsyncLoginUser(this, ctx);
		asyncLoginUser.execute(user);
	}
	
	/**
	 * Clears the in-memory user and the stored "userId" but leaves the login-mode flags untouched;
	 * markUserAsNotLogged is the method that resets those.
	 */
	public void logoutUser(Context ctx) {
		m_sInstance.currentUser = null;
		SharedPreferences userPreferences = ctx.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = userPreferences.edit();
		editor.remove("userId");
		editor.commit();
	}
	
	/**
	 * The user and its id are saved before listeners run, so a listener can already read
	 * getCurrentUser and getCurrentUserId; storeUserId skips the write when the id is null or
	 * empty.
	 */
	public void onSuccessfulExecuteUserLogin(UserASTrivial user, Context ctx) {
		this.currentUser = user;
		this.storeUserId(this.currentUser.getIdUser(), ctx);
		for (UserDAOLoginUserListener lstnr : loginUserListeners) {
			if (lstnr != null) {
				lstnr.onSuccessfulUserLogin(user);
			}
			else {
				this.loginUserListeners.remove(lstnr);
			}			
		}
	}
	
	/**
	 * With no mapped message the fallback is the server connection error string, not a
	 * login-specific one.
	 */
	public void onFailureExecuteUserLogin(String errorCode, Context ctx) {
		String errorMsg = ErrorHandler.getErrorMessage(errorCode, ctx);
		if (errorMsg == null) {
			errorMsg = ctx.getResources().getString(R.string.server_connection_error);
		}
		for (UserDAOLoginUserListener lstnr :loginUserListeners) {
			if (lstnr != null) {
				lstnr.onFailureUserLogin(errorMsg);
			}
			else {
				this.loginUserListeners.remove(lstnr);
			}			
		}		
	}
	
	/****************************** Refresh User Data **********************************/
	
	public void requestRefreshUserData(UserASTrivial user, boolean listenToResponse, Context ctx) {
		// A null user is reported to refresh listeners at once; the listenToResponse argument does
		// not change which listeners are notified.
		if (user == null) {
			for (UserDAORefreshUserDataListener lstnr : refreshUserDataListeners) {
				lstnr.onRefreshUserDataERR(ctx.getResources().getString(R.string.refresh_user_data_error));
			}			
			return;
		}
		
		
		AsyncRefreshUserData asyncRefreshUserData = new AsyncRefreshUserData(this, ctx);
		asyncRefreshUserData.execute(user);
	}
	
	/**
	 * Only notifies listeners; it does not touch currentUser here.
	 */
	public void onSuccessfulExecuteRefreshUserData(Context ctx) {
		for (UserDAORefreshUserDataListener lstnr :refreshUserDataListeners) {
			if (lstnr != null) {
				lstnr.onRefreshUserDataOK();
			}
			else {
				this.refreshUserDataListeners.remove(lstnr);
			}
		}
	}
	
	/**
	 * The fallback message for a failed refresh is the login error string.
	 */
	public void onFailureExecuteRefreshUserData(String errorCode, Context ctx) {
		String errorMsg = ErrorHandler.getErrorMessage(errorCode, ctx);
		if (errorMsg == null) {
			errorMsg = ctx.getResources().getString(R.string.login_error);
		}
		for (UserDAORefreshUserDataListener lstnr :refreshUserDataListeners) {
			if (lstnr != null) {
				lstnr.onRefreshUserDataERR(errorMsg);
			}
			else {
				this.refreshUserDataListeners.remove(lstnr);
			}			
		}
	}
	
	/****************************** Add Purchased Package **********************************/

	public void requestAddUserPurchasedPackage(com.jalnenia.trivias.DAO.Model.Database.Package pack, Context ctx) {
		// A null package is reported at once with the package download error string and no task
		// starts.
		if (pack == null) {
			for (UserDAOAddUserPurchasedPackageListener lstnr : addUserPurchasedPackageListeners) {
				lstnr.onFailureAddUserPurchasedPackage(ctx.getResources().getString(R.string.package_did_download_err));
			}
			return;
		}
		
		
		AsyncAddUserPurchasedPackage asyncAddUserPurchasedPackage = new AsyncAddUserPurchasedPackage(this, ctx);
		asyncAddUserPurchasedPackage.execute(pack);
	}
	
	public void onSuccessfulAddUserPurchasedPackage() {
		for (UserDAOAddUserPurchasedPackageListener lstnr :addUserPurchasedPackageListeners) {
			if (lstnr != null) {
				lstnr.onSuccessfulAddUserPurchasedPackage();
			}
			else {
				this.addUserPurchasedPackageListeners.remove(lstnr);
			}			
		}
	}

	@Override
	public void onFailureAddUserPurchasedPackage(String errorCode, Context ctx) {
		String errorMsg = ErrorHandler.getErrorMessage(errorCode, ctx);
		// ctx may be null here; in that case the fallback is skipped, so when ErrorHandler gives
		// no message the listeners receive null.
		if (errorMsg == null && ctx != null) {
			errorMsg = ctx.getResources().getString(R.string.package_did_download_err);
		}
		for (UserDAOAddUserPurchasedPackageListener lstnr :addUserPurchasedPackageListeners) {
			if (lstnr != null) {
				lstnr.onFailureAddUserPurchasedPackage(errorMsg);
			}
			else {
				this.addUserPurchasedPackageListeners.remove(lstnr);
			}			
		}
	}
	
	/****************************** Recover Password **********************************/	
	
	public void requestRecoverPassword(String email, Context ctx) {
		// A null or empty email fails at once with the recover password error; any other string is
		// sent to the task unchanged, with no format check.
		if (email == null || email.length() == 0) {
			for (UserDAORecoverPasswordListener lstnr : recoverPasswordListeners) {
				lstnr.onFailureRecoverPassword(ctx.getResources().getString(R.string.recover_password_err));
			}
			
			return;
		}		
		
		AsyncRecoverPassword asyncRecoverPassword = new AsyncRecoverPassword(this, ctx);
		asyncRecoverPassword.execute(email);	
	}

	@Override
	public void onSuccessfulExecuteRecoverPassword() {
		for (UserDAORecoverPasswordListener lstnr :recoverPasswordListeners) {
			if (lstnr != null) {
				lstnr.onSuccessfulRecoverPassword();
			}
			else {
				this.recoverPasswordListeners.remove(lstnr);
			}			
		}		
	}
	@Override
	public void onFailureExecuteRecoverPassword(String errorCode, Context ctx) {
		String errorMsg = ErrorHandler.getErrorMessage(errorCode, ctx);
		if (errorMsg == null) {
			errorMsg = ctx.getResources().getString(R.string.recover_password_err);
		}
		for (UserDAORecoverPasswordListener lstnr :recoverPasswordListeners) {
			if (lstnr != null) {
				lstnr.onFailureRecoverPassword(errorMsg);
			}
			else {
				this.recoverPasswordListeners.remove(lstnr);
			}			
		}		
	}
	
	/****************************** Search Users ***********************************/
	
	public void requestSearchUsers(String searchId, String currentOpponentsIds, Context ctx) {
		
		// No input checks: both strings go to the task as given, in the order search id then
		// current opponent ids.
		AsyncSearchUsers asyncSearchUsers = new AsyncSearchUsers(this, ctx);
		asyncSearchUsers.execute(searchId, currentOpponentsIds);
	}
	
	public void onSuccessfulExecuteSearchUsers() {
		for (UserDAOSearchUsersListener lstnr :searchUsersListeners) {
			if (lstnr != null) {
				lstnr.onSuccessfulSearchUsers();
			}
			else {
				this.searchUsersListeners.remove(lstnr);
			}			
		}	
	}
	
	public void onFailureExecuteSearchUsers(String errorCode, Context ctx) {
		String errorMsg = ErrorHandler.getErrorMessage(errorCode, ctx);
		if (errorMsg == null) {
			errorMsg = ctx.getResources().getString(R.string.search_users_err);
		}
		for (UserDAOSearchUsersListener lstnr :searchUsersListeners) {
			if (lstnr != null) {
				lstnr.onFailureSearchUsers(errorMsg);
			}
			else {
				this.searchUsersListeners.remove(lstnr);
			}			
		}	
	}
	
	
	/************************************* Get Facebook Contacts *************************/
	
	public void requestGetFacebookContacts(String facebookIds, Context ctx) {
		// The id string is forwarded unchecked; failure falls back to the search users error
		// string in onFailureExecuteGetFacebookContacts.
		AsyncGetFacebookContacts asyncGetFacebookContacts = new AsyncGetFacebookContacts(this, ctx);
		asyncGetFacebookContacts.execute(facebookIds);
	}
	
	public void onSuccessfulExecuteGetFacebookContacts() {
		for (UserDAOGetFacebookContactsListener lstnr :getFacebookContactsListeners) {
			if (lstnr != null) {
				lstnr.onSuccessfulGetFacebookContacts();
			}
			else {
				this.getFacebookContactsListeners.remove(lstnr);
			}			
		}	
	}
	
	public void onFailureExecuteGetFacebookContacts(String errorCode, Context ctx) {
		String errorMsg = ErrorHandler.getErrorMessage(errorCode, ctx);
		if (errorMsg == null) {
			errorMsg = ctx.getResources().getString(R.string.search_users_err);
		}
		for (UserDAOGetFacebookContactsListener lstnr :getFacebookContactsListeners) {
			if (lstnr != null) {
				lstnr.onFailureGetFacebookContacts(errorMsg);
			}
			else {
				this.getFacebookContactsListeners.remove(lstnr);
			}			
		}	
	}
	
	/************************************* Add User InApp Expense *************************/
	
	public void requestAddUserInAppExpense(float expense, Context ctx) {
		// The amount travels as text made by String.valueOf, e.g. 1.99f becomes "1.99" and 2.0f
		// becomes "2.0".
		AsyncAddUserInAppExpense asyncAddUserInAppExpense = new AsyncAddUserInAppExpense(this, ctx);
		asyncAddUserInAppExpense.execute(String.valueOf(expense));
	}
	
	public void onSuccessfulExecuteAddUserInAppExpense() {
		for (UserDAOAddUserInAppExpenseListener lstnr : addUserInAppExpenseListeners) {
			if (lstnr != null) {
				lstnr.onSuccessfulAddUserInAppExpense();
			}
			else {
				this.addUserInAppExpenseListeners.remove(lstnr);
			}			
		}	
	}
	
	public void onFailureExecuteAddUserInAppExpense(String errorCode, Context ctx) {
		String errorMsg = ErrorHandler.getErrorMessage(errorCode, ctx);
		if (errorMsg == null) {
			errorMsg = ctx.getResources().getString(R.string.add_user_inapp_err);
		}
		for (UserDAOAddUserInAppExpenseListener lstnr :addUserInAppExpenseListeners) {
			if (lstnr != null) {
				lstnr.onFailureAddUserInAppExpense(errorMsg);
			}
			else {
				this.addUserInAppExpenseListeners.remove(lstnr);
			}			
		}	
	}

	public UserASTrivial getCurrentUser() {
		return currentUser;
	}

	public void setCurrentUser(UserASTrivial currentUser) {
		this.currentUser = currentUser;
	}	

	/**
	 * Returns without any change when fbUser is null; otherwise it creates currentUser if missing
	 * and overwrites its id, name and picture address from the Facebook profile.
	 */
	public void updateASTrivialUserWithFbUser(GraphUser fbUser, String token, Context ctx) {
		if (fbUser == null) {
			return;
		}
		
		if (currentUser == null) {
			currentUser = new UserASTrivial();
		}
		
		currentUser.setIdUser(fbUser.getId());
		currentUser.setNameUser(fbUser.getName());
		
		// The picture address is built from the Facebook username and asks for a 100 by 100 image.
		String pictureURL = "http://graph.facebook.com/"+fbUser.getUsername()+"/picture?type=normal&width=100&height=100";
		currentUser.setPictureURL(pictureURL);
		// A null token leaves the device id already on currentUser as it was.
		if (token != null) {
			currentUser.setDeviceId(token);
		}
		
		// First-run flag per user: for id "42" the key is "firstRun-42"; if the key is absent it
		// is written as true, and on any later call for the same id it is rewritten as false.
		SharedPreferences userPreferences = ctx.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = userPreferences.edit();
		/* Store flag for user's first run */
		if (!userPreferences.contains("firstRun-"+currentUser.getIdUser())) {
			editor.putBoolean("firstRun-"+currentUser.getIdUser(), true);			
		}
		else {
			editor.putBoolean("firstRun-"+currentUser.getIdUser(), false);
		}
		// Unlike storeUserId, this writes the id even when it is empty.
		editor.putString("userId", fbUser.getId());
		editor.putString("userName", fbUser.getName());
		// Passing a null token to putString removes the stored "APNS_TOKEN_KEY" entry, so
		// getStoredDeviceId then returns null.
		editor.putString("APNS_TOKEN_KEY", token);
		editor.commit();
	}
	
	/**
	 * Reuses an existing currentUser after resetModel rather than replacing it, so anyone holding
	 * that object sees it cleared and refilled; the email user's name is set to its id.
	 */
	public void updateASTrivialUserWithEmailUser(String userId, String deviceId, Context ctx) {
		if (currentUser == null) {
			currentUser = new UserASTrivial();			
		}
		else {
			currentUser.resetModel();
		}
		if (userId != null && userId.length() != 0) {
			currentUser.setIdUser(userId);
			currentUser.setNameUser(userId);
			this.storeUserId(userId, ctx);
			SharedPreferences userPreferences = ctx.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
			final SharedPreferences.Editor editor = userPreferences.edit();
			String firstRunKey = "firstRun-"+this.getCurrentUserId(ctx);
			/* Store flag for user's first run */
			if (!userPreferences.contains(firstRunKey)) {
				editor.putBoolean(firstRunKey, true);			
			}
			else {
				editor.putBoolean(firstRunKey, false);
			}
			
			editor.commit();
		}
		
		// A null or empty userId skips all storage, but a non-null deviceId is still set on the
		// user.
		if (deviceId != null) {
			currentUser.setDeviceId(deviceId);
		}
	}
	
	/**
	 * True only when the saved state says logged in and email mode is active.
	 */
	public boolean checkEmailSession() {
		return this.isUserEmailLogged();
	}
	
	/**
	 * Outcomes: not in Facebook mode gives false and leaves trainingMode alone; Facebook mode with
	 * a valid session gives true and clears trainingMode; Facebook mode with an invalid session
	 * gives false and sets trainingMode, so the app falls back to training.
	 */
	public boolean checkFacebookSession(Context ctx) {
		boolean isLoggedIn = true;
		if (this.isUserFacebookLogged()) {
			if (!FacebookDAO.getInstance(ctx).isSessionValid()) {
				trainingMode = true;
				isLoggedIn = false;
			}
			else {
				trainingMode = false;
			}
		}
		else {
			isLoggedIn = false;
		}		
		return isLoggedIn;
	}
	
	/**
	 * Reflects the flag loaded at startup or set by the mark methods and setUserLogged.
	 */
	public boolean isUserLogged() {
		return userLogged;
	}
	
	/**
	 * The mode getters here and below return false whenever userLogged is false, regardless of
	 * their own flag.
	 */
	public boolean isUserFacebookLogged() {
		
		if (!this.isUserLogged()) {
			return false;
		}
		
		return userFacebookLogged;
	}
	
	public boolean isUserEmailLogged() {
		if (!this.isUserLogged()) {
			return false;
		}
		return userEmailLogged;
	}
	
	public boolean isUserTrainingLogged() {
		if (!this.isUserLogged()) {
			return false;
		}
		return userTrainingLogged;
	}
	
	/**
	 * Reads the four login flags, each defaulting to false when missing; these keys must match
	 * those written by the mark methods.
	 */
	public void loadUserLoggedState(Context ctx) {
		SharedPreferences userPreferences = ctx.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
		this.userLogged = userPreferences.getBoolean("isUserLogged", false);
		this.userFacebookLogged = userPreferences.getBoolean("isUserFacebookLogged", false);
		this.userEmailLogged = userPreferences.getBoolean("isUserEmailLogged", false);
		this.userTrainingLogged = userPreferences.getBoolean("userTrainingLogged", false);
		// Only ever turns trainingMode on; a saved false leaves the current value as it is.
		if (this.userTrainingLogged) {
			this.trainingMode = true;
		}
	}
	
	/**
	 * Each mark method writes the flags so that userLogged is true and exactly one of the email,
	 * Facebook and training flags is true, updating preferences and fields together.
	 */
	public void markUserAsEmailLogged(Context ctx) {
		SharedPreferences userPreferences = ctx.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = userPreferences.edit();
		editor.putBoolean("isUserEmailLogged",true);
		editor.putBoolean("isUserLogged", true);
		editor.putBoolean("isUserFacebookLogged", false);
		editor.putBoolean("userTrainingLogged", false);
		this.userEmailLogged = true;
		this.userFacebookLogged = false;
		this.userTrainingLogged = false;
		this.userLogged = true;
		editor.commit();
	}
	
	public void markUserAsFacebookLogged(Context ctx) {
		SharedPreferences userPreferences = ctx.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = userPreferences.edit();
		editor.putBoolean("isUserFacebookLogged", true);
		editor.putBoolean("isUserLogged", true);
		editor.putBoolean("isUserEmailLogged", false);
		editor.putBoolean("userTrainingLogged", false);
		this.userEmailLogged = false;
		this.userFacebookLogged = true;
		this.userTrainingLogged = false;
		this.userLogged = true;
		editor.commit();
	}
	
	/**
	 * The only mark method that also turns trainingMode on; the email and Facebook variants leave
	 * it unchanged.
	 */
	public void markUserAsTrainingLogged(Context ctx) {
		SharedPreferences userPreferences = ctx.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = userPreferences.edit();
		editor.putBoolean("userTrainingLogged", true);
		editor.putBoolean("isUserLogged", true);
		editor.putBoolean("isUserFacebookLogged", false);
		editor.putBoolean("isUserEmailLogged", false);
		this.userEmailLogged = false;
		this.userFacebookLogged = false;
		this.userTrainingLogged = true;
		this.userLogged = true;
		this.trainingMode = true;
		editor.commit();
	}
	
	/**
	 * Clears all four saved flags and trainingMode, but keeps currentUser and the stored "userId";
	 * logoutUser clears those.
	 */
	public void markUserAsNotLogged(Context ctx) {
		SharedPreferences userPreferences = ctx.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = userPreferences.edit();
		editor.putBoolean("isUserEmailLogged", false);
		editor.putBoolean("isUserFacebookLogged", false);
		editor.putBoolean("userTrainingLogged", false);
		editor.putBoolean("isUserLogged", false);
		this.userEmailLogged = false;
		this.userFacebookLogged = false;
		this.userTrainingLogged = false;
		this.userLogged = false;
		this.trainingMode = false;
		editor.commit();
	}
	
	/**
	 * Returns null when no id has been stored or after logoutUser removed it.
	 */
	public String getCurrentUserId(Context ctx) {
		SharedPreferences userPreferences = ctx.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
		return userPreferences.getString("userId", null);
	}
	
	/**
	 * Null or empty ids are ignored, so an existing stored id is kept.
	 */
	public void storeUserId(String userId, Context ctx) {
		if (userId == null || userId.length() == 0) {
			return;
		}
		
		SharedPreferences userPreferences = ctx.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = userPreferences.edit();
		editor.putString("userId", userId);
		editor.commit();
	}

	/**
	 * Only updateASTrivialUserWithFbUser writes this key in this class.
	 */
	public String getStoredDeviceId(Context ctx) {
		SharedPreferences userPreferences = ctx.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
		return userPreferences.getString("APNS_TOKEN_KEY", null);
	}
	
	/**
	 * Defaults to showing: with no saved flag for the current user it returns true; with
	 * "hideAwardsView-42" saved as true it returns false.
	 */
	public boolean shouldShowAwardsView(Context ctx) {
		boolean shouldShow = true;
		SharedPreferences userPreferences = ctx.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
		// Builds the key from currentUser, so a user must be set before this and the show and hide
		// methods are called.
		if (userPreferences.contains(this.keyForCurrentUser("hideAwardsView"))) {
			shouldShow = !userPreferences.getBoolean(this.keyForCurrentUser("hideAwardsView"), true);
		}
		return shouldShow;
	}
	
	/**
	 * Writes an explicit false, which makes shouldShowAwardsView return true for this user from
	 * then on.
	 */
	public void showAwardsView(Context ctx) {
		SharedPreferences userPreferences = ctx.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = userPreferences.edit();
		editor.putBoolean(this.keyForCurrentUser("hideAwardsView"), false);
		editor.commit();
	}
	
	public void hideAwardsView(Context ctx) {
		SharedPreferences userPreferences = ctx.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = userPreferences.edit();
		editor.putBoolean(this.keyForCurrentUser("hideAwardsView"), true);
		editor.commit();
	}
	
	/**
	 * Appends the current user's id, e.g. "hideAwardsView" with id "42" gives "hideAwardsView-42";
	 * currentUser must not be null here.
	 */
	public String keyForCurrentUser(String key) {
		return key+"-"+currentUser.getIdUser();
	}

	public boolean isRefresh() {
		return isRefresh;
	}

	public void setRefresh(boolean isRefresh) {
		this.isRefresh = isRefresh;
	}

	/**
	 * Plain accessor; the value is set by the mark, load and session check methods as well as the
	 * setter below.
	 */
	public boolean isTrainingMode() {
		return trainingMode;
	}

	public void setTrainingMode(boolean trainingMode) {
		this.trainingMode = trainingMode;
	}

	public boolean isNeedToRefreshUserData() {
		return needToRefreshUserData;
	}

	public void setNeedToRefreshUserData(boolean needToRefreshUserData) {
		this.needToRefreshUserData = needToRefreshUserData;
	}

	/**
	 * Returns the stored list itself, so changes made by the caller affect what later callers
	 * read.
	 */
	public ArrayList<Opponent> getSearchedOpponents() {
		return searchedOpponents;
	}

	public void setSearchedOpponents(ArrayList<Opponent> searchedOpponents) {
		this.searchedOpponents = searchedOpponents;
	}

	/**
	 * These setters change only the in-memory flags; nothing is written to preferences, so the
	 * mark methods are needed for a change to survive a restart.
	 */
	public void setUserLogged(boolean userLogged) {
		this.userLogged = userLogged;
	}

	public void setUserEmailLogged(boolean userEmailLogged) {
		this.userEmailLogged = userEmailLogged;
	}

	public void setUserFacebookLogged(boolean userFacebookLogged) {
		this.userFacebookLogged = userFacebookLogged;
	}

	public void setUserTrainingLogged(boolean userTrainingLogged) {
		this.userTrainingLogged = userTrainingLogged;
	}
}
