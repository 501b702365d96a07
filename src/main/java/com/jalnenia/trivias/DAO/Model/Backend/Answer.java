/*
 * Records one player's answer to a question: the question, the choice made, the time taken and the
 * points won. Each constructor fills either the option index or the answer text, and the other
 * field keeps its default value, so answerId being -1 is what tells the two kinds apart.
 */
package com.jalnenia.trivias.DAO.Model.Backend;

import com.jalnenia.trivias.DAO.Model.Database.Question;

import java.io.Serializable;

// Answer
public class Answer implements Serializable
{
    // Properties
    Question question;
    /**
     * 0 is the right answer, 1 to 3 the wrong ones. -1 when the answer was built from its text
     * (previous round).
     */
    int answerId = -1;
    /**
     * Stays "" in answers built by option index, so getAnswerText never returns null for them.
     * setAnswerText can fill it in later.
     */
    String answerText = "";
    /**
     * A float, so fractions of a second are kept, e.g. 2.5.
     */
    float answerTime; // seconds
    int points;

    // Methods
    public Answer(Question question, int answerId, float answerTime, int points)
    {
        this.question = question;
        this.answerId = answerId;
        this.answerTime = answerTime;
        this.points = points;
    }

    public Answer(Question question, String answerText, float answerTime, int points)
    {
        this.question = question;
        this.answerText = answerText;
        this.answerTime = answerTime;
        this.points = points;
    }

    // Property get-sets
    public Question getQuestion() {
        return question;
    }

    public int getAnswerId() {
        return answerId;
    }

    public String getAnswerText() {
        return answerText;
    }

    public void setAnswerText(String answerText) {
        this.answerText = answerText;
    }

    public float getAnswerTime() {
        return answerTime;
    }

    public int getPoints() {
        return points;
    }
}
