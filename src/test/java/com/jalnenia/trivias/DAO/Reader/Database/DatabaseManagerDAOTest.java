/*
 * Two Robolectric tests of the database manager singleton, each resetting its static sInstance
 * first. The first test stores one question from a JSON dictionary and draws it back from the
 * table. It then sends that question inside a Game through an Intent written to a Parcel and read
 * back, and checks every field and the answer's points. The second test checks that a draw from a
 * package whose only question is already in the round returns null and returns at all.
 */
package com.jalnenia.trivias.DAO.Reader.Database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Parcel;

import com.jalnenia.trivias.DAO.Model.Backend.Answer;
import com.jalnenia.trivias.DAO.Model.Backend.Game;
import com.jalnenia.trivias.DAO.Model.Database.Question;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerDAOTest {

	@Test
	public void questionReadBackFromTheTableTravelsInsideAGameIntent() throws Exception {
		// The singleton may still hold the database of an earlier test's application.
		ReflectionHelpers.setStaticField(DatabaseManagerDAO.class, "sInstance", null);
		DatabaseManagerDAO dao = DatabaseManagerDAO.getInstance(RuntimeEnvironment.getApplication());
		dao.createQuestionsWithDict(new JSONObject("{\"difficulty\":\"\",\"questionId\":\"7\","
				+ "\"pictureURL\":\"https://localhost:8443/img/p1/q7.png\",\"title\":\"¿Quién ganó \\\"el Tour\\\"?\","
				+ "\"rightAnswer\":\"Indurain\",\"wrongAnswer1\":\"Merckx\",\"wrongAnswer2\":\"Hinault\",\"wrongAnswer3\":\"Anquetil\"}"), "p1");

		// The round list is empty and p1 holds one stored question, so that question is the one
		// drawn.
		Question question = dao.getRandomQuestion("p1", new ArrayList<Question>(), true);
		Game game = new Game();
		game.getQuestions().add(question);
		// Only the fourth argument is checked after the trip: getPoints must give back 165.
		game.getAnswers().add(new Answer(question, 0, 3.5f, 165));

		Parcel parcel = Parcel.obtain();
		new Intent().putExtra("game", game).writeToParcel(parcel, 0);
		// Writing leaves the parcel's position at its end, so it is rewound to 0 before
		// Intent.CREATOR reads it back.
		parcel.setDataPosition(0);
		// Game is put with the Serializable overload of putExtra, so it comes back through
		// getSerializableExtra as a new object.
		Game received = (Game) Intent.CREATOR.createFromParcel(parcel).getSerializableExtra("game");
		parcel.recycle();

		Question q = received.getQuestions().get(0);
		// The package id p1 is not in the JSON: it comes from the second argument of
		// createQuestionsWithDict.
		assertEquals("7 p1 https://localhost:8443/img/p1/q7.png", q.getQuestionId() + " " + q.getPackageId() + " " + q.getPictureURL());
		// The title was stored with double quotes around el Tour, and the test expects them to be
		// read back as single quotes.
		assertEquals("¿Quién ganó 'el Tour'? Indurain Merckx Hinault Anquetil", q.getTitle() + " " + q.getRightAnswer() + " "
				+ q.getWrongAnswer1() + " " + q.getWrongAnswer2() + " " + q.getWrongAnswer3());
		assertEquals(165, received.getAnswers().get(0).getPoints());
	}

	/** A package of one question, drawn already in this round. */
	@Test
	public void noQuestionIsLeftWhenAllUnusedOnesWereDrawnInTheRound() throws Exception {
		ReflectionHelpers.setStaticField(DatabaseManagerDAO.class, "sInstance", null);
		DatabaseManagerDAO dao = DatabaseManagerDAO.getInstance(RuntimeEnvironment.getApplication());
		dao.createQuestionsWithDict(new JSONObject("{\"difficulty\":\"1\",\"questionId\":\"8\",\"pictureURL\":\"q8.png\","
				+ "\"title\":\"t\",\"rightAnswer\":\"a\",\"wrongAnswer1\":\"b\",\"wrongAnswer2\":\"c\",\"wrongAnswer3\":\"d\"}"), "p2");
		ArrayList<Question> round = new ArrayList<Question>();
		// The first draw goes into the round, so the round now holds p2's only question.
		round.add(dao.getRandomQuestion("p2", round, true));
		// The slot starts non-null, so assertNull passes only if the second draw really returns
		// null.
		Question[] next = { round.get(0) };
		Thread draw = new Thread(() -> next[0] = dao.getRandomQuestion("p2", round, true));
		// The draw runs on a daemon thread joined for 10 s at most, so a draw that never returns
		// fails the assertion instead of hanging the run.
		draw.setDaemon(true);
		draw.start();
		draw.join(10000);
		assertFalse("still drawing", draw.isAlive());
		assertNull(next[0]);
	}
}
