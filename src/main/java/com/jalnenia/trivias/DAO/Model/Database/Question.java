package com.jalnenia.trivias.DAO.Model.Database;

import android.database.Cursor;

import java.io.Serializable;

/**
 * A question of a package. It travels inside Game through Intents, so it is Serializable. Text
 * fields default to "", so a question built from the server JSON (no id, no package) or from a
 * previous round (title only) has no null fields.
 */
public class Question implements Serializable{

	private String questionId = "";
	private String packageId = "";
	private String title = "";
	private String pictureURL = "";
	private String rightAnswer = "";
	private String wrongAnswer1 = "";
	private String wrongAnswer2 = "";
	private String wrongAnswer3 = "";

	/**
	 * Reads the cursor's current row of the Question table, so the caller must position the
	 * cursor first.
	 */
	public Question(Cursor questionCursor){
		this.questionId = questionCursor.getString(questionCursor.getColumnIndex("questionId"));
		this.packageId = questionCursor.getString(questionCursor.getColumnIndex("packageId"));
		this.title = questionCursor.getString(questionCursor.getColumnIndex("title"));
		this.pictureURL = questionCursor.getString(questionCursor.getColumnIndex("pictureURL"));
		this.rightAnswer = questionCursor.getString(questionCursor.getColumnIndex("rightAnswer"));
		this.wrongAnswer1 = questionCursor.getString(questionCursor.getColumnIndex("wrongAnswer1"));
		this.wrongAnswer2 = questionCursor.getString(questionCursor.getColumnIndex("wrongAnswer2"));
		this.wrongAnswer3 = questionCursor.getString(questionCursor.getColumnIndex("wrongAnswer3"));
	}

	public Question(String title, String pictureURL, String rightAnswer, String wrongAnswer1, String wrongAnswer2, String wrongAnswer3){
		this.title = title;
		this.pictureURL = pictureURL;
		this.rightAnswer = rightAnswer;
		this.wrongAnswer1 = wrongAnswer1;
		this.wrongAnswer2 = wrongAnswer2;
		this.wrongAnswer3 = wrongAnswer3;
	}

	public Question(String title){
		this.title = title;
	}

	public String getQuestionId() {
		return questionId;
	}
	public String getPackageId() {
		return packageId;
	}
	public String getTitle() {
		return title;
	}
	public String getPictureURL() {
		return pictureURL;
	}
	public String getRightAnswer() {
		return rightAnswer;
	}
	public String getWrongAnswer1() {
		return wrongAnswer1;
	}
	public String getWrongAnswer2() {
		return wrongAnswer2;
	}
	public String getWrongAnswer3() {
		return wrongAnswer3;
	}
}
