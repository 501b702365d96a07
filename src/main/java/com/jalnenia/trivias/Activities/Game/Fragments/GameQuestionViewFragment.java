/*
 * Shows one trivia question with its image, title and four answer buttons, grades the player's tap
 * and reports the result to GameActivity. The arguments supply the question and its 1-based
 * number, and onViewCreated fills the view, putting the right answer in a random slot and tagging
 * the buttons so that tag "0" marks it. A tap, or the public availableTimeDidFinished, disables
 * the buttons and starts animations that report back to this fragment. onAnimationEnd then uses
 * isFirstBlink and isAnswerTimeOut to choose between grading with checkAnswer and asking the
 * activity for the next question.
 */
package com.jalnenia.trivias.Activities.Game.Fragments;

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

import com.jalnenia.trivias.Activities.Game.GameActivity;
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
 * The fragment is the listener for the tap blink and for the result image's scale animation, and
 * both end in onAnimationEnd.
 */
public class GameQuestionViewFragment extends Fragment implements Animation.AnimationListener{

	/**
	 * Read from the "question" argument in onCreate and used by configureQuestion,
	 * configureAnswers and getAnswerTextByTag.
	 */
	Question currentQuestion;
	/**
	 * The button the player tapped, set in onClick; its tag becomes the stored answer id in
	 * checkAnswer.
	 */
	Button currentPressButton;
	/**
	 * The button showing the right answer, chosen in configureAnswers and compared by reference
	 * with the tapped button.
	 */
	Button currentRightButton;
	/**
	 * A 1-based position, so configureImage reads image index questionNumber-1; question 1 uses
	 * index 0.
	 */
	int questionNumber;
	ArrayList<Bitmap> questionImages = new ArrayList<Bitmap>();
	/**
	 * Set only in onClick, when the tapped button is currentRightButton; checkAnswer reads it.
	 */
	boolean correctAnswer = false;
	/**
	 * Stays true until the first animation end after a tap, which separates the end of the tap
	 * blink from the end of the result scale.
	 */
	boolean isFirstBlink = true;
	/**
	 * Set on timeout so that the next animation end goes straight to loadNextQuestion and skips
	 * checkAnswer.
	 */
	boolean isAnswerTimeOut = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment must be created with an arguments Bundle that holds both keys, because
		// getArguments() is dereferenced directly.
		this.currentQuestion = (Question) getArguments().getSerializable("question");
		this.questionNumber = getArguments().getInt("questionNumber");
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.question_view, container, false);
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		// Configuration runs here, not in onCreate, because every configure step finds its
		// children through getView(), which exists only after onCreateView returns.
		super.onViewCreated(view, savedInstanceState);


		//configuramos la vista
		configureView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// By onDestroy the view may already be gone, so drawables are unbound only when it still
		// exists.
		if (getView() != null)
		{


			MemoryReleaseUtils.unbindDrawables(getView());

		}
	}

	/**
	 * Funcion en la cual borramos todas las referencias a drawables existentes en el sistema
	 */
	public void disableDrawables()
	{
		// getView() is null outside the view's lifetime, so the method does nothing then;
		// otherwise it drops the button references and frees the question image.
		if (getView() != null)
		{
			this.currentPressButton = null;
			this.currentRightButton = null;
			questionImages.clear();

			//buscamos la imagen de la pregunta
			ImageView questionImage = (ImageView)getView().findViewById(R.id.questionImage);
			Drawable drawableQuestion = questionImage.getDrawable();
			if(drawableQuestion != null && drawableQuestion instanceof BitmapDrawable)
			{
				BitmapDrawable bitmapDrawable = (BitmapDrawable)drawableQuestion; 
				Bitmap currentBitmap = bitmapDrawable.getBitmap();

				// recycle frees the pixel memory at once; the next lines detach the drawable from
				// the ImageView so that nothing tries to draw the recycled bitmap.
				currentBitmap.recycle(); 
				drawableQuestion.setCallback(null); 
			}

			MemoryReleaseUtils.unbindDrawablesNotRecursive(questionImage);
			questionImage.setBackgroundDrawable(null);
			questionImage.setImageDrawable(null);

			//buscamos el boton A
			Button answerButtonA = (Button)getView().findViewById(R.id.answerButtonA);
			MemoryReleaseUtils.unbindDrawablesNotRecursive(answerButtonA);

			//buscamos el boton B
			Button answerButtonB = (Button)getView().findViewById(R.id.answerButtonB);
			MemoryReleaseUtils.unbindDrawablesNotRecursive(answerButtonB);

			//buscamos el boton C
			Button answerButtonC = (Button)getView().findViewById(R.id.answerButtonC);
			MemoryReleaseUtils.unbindDrawablesNotRecursive(answerButtonC);

			//buscamos el boton D
			Button answerButtonD = (Button)getView().findViewById(R.id.answerButtonD);
			MemoryReleaseUtils.unbindDrawablesNotRecursive(answerButtonD);

			//llamamos al unbindDrawables para actualizar todos los elementos restantes
			MemoryReleaseUtils.unbindDrawables(getView());
		}

	}


	private void configureView()
	{
		//configuramos la imagen
		configureImage();

		//configuramos la pregunta
		configureQuestion();

		//configuramos las respuestas
		configureAnswers();
	}

	/**
	 * Each call builds a new ImageLoader and clears its cache before masking the image that
	 * belongs to this question.
	 */
	void configureImage()
	{

		//creamos un image loader
		ImageLoader imageLoader = new ImageLoader(
				getActivity().getApplicationContext());

		//limpiamos la cache
		imageLoader.clearCache();

		//seleccionamos la imagen en el arraylist en la misma posicion de la pregunta
		if (ImagesDAO.getInstance(getActivity().getApplicationContext()).getImagesReceived().size() > 0)
		{
			Bitmap bitmap = ImagesDAO.getInstance(getActivity().getApplicationContext()).getImagesReceived().get(questionNumber-1);

			// A null entry also leaves the layout's image unchanged.
			if (bitmap != null)
			{


				//asignamos la imagen con el tamaño requerido
				final ImageView imgView = (ImageView)getView().findViewById(R.id.questionImage);



				imageLoader.maskImage(imgView, bitmap, R.drawable.imagegenerica_mask, R.drawable.imagegenerica);
			}
		}

	}

	void configureQuestion()
	{
		// Guarded because it looks up the title through getView().
		if (getView() != null)
		{
			Question question = this.currentQuestion;
			TextView questionTitle = (TextView)getView().findViewById(R.id.questionTitle);
			FontUtils.setCustomfont(getActivity().getApplicationContext(),questionTitle, "hel_bdcn");
			questionTitle.setText(question.getTitle());
		}
	}


	void configureAnswers()
	{

		//buscamos los labels de respuestas
		AutoResizeTextView answerLabelA = (AutoResizeTextView) getView().findViewById(R.id.answerLabelA);
		answerLabelA.setMinTextSize(getResources().getDimension(R.dimen.min_font_autoresize));
		answerLabelA.setMaxTextSize(getResources().getDimension(R.dimen.max_font_autoresize));

		AutoResizeTextView answerLabelB = (AutoResizeTextView) getView().findViewById(R.id.answerLabelB);
		answerLabelB.setMinTextSize(getResources().getDimension(R.dimen.min_font_autoresize));
		answerLabelB.setMaxTextSize(getResources().getDimension(R.dimen.max_font_autoresize));

		AutoResizeTextView answerLabelC = (AutoResizeTextView) getView().findViewById(R.id.answerLabelC);
		answerLabelC.setMinTextSize(getResources().getDimension(R.dimen.min_font_autoresize));
		answerLabelC.setMaxTextSize(getResources().getDimension(R.dimen.max_font_autoresize));

		AutoResizeTextView answerLabelD = (AutoResizeTextView) getView().findViewById(R.id.answerLabelD);
		answerLabelD.setMinTextSize(getResources().getDimension(R.dimen.min_font_autoresize));
		answerLabelD.setMaxTextSize(getResources().getDimension(R.dimen.max_font_autoresize));

		FontUtils.setCustomfont(getActivity().getApplicationContext(),answerLabelA, "hel_bdcn");
		FontUtils.setCustomfont(getActivity().getApplicationContext(),answerLabelB, "hel_bdcn");
		FontUtils.setCustomfont(getActivity().getApplicationContext(),answerLabelC, "hel_bdcn");
		FontUtils.setCustomfont(getActivity().getApplicationContext(),answerLabelD, "hel_bdcn");

		//buscamos los botones de respuesta
		final Button answerButtonA = (Button)getView().findViewById(R.id.answerButtonA);
		final Button answerButtonB = (Button)getView().findViewById(R.id.answerButtonB);
		final Button answerButtonC = (Button)getView().findViewById(R.id.answerButtonC);
		final Button answerButtonD = (Button)getView().findViewById(R.id.answerButtonD);
		answerButtonA.setOnClickListener(answerButtonPressed);
		answerButtonB.setOnClickListener(answerButtonPressed);
		answerButtonC.setOnClickListener(answerButtonPressed);
		answerButtonD.setOnClickListener(answerButtonPressed);

		//seleccionamos de forma random en que posicion aparecera la respuesta correcta
		Random radom = new Random();
		int rightAnswerPosition = radom.nextInt(4);
		Question question = this.currentQuestion;

		// Each button's tag is the index of its text in the order right, wrong1, wrong2, wrong3,
		// and the wrong answers follow the right one in cyclic order. For example, case 1 gives
		// A=wrong3/"3", B=right/"0", C=wrong1/"1", D=wrong2/"2". So tag "0" always sits on
		// currentRightButton, and getAnswerTextByTag turns any tag back into its text.
		switch (rightAnswerPosition)
		{
		case 0: //la respuesta correcta va en posicion A
			answerLabelA.setText(question.getRightAnswer());
			answerLabelB.setText(question.getWrongAnswer1());
			answerLabelC.setText(question.getWrongAnswer2());
			answerLabelD.setText(question.getWrongAnswer3());
			//agregamos los tags a cada boton
			answerButtonA.setTag(String.valueOf(0));
			answerButtonB.setTag(String.valueOf(1));
			answerButtonC.setTag(String.valueOf(2));
			answerButtonD.setTag(String.valueOf(3));
			this.currentRightButton = answerButtonA;

			break;
		case 1://la respuesta correcta va en posicion B
			answerLabelA.setText(question.getWrongAnswer3());
			answerLabelB.setText(question.getRightAnswer());
			answerLabelC.setText(question.getWrongAnswer1());
			answerLabelD.setText(question.getWrongAnswer2());
			//agregamos los tags a cada boton
			answerButtonA.setTag(String.valueOf(3));
			answerButtonB.setTag(String.valueOf(0));
			answerButtonC.setTag(String.valueOf(1));
			answerButtonD.setTag(String.valueOf(2));

			this.currentRightButton = answerButtonB;

			break;
		case 2: //la respuesta correcta va en posicion C
			answerLabelA.setText(question.getWrongAnswer2());
			answerLabelB.setText(question.getWrongAnswer3());
			answerLabelC.setText(question.getRightAnswer());
			answerLabelD.setText(question.getWrongAnswer1());
			answerButtonA.setTag(String.valueOf(2));
			answerButtonB.setTag(String.valueOf(3));
			answerButtonC.setTag(String.valueOf(0));
			answerButtonD.setTag(String.valueOf(1));
			this.currentRightButton = answerButtonC;
			break;
		case 3: //la respuesta correcta va en posicion D
			answerLabelA.setText(question.getWrongAnswer1());
			answerLabelB.setText(question.getWrongAnswer2());
			answerLabelC.setText(question.getWrongAnswer3());
			answerLabelD.setText(question.getRightAnswer());
			answerButtonA.setTag(String.valueOf(1));
			answerButtonB.setTag(String.valueOf(2));
			answerButtonC.setTag(String.valueOf(3));
			answerButtonD.setTag(String.valueOf(0));
			this.currentRightButton = answerButtonD;
			break;
		}
	}

	/**
	 * Evento que me determina que boton se ha presionado para saber que
	 * respuesta se ha escogido
	 */
	private View.OnClickListener answerButtonPressed = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			currentPressButton = (Button)v;
			// The comparison is by reference, which works because both fields hold the same Button
			// objects from the view.
			if (currentPressButton == currentRightButton)
			{
				correctAnswer = true;
			}
			SoundDAO.getInstance(getActivity().getApplicationContext()).playAnswerSound(getActivity().getApplicationContext());
			((GameActivity)getActivity()).stopTimer();
			Button answerButtonA = (Button)getView().findViewById(R.id.answerButtonA);
			Button answerButtonB = (Button)getView().findViewById(R.id.answerButtonB);
			Button answerButtonC = (Button)getView().findViewById(R.id.answerButtonC);
			Button answerButtonD = (Button)getView().findViewById(R.id.answerButtonD);
			answerButtonA.setEnabled(false);
			answerButtonB.setEnabled(false);
			answerButtonC.setEnabled(false);
			answerButtonD.setEnabled(false);

			// The parent of the tapped button is the default; the chain below replaces it with the
			// answer container found by id for the matching letter, and a button that matches none
			// keeps its parent.
			RelativeLayout answerView = (RelativeLayout)v.getParent();

			if (currentPressButton == answerButtonA)
			{
				answerView = (RelativeLayout)getView().findViewById(R.id.answerViewA);
			}
			else if (currentPressButton == answerButtonB)
			{
				answerView = (RelativeLayout)getView().findViewById(R.id.answerViewB);
			}
			else if (currentPressButton == answerButtonC)
			{
				answerView = (RelativeLayout)getView().findViewById(R.id.answerViewC);
			}
			else if (currentPressButton == answerButtonD)
			{
				answerView = (RelativeLayout)getView().findViewById(R.id.answerViewD);
			}
			// When this blink ends, onAnimationEnd sees isFirstBlink still true and calls
			// checkAnswer.
			blinkButton(answerView);



		}
	};

	private void blinkButton(RelativeLayout relativeButton)
	{

		Animation blinkAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.blink_button_animation);
		// Without this listener the blink would end silently and the answer would never be graded.
		blinkAnimation.setAnimationListener(this);
		relativeButton.startAnimation(blinkAnimation);
	}

	/**
	 * Runs once, from the end of the first blink. The right button always turns green. On a wrong
	 * answer the tapped button turns red and the right button's container blinks briefly; that
	 * short animation has no listener, so its end does not reach onAnimationEnd.
	 */
	private void checkAnswer()
	{
		// The tapped tag is parsed to an int and stored with its text; for example, tag "2" stores
		// id 2 with getWrongAnswer2(), and id 0 means the right answer.
		setOkStateButton(currentRightButton);
		((GameActivity)getActivity()).storeAnswerWithId(Integer.valueOf((String)currentPressButton.getTag()),getAnswerTextByTag(Integer.valueOf((String)currentPressButton.getTag())));

		if (correctAnswer)
		{
			((GameActivity)getActivity()).setCircleTime(true);
			enableResultImgae(true);
			SoundDAO.getInstance(getActivity().getApplicationContext()).playOKAnswerButtonSound(getActivity().getApplicationContext());


		}
		else
		{
			((GameActivity)getActivity()).setCircleTime(false);
			Animation blinkAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.blink_button_animation_short);
			RelativeLayout relativeView = (RelativeLayout)currentRightButton.getParent();
			relativeView.startAnimation(blinkAnimation);
			setKoStateButton(currentPressButton);
			enableResultImgae(false);
			SoundDAO.getInstance(getActivity().getApplicationContext()).playKOAnswerButtonSound(getActivity().getApplicationContext());

		}
	}

	/**
	 * The scale animation reports to this fragment, and by the time it ends isFirstBlink is false
	 * (after a tap) or isAnswerTimeOut is true, so onAnimationEnd loads the next question.
	 * setFillAfter keeps the image at its final scale until then.
	 */
	public void enableResultImgae(boolean resultOk)
	{
		ImageView imageResult = (ImageView)getView().findViewById(R.id.imageResult);
		imageResult.setVisibility(View.VISIBLE);

		if (resultOk)
		{
			imageResult.setImageResource(R.drawable.preguntaok);
		}
		else
		{
			imageResult.setImageResource(R.drawable.preguntako);
		}

		Animation scaleAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.scale_result_question);
		scaleAnimation.setAnimationListener(this);
		scaleAnimation.setFillAfter(true);
		imageResult.startAnimation(scaleAnimation);
	}

	/**
	 * Tags 0 to 2 map to the right answer, wrong1 and wrong2; any other value, including 3 or -1,
	 * returns wrongAnswer3.
	 */
	private String getAnswerTextByTag(int tagPress)
	{
		return (tagPress==0) ? currentQuestion.getRightAnswer() : 
			(tagPress==1) ? currentQuestion.getWrongAnswer1() : (tagPress==2) ? currentQuestion.getWrongAnswer2() : currentQuestion.getWrongAnswer3(); 
	}
	/**
	 * Picks the green background whose letter matches the button's slot; a button that is none of
	 * the four, such as null, is left unchanged.
	 */
	private void setOkStateButton(Button button)
	{
		Button answerButtonA = (Button)getView().findViewById(R.id.answerButtonA);
		Button answerButtonB = (Button)getView().findViewById(R.id.answerButtonB);
		Button answerButtonC = (Button)getView().findViewById(R.id.answerButtonC);
		Button answerButtonD = (Button)getView().findViewById(R.id.answerButtonD);

		if (button == answerButtonA)
		{
			button.setBackgroundResource(R.drawable.btn_a_green);
		}
		else if (button == answerButtonB)
		{
			button.setBackgroundResource(R.drawable.btn_b_green);
		}
		else if (button == answerButtonC)
		{
			button.setBackgroundResource(R.drawable.btn_c_green);
		}
		else if (button == answerButtonD)
		{
			button.setBackgroundResource(R.drawable.btn_d_green);
		}
	}

	/**
	 * Like setOkStateButton, but it uses the red backgrounds to mark the slot of a wrong tap.
	 */
	private void setKoStateButton(Button button)
	{
		Button answerButtonA = (Button)getView().findViewById(R.id.answerButtonA);
		Button answerButtonB = (Button)getView().findViewById(R.id.answerButtonB);
		Button answerButtonC = (Button)getView().findViewById(R.id.answerButtonC);
		Button answerButtonD = (Button)getView().findViewById(R.id.answerButtonD);

		if (button == answerButtonA)
		{
			button.setBackgroundResource(R.drawable.btn_a_red);
		}
		else if (button == answerButtonB)
		{
			button.setBackgroundResource(R.drawable.btn_b_red);
		}
		else if (button == answerButtonC)
		{
			button.setBackgroundResource(R.drawable.btn_c_red);
		}
		else if (button == answerButtonD)
		{
			button.setBackgroundResource(R.drawable.btn_d_red);
		}
	}

	/**
	 * Handles an unanswered question: the right button is shown in green, the answer is stored as
	 * id -1, and the failure image plays.
	 */
	public void availableTimeDidFinished()
	{
		SoundDAO.getInstance(getActivity().getApplicationContext()).playKOAnswerButtonSound(getActivity().getApplicationContext());
		((GameActivity)getActivity()).setCircleTime(false);
		setOkStateButton(currentRightButton);
		// As after a tap, the buttons take no more answers for this question.
		getView().findViewById(R.id.answerButtonA).setEnabled(false);
		getView().findViewById(R.id.answerButtonB).setEnabled(false);
		getView().findViewById(R.id.answerButtonC).setEnabled(false);
		getView().findViewById(R.id.answerButtonD).setEnabled(false);
		// This must be set before enableResultImgae starts the scale animation, so that its end
		// loads the next question instead of calling checkAnswer with no tapped button.
		isAnswerTimeOut = true;
		((GameActivity)getActivity()).storeAnswerWithId(-1, "Sin responder");
		enableResultImgae(false);

	}


	/**
	 * Hides the button and label for two different tags chosen from "1" to "3". Tag "0", the right
	 * answer, is never chosen, so it stays visible. It relies on the tags set in configureAnswers,
	 * so it needs a configured view.
	 */
	public void removeTwoWrongAnswers()
	{

		Random random = new Random();


		// The result of nextInt(4) maps to firstTag as 0 to 1, 1 to 2, 2 to 3 and 3 to 1. Tag
		// "1" is therefore picked twice as often as "2" or "3".
		int firstTag = random.nextInt(4);
		firstTag = firstTag%3;
		firstTag=firstTag+1;

		// secondTag is the next tag after firstTag in the cycle 1, 2, 3. For example, firstTag=3
		// gives secondTag=1, so secondTag never equals firstTag.
		int secondTag = firstTag%3;
		secondTag=secondTag+1;

		String randomAnswer1 = String.valueOf(firstTag);
		String randomAnswer2 = String.valueOf(secondTag);

		Button answerButtonA = (Button)getView().findViewById(R.id.answerButtonA);
		Button answerButtonB = (Button)getView().findViewById(R.id.answerButtonB);
		Button answerButtonC = (Button)getView().findViewById(R.id.answerButtonC);
		Button answerButtonD = (Button)getView().findViewById(R.id.answerButtonD);


		// The tags are the Strings set in configureAnswers, so equals compares their text; for
		// firstTag=2 and secondTag=3, the buttons tagged "2" and "3" are hidden.
		if (answerButtonA.getTag().equals(randomAnswer1) || answerButtonA.getTag().equals(randomAnswer2))
		{

			AutoResizeTextView answerLabelA = (AutoResizeTextView) getView().findViewById(R.id.answerLabelA);
			answerLabelA.setVisibility(View.INVISIBLE);
			answerButtonA.setVisibility(View.INVISIBLE);

		}

		if (answerButtonB.getTag().equals(randomAnswer1) || answerButtonB.getTag().equals(randomAnswer2))
		{
			AutoResizeTextView answerLabelB = (AutoResizeTextView) getView().findViewById(R.id.answerLabelB);
			answerLabelB.setVisibility(View.INVISIBLE);
			answerButtonB.setVisibility(View.INVISIBLE);
		}

		if (answerButtonC.getTag().equals(randomAnswer1) || answerButtonC.getTag().equals(randomAnswer2))
		{

			AutoResizeTextView answerLabelC = (AutoResizeTextView) getView().findViewById(R.id.answerLabelC);
			answerLabelC.setVisibility(View.INVISIBLE);
			answerButtonC.setVisibility(View.INVISIBLE);
		}

		if (answerButtonD.getTag().equals(randomAnswer1) || answerButtonD.getTag().equals(randomAnswer2))
		{
			AutoResizeTextView answerLabelD = (AutoResizeTextView) getView().findViewById(R.id.answerLabelD);
			answerLabelD.setVisibility(View.INVISIBLE);
			answerButtonD.setVisibility(View.INVISIBLE);
		}


	}



	/**
	 * Required by AnimationListener; nothing needs to happen when an animation starts.
	 */
	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// The first end after a tap (no timeout) grades the answer and starts the result scale.
		// Any later end, or any end after a timeout, moves the activity on to the next question.
		if (isFirstBlink && !isAnswerTimeOut)
		{
			isFirstBlink = false;
			checkAnswer();
		}
		else
		{

			((GameActivity)this.getActivity()).loadNextQuestion();

		}

	}

	/**
	 * Required by AnimationListener; repeats need no handling.
	 */
	@Override
	public void onAnimationRepeat(Animation animation) {

	}

}
