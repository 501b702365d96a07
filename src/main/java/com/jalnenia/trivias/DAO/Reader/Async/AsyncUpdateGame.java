package com.jalnenia.trivias.DAO.Reader.Async;

import android.content.Context;
import android.os.AsyncTask;

import com.jalnenia.trivias.DAO.Model.Backend.Answer;
import com.jalnenia.trivias.DAO.Model.Backend.Game;
import com.jalnenia.trivias.DAO.Model.Database.Question;
import com.jalnenia.trivias.DAO.Reader.Backend.UserDAO;
import com.jalnenia.trivias.Utils.ErrorHandler;
import com.jalnenia.trivias.Utils.Reachability;
import com.jalnenia.trivias.Utils.RequestHandler;
import com.jalnenia.trivias.Utils.SecurityUtils;
import com.jalnenia.trivias.Utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 
 *	Asynchronous task whose aim is to transfer a specific game object to the backend.
 *	For a new game the players, the package and the questions are sent as well.
 *	In order to create an instance of this task it is necessary to provide two parameters:
 *	an instance of a AsyncUpdateGameListener and a Context.
 */
public class AsyncUpdateGame  extends AsyncTask<Game, Void, Void> {
	
	public interface AsyncUpdateGameListener{
		public void onSuccessfulExecuteUpdateGame();
		public void onFailureExecuteUpdateGame(String errorMessage, Context context);
	}
	boolean error;
	String errorCode = "";
	String errorMessage;
	AsyncUpdateGameListener listener;
	Context appContext;
	
	public AsyncUpdateGame(AsyncUpdateGameListener listener, Context ctx) {
		this.listener = listener;
		this.error = false;
		this.appContext = ctx;
	}
	
	@Override
	protected Void doInBackground(Game... game) {
		error = false;
		try {
			Game g = game[0];
			if(!Reachability.isOnline(appContext) || g==null){
				error = true;
			}else{
				
				updateGame(g);
			}
		} catch (IOException e) {
			e.printStackTrace();
			error = true;
		} catch (Exception e) {
			e.printStackTrace();
			error = true;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void params) {
		if(listener != null){
			if(!error)
				listener.onSuccessfulExecuteUpdateGame();
			else
				listener.onFailureExecuteUpdateGame(errorCode, appContext);
			
			appContext = null;
			}
	}
	
	private void updateGame(Game g) throws IOException, Exception{
		
		/*
		 * 	Transfers the game to the backend.
		 */
		InputStream in = null;
		String METHOD_URL= "https://backend.example:8443/TriviAS_Server/UpdateGame";

		try{
			/*
			 * 	First, the current user ID is obtained.
			 */
			String userId = UserDAO.getInstance(appContext).getCurrentUserId(appContext);
			/*
			 * 	Initializes the list used for the attributes and performs the request.
			 * 	The game id is only sent when it is not empty, and the game details
			 * 	only when the game is new.
			 */
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("userId", userId));
			parameters.add(new BasicNameValuePair("securityTokenId", SecurityUtils.getMD5(userId+"TOKEN_SALT_PLACEHOLDER")));
			if(g.getGameId().length()!=0){
				parameters.add(new BasicNameValuePair("gameId", g.getGameId()));
			}
			for(int i=1; i<=5; i++){
				Answer a = g.getAnswers().get(i-1);
				parameters.add(new BasicNameValuePair("answer"+i, String.valueOf(a.getAnswerId())));
				parameters.add(new BasicNameValuePair("answer"+i+"Points", String.valueOf(a.getPoints())));
				parameters.add(new BasicNameValuePair("answer"+i+"seconds", String.valueOf(a.getAnswerTime())));
			}
			if(g.isNewGame()){
				parameters.add(new BasicNameValuePair("homeUserId", g.getHomeUserId()));
				parameters.add(new BasicNameValuePair("awayUserId", g.getAwayUserId()));
				parameters.add(new BasicNameValuePair("homeUserName", g.getHomeUserName()));
				parameters.add(new BasicNameValuePair("awayUserName", g.getAwayUserName()));
				parameters.add(new BasicNameValuePair("packageId", g.getPackageId()));
				parameters.add(new BasicNameValuePair("packageName", g.getPackageName()));

				for(int i=1; i<=5; i++){
					Question q = g.getQuestions().get(i-1);
					parameters.add(new BasicNameValuePair("q"+i, q.getTitle()));
					parameters.add(new BasicNameValuePair("q"+i+"ImgName", q.getPictureURL()));
					parameters.add(new BasicNameValuePair("q"+i+"ansCorrect", q.getRightAnswer()));
					parameters.add(new BasicNameValuePair("q"+i+"ans1", q.getWrongAnswer1()));
					parameters.add(new BasicNameValuePair("q"+i+"ans2", q.getWrongAnswer2()));
					parameters.add(new BasicNameValuePair("q"+i+"ans3", q.getWrongAnswer3()));
				}
			}
			HttpsURLConnection conn = RequestHandler.getConnection(METHOD_URL, parameters);
			if(conn == null){
				error = true;
				return;
			}
			if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK){
				error = false;
				in = new BufferedInputStream(conn.getInputStream());
				
				String response = StringUtils.convertStreamToString(in);
				String errorCode = ErrorHandler.getErrorCode(response);
				if(!errorCode.contains("00_0000")){
					this.error = true;
					this.errorCode = errorCode;
				}else{
					error = false;
				}
			}else{
				this.error = true;
			}
		} catch (Exception e) {
			this.error = true;
			e.printStackTrace();
		}finally{
			if(in != null)
				in.close();
		}
	}
}
