/*
 * Runs a five-question solo training round for one package, from preview to end-of-round summary.
 * onCreate stops the menu music, shows the preview fragment, fills the header and draws five
 * random questions, then loads their images from local storage. The question pager is built once
 * all five are loaded, and startGame opens the first question. A Timer advances the answer clock
 * each tick, and fragments call back to record answers, colour the clock and move on. After the
 * fifth answer the activity shows an interstitial ad and a summary fragment, and the player then
 * chooses to return to the menu or play again.
 */
package com.jalnenia.trivias.Activities.Training;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Settings;
import com.prisadigital.realmedia.adlib.AdView;
import com.prisadigital.realmedia.adlib.InterstitialAd;
import com.jalnenia.trivias.Activities.Training.Fragments.TrainingGamePreviewFragment;
import com.jalnenia.trivias.Activities.Training.Fragments.TrainingQuestionViewFragment;
import com.jalnenia.trivias.Activities.Training.Fragments.TrainingTurnResumeFragment;
import com.jalnenia.trivias.DAO.Model.Backend.Answer;
import com.jalnenia.trivias.DAO.Model.Backend.Game;
import com.jalnenia.trivias.DAO.Model.Database.Question;
import com.jalnenia.trivias.DAO.Reader.Audio.SoundDAO;
import com.jalnenia.trivias.DAO.Reader.Backend.UserDAO;
import com.jalnenia.trivias.DAO.Reader.Database.DatabaseManagerDAO;
import com.jalnenia.trivias.DAO.Reader.Goods.GoodsDAO;
import com.jalnenia.trivias.DAO.Reader.Images.ImagesDAO;
import com.jalnenia.trivias.DAO.Reader.Omniture.OmnitureDAO;
import com.jalnenia.trivias.R;
import com.jalnenia.trivias.Utils.FontUtils;
import com.jalnenia.trivias.Utils.MemoryReleaseUtils;
import com.jalnenia.trivias.Utils.NonSwipeableViewPager;
import com.jalnenia.trivias.Utils.TimerImageView;
import com.technotalkative.loadwebimage.imageutils.ImageLoader;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class TrainingActivity extends FragmentActivity implements ViewPager.OnPageChangeListener,InterstitialAd.InterstitialAdViewListener{

	/**
	 * 1-based index of the question on screen, used as questionNumber-1 to index both the question
	 * list and the fragment list; it goes past 5 once the round ends.
	 */
	int questionNumber = 1;
	/**
	 * Counts images placed for the drawn questions; imageLoaded compares it with 5.
	 */
	int questionImagesDownloaded = 0;
	boolean errorDownloadingImages = false;
	Game game;
	TrainingGamePreviewFragment gamePreviewFragment;
	
	private NonSwipeableViewPager mViewPager; 
	private ArrayList<Fragment> fragments;

	/**
	 * timerChono is non-null only while a question's clock is running, and onPause relies on that;
	 * answerTime holds the seconds elapsed on the current question.
	 */
	Timer timerChono;
	float answerTime;
	TimerImageView timerimageView;
	TextView currentQuestionTimeLabel;
	/**
	 * Set by onPause when a running clock was interrupted, and read by onResume.
	 */
	private boolean invalidateAnswer;
	/**
	 * True from the first question's start until the fifth answer is handled in loadNextQuestion;
	 * it gates the pause, resume and music handling.
	 */
	private boolean isPlaying;

	//Ad
		protected InterstitialAd adInterstitial;
		protected AdView adViewBanner;
		protected boolean interstitialShown = false;
		protected boolean needReloadAllAd = false;
		private boolean showAdBanner = false;
	
	TrainingTurnResumeFragment trainingResumeFragment;
	
	/**
	 * isFromBackground starts false, so the first onResume only sets it and plays no music;
	 * showInterstitialAd clears it again so the resume after the ad does not restart gameplay
	 * music.
	 */
	private boolean isFromBackground = false;
	private boolean goToBackground = true;

	/**
	 * Reads the serialized Game from the launching Intent; every later step reads it, so the
	 * Intent must carry it under "game".
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.training);


		game = (Game) getIntent().getSerializableExtra("game");

		invalidateAnswer = false;
		isPlaying = false;
		configureView();
		loadInformation();
		
	}

	/**
	 * Back is ignored, so the round can only be left through backToMainMenu or playAgain.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.enableDrawables();
	}

	@Override
	protected void onStop() {
		super.onStop();
		this.disableDrawables();
		System.gc();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Settings.publishInstallAsync(getApplicationContext(), "YOUR_FACEBOOK_APP_ID");
		// A pause while a question's clock runs stops it and marks the answer invalid. On return, the
		// current question is closed as timed out instead of resuming the clock.
		if (isPlaying && invalidateAnswer){
			invalidateAnswer();
		}
		if (isFromBackground && isPlaying){
			SoundDAO.getInstance(this.getApplicationContext()).playGameplayMusic(getApplicationContext());
		}else{
			isFromBackground = true;
		}
		goToBackground = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (isPlaying) {
			// Only a clock that was actually running marks the answer invalid, because stopTimer
			// nulls timerChono once an answer ends the clock.
			invalidateAnswer = timerChono != null;
			stopTimer();
		}
		if (goToBackground && isPlaying){
			SoundDAO.getInstance(this.getApplicationContext()).stopGameplayMusic();	
		}
	}
	
	/**
	 * Releases both fragments' drawables and unbinds the whole layout tree, freeing bitmap memory
	 * before the activity goes away.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (gamePreviewFragment != null){
			gamePreviewFragment.disableDrawables();
		}
		if (trainingResumeFragment != null){
			trainingResumeFragment.disableDrawables();
		}
		
		
		RelativeLayout general_training_layout = (RelativeLayout) findViewById(R.id.general_training_layout);
		MemoryReleaseUtils.unbindDrawables(general_training_layout);
		
		System.gc();
		
	}
	
	private void configureView(){
		SoundDAO.getInstance(this.getApplicationContext()).stopBackgroundMenuMusic();
		createPreviewFragment();
		configureHeader();				
	}

	/**
	 * Paired with disableDrawables: backgrounds are set in onStart and cleared in onStop, so the
	 * large bitmaps are held only while the activity is visible.
	 */
	private void enableDrawables(){
		LinearLayout timeTable = (LinearLayout) findViewById(R.id.timeTable);
		timeTable.setBackgroundDrawable(getResources().getDrawable(R.drawable.players_tiempo));

		RelativeLayout packageView = (RelativeLayout) findViewById(R.id.packageView);
		packageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.cabecera_pregunta_1player));

		Button wildcardButton = (Button) findViewById(R.id.wildcardButton);
		wildcardButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.wildcard_button));
		
		ImageView background_red_training = (ImageView) findViewById(R.id.background_red_training);
		background_red_training.setBackgroundDrawable(getResources().getDrawable(R.drawable.fondorojohome));
		
	}

	/**
	 * Unbinds each view's drawables non-recursively and then clears its background; the next
	 * onStart sets them again.
	 */
	private void disableDrawables(){
		LinearLayout timeTable = (LinearLayout) findViewById(R.id.timeTable);
		MemoryReleaseUtils.unbindDrawablesNotRecursive(timeTable);
		timeTable.setBackgroundDrawable(null);

		RelativeLayout packageView = (RelativeLayout) findViewById(R.id.packageView);
		MemoryReleaseUtils.unbindDrawablesNotRecursive(packageView);
		packageView.setBackgroundDrawable(null);

		Button wildcardButton = (Button) findViewById(R.id.wildcardButton);
		MemoryReleaseUtils.unbindDrawablesNotRecursive(wildcardButton);
		wildcardButton.setBackgroundDrawable(null);
		
		ImageView background_red_training = (ImageView) findViewById(R.id.background_red_training);
		MemoryReleaseUtils.unbindDrawablesNotRecursive(background_red_training);
		
		background_red_training.setBackgroundDrawable(null);
	}

	/**
	 * Builds the icon path as filesDir/packageId/icon+packageId+".png"; packageId "12" gives
	 * ".../12/icon12.png". If no file decodes there, the bundled icon01 is masked instead.
	 */
	private void configureHeader(){
		String packageId = game.getPackageId();

		ImageLoader imageLoader = new ImageLoader(this);
		String iconPath = getApplicationContext().getFilesDir()+"/"+packageId+"/"+"icon"+packageId+".png";
		Drawable drawableIcon = Drawable.createFromPath(iconPath);	
		ImageView packageIcon = (ImageView) findViewById(R.id.packageImage);
		if (drawableIcon != null){
			Bitmap bitmap  = ((BitmapDrawable) drawableIcon).getBitmap();
			imageLoader.maskImage(packageIcon, bitmap,R.drawable.mascarajugador03,R.drawable.mascarajugador03);
			packageIcon.setBackgroundDrawable(drawableIcon);
		}else{
			Bitmap bitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(),R.drawable.icon01);
			imageLoader.maskImage(packageIcon, bitmap , R.drawable.mascarajugador03,R.drawable.mascarajugador03);
		}

		TextView packageName = (TextView) findViewById(R.id.packageName);
		packageName.setText(game.getPackageName());
		FontUtils.setCustomfont(getApplicationContext(), packageName, "hel_bdcn");

		TextView text1 = (TextView) findViewById(R.id.timeLabel1);
		TextView text2 = (TextView) findViewById(R.id.timeLabel2);
		TextView text3 = (TextView) findViewById(R.id.timeLabel3);
		TextView text4 = (TextView) findViewById(R.id.timeLabel4);
		TextView text5 = (TextView) findViewById(R.id.timeLabel5);
		FontUtils.setCustomfont(getApplicationContext(), text1, "rockeb");
		FontUtils.setCustomfont(getApplicationContext(), text2, "rockeb");
		FontUtils.setCustomfont(getApplicationContext(), text3, "rockeb");
		FontUtils.setCustomfont(getApplicationContext(), text4, "rockeb");
		FontUtils.setCustomfont(getApplicationContext(), text5, "rockeb");
		
		int availableWildcards = GoodsDAO.getInstance(getApplicationContext()).getAvailableWildcards();
		TextView availableWildcardsLabel =  (TextView) findViewById(R.id.availableWildcardsLabel);
		FontUtils.setCustomfont(getApplicationContext(), availableWildcardsLabel, "rockeb");
		availableWildcardsLabel.setText(String.valueOf(availableWildcards));
		
		// With zero or fewer wildcards the button is disabled before play starts.
		if (availableWildcards <= 0){
			disableWildcardButton();
		}
		
		Button wildcardButton = (Button) findViewById(R.id.wildcardButton);
		wildcardButton.setOnClickListener(removeTwoWrongAnswers);

	}

	/**
	 * Disables the button first so a wildcard is spent at most once per question, spends it and
	 * refreshes the count, then asks the current question's fragment to drop two wrong answers.
	 * This needs the pager built, since it indexes fragments by questionNumber-1.
	 */
	private View.OnClickListener removeTwoWrongAnswers = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SoundDAO.getInstance(getApplicationContext()).playWildcardButtonSound(getApplicationContext());
			disableWildcardButton();
			boolean trainingMode = UserDAO.getInstance(getApplicationContext()).isTrainingMode();
			GoodsDAO.getInstance(getApplicationContext()).spendWildcard(trainingMode, getApplicationContext());
			int availableWildcards = GoodsDAO.getInstance(getApplicationContext()).getAvailableWildcards();
			TextView availableWildcardsLabel =  (TextView) findViewById(R.id.availableWildcardsLabel);
			availableWildcardsLabel.setText(String.valueOf(availableWildcards));
			TrainingQuestionViewFragment currentFragment =  (TrainingQuestionViewFragment) fragments.get(questionNumber-1);
			currentFragment.removeTwoWrongAnswers();
		}
	};
	
	/**
	 * Shows the preview in preview_game_fragment; startGame removes it and hides that frame.
	 */
	void createPreviewFragment(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // create a fragment instance
        gamePreviewFragment = new TrainingGamePreviewFragment();
        gamePreviewFragment.setPackageName((game.getPackageName()));
        // add the fragment to the 'preview_game_fragment' Frame Layout
        fragmentTransaction.add(R.id.preview_game_fragment, gamePreviewFragment);
        fragmentTransaction.commit();
	}
	
	/**
	 * Runs through runOnUiThread because stopTimer and loadQuestionView can reach these methods
	 * from Timer threads.
	 */
	public void  enableWildcardButton(){
		runOnUiThread(new Runnable() {
			public void run() {
				Button wildcardButton = (Button) findViewById(R.id.wildcardButton);
				wildcardButton.setEnabled(true);
				wildcardButton.setBackgroundResource(R.drawable.wildcard_button);
			}
		});
	}
	
	public void disableWildcardButton(){
		runOnUiThread(new Runnable() {
			public void run() {
				Button wildcardButton = (Button) findViewById(R.id.wildcardButton);	
				wildcardButton.setEnabled(false);
				wildcardButton.setBackgroundResource(R.drawable.comodines_pregunta_off);	
			}
		});
	}
	
	/**
	 * Re-enables the button for a new question only while the stock is above zero.
	 */
	private void updateStateWildCard(){
		int availableWildcards = GoodsDAO.getInstance(getApplicationContext()).getAvailableWildcards();
		if (availableWildcards > 0){
			enableWildcardButton();
		}else{
			disableWildcardButton();
		}
	}
	
	private void startReadyAnimation(){
		if (this.gamePreviewFragment != null)
			this.gamePreviewFragment.stopBallAnimation();
	}

	/**
	 * Question 1 needs no page change, because the pager already shows position 0;
	 * configureQuestionWithNumber only moves the pager for later questions.
	 */
	public void startGame() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.remove(gamePreviewFragment);
		fragmentTransaction.commit();

		FrameLayout frameLayout = (FrameLayout) findViewById(R.id.preview_game_fragment);
		frameLayout.setVisibility(View.GONE);

		this.configureQuestionWithNumber(questionNumber);	
	}

	private void loadInformation(){
		// Clears any questions carried in by the Game so exactly the five drawn here are used.
		game.getQuestions().clear();
		this.getRandomQuestions(game.getPackg().getPackageId());
	}

	private void getRandomQuestions(String packageId){
		// Passes the questions drawn so far with each request. On a null result it stops drawing,
		// so the image load and the pager never happen.
		for (int i = 0; i<5 ; i++){
			Question question = DatabaseManagerDAO.getInstance(this.getApplicationContext()).getRandomQuestion(packageId,game.getQuestions(),true); 
			if(question == null){
				handleQuestionGenerationError();
				return;
			}else{
				game.getQuestions().add(question);
			}
		}
		getQuestionsImagesFromLocal();
	}

	private void getQuestionsImagesFromLocal(){
		// Resets the shared image store, then fills slot qNumber with each question's bitmap in
		// question order, so slot i matches pager page i.
		ImagesDAO.getInstance(this.getApplicationContext()).resetImagesArray();

		int qNumber = 0;
		for (Question q : game.getQuestions()) {
			// Keeps only the file name after the last '/', so "a/b/c.png" becomes "c.png", looked
			// up under filesDir/packageId/.
			int lastSlash = q.getPictureURL().lastIndexOf('/');
			String pictureName = q.getPictureURL();
			if (lastSlash >= 0){
				pictureName = pictureName.substring(lastSlash+1);
			}
			String imagePath = getApplicationContext().getFilesDir()+"/"+game.getPackageId()+"/"+pictureName;
			Bitmap bitmap = null;

			BitmapFactory.Options options = new BitmapFactory.Options();
			// RGB_565 uses two bytes per pixel instead of four, halving memory for the question
			// pictures.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			bitmap = BitmapFactory.decodeFile(imagePath,options);

			if(bitmap == null){
				//no existe imagen alguna localmente
				bitmap  = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.imagen_pregunta);
			}
			// imageLoaded is called for every question, including those that fall back to the
			// bundled placeholder, so the count still reaches five.
			ImagesDAO.getInstance(this.getApplicationContext()).getImagesReceived().set(qNumber, bitmap);
			imageLoaded();
			qNumber ++;
		}
	}

	private void imageLoaded(){
		questionImagesDownloaded ++ ;

		// The pager starts only after exactly five images are in place; the first question starts
		// when the preview's countdown ends (startGame). If fewer than five questions were drawn,
		// getRandomQuestions returns before any image is loaded.
		if (questionImagesDownloaded == 5){
			this.createViewPager();
			this.startReadyAnimation();
		}
	}

	/**
	 * Sends a statistics hit named "Pregunta N", binds the clock label and arc image for slot 1 to
	 * 5, then restarts the clock. For questions 2 to 5 this runs on a Timer thread from
	 * loadNextQuestion, so the view changes go through runOnUiThread.
	 */
	private void configureQuestionWithNumber(int qNumber){
		String subsection = "Pregunta " + qNumber;
		OmnitureDAO.sendStatistics(getApplication(), getString(R.string.omniture_sec_entrenamiento), getString(R.string.omniture_sec_preguntas), subsection, null, getString(R.string.omniture_juego), null, null);

		// A number outside 1 to 5 keeps the previous question's label and image.
		switch (qNumber) {
		case 1:
			currentQuestionTimeLabel = (TextView) findViewById(R.id.timeLabel1);
			timerimageView = (TimerImageView) findViewById(R.id.timeImage1);			
			break;
		case 2:
			currentQuestionTimeLabel = (TextView) findViewById(R.id.timeLabel2);
			timerimageView = (TimerImageView) findViewById(R.id.timeImage2);
			break;
		case 3:
			currentQuestionTimeLabel = (TextView) findViewById(R.id.timeLabel3);
			timerimageView = (TimerImageView) findViewById(R.id.timeImage3);
			break;
		case 4:
			currentQuestionTimeLabel = (TextView) findViewById(R.id.timeLabel4);
			timerimageView = (TimerImageView) findViewById(R.id.timeImage4);
			break;
		case 5:
			currentQuestionTimeLabel = (TextView) findViewById(R.id.timeLabel5);
			timerimageView = (TimerImageView) findViewById(R.id.timeImage5);
			break;
		default:
			break;
		}

		runOnUiThread(new Runnable() {
			public void run() {
				timerimageView.setBackgroundResource(R.drawable.btn_question);
			}
		});

		startTimer();
		isPlaying = true;
		if (questionNumber > 1){
			loadQuestionView(game.getQuestions().get(questionNumber-1));
		}
	}

	private void loadQuestionView(Question question){

		runOnUiThread(new Runnable() {
			public void run() {
				mViewPager.setCurrentItem(questionNumber-1, true);
				updateStateWildCard();
			}
		});
	}

	/**
	 * Resets the elapsed time and cancels any earlier Timer before scheduling a new one, so only
	 * one clock ticks. The task fires immediately and then every 100 ms.
	 */
	private void startTimer(){
		answerTime = 0;
		if (timerChono != null){
			timerChono.cancel();
		}
		timerChono = new Timer();
		timerChono.schedule(new TimerTask() {                
			@Override
			public void run() {
				TimerMedhod();
			}

		}, 0, 100);
	}

	private void TimerMedhod() {runOnUiThread(ChangeTimer);}

	/**
	 * Runs on the UI thread. Each tick adds 0.1 s, so the 20-second limit is reached after about
	 * 200 ticks, roughly 20 seconds of wall time.
	 */
	private Runnable ChangeTimer = new Runnable() {
		public void run() {
			answerTime  = (float) (answerTime + 0.1);
			updateGraphicTimer();
			// At the limit the clock stops and the current fragment is told that time ran out;
			// invalidateAnswer uses the same path.
			if (answerTime >= 20){
				stopTimer();
				TrainingQuestionViewFragment currentFragment = (TrainingQuestionViewFragment) fragments.get(questionNumber-1);
				currentFragment.availableTimeDidFinished();
			}
		}
	};

	private void updateGraphicTimer(){
		int angle = 0;

		// Maps seconds to arc degrees: 10 s gives 1000/5.5 = 181, and 20 s gives 2000/5.5 = 363.
		angle = (int)((answerTime * 100) / 5.5);

		timerimageView.modifiyArcImage(angle);
	}

	/**
	 * Every clock stop also disables the wildcard, so none can be spent between questions;
	 * updateStateWildCard re-enables it for the next one.
	 */
	public void stopTimer(){
		disableWildcardButton();
		if (timerChono != null){
			timerChono.cancel();
			timerChono = null;}
	}

	/**
	 * Clears isFromBackground before the ad activity starts, and adds the summary behind it at the
	 * same time.
	 */
	void showInterstitialAd(){
		isFromBackground = false;
		showInterstitial();
		showGameResume();
	}

	void hideInterstitialAd() {}  


	/**
	 * Passes the answers collected by storeAnswerWithId to the summary fragment, then shows its
	 * frame with a slide-in on the UI thread.
	 */
	void showGameResume(){
		//paramos la música de fondo del juego
		SoundDAO.getInstance(this.getApplicationContext()).stopGameplayMusic();

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		trainingResumeFragment = new TrainingTurnResumeFragment();
		Bundle args = new Bundle(); 
		args.putSerializable("answers", game.getAnswers());
		trainingResumeFragment.setArguments(args);
		fragmentTransaction.add(R.id.training_resume_fragment, trainingResumeFragment);
		fragmentTransaction.commit();

		runOnUiThread(new Runnable() {
			public void run() {
				showGameResumeAction();
			}
		});

		OmnitureDAO.sendStatistics(getApplication(), getString(R.string.omniture_sec_entrenamiento), getString(R.string.omniture_sec_resumen_fin_turno), null, null, getString(R.string.omniture_juego), null, null);
	}

	private void showGameResumeAction(){

		FrameLayout frameLayout = (FrameLayout) findViewById(R.id.training_resume_fragment);
		frameLayout.setVisibility(FrameLayout.VISIBLE);

		Animation animationSlide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_right_resume);
		frameLayout.startAnimation(animationSlide);
	}

	/**
	 * Result code 0 returns to the menu, and 3 from playAgain marks the Game as a training game
	 * for the caller.
	 */
	public void backToMainMenu(){
		setResult(0);
		finish();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}

	public void playAgain(){
		setResult(3);
		game.setTrainingGame(true);
		finish();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}

	/**
	 * Used on resume after a pause mid-question. It records the full 20 seconds, so the displayed
	 * and stored time match a timeout.
	 */
	private void invalidateAnswer(){
		TrainingQuestionViewFragment currentFragment = (TrainingQuestionViewFragment) fragments.get(questionNumber-1);
		answerTime = 20;
		currentFragment.availableTimeDidFinished();
	}

	void handleQuestionGenerationError(){}

	/**
	 * Creates all five question fragments up front and retains them, then attaches a non-swipeable
	 * pager, so pages change only through setCurrentItem in loadQuestionView.
	 */
	private void createViewPager(){

		fragments = new ArrayList<Fragment>();
		int numberOfQuestions = 5;
		for (int i = 0; i<numberOfQuestions; i++) {
			Fragment fragmentCreated = Fragment.instantiate(this, TrainingQuestionViewFragment.class.getName());						
			fragmentCreated.setRetainInstance(true);
			fragments.add(fragmentCreated);
		}

		mViewPager = (NonSwipeableViewPager) findViewById(R.id.questionViewPager);
		mViewPager.setSwipeDisabled(true);
		mViewPager.setOnPageChangeListener(this);
		FragmentStatePagerAdapter adapter = new QuestionViewAdapter(fragments, getSupportFragmentManager());
		mViewPager.setAdapter(adapter);
	}

	/**
	 * Returns the pre-created fragment for each position instead of making a new one. getItem
	 * gives it the question at that index and its 1-based number.
	 */
	private class QuestionViewAdapter extends FragmentStatePagerAdapter {
		private ArrayList<Fragment> mfragments;
		@SuppressWarnings("unused")
		public QuestionViewAdapter(ArrayList<Fragment> fragmentsCreated, FragmentManager fm) {
			super(fm);
			mfragments = fragmentsCreated;
		}

		public Fragment getItem(int pos) { 
			Fragment newFragment = mfragments.get(pos);
			Bundle args = new Bundle(); 
			args.putSerializable("question", game.getQuestions().get(pos));
			args.putInt("questionNumber", pos+1);
			
			newFragment.setArguments(args);
			return newFragment;
		}

		@Override
		public int getCount() {
			return mfragments.size();
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	/**
	 * Pages only advance, so reaching page p frees the drawables of page p-1; page 0 has no
	 * earlier page.
	 */
	@Override
	public void onPageSelected(int position) {
		if (position > 0){


			TrainingQuestionViewFragment questionFragment =  (TrainingQuestionViewFragment) fragments.get(position -1);
			questionFragment.disableDrawables();

		}
	}


	/**
	 * Waits 1 s on a one-shot Timer before the next step, so the result colours stay visible. Past
	 * the fifth question it ends play and shows the ad and summary; otherwise it starts the next
	 * question's clock and page.
	 */
	public void loadNextQuestion(){
		questionNumber++;
		if (questionNumber > 5){
			isPlaying = false;

			Timer timer = new Timer();
			TimerTask showInterstitital = new TimerTask() {                
				@Override
				public void run() {
					showInterstitialAd();
					// A one-shot delay: its thread ends with it.
					timer.cancel();
				}
			};	
			timer.schedule(showInterstitital, 1000);
		}else{
			Timer timer = new Timer();
			TimerTask showNextQuestion = new TimerTask() {
				@Override
				public void run() {
					configureQuestionWithNumber(questionNumber);
					timer.cancel();
				}
			};
			timer.schedule(showNextQuestion, 1000);
		}
	}
	
	/**
	 * Replaces the arc with the ok or ko image and writes the elapsed time. String.format follows
	 * the default locale, so "7,3" is rewritten as "7.3".
	 */
	public void setCircleTime(boolean rightAnswer){
		
		if (rightAnswer){

			if (timerimageView != null){
				timerimageView.clearCanvas();
				timerimageView.setBackgroundResource(R.drawable.btn_ok);
				}
		}else{
			if (timerimageView != null){
				timerimageView.clearCanvas();
				timerimageView.setBackgroundResource(R.drawable.btn_ko);
				}
		}
		if (currentQuestionTimeLabel != null){
			currentQuestionTimeLabel.setText(String.format("%.1f", answerTime).replace(",", "."));
		}

	}
	
	/**
	 * Must run before loadNextQuestion increments questionNumber, since the answer is tied to the
	 * current question and takes the clock's current answerTime.
	 */
	public void storeAnswerWithId(int answerId, String text){
		Question question = game.getQuestions().get(questionNumber-1);
		Answer answer = new Answer(question, answerId, answerTime, 0);
		answer.setAnswerText(text);
		game.getAnswers().add(answer);
	}

	//Ad
											
		protected void showBanner() {}

		/**
		 * Requests a 320x480 interstitial with this activity as listener. On success onAdRetrieved
		 * launches the returned Intent, and interstitialShown records whether an ad was shown.
		 */
		public void showInterstitial() {
			String sectionAd = "7811748/trivias_app/android/mis_amigos"; 
			adInterstitial = new InterstitialAd(this, sectionAd, "320x480");
			adInterstitial.setAdViewListener(this);
			adInterstitial.retrieveAd();
		}

		@Override
		public void onAdRetrieved(Intent intent) {
			if (adInterstitial != null) {
				startActivity(intent);
				interstitialShown = true;
			}
		}

		@Override
		public void onAdNotFound() {
			interstitialShown = false;
		}

}
