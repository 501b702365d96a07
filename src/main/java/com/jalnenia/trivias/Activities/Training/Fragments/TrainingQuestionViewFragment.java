/*
 * Shows one training question: the question image, its title and four answer buttons with the
 * right answer placed in a random slot, then runs the answer sequence through animation callbacks.
 * The argument bundle supplies the Question and its 1-based number, and onViewCreated fills the
 * view. A tap, or availableTimeDidFinished on timeout, disables the buttons; each path starts an
 * animation whose end, via onAnimationEnd, either grades the tap with checkAnswer or asks
 * TrainingActivity for the next question. Each button's tag holds its answer's source index, "0"
 * for the right answer and "1" to "3" for the wrong ones, and grading, storage and
 * removeTwoWrongAnswers read it back.
 */
package com.jalnenia.trivias.Activities.Training.Fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnenia.trivias.Activities.Training.TrainingActivity;
import com.jalnenia.trivias.DAO.Model.Database.Question;
import com.jalnenia.trivias.DAO.Reader.Audio.SoundDAO;
import com.jalnenia.trivias.DAO.Reader.Images.ImagesDAO;
import com.jalnenia.trivias.R;
import com.jalnenia.trivias.Utils.AutoResizeTextView;
import com.jalnenia.trivias.Utils.FontUtils;
import com.jalnenia.trivias.Utils.MemoryReleaseUtils;
import com.technotalkative.loadwebimage.imageutils.ImageLoader;

import java.util.ArrayList;
import java.util.Random;

/**
 * The fragment registers itself as listener of the tap blink and the result-image scale, so
 * onAnimationEnd is the one place where the answer flow moves on.
 */
public class TrainingQuestionViewFragment extends Fragment implements Animation.AnimationListener{
	/**
	 * Set once in onCreate from the "question" argument; every label text and getAnswerTextByTag
	 * read it.
	 */
	Question currentQuestion;
	/**
	 * currentRightButton is chosen by configureAnswers; currentPressButton is the tapped button
	 * and stays null after a timeout, a case in which checkAnswer is never reached.
	 */
	Button currentRightButton, currentPressButton;
	/**
	 * 1-based position in the session: configureImage reads image index questionNumber - 1, so
	 * question 3 uses index 2.
	 */
	int questionNumber;
	ArrayList<Bitmap> questionImages;
    /**
     * Stays false unless the tapped button is the right one; only checkAnswer reads it.
     */
    boolean correctAnswer = false;
    /**
     * True until the tap blink ends; it tells onAnimationEnd that the ending animation is that
     * blink rather than the result-image scale.
     */
    boolean isFirstBlink = true;
    /**
     * Set on timeout so the result-image animation end loads the next question instead of grading.
     */
    boolean isAnswerTimeOut = false;

    // Choices Button listener
    private View.OnClickListener answerButtonPressed = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			currentPressButton = (Button) v;
			
			// Buttons are told apart by reference, not by tag or text.
			if (currentPressButton == currentRightButton){
				correctAnswer = true;
			}
			SoundDAO.getInstance(getActivity().getApplicationContext()).playAnswerSound(getActivity().getApplicationContext());
			((TrainingActivity)getActivity()).stopTimer();

			Button answerButtonA = (Button) getView().findViewById(R.id.answerButtonA);
		    Button answerButtonB = (Button) getView().findViewById(R.id.answerButtonB);
		    Button answerButtonC = (Button) getView().findViewById(R.id.answerButtonC);
		    Button answerButtonD = (Button) getView().findViewById(R.id.answerButtonD);
			
			answerButtonA.setEnabled(false);
			answerButtonB.setEnabled(false);
		    answerButtonC.setEnabled(false);
		    answerButtonD.setEnabled(false);	
		    
		    // Starts as the tapped button's direct parent; the chain below replaces it with the
		    // row layout looked up by id for buttons A to D.
		    RelativeLayout answerView = (RelativeLayout) v.getParent();
		    
		    if (currentPressButton == answerButtonA) {
		        answerView = (RelativeLayout) getView().findViewById(R.id.answerViewA);
		    }else if (currentPressButton == answerButtonB) 
		    {
		    	answerView = (RelativeLayout) getView().findViewById(R.id.answerViewB);
		    }else if (currentPressButton == answerButtonC) 
		    {
		    	answerView = (RelativeLayout) getView().findViewById(R.id.answerViewC);
		    }else if (currentPressButton == answerButtonD) 
		    {
		    	answerView = (RelativeLayout) getView().findViewById(R.id.answerViewD);
		    }
		    
		    // The blink's end reaches onAnimationEnd with isFirstBlink still true, which runs
		    // checkAnswer.
		    blinkButton(answerView);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both "question" and "questionNumber" must be in the arguments; with no argument bundle
		// at all this line throws a NullPointerException.
		currentQuestion = (Question) getArguments().getSerializable("question");
		questionNumber = getArguments().getInt("questionNumber");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.question_view, container, false); 
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Runs here because each configure step looks widgets up through getView(), which is set
		// only once the view exists.
		configureView();
	}

	/**
	 * Recycles the question image bitmap and clears the four button backgrounds; it does nothing
	 * when there is no view. After it runs the recycled bitmap must not be drawn again.
	 */
	public void disableDrawables()
	{
		if (getView() != null)
		{
			// Get image
	        ImageView image = (ImageView) getView().findViewById(R.id.questionImage);
			
			// Configure image
			Drawable drawable = image.getDrawable();

		    // Only a BitmapDrawable exposes a bitmap to recycle; other drawable types are just
		    // unbound and cleared below.
		    if(drawable!=null && drawable instanceof BitmapDrawable){
		        Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();  
		        bitmap.recycle();
		        drawable.setCallback(null);
		    }
			MemoryReleaseUtils.unbindDrawablesNotRecursive(image);
			image.setBackgroundDrawable(null);
	        image.setImageDrawable(null);
	        
	        Button answerButtonA = (Button) getView().findViewById(R.id.answerButtonA);
	        MemoryReleaseUtils.unbindDrawablesNotRecursive(answerButtonA);
            answerButtonA.setBackgroundDrawable(null);
            
            Button answerButtonB = (Button) getView().findViewById(R.id.answerButtonB);
            MemoryReleaseUtils.unbindDrawablesNotRecursive(answerButtonB);
            answerButtonB.setBackgroundDrawable(null);
            
            Button answerButtonC = (Button) getView().findViewById(R.id.answerButtonC);
            MemoryReleaseUtils.unbindDrawablesNotRecursive(answerButtonC);
            answerButtonC.setBackgroundDrawable(null);
            
            Button answerButtonD = (Button) getView().findViewById(R.id.answerButtonD);
            MemoryReleaseUtils.unbindDrawablesNotRecursive(answerButtonD);
            answerButtonD.setBackgroundDrawable(null);
            
		}
	}
	
	/**
	 * configureAnswers must run before any tap, because it sets currentRightButton and the tags
	 * the click path reads.
	 */
	private void configureView(){
		configureImage();
		configureQuestion();
		configureAnswers();
	}
	
	private void configureImage(){
		ImageLoader imgLoader = new ImageLoader(getActivity().getApplicationContext());

		// Get question image
		if (ImagesDAO.getInstance(getActivity().getApplicationContext()).getImagesReceived().size() > 0)
		{
			// An empty received-images list leaves the layout's own image. Otherwise the list must
			// have an entry at questionNumber - 1 or get throws IndexOutOfBoundsException; a null
			// entry there is skipped.
			Bitmap imageReceived = ImagesDAO.getInstance(getActivity().getApplicationContext()).getImagesReceived().get(questionNumber - 1);
			
			if (imageReceived != null)
			{
				// Get image
		        ImageView image = (ImageView) getView().findViewById(R.id.questionImage);
				
				// Configure image
				imgLoader.maskImage(image,imageReceived,R.drawable.imagegenerica_mask,R.drawable.imagegenerica); 
			}
		}
	}
	
	private void configureQuestion(){
		if (getView() != null)
		{
			Question question = this.currentQuestion;
			
	        TextView questionTitleLabel = (TextView) getView().findViewById(R.id.questionTitle);
	        FontUtils.setCustomfont(getActivity().getApplicationContext(), questionTitleLabel, "hel_bdcn");
	        questionTitleLabel.setText(question.getTitle());
	        
		}
	}
	
	private void configureAnswers(){
		AutoResizeTextView answerLabelA = (AutoResizeTextView) getView().findViewById(R.id.answerLabelA);
	    AutoResizeTextView answerLabelB = (AutoResizeTextView) getView().findViewById(R.id.answerLabelB);
	    AutoResizeTextView answerLabelC = (AutoResizeTextView) getView().findViewById(R.id.answerLabelC);
	    AutoResizeTextView answerLabelD = (AutoResizeTextView) getView().findViewById(R.id.answerLabelD);

		FontUtils.setCustomfont(getActivity().getApplicationContext(), answerLabelA, "hel_bdcn");
		FontUtils.setCustomfont(getActivity().getApplicationContext(), answerLabelB, "hel_bdcn");
		FontUtils.setCustomfont(getActivity().getApplicationContext(), answerLabelC, "hel_bdcn");
		FontUtils.setCustomfont(getActivity().getApplicationContext(), answerLabelD, "hel_bdcn");
	    

	    Button answerButtonA = (Button) getView().findViewById(R.id.answerButtonA);
	    Button answerButtonB = (Button) getView().findViewById(R.id.answerButtonB);
	    Button answerButtonC = (Button) getView().findViewById(R.id.answerButtonC);
	    Button answerButtonD = (Button) getView().findViewById(R.id.answerButtonD);
		
	    answerButtonA.setOnClickListener(answerButtonPressed);
	    answerButtonB.setOnClickListener(answerButtonPressed);
	    answerButtonC.setOnClickListener(answerButtonPressed);
	    answerButtonD.setOnClickListener(answerButtonPressed);
	    
	    // Get random right answer position
	    Random randomGenerator = new Random();
	    // nextInt(4) yields 0 to 3, the slot A to D that gets the right answer. Each case rotates
	    // the order right, wrong1, wrong2, wrong3 so the right answer lands in that slot and the
	    // rest follow cyclically; for example 2 gives A=wrong2, B=wrong3, C=right, D=wrong1.
	    int rightAnswerPosition = randomGenerator.nextInt(4);
	    Question question = this.currentQuestion;
	    
	    switch (rightAnswerPosition) {
		case 0:
			answerLabelA.setText(question.getRightAnswer());
			answerLabelB.setText(question.getWrongAnswer1());
			answerLabelC.setText(question.getWrongAnswer2());
			answerLabelD.setText(question.getWrongAnswer3());
			
			// Tags hold the source index as a String; checkAnswer parses them with Integer.valueOf
			// and removeTwoWrongAnswers compares them with equals on strings, so both uses depend
			// on that type.
			answerButtonA.setTag(String.valueOf(0));
			answerButtonB.setTag(String.valueOf(1));
			answerButtonC.setTag(String.valueOf(2));
			answerButtonD.setTag(String.valueOf(3));
			
			currentRightButton = answerButtonA;
			break;
		case 1:
			answerLabelA.setText(question.getWrongAnswer3());
			answerLabelB.setText(question.getRightAnswer());
			answerLabelC.setText(question.getWrongAnswer1());
			answerLabelD.setText(question.getWrongAnswer2());
			
			answerButtonA.setTag(String.valueOf(3));
			answerButtonB.setTag(String.valueOf(0));
			answerButtonC.setTag(String.valueOf(1));
			answerButtonD.setTag(String.valueOf(2));
			
			currentRightButton = answerButtonB;
			break;
		case 2:
			answerLabelA.setText(question.getWrongAnswer2());
			answerLabelB.setText(question.getWrongAnswer3());
			answerLabelC.setText(question.getRightAnswer());
			answerLabelD.setText(question.getWrongAnswer1());
			
			answerButtonA.setTag(String.valueOf(2));
			answerButtonB.setTag(String.valueOf(3));
			answerButtonC.setTag(String.valueOf(0));
			answerButtonD.setTag(String.valueOf(1));
			
			currentRightButton = answerButtonC;
			break;
		case 3:
			answerLabelA.setText(question.getWrongAnswer1());
			answerLabelB.setText(question.getWrongAnswer2());
			answerLabelC.setText(question.getWrongAnswer3());
			answerLabelD.setText(question.getRightAnswer());
			
			answerButtonA.setTag(String.valueOf(1));
			answerButtonB.setTag(String.valueOf(2));
			answerButtonC.setTag(String.valueOf(3));
			answerButtonD.setTag(String.valueOf(0));
			
			currentRightButton = answerButtonD;
			break;
		// nextInt(4) never returns outside 0 to 3, so this branch is not taken.
		default:
			break;
		}
	    
	}
	
	private void blinkButton(RelativeLayout relativeButton)
	{
		// The long blink reports to this fragment, so its end drives onAnimationEnd.
		Animation blinkAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.blink_button_animation);
        blinkAnimation.setAnimationListener(this);
		relativeButton.startAnimation(blinkAnimation);
	}
	
	/**
	 * Runs once, at the end of the tap blink. The right button always turns green; a wrong pick
	 * also turns the pressed button red and gives the right row a short blink. The stored answer
	 * is the pressed tag as id plus its text, e.g. tag "2" stores id 2 with wrongAnswer2.
	 */
	private void checkAnswer(){
		this.setOkStateButton(currentRightButton);
        
	    ((TrainingActivity)getActivity()).storeAnswerWithId(Integer.valueOf((String)currentPressButton.getTag()), getAnswerTextByTag(Integer.valueOf((String)currentPressButton.getTag())));
		
		if (correctAnswer)
		{
			((TrainingActivity)getActivity()).setCircleTime(true);
			this.enableResultImgae(true);
		    SoundDAO.getInstance(getActivity().getApplicationContext()).playOKAnswerButtonSound(getActivity().getApplicationContext());
		}else
		{
			((TrainingActivity)getActivity()).setCircleTime(false);
			// This short blink has no listener, so its end does not advance the flow; only the
			// result image's scale animation does.
			Animation blinkAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.blink_button_animation_short);
			RelativeLayout answerView = (RelativeLayout) currentRightButton.getParent();
			answerView.startAnimation(blinkAnimation);
			this.setKoStateButton(currentPressButton);
			this.enableResultImgae(false);
		    SoundDAO.getInstance(getActivity().getApplicationContext()).playKOAnswerButtonSound(getActivity().getApplicationContext());
		}
	}
	
	/**
	 * Shows the ok or ko image and scales it, keeping the final frame with fill-after. Its end
	 * reaches onAnimationEnd with isFirstBlink already false or isAnswerTimeOut true, so it loads
	 * the next question.
	 */
	private void enableResultImgae(boolean resultOk){
		ImageView imageResult = (ImageView) getView().findViewById(R.id.imageResult);
        imageResult.setVisibility(View.VISIBLE);
        if (resultOk){
        	imageResult.setImageResource(R.drawable.preguntaok);
        }else{
        	imageResult.setImageResource(R.drawable.preguntako);
        }
        
        Animation scaleAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.scale_result_question);
        scaleAnimation.setAnimationListener(this);
        scaleAnimation.setFillAfter(true);
        imageResult.startAnimation(scaleAnimation);
	}
	
	/**
	 * Maps a tag index back to answer text: 0 right, 1 to 3 the wrong answers in order; any other
	 * value, such as -1, falls through to wrongAnswer3.
	 */
	private String getAnswerTextByTag(int tagAnswerButton)
	{
		String answer = "";
		
		if (tagAnswerButton == 0)
		{
			answer = currentQuestion.getRightAnswer();
		}else
		{
			if (tagAnswerButton == 1)
			{
				answer = currentQuestion.getWrongAnswer1();
			}else
			{
				if (tagAnswerButton == 2)
				{
					answer = currentQuestion.getWrongAnswer2();
				}else
				{
					answer = currentQuestion.getWrongAnswer3();
				}
			}
		}
		
		return answer;
	}
	
	/**
	 * Matches by reference against the four looked-up buttons and sets that letter's green
	 * background; a button that is none of them, such as null, is left unchanged.
	 */
	private void setOkStateButton(Button button)
	{
		Button answerButtonA = (Button) getView().findViewById(R.id.answerButtonA);
	    Button answerButtonB = (Button) getView().findViewById(R.id.answerButtonB);
	    Button answerButtonC = (Button) getView().findViewById(R.id.answerButtonC);
	    Button answerButtonD = (Button) getView().findViewById(R.id.answerButtonD);
	    
		if (button == answerButtonA)
		{
			button.setBackgroundResource(R.drawable.btn_a_green);
		}else
		{
			if (button == answerButtonB)
			{
				button.setBackgroundResource(R.drawable.btn_b_green);
			}else
			{
				if (button == answerButtonC)
				{
					button.setBackgroundResource(R.drawable.btn_c_green);
				}else
				{
					if (button == answerButtonD)
					{
						button.setBackgroundResource(R.drawable.btn_d_green);
					}
				}
			}
		}
	}
	
	/**
	 * Red counterpart of setOkStateButton with the same matching.
	 */
	private void setKoStateButton(Button button)
	{
		Button answerButtonA = (Button) getView().findViewById(R.id.answerButtonA);
	    Button answerButtonB = (Button) getView().findViewById(R.id.answerButtonB);
	    Button answerButtonC = (Button) getView().findViewById(R.id.answerButtonC);
	    Button answerButtonD = (Button) getView().findViewById(R.id.answerButtonD);
	    
		if (button == answerButtonA)
		{
			button.setBackgroundResource(R.drawable.btn_a_red);
		}else
		{
			if (button == answerButtonB)
			{
				button.setBackgroundResource(R.drawable.btn_b_red);
			}else
			{
				if (button == answerButtonC)
				{
					button.setBackgroundResource(R.drawable.btn_c_red);
				}else
				{
					if (button == answerButtonD)
					{
						button.setBackgroundResource(R.drawable.btn_d_red);
					}
				}
			}
		}
	}
	
	/**
	 * Timeout path, skipped when the fragment has no activity. It shows the right answer in green,
	 * stores id -1 with a fixed text, and shows the ko result image.
	 */
	public void availableTimeDidFinished() {
		Activity activity = getActivity();
		
		if (activity != null)
		{
			SoundDAO.getInstance(activity.getApplicationContext()).playKOAnswerButtonSound(getActivity().getApplicationContext());
			((TrainingActivity)getActivity()).setCircleTime(false);
			setOkStateButton(currentRightButton);
			// As after a tap, the buttons take no more answers for this question.
			getView().findViewById(R.id.answerButtonA).setEnabled(false);
			getView().findViewById(R.id.answerButtonB).setEnabled(false);
			getView().findViewById(R.id.answerButtonC).setEnabled(false);
			getView().findViewById(R.id.answerButtonD).setEnabled(false);
			
			// A timeout before any tap still has isFirstBlink true, so without this flag the
			// result-image end would run checkAnswer with no pressed button.
			isAnswerTimeOut = true;
			((TrainingActivity)getActivity()).storeAnswerWithId(-1, "Sin responder");
			
			
			this.enableResultImgae(false);
		}
	}
	
	/**
	 * Hides exactly two of the three wrong answers and never the right one, whose tag is "0".
	 */
	public void removeTwoWrongAnswers() {
		Random randomGenerator = new Random();
		int randomNumber = randomGenerator.nextInt(4);
		
		// nextInt(4) gives 0 to 3 and r % 3 + 1 maps that to 1, 2, 3, 1; applying the step again
		// gives the next tag in the cycle 1, 2, 3. The two values always differ and are both
		// wrong-answer tags; for example 2 yields "3" and "1".
		randomNumber = randomNumber % 3 + 1;
		int secondRandom = randomNumber;
		secondRandom = secondRandom % 3 + 1;
		
		String stringRandom = String.valueOf(randomNumber);
		String stringRandom2 = String.valueOf(secondRandom);
		
	    Button answerButtonA = (Button) getView().findViewById(R.id.answerButtonA);
	    Button answerButtonB = (Button) getView().findViewById(R.id.answerButtonB);
	    Button answerButtonC = (Button) getView().findViewById(R.id.answerButtonC);
	    Button answerButtonD = (Button) getView().findViewById(R.id.answerButtonD);
	    
	    // Matching by tag makes the hidden slots follow wherever configureAnswers placed those
	    // wrong answers; the label and button are hidden while the row layout stays.
	    if (answerButtonA.getTag().equals(stringRandom) || answerButtonA.getTag().equals(stringRandom2)){
	    	AutoResizeTextView answerLabelA = (AutoResizeTextView) getView().findViewById(R.id.answerLabelA);
	    	answerLabelA.setVisibility(View.INVISIBLE);
	    	answerButtonA.setVisibility(View.INVISIBLE);
	    }
	    
	    if (answerButtonB.getTag().equals(stringRandom) || answerButtonB.getTag().equals(stringRandom2)){
	    	AutoResizeTextView answerLabelB = (AutoResizeTextView) getView().findViewById(R.id.answerLabelB);
	    	answerLabelB.setVisibility(View.INVISIBLE);
	    	answerButtonB.setVisibility(View.INVISIBLE);
	    }
	    
	    if (answerButtonC.getTag().equals(stringRandom) || answerButtonC.getTag().equals(stringRandom2)){
	    	AutoResizeTextView answerLabelC = (AutoResizeTextView) getView().findViewById(R.id.answerLabelC);
	    	answerLabelC.setVisibility(View.INVISIBLE);
	    	answerButtonC.setVisibility(View.INVISIBLE);
	    }
	    
	    if (answerButtonD.getTag().equals(stringRandom) || answerButtonD.getTag().equals(stringRandom2)){
	    	AutoResizeTextView answerLabelD = (AutoResizeTextView) getView().findViewById(R.id.answerLabelD);
	    	answerLabelD.setVisibility(View.INVISIBLE);
	    	answerButtonD.setVisibility(View.INVISIBLE);
	    }
	    
	}
	
	/**
	 * Receives both the tap blink and the result-image scale. The first end after a tap grades it;
	 * every later end, and the end after a timeout, asks the activity for the next question.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		if (isFirstBlink && !isAnswerTimeOut){
			isFirstBlink = false;
			this.checkAnswer();
		}else{
			((TrainingActivity)getActivity()).loadNextQuestion();
		}
	}

	/**
	 * Repeat and start need no handling; the flow moves on only at an animation's end.
	 */
	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}
