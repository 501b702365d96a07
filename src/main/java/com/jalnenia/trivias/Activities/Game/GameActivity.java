/*
 * Runs one player's turn of a five-question trivia round, plus the summaries shown before and
 * after it. onCreate reads the Game from the intent. It then either shows the previous round's
 * summary, or gathers five questions and their pictures behind a preview fragment; once the fifth
 * picture is counted, a pager of question fragments is built and startGame opens question 1. Each
 * question runs on a Timer that adds 0.1 s to answerTime on the UI thread until the question
 * fragment calls storeAnswerWithId and loadNextQuestion, or until 20 s pass. After question five,
 * the turn summary and an interstitial appear, and sendTurn posts the game through GameDAO. Its
 * callbacks either finish with a result code or show the round summary, whose continueGame call
 * leads to the next round or back to the caller. questionNumber, answerTime, timerChono and
 * isPlaying are the state shared by the clock, the lifecycle callbacks and the fragments'
 * callbacks.
 */
package com.jalnenia.trivias.Activities.Game;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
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
import com.jalnenia.trivias.Activities.Game.Fragments.GamePreviewFragment;
import com.jalnenia.trivias.Activities.Game.Fragments.GameQuestionViewFragment;
import com.jalnenia.trivias.Activities.Game.Fragments.GameResumeFragment;
import com.jalnenia.trivias.Activities.Game.Fragments.GameTurnResumeFragment;
import com.jalnenia.trivias.DAO.Model.Backend.Answer;
import com.jalnenia.trivias.DAO.Model.Backend.Game;
import com.jalnenia.trivias.DAO.Model.Database.Question;
import com.jalnenia.trivias.DAO.Reader.Audio.SoundDAO;
import com.jalnenia.trivias.DAO.Reader.Backend.GameDAO;
import com.jalnenia.trivias.DAO.Reader.Backend.UserDAO;
import com.jalnenia.trivias.DAO.Reader.Database.DatabaseManagerDAO;
import com.jalnenia.trivias.DAO.Reader.Facebook.FacebookDAO;
import com.jalnenia.trivias.DAO.Reader.Goods.GoodsDAO;
import com.jalnenia.trivias.DAO.Reader.Images.ImagesDAO;
import com.jalnenia.trivias.DAO.Reader.Omniture.OmnitureDAO;
import com.jalnenia.trivias.DAO.Reader.Packages.PackageDAO;
import com.jalnenia.trivias.Fragments.Home.LoadingFragment;
import com.jalnenia.trivias.R;
import com.jalnenia.trivias.Utils.FontUtils;
import com.jalnenia.trivias.Utils.MemoryReleaseUtils;
import com.jalnenia.trivias.Utils.NonSwipeableViewPager;
import com.jalnenia.trivias.Utils.StringUtils;
import com.jalnenia.trivias.Utils.TimerImageView;
import com.technotalkative.loadwebimage.imageutils.ImageLoader;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Listens to its own resume-slide animation, to image downloads from ImagesDAO, to both GameDAO
 * server updates, to pager page changes and to interstitial ad results. Each DAO listener is added
 * just before its request and removed in both the success and failure callbacks, so the shared DAO
 * singletons stop calling back once a request is answered.
 */
public class GameActivity extends FragmentActivity implements Animation.AnimationListener,
                                                                ImagesDAO.ImageLoadListener,
                                                                GameDAO.GameDAOUpdateGameListener,
                                                                GameDAO.GameDAOUpdateGameResumeViewedListener,
                                                                ViewPager.OnPageChangeListener,
                                                                InterstitialAd.InterstitialAdViewListener {
    /**
     * Round state read from the "game" extra; answers, questions and the winner flag are written
     * into this object, which is then posted to the server or handed back to the caller as
     * "currentGame".
     */
    private Game game;
    
    /**
     * One-based index of the current question: 1 to 5 while playing and 6 once loadNextQuestion
     * passes the last one. Pager pages, question slots and friend answers are all read at
     * questionNumber-1.
     */
    private int questionNumber = 1;
    /**
     * Seconds spent on the current question. startTimer resets it to 0, each clock tick adds 0.1,
     * and at 20 the question times out.
     */
    private float answerTime;
    /**
     * Non-null only while the question clock runs; stopTimer nulls it, and onPause reads that to
     * decide whether the answer must be voided.
     */
    private Timer timerChono;
    /**
     * The timer image and the time label below it belong to the header slot of the current
     * question and are chosen in configureQuestionWithNumber.
     */
    private TimerImageView timerimageView;
    /**
     * Set in onPause when the clock was still running, so that onResume forces the question to
     * time out instead of letting the player think while away.
     */
    private boolean invalidateAnswer;
    private TextView currentQuestionTimeLabel;
    /**
     * True from the first configured question until loadNextQuestion passes question five; gates
     * the pause-voiding and the gameplay-music restart.
     */
    private boolean isPlaying;
    
    /**
     * Running totals that the score labels count up to; loadNextQuestion starts timerHomePlayer
     * and timerAwayPlayer, which step the labels by 3 until they match these values.
     */
    private int homePlayerGamePoints = 0;
    private int awayPlayerGamePoints = 0;
    private Timer timerHomePlayer;
    private Timer timerAwayPlayer;
    
    /**
     * Number of question pictures received or read from storage; when it reaches 5 the question
     * pager is built.
     */
    private int questionImagesDownloaded = 0;
    private boolean errorDownloadingImages = false;
    
    private GamePreviewFragment gamePreviewFragment = null;
    private GameTurnResumeFragment gameTurnResumeFragment = null;
    private GameResumeFragment gameResumeFragment = null;
    private LoadingFragment loadingFragment = null;
    
    /**
     * Created only in createViewPager, so the wildcard listener, the clock time-out and
     * invalidateAnswer must not reach it before the fifth picture is counted.
     */
    private NonSwipeableViewPager mViewPager = null;
    
    // Ad elements
    protected InterstitialAd adInterstitial;
    protected AdView adViewBanner;
    protected boolean interstitialShown = false;
    protected boolean needReloadAllAd = false;
    
    /**
     * Flags read from the intent extras; the first one that is true picks the section reported by
     * OmnitureDAO.sendStatistics for questions and turn summaries.
     */
    private boolean showAdBanner = false;
    
    /**
     * Stays false through the first onResume, so gameplay music is restarted only on later resumes
     * while a question round is running.
     */
    private boolean isFromBackground = false;
    private boolean goToBackground = true;
    private boolean comesFromRandom = false;
    private boolean comesFromMyFriends = false;
    private boolean comesFromSearchOpponent = false;
    private boolean comesFromHome = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.game);
        
        // The extra must be present: configureView reads the game right away for the package name
        // and the players.
        game = (Game)getIntent().getSerializableExtra("game");
        
        invalidateAnswer = false;
        isPlaying = false;
        
        // Each origin flag keeps its default false unless the extra was sent.
        if (getIntent().hasExtra("comesFromRandom")) {
            this.comesFromRandom = getIntent().getExtras().getBoolean("comesFromRandom");
        }
        if (getIntent().hasExtra("comesFromMyFriends")) {
            this.comesFromMyFriends = getIntent().getExtras().getBoolean("comesFromMyFriends");
        }
        if (getIntent().hasExtra("comesFromSearchOpponent")) {
            this.comesFromSearchOpponent = getIntent().getExtras().getBoolean("comesFromSearchOpponent");
        }
        if (getIntent().hasExtra("comesFromHome")) {
            this.comesFromHome = getIntent().getExtras().getBoolean("comesFromHome");
        }
        
        /* UI */
        configureView();
        
        // loadInformation runs after configureView because configureUsersInfo writes "0" into both
        // score labels, and the summary path then overwrites them with the previous round's
        // totals.
        loadInformation();
    }
    
    @Override
    public void onBackPressed() {
        // Returning without calling super ignores the back key, so this screen closes only through
        // its own finish calls.
        return;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // No call to super
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Launch publish installing registration
        Settings.publishInstallAsync(getApplicationContext(), "YOUR_FACEBOOK_APP_ID");
        
        // If the game was paused while playing, invalidate the current answer
        if (isPlaying == true && invalidateAnswer == true) {
            // Forces the time-out for a question whose clock was running when the activity paused;
            // the fragment is told time ran out, and the answer is stored with the full 20 s.
            invalidateAnswer();
        }
        
        // Music is restarted only when resuming mid-round; the first resume after creation just
        // marks later resumes as returns from the background.
        if (isFromBackground && isPlaying) {
            SoundDAO.getInstance(getApplicationContext()).playGameplayMusic(getApplicationContext());
        }
        else {
            isFromBackground = true;
        }
        goToBackground = true;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // If isPlaying == true
        // Stop counter and set invalidate answer, if the question's clock was still running
        if (isPlaying == true) {
            // timerChono is non-null only while a question is still counting, so a pause after the
            // player already answered does not void that answer.
            invalidateAnswer = timerChono != null;
            // stopTimer also disables the wildcard button for the rest of the question.
            stopTimer();
        }
        
        if (goToBackground && isPlaying) { 
            SoundDAO.getInstance(getApplicationContext()).stopGameplayMusic();
        }
    }
    
    @Override 
    protected void onStart() {
        super.onStart();
        
        // Reattaches the header and footer backgrounds that onStop removed, so they hold their
        // drawables only while the activity is visible.
        enableDrawables();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        // Drops the same four backgrounds that enableDrawables sets, releasing them while the
        // activity is hidden.
        disableDrawables();
        
        System.gc();
    }
    
    @Override 
    protected void onDestroy() {
        super.onDestroy();
        
        // The score-counting timers are cancelled so their tasks stop posting updates to this
        // activity's labels after it is destroyed.
        if (timerAwayPlayer != null) {
            timerAwayPlayer.cancel();
            timerAwayPlayer = null;
        }
        
        if (timerHomePlayer != null) {
            timerHomePlayer.cancel();
            timerHomePlayer = null;
        }
        
        // Each fragment that may still exist releases its own drawables; the references are null
        // when that fragment was never created or was already removed.
        if (gameTurnResumeFragment != null) {
            gameTurnResumeFragment.disableDrawables();
        }
        
        if (gamePreviewFragment != null) {
            gamePreviewFragment.disableDrawables();
        }
        
        if (gameResumeFragment != null) {
            gameResumeFragment.disableDrawables();
        }
        
        if (loadingFragment != null) {
            loadingFragment.disableDrawables();
        }
        
        // Clear downloaded question images
        ImagesDAO.getInstance(getApplicationContext()).getImagesReceived().clear();
        
        // Disable drawables RELATIVE GAME LAYOUT
        RelativeLayout general_game_layout = (RelativeLayout)findViewById(R.id.general_game_layout);
        // The question pictures are cleared from the ImagesDAO singleton first, since that list
        // would otherwise keep the bitmaps after this activity is gone; the whole game layout is
        // then unbound.
        MemoryReleaseUtils.unbindDrawables(general_game_layout);
        
        System.gc();
    }
    
    //CONFIG
    private void configureView() {
        // Game Preview
        createPreviewFragment();
        
        // Game Header with times and users info
        configureHeader();
        
        // Game Footer
        configureWildCardsView();
    }
    
    /**
     * Sets the backgrounds by resource lookup each time, so that the views can be stripped in
     * disableDrawables and restored when the activity starts again.
     */
    private void enableDrawables() {
        // HEADER
        LinearLayout timeTable = (LinearLayout)findViewById(R.id.timeTable);
        timeTable.setBackgroundDrawable(getResources().getDrawable(R.drawable.players_tiempo));
        
        LinearLayout playersView = (LinearLayout)findViewById(R.id.playersView);
        playersView.setBackgroundDrawable(getResources().getDrawable(R.drawable.marcadornuevo));
        
        // FOOTER
        Button wildcardButton = (Button)findViewById(R.id.wildcardButton);
        wildcardButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.wildcard_button));
        
        ImageView background_red_game = (ImageView)findViewById(R.id.background_red_game);
        background_red_game.setBackgroundDrawable(getResources().getDrawable(R.drawable.fondorojohome));
    }
    
    /**
     * For each view, the helper is run on the view itself and its background is then set to null;
     * the same views must be restored by enableDrawables.
     */
    private void disableDrawables() {
        // HEADER
        LinearLayout timeTable = (LinearLayout)findViewById(R.id.timeTable);
        MemoryReleaseUtils.unbindDrawablesNotRecursive(timeTable);
        timeTable.setBackgroundDrawable(null);
        
        LinearLayout playersView = (LinearLayout)findViewById(R.id.playersView);
        MemoryReleaseUtils.unbindDrawablesNotRecursive(playersView);
        playersView.setBackgroundDrawable(null);
        
        // FOOTER
        Button wildcardButton = (Button)findViewById(R.id.wildcardButton);
        MemoryReleaseUtils.unbindDrawablesNotRecursive(wildcardButton);
        wildcardButton.setBackgroundDrawable(null);
        
        ImageView background_red_game = (ImageView)findViewById(R.id.background_red_game);
        MemoryReleaseUtils.unbindDrawablesNotRecursive(background_red_game);
        background_red_game.setBackgroundDrawable(null);
    }
    
    private void configureHeader() {
        // Internal config
        configureTimerView();
        configureUsersInfo();
    }
    
    /**
     * The five header time labels, one per question slot, share one custom font;
     * configureQuestionWithNumber later picks the label and timer image of the current slot.
     */
    private void configureTimerView() {
        TextView text1 = (TextView)findViewById(R.id.timeLabel1);
        TextView text2 = (TextView)findViewById(R.id.timeLabel2);
        TextView text3 = (TextView)findViewById(R.id.timeLabel3);
        TextView text4 = (TextView)findViewById(R.id.timeLabel4);
        TextView text5 = (TextView)findViewById(R.id.timeLabel5);
        
        FontUtils.setCustomfont(getApplicationContext(), text1, "rockeb");
        FontUtils.setCustomfont(getApplicationContext(), text2, "rockeb");
        FontUtils.setCustomfont(getApplicationContext(), text3, "rockeb");
        FontUtils.setCustomfont(getApplicationContext(), text4, "rockeb");
        FontUtils.setCustomfont(getApplicationContext(), text5, "rockeb");
    }
    
    /**
     * Fills the header: the "A" views show the current user and the "H" views the opponent,
     * whichever side of the game the current user is on.
     */
    private void configureUsersInfo() {
        ImageLoader imgLoader = new ImageLoader(getApplicationContext());
        
        String userId = UserDAO.getInstance(getApplicationContext()).getCurrentUserId(this);
        String friendId;
        String friendName;
        
        // The opponent is whichever of the two game users is not the current user, compared
        // without regard to case.
        if (game.getHomeUserId().equalsIgnoreCase(userId)) {
            friendId = game.getAwayUserId();
            friendName = game.getAwayUserName();
        }
        else {
            friendId = game.getHomeUserId();
            friendName = game.getHomeUserName();
        }
        
        // HOME PLAYER
        ImageView userImage = (ImageView)findViewById(R.id.playerPictureA);
        // When the session is an email session, a placeholder picture is used instead of loading
        // the current user's picture through FacebookDAO, masked with the player mask.
        if (UserDAO.getInstance(getApplicationContext()).checkEmailSession() == true) {
            userImage.setImageResource(R.drawable.jugadordesconocido);
        }
        else {
            imgLoader.DisplayImageWithMask(FacebookDAO.getInstance(getApplicationContext()).getCurrentUserPictureUrl(), userImage, R.drawable.jugadordesconocido, R.drawable.mascarajugador02);
        }
        
        // AWAY PLAYER
        ImageView oponentImage = (ImageView)findViewById(R.id.playerPictureH);
        // A numeric opponent id is used to build a Graph picture address; any other id gets the
        // placeholder picture.
        if (StringUtils.isNumeric(friendId) == true) {
            String imageURL = "http://graph.facebook.com/"+friendId+"/picture";
            imgLoader.DisplayImageWithMask(imageURL, oponentImage, R.drawable.jugadordesconocido02, R.drawable.mascarajugador03);
        }
        else {
            oponentImage.setImageResource(R.drawable.jugadordesconocido);
        }
        
        // AWAY PLAYER
        TextView awayPlayerName = (TextView)findViewById(R.id.userNameTextFieldH);
        FontUtils.setCustomfont(getApplicationContext(), awayPlayerName, "hel_bdcn");
        awayPlayerName.setText(friendName);
        
        // HOME PLAYER
        TextView homePlayerName = (TextView)findViewById(R.id.userNameTextFieldA);
        FontUtils.setCustomfont(getApplicationContext(), homePlayerName, "hel_bdcn");
        // The home label reads the localized "me" string, not a user name.
        homePlayerName.setText(getResources().getString(R.string.me));
        
        // AWAY PLAYER
        TextView awayPlayerPoints = (TextView)findViewById(R.id.pointsTextFieldH);
        FontUtils.setCustomfont(getApplicationContext(), awayPlayerPoints, "ds-digib");
        awayPlayerPoints.setText("0");
        
        // HOME PLAYER
        TextView homePlayerPoints = (TextView)findViewById(R.id.pointsTextFieldA);
        FontUtils.setCustomfont(getApplicationContext(), homePlayerPoints, "ds-digib");
        homePlayerPoints.setText("0");
    }
    
    private void configureWildCardsView() {
        // Write the number of wildcards
        int availableWildcards = GoodsDAO.getInstance(getApplicationContext()).getAvailableWildcards();
        
        // The label shows the stock read from GoodsDAO; with none left, the button is disabled
        // before any question starts.
        TextView availableWildcardsLabel = (TextView)findViewById(R.id.availableWildcardsLabel);
        FontUtils.setCustomfont(getApplicationContext(), availableWildcardsLabel, "rockeb");
        availableWildcardsLabel.setText(String.valueOf(availableWildcards));
        
        if (availableWildcards <= 0) {
            disableWildcardButton();
        }
        
        // Get wildcard button and add listener
        Button wildcardButton = (Button)findViewById(R.id.wildcardButton);
        // The wildcard listener acts only once the question pager exists.
        wildcardButton.setOnClickListener(removeTwoWrongAnswers);
    }
    
    /**
     * Adds the preview fragment, told the game's package name, into its container; commit
     * schedules the transaction rather than running it at once.
     */
    void createPreviewFragment() {
        // ADD GAME PREVIEW FRAGMENT
        
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        
        gamePreviewFragment = new GamePreviewFragment();
        gamePreviewFragment.setPackageName(game.getPackageName());
        fragmentTransaction.add(R.id.preview_game_fragment, gamePreviewFragment);
        
        fragmentTransaction.commit();
    }
    
    /**
     * Makes the preview container visible again, for example before the next round's pictures
     * load; the fragment itself is re-added only by createPreviewFragment.
     */
    void showPreviewFragment() {
        FrameLayout previewLayout = (FrameLayout)findViewById(R.id.preview_game_fragment);
        if (previewLayout != null) {
            previewLayout.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Removes the preview fragment and hides its container when the first question starts.
     */
    void hidePreviewFragment() {
        // REMOVE GAME PREVIEW FRAGMENT
        
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        
        fragmentTransaction.remove(gamePreviewFragment);
        
        // commitAllowingStateLoss lets the removal go through even if the activity state has
        // already been saved.
        fragmentTransaction.commitAllowingStateLoss();
        
        FrameLayout previewLayout = (FrameLayout)findViewById(R.id.preview_game_fragment);
        if (previewLayout != null) {
            previewLayout.setVisibility(View.GONE);
        }
    }
    
    /**
     * Wildcard handler: the current question fragment drops two wrong answers, a sound plays, the
     * button is disabled for this question, one wildcard is spent (passing the training-mode
     * flag), and the label shows the new stock.
     */
    private View.OnClickListener removeTwoWrongAnswers = new View.OnClickListener() {
        public void onClick(View v) {
            if (mViewPager != null) {
                FragmentStatePagerAdapter pager = (FragmentStatePagerAdapter)mViewPager.getAdapter();
                // getItem returns the instance kept in the adapter's own list, so this is the
                // fragment displayed for questionNumber, not a new one.
                GameQuestionViewFragment currentFragment = (GameQuestionViewFragment)pager.getItem(questionNumber-1);
                currentFragment.removeTwoWrongAnswers();
                
                SoundDAO.getInstance(getApplicationContext()).playWildcardButtonSound(getApplicationContext());
                
                disableWildcardButton();
                boolean trainingMode = UserDAO.getInstance(getApplicationContext()).isTrainingMode();
                GoodsDAO.getInstance(getApplicationContext()).spendWildcard(trainingMode, getApplicationContext());
                
                int availableWildcards = GoodsDAO.getInstance(getApplicationContext()).getAvailableWildcards();
                TextView availableWildcardsLabel = (TextView)findViewById(R.id.availableWildcardsLabel);
                availableWildcardsLabel.setText(String.valueOf(availableWildcards));
            }
        }
    };
    
    /**
     * Posted to the UI thread because callers include the clock and the delayed next-question
     * task, which run on Timer threads.
     */
    public void enableWildcardButton() {
        runOnUiThread(new Runnable() {
            public void run() {
                Button wildcardButton = (Button)findViewById(R.id.wildcardButton);
                wildcardButton.setEnabled(true);
                wildcardButton.setBackgroundResource(R.drawable.wildcard_button);
            }
        });
    }
    
    public void disableWildcardButton() {
        runOnUiThread(new Runnable() {
            public void run() {
                Button wildcardButton = (Button)findViewById(R.id.wildcardButton);
                wildcardButton.setEnabled(false);
                wildcardButton.setBackgroundResource(R.drawable.comodines_pregunta_off);
            }
        });
    }
    
    /**
     * Recomputed at each question from question 2 on, since stopTimer disabled the button when the
     * previous question ended.
     */
    private void updateStateWildCard() {
        int availableWildcards = GoodsDAO.getInstance(getApplicationContext()).getAvailableWildcards();
        if (availableWildcards > 0) {
            enableWildcardButton();
        }
        else {
            disableWildcardButton();
        }
    }
    
    /**
     * Runs once all five pictures are counted; it only stops the preview's ball animation, if the
     * preview fragment exists.
     */
    private void startReadyAnimation() {
        if (gamePreviewFragment != null) {
            gamePreviewFragment.stopBallAnimation();
        }
    }
    
    /**
     * Opens question 1: the preview is removed and the clock starts. The pager must already exist,
     * because the time-out and the wildcard both read it.
     */
    public void startGame() {
        hidePreviewFragment();
        
        configureQuestionWithNumber(questionNumber);
    }
    
    /**
     * Stops the menu music, then picks one of three paths: the previous round's summary for the
     * user who must read it, a fresh round, or answering the round the opponent opened.
     */
    private void loadInformation() {
        SoundDAO.getInstance(getApplicationContext()).stopBackgroundMenuMusic();
        
        String userId = UserDAO.getInstance(getApplicationContext()).getCurrentUserId(this);
        
        // When the current user is the one who must read the summary, the previous round's result
        // is shown first and no questions are loaded yet.
        if (game.getPlayerToReadSummary().equalsIgnoreCase(userId)) {
            loadReadSummaryGame();
        }
        else {
            showPreviewFragment();
            
            if (game.isNewGame() == true) {
                loadNewGame();
            }
            else {
                loadResponseGame();
            }
        }
    }
    
    /**
     * Sums the points of both players' previous-round answers into the score labels, then shows
     * the summary without animation.
     */
    private void loadReadSummaryGame() {
        // Calculate points from previous game finished
        int hPlayerGamePoints = 0;
        for (Answer answer : game.getpGAnswers()) {
            hPlayerGamePoints += answer.getPoints();
        }
        int aPlayerGamePoints = 0;
        for (Answer answer : game.getpGFriendAnswers()) {
            aPlayerGamePoints += answer.getPoints();
        }
        
        TextView awayPlayerPoints = (TextView)findViewById(R.id.pointsTextFieldH);
        awayPlayerPoints.setText(String.valueOf(aPlayerGamePoints));
        TextView homePlayerPoints = (TextView)findViewById(R.id.pointsTextFieldA);
        homePlayerPoints.setText(String.valueOf(hPlayerGamePoints));
        
        // true marks the summary as the previous round's, so calculateWinner and the fragment read
        // the previous-round answer lists.
        showGameResume(true);
    }
    
    /**
     * The game is reset for a new round before questions are drawn from its package.
     */
    private void loadNewGame() {
        game.prepareForNewGame(getApplicationContext());
        // Questions for a new round come from the local database, so their pictures are read from
        // storage, not downloaded.
        getRandomQuestions(game.getPackg().getPackageId());
    }
    
    /**
     * In a response round the questions already come with the game, so only their pictures need
     * fetching.
     */
    private void loadResponseGame() {
        // Download questions images
        downloadQuestionsImages();
    }
    
    /**
     * Draws five questions one at a time, passing the list built so far with each request, and
     * appends each to the game.
     */
    private void getRandomQuestions(String packageId) {
        for (int i=0; i<5; i++) {
            Question question = DatabaseManagerDAO.getInstance(getApplicationContext()).getRandomQuestion(packageId, game.getQuestions(), true);
            // A missing question stops the loop before any picture is loaded, so the picture count
            // does not reach five and the pager is not built.
            if (question == null) {
                handleQuestionGenerationError();
                return;
            }
            else {
                game.getQuestions().add(question);
            }
        }
        
        // Get questions images from local storage
        getQuestionsImagesFromLocal();
    }
    
    /**
     * Reads each question's picture from app storage and counts it at once, so for local pictures
     * the pager is built inside this loop, right after the fifth picture.
     */
    private void getQuestionsImagesFromLocal() {
        // Reset array of images received
        ImagesDAO.getInstance(getApplicationContext()).resetImagesArray();
        
        int qNumber = 0;
        for (Question q : game.getQuestions()) {
            // Only the part after the last slash is kept as the file name, for example "a/b/c.jpg"
            // gives "c.jpg"; a URL without a slash is used whole.
            int lastSlash = q.getPictureURL().lastIndexOf('/');
            String pictureName = q.getPictureURL();
            if (lastSlash >= 0) {
                pictureName = pictureName.substring(lastSlash+1);
            }
            // Pictures are looked up under the files directory, in a folder named after the game's
            // package id.
            String imagePath = getApplicationContext().getFilesDir() + "/" + game.getPackageId() + "/" + pictureName;
            
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 stores two bytes per pixel instead of four, halving the memory of each
            // decoded picture.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
            // decodeFile returns null when the file is missing or can't be decoded; the generic
            // question picture is used in its place.
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.imagen_pregunta);
            }
            // Written by question index into the slots prepared by the reset above, so picture and
            // question keep the same order.
            ImagesDAO.getInstance(getApplicationContext()).getImagesReceived().set(qNumber, bitmap);
            
            imageLoaded();
            
            qNumber++;
        }
    }
    
    /**
     * Uses local pictures when the game's package is installed and available; otherwise it asks
     * ImagesDAO to download each picture by URL and waits for the callbacks.
     */
    private void downloadQuestionsImages() {
        // Reset array of images received
        ImagesDAO.getInstance(getApplicationContext()).resetImagesArray();
        
        ArrayList<com.jalnenia.trivias.DAO.Model.Database.Package> availablePackages = PackageDAO.getInstance(getApplicationContext()).getPackages();
        boolean packageDownloaded = false;
        for (com.jalnenia.trivias.DAO.Model.Database.Package packg : availablePackages) {
            // A package counts only if it is marked available and its id matches the game's
            // package id without regard to case.
            if (packg.isAvailable() == true && packg.getPackageId().equalsIgnoreCase(game.getPackageId()) == true) {
                packageDownloaded = true;
                break;
            }
        }
        
        if (packageDownloaded == true) {
            // Get questions images from local storage
            getQuestionsImagesFromLocal();
        }
        else {
            // Download from url
            int index = 0;
            
            // Registered before the downloads start, so no completion callback is missed;
            // onSuccessfulImageLoaded removes it after the fifth picture.
            ImagesDAO.getInstance(getApplicationContext()).addImageLoadListener(this);
            
            for (Question question : game.getQuestions()) {
                // The index passed with each URL tells ImagesDAO which question slot the picture
                // belongs to.
                ImagesDAO.getInstance(getApplicationContext()).downloadQuestionImage(question.getPictureURL(), index, getApplicationContext());
                index++;
            }
        }
    }
    
    /**
     * Both the local path and the download callbacks go through here; only the exact count of 5
     * builds the pager and stops the preview animation.
     */
    private void imageLoaded() {
        questionImagesDownloaded++;
        if (questionImagesDownloaded == 5) {
            createViewPager();
            
            // All images downloaded, player is ready!
            startReadyAnimation();
        }
    }
    
    private void configureQuestionWithNumber(int qNumber) {
        // Enviamos omniture
        String subsection = "Pregunta " + qNumber;
        if (this.comesFromRandom == true) {
            OmnitureDAO.sendStatistics(this.getApplication(),
                                   getString(R.string.omniture_sec_jugador_aleatorio),
                                   getString(R.string.omniture_sec_preguntas),
                                   subsection,
                                   null,
                                   getString(R.string.omniture_juego),
                                   null,
                                   null);
        }
        else if (this.comesFromMyFriends == true) {
            OmnitureDAO.sendStatistics(this.getApplication(),
                                   getString(R.string.omniture_sec_mis_amigos),
                                   getString(R.string.omniture_sec_preguntas),
                                   subsection,
                                   null,
                                   getString(R.string.omniture_juego),
                                   null,
                                   null);
        }
        else if (this.comesFromSearchOpponent == true) {
            OmnitureDAO.sendStatistics(this.getApplication(),
                                   getString(R.string.omniture_sec_buscar_rival),
                                   getString(R.string.omniture_sec_preguntas),
                                   subsection,
                                   null,
                                   getString(R.string.omniture_juego),
                                   null,
                                   null);
        }
        else if (this.comesFromHome == true) {
            OmnitureDAO.sendStatistics(this.getApplication(),
                                   getString(R.string.omniture_sec_portada),
                                   getString(R.string.omniture_sec_preguntas),
                                   subsection,
                                   null,
                                   getString(R.string.omniture_juego),
                                   null,
                                   null);
        }
        
        // Picks the header slot of the current question; a number outside 1 to 5 keeps the
        // previous slot's views.
        switch (qNumber) {
            case 1:
                currentQuestionTimeLabel = (TextView)findViewById(R.id.timeLabel1);
                timerimageView = (TimerImageView)findViewById(R.id.timeImage1);
                break;
            case 2:
                currentQuestionTimeLabel = (TextView)findViewById(R.id.timeLabel2);
                timerimageView = (TimerImageView)findViewById(R.id.timeImage2);
                break;
            case 3:
                currentQuestionTimeLabel = (TextView)findViewById(R.id.timeLabel3);
                timerimageView = (TimerImageView)findViewById(R.id.timeImage3);
                break;
            case 4:
                currentQuestionTimeLabel = (TextView)findViewById(R.id.timeLabel4);
                timerimageView = (TimerImageView)findViewById(R.id.timeImage4);
                break;
            case 5:
                currentQuestionTimeLabel = (TextView)findViewById(R.id.timeLabel5);
                timerimageView = (TimerImageView)findViewById(R.id.timeImage5);
                break;
            default:
                break;
        }
        
        // Posted to the UI thread because, from question 2 on, this method runs on the Timer
        // thread of the one-second delay in loadNextQuestion.
        runOnUiThread(new Runnable() {
            public void run() {
                timerimageView.setBackgroundResource(R.drawable.btn_question);
            } 
        });
        
        // The clock starts before isPlaying is set, so a pause from here on voids the answer if it
        // comes before the player answers.
        startTimer();
        
        isPlaying = true;
        
        // Question 1 is already the pager's first page; from question 2 on, the pager scrolls to
        // page questionNumber-1.
        if (questionNumber > 1) {
            Question question = game.getQuestions().get(questionNumber-1);
            loadQuestionView(question);
        }
    }
    
    /**
     * Ignores its argument: the page comes from questionNumber, and the wildcard button is
     * re-enabled only if stock remains.
     */
    private void loadQuestionView(Question question) {
        runOnUiThread(new Runnable() {
            public void run() {
                // The pager has swipes disabled, so this smooth scroll is the only way the
                // question pages change.
                mViewPager.setCurrentItem(questionNumber-1, true);
                
                // Update wildcard button state
                updateStateWildCard();
            } 
        });
    }
    
    /**
     * answerTime restarts at 0 and any previous clock is cancelled, so only one clock adds time at
     * once.
     */
    private void startTimer() {
        answerTime = 0;
        
        if (timerChono != null){
            timerChono.cancel();
        }
        
        timerChono = new Timer();
        // Ticks every 100 ms from now; the tick only posts ChangeTimer, so answerTime is changed
        // only on the UI thread.
        timerChono.schedule(new TimerTask() {
            @Override
            public void run(){
                TimerMedhod();
            }
        }, 0, 100);
    }
    
    private void TimerMedhod() {
        this.runOnUiThread(ChangeTimer);
    }
    
    /**
     * One clock tick: 0.1 s is added and the arc redrawn. Once answerTime reaches 20, after about
     * 200 ticks, the clock stops and the current question fragment is told its time is over.
     */
    private Runnable ChangeTimer = new Runnable() {
        public void run() {
            answerTime += 0.1;
            updateGraphicTimer();
            
            // answerTime grows by float steps of 0.1, so the check is >= 20 rather than an exact
            // match.
            if (answerTime >= 20) {
                stopTimer();
                
                FragmentStatePagerAdapter pager = (FragmentStatePagerAdapter)mViewPager.getAdapter();
                GameQuestionViewFragment currentFragment = (GameQuestionViewFragment)pager.getItem(questionNumber-1);
                currentFragment.availableTimeDidFinished();
            }
        } 
    };
    
    private void updateGraphicTimer() {
        // The arc angle is answerTime*100/5.5, truncated to an int: for example, 5.5 s gives 100
        // and 20 s gives 363.
        int angle = (int) (answerTime*100/5.5);
        
        timerimageView.modifiyArcImage(angle);
    }
    
    /**
     * Besides ending the clock, it disables the wildcard button, so a wildcard can't be used once
     * the question is over.
     */
    public void stopTimer() {
        disableWildcardButton();
        
        if (timerChono != null) {
            timerChono.cancel();
            timerChono = null;
        }
    }
    
    /**
     * Called from the Timer thread of the last question's one-second delay; it starts the ad
     * request and then shows the turn summary.
     */
    void showInterstitialAd() {
        showInterstitial();
        
        showTurnResume();
    }
    
    void hideInterstitialAd() {
        //EMPTY
    }
    
    /////////////////////////////////////////////////
//    Turn Resume
    /////////////////////////////////////////////////
    private void showTurnResume() {
        // The turn summary stops the gameplay music and prepares the loading fragment that
        // sendTurn shows later; the fragment gets this round's answers and whether the round is
        // complete.
        SoundDAO.getInstance(getApplicationContext()).stopGameplayMusic();
        
        configureLoadingView();
        
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        
        gameTurnResumeFragment = new GameTurnResumeFragment();
        
        Bundle args = new Bundle();
        args.putSerializable("answers", game.getAnswers());
        boolean isGameFinished = false;
        // The round counts as finished when the opponent's answers are already in the game,
        // meaning this turn answered a round the opponent opened.
        if (game.getFriendAnswers() != null && game.getFriendAnswers().size() > 0) {
            isGameFinished = true;
        }
        args.putBoolean("gameIsFinished", isGameFinished);
        gameTurnResumeFragment.setArguments(args);
        
        fragmentTransaction.add(R.id.turn_resume_fragment, gameTurnResumeFragment);
        
        fragmentTransaction.commit();
        
        // Schedule showing resume window
        this.runOnUiThread(new Runnable() {
            public void run() {
                // The container is shown and slid in from the right; this animation has no
                // listener, so it does not trigger onAnimationEnd.
                showTurnResumeAction();
            }
        });
        
        //Enviamos omniture
        if (this.comesFromRandom == true) {
            // Reports the turn-summary screen under the origin section; as with questions, only
            // the first true origin flag is used.
            OmnitureDAO.sendStatistics(this.getApplication(),
                    getString(R.string.omniture_sec_jugador_aleatorio),
                    getString(R.string.omniture_sec_resumen_fin_turno),
                    null,
                    null,
                    getString(R.string.omniture_juego),
                    null,
                    null);
        }
        else if (this.comesFromMyFriends == true) {
            OmnitureDAO.sendStatistics(this.getApplication(),
                    getString(R.string.omniture_sec_mis_amigos),
                    getString(R.string.omniture_sec_resumen_fin_turno),
                    null,
                    null,
                    getString(R.string.omniture_juego),
                    null,
                    null);
        }
        else if (this.comesFromSearchOpponent == true) {
            OmnitureDAO.sendStatistics(this.getApplication(),
                    getString(R.string.omniture_sec_buscar_rival),
                    getString(R.string.omniture_sec_resumen_fin_turno),
                    null,
                    null,
                    getString(R.string.omniture_juego),
                    null,
                    null);
        }
        else if (this.comesFromHome == true) {
            OmnitureDAO.sendStatistics(this.getApplication(),
                    getString(R.string.omniture_sec_portada),
                    getString(R.string.omniture_sec_resumen_fin_turno),
                    null,
                    null,
                    getString(R.string.omniture_juego),
                    null,
                    null);
        }
    }
    
    /**
     * The container becomes visible before the slide starts, so the animation has something to
     * draw.
     */
    private void showTurnResumeAction() {
        // Display turn resume layout
        FrameLayout frameLayout = (FrameLayout)findViewById(R.id.turn_resume_fragment);
        frameLayout.setVisibility(View.VISIBLE);
        
        //Create the animation
        Animation animationSlide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_right_resume);
        frameLayout.startAnimation(animationSlide);
    }
    
    @Override
    public void onAnimationEnd(Animation animation) {
        // The only animation given this listener is the round-summary slide in
        // showGameResumeAction, so the turn summary is removed once the round summary has fully
        // slid in over it.
        hideTurnResume();
    }
    
    @Override
    public void onAnimationRepeat(Animation animation) {
        // EMPTY. Unused callback method
    }
    
    @Override
    public void onAnimationStart(Animation animation) {
        // EMPTY. Unused callback method
    }
    
    /**
     * Releases the turn summary's drawables, removes it and clears the reference, so a later call
     * or onDestroy finds nothing to release; the container is hidden either way.
     */
    private void hideTurnResume() {
        // Hide turn resume layout
        if (gameTurnResumeFragment != null) {
            gameTurnResumeFragment.disableDrawables();
            
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            
            fragmentTransaction.remove(gameTurnResumeFragment);
            
            // Allowing state loss lets the removal go through even if the activity state has
            // already been saved.
            fragmentTransaction.commitAllowingStateLoss();
            
            gameTurnResumeFragment = null;
        }
        
        FrameLayout frameLayout = (FrameLayout)findViewById(R.id.turn_resume_fragment);
        frameLayout.setVisibility(View.GONE);
    }
    
    /**
     * Posts the finished turn: the loading overlay is shown, the game is marked as having an
     * unviewed summary, and GameDAO is asked to update it, replying through the callbacks below.
     */
    public void sendTurn() {
        showLoadingFragment();
        
        // Marking the summary as not viewed lets the other player see the result of this turn.
        game.setGameResumeViewed(false);
        // The listener is added before the request, so a quick reply still reaches this activity.
        GameDAO.getInstance(getApplicationContext()).addUpdateGameListener(this);
        GameDAO.getInstance(getApplicationContext()).requestUpdateGame(game, getApplicationContext());
    }
    
    @Override
    public void onSuccessfulUpdateGame() {
        GameDAO.getInstance(getApplicationContext()).removeUpdateGameListener(this);
        
        hideLoadingFragment();
        // Without opponent answers, this turn opened the round, so the activity closes with result
        // 1; otherwise both players have answered and the round summary is shown.
        if (game.getFriendAnswers() == null || game.getFriendAnswers().size() == 0) {
            setResult(1);
            finish();
            overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
        }
        else {
            // Show game resume
            showGameResume(false);
        }
    }
    
    @Override
    public void onFailureUpdateGame(String message) {
        GameDAO.getInstance(getApplicationContext()).removeUpdateGameListener(this);
        
        hideLoadingFragment();
        
        // On failure the player is told the turn could not be sent, and accepting closes the
        // activity with the same result 1 as a success.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.atention_string);
        alertDialogBuilder.setMessage(R.string.sending_turn_error).setIcon(R.drawable.ic_launcher);
        alertDialogBuilder.setPositiveButton(R.string.accept,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                setResult(1);
                finish();
                overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
            }
        });
        
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    
    @Override
    public void onFailureUpdateGameNotUserTurn(String message) {
        GameDAO.getInstance(getApplicationContext()).removeUpdateGameListener(this);
        
        hideLoadingFragment();
        
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.atention_string);
        // The server reported that it is not this user's turn; the flow is the same as a failed
        // send, with a different message.
        alertDialogBuilder.setMessage(R.string.sending_turn_not_user_turn_error).setIcon(R.drawable.ic_launcher);
        alertDialogBuilder.setPositiveButton(R.string.accept,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                setResult(1);
                finish();
                overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
            }
        });
        
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    
    /////////////////////////////////////////////////
//    Loading View
    /////////////////////////////////////////////////
    private void configureLoadingView() {
        // Creates the loading fragment used by sendTurn; it is built during the turn summary, so
        // sendTurn must not run before showTurnResume.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        
        loadingFragment = new LoadingFragment();
        fragmentTransaction.add(R.id.fragmentContainerLoading, loadingFragment);
        
        fragmentTransaction.commit();
    }
    
    private void showLoadingFragment() {
        // The fragment's playing flag keeps the overlay from being started twice.
        if (loadingFragment.isPlaying() == false) {
            runOnUiThread(showLoadingRunnable);
        }
    }
    
    /**
     * Marks the fragment playing, starts its animation and sending-turn state, then fades its
     * container in.
     */
    private Runnable showLoadingRunnable = new Runnable() {
        public void run() {
            loadingFragment.setPlaying(true);
            loadingFragment.startAnimating();
            loadingFragment.enableSendingTurn();
            
            FrameLayout frameLoadingFragment = (FrameLayout)findViewById(R.id.fragmentContainerLoading);
            frameLoadingFragment.setVisibility(View.VISIBLE);
            
            Animation pushIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_fade_in);
            frameLoadingFragment.startAnimation(pushIn);
        }
    };
    
    private void hideLoadingFragment() {
        // Only a playing overlay is hidden, so a failure callback arriving when the overlay is not
        // showing does nothing here.
        if (loadingFragment.isPlaying() == true) {
            runOnUiThread(hideLoadingRunnable);
        }
    }
    
    private Runnable hideLoadingRunnable = new Runnable() {
        public void run() {
            loadingFragment.setPlaying(false);
            loadingFragment.stopAnimating();
            
            FrameLayout frameLoadingFragment = (FrameLayout)findViewById(R.id.fragmentContainerLoading);
            frameLoadingFragment.setVisibility(View.GONE);
            
            Animation pushOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_fade_out);
            frameLoadingFragment.startAnimation(pushOut);
        }
    };
    
    
    /////////////////////////////////////////////////
    //    Game Result
    /////////////////////////////////////////////////
    private void showGameResume(final boolean previousGameResume) {
        // The winner is computed first so that the game put into the fragment's arguments carries
        // the winner flag.
        calculateWinner(previousGameResume);
        
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        
        // The summary fragment gets the whole game and whether it is the previous round's summary,
        // which decides which answer lists it reads.
        gameResumeFragment = new GameResumeFragment();
        
        Bundle args = new Bundle();
        args.putSerializable("game", game);
        args.putBoolean("isPreviousGameResume", previousGameResume);
        gameResumeFragment.setArguments(args);
        
        fragmentTransaction.add(R.id.game_resume_fragment, gameResumeFragment);
        
        // Like the other fragments, it is committed with commit, which throws if the activity
        // state has already been saved.
        fragmentTransaction.commit();
        
        // Schedule showing resume window
        this.runOnUiThread(new Runnable() {
            public void run() {
                showGameResumeAction(previousGameResume);
            }
        });
        
        // Omniture
        OmnitureDAO.sendStatistics(this.getApplication(), 
                                        getString(R.string.omniture_sec_portada), 
                                        getString(R.string.omniture_sec_resumen_fin_partida), 
                                        null, 
                                        null, 
                                        getString(R.string.omniture_juego), 
                                        null, 
                                        null);
    }
    
    /**
     * Only the end-of-turn summary slides in with this activity as listener; the previous-round
     * summary appears at once, so onAnimationEnd does not fire for it.
     */
    private void showGameResumeAction(boolean previousGameResume) {
        // Display game resume layout
        FrameLayout frameLayout = (FrameLayout)findViewById(R.id.game_resume_fragment);
        frameLayout.setVisibility(View.VISIBLE);
        
        if (previousGameResume == false) {
            // Create the animation
            Animation animationSlide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_right_resume);
            animationSlide.setAnimationListener(this);
            frameLayout.startAnimation(animationSlide);
        }
    }
    
    /**
     * Adds up both players' points, from the previous-round lists or the current ones, and stores
     * whether the current user won.
     */
    private void calculateWinner(boolean previousGameResume) {
        // Calculate points
        float hPlayerPoints = 0;
        float aPlayerPoints = 0;
        
        if (previousGameResume) {
            for (Answer answer : game.getpGAnswers()) {
                hPlayerPoints += answer.getPoints();
            }
            for (Answer answer : game.getpGFriendAnswers()) {
                aPlayerPoints += answer.getPoints();
            }
        }
        else {
            for (Answer answer : game.getAnswers()) {
                hPlayerPoints += answer.getPoints();
            }
            for (Answer answer : game.getFriendAnswers()) {
                aPlayerPoints += answer.getPoints();
            }
        }
        // A tie counts as a win for the current user: for example, 400 against 400 sets the winner
        // flag.
        if (hPlayerPoints >= aPlayerPoints) {
            game.setHomePlayerIsWinner(true);
        }
        else {
            game.setHomePlayerIsWinner(false);
        }
    }
    
    /**
     * Hides the round summary and resets both score labels to "0" before the next round starts
     * counting.
     */
    private void hideGameResume() {
        // Hide game resume layout
        FrameLayout view = (FrameLayout)findViewById(R.id.game_resume_fragment);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        
        // Reset points
        TextView awayPlayerPoints = (TextView)findViewById(R.id.pointsTextFieldH);
        // Each view is checked for null before use.
        if (awayPlayerPoints != null) {
            awayPlayerPoints.setText("0");
        }
        TextView homePlayerPoints = (TextView)findViewById(R.id.pointsTextFieldA);
        if (homePlayerPoints != null) {
            homePlayerPoints.setText("0");
        }
    }
    
    /**
     * Tells the server the summary was viewed; the coin reward and the next step wait for the
     * reply in the callbacks below.
     */
    public void continueGame() {
        GameDAO.getInstance(getApplicationContext()).addUpdateGameResumeViewedListener(this);
        GameDAO.getInstance(getApplicationContext()).requestUpdateGameResumeViewed(game.getGameId(), getApplicationContext());
    }
    
    @Override
    public void onSuccessfulUpdateGameResumeViewed() {
        GameDAO.getInstance(getApplicationContext()).removeUpdateGameResumeViewedListener(this);
        
        // The reward is 5 coins for a win (ties included) and 2 otherwise, added once the server
        // confirms the summary was viewed.
        if (game.isHomePlayerIsWinner() == true) {
            GoodsDAO.getInstance(getApplicationContext()).addCoins(5, false, getApplicationContext());
        }
        else {
            GoodsDAO.getInstance(getApplicationContext()).addCoins(2, false, getApplicationContext());
        }
        
        // A finished game is reset and handed back to the caller with result 3 as "currentGame";
        // otherwise the game goes on with the round the opponent opened.
        if (game.isFinished() == true) {
            // Game finished, prepare for new Game
            game.prepareForNewGame(getApplicationContext());
            // New game, return to previous activity with intent
            
            // Return to previous activity
            Intent intentGame = new Intent();
            intentGame.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intentGame.putExtra("currentGame", game);
            setResult(3, intentGame);
            finish();
            overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
        }
        else {
            // The summary is hidden and the preview shown again while the new round's pictures
            // load; the pager and first question follow from the picture count.
            hideGameResume();
            showPreviewFragment();
            
            // Go to next game and download questions images
            loadResponseGame();
        }
    }
    
    @Override
    public void onFailureUpdateGameResumeViewed(String message) {
        GameDAO.getInstance(getApplicationContext()).removeUpdateGameResumeViewedListener(this);
        
        // The summary stays unseen on the server: the player is told so and goes back to the list,
        // where the game still offers it.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.atention_string);
        // Unlike the send-turn failures, this dialog shows the message passed by the DAO.
        alertDialogBuilder.setMessage(message).setIcon(R.drawable.ic_launcher);
        alertDialogBuilder.setPositiveButton(R.string.accept,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                setResult(1);
                finish();
                overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
            }
        });
        
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    
    /**
     * Leaves after the round summary: the shared picture list is reset, the same 5-or-2 coin
     * reward is given, and the activity closes with result 1.
     */
    public void backToMainMenu() {
        // Reset array of images received
        ImagesDAO.getInstance(getApplicationContext()).resetImagesArray();
        
        if (game.isHomePlayerIsWinner() == true) {
            GoodsDAO.getInstance(getApplicationContext()).addCoins(5, false, getApplicationContext());
        }
        else {
            GoodsDAO.getInstance(getApplicationContext()).addCoins(2, false, getApplicationContext());
        }
        
        setResult(1);
        finish();
        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
    }
    
    /**
     * Same reward as backToMainMenu, but the game is reset for a new round and returned with
     * result 3, as for a finished game in the summary callback.
     */
    public void playAgain() {
        // Reset array of images received
        ImagesDAO.getInstance(getApplicationContext()).resetImagesArray();
        
        if (game.isHomePlayerIsWinner() == true) {
            GoodsDAO.getInstance(getApplicationContext()).addCoins(5, false, getApplicationContext());
        }
        else {
            GoodsDAO.getInstance(getApplicationContext()).addCoins(2, false, getApplicationContext());
        }
        
        // Right now, a new game is inmediatly created
        game.prepareForNewGame(getApplicationContext());
        
        // Return to previous activity
        Intent intentGame = new Intent();
        // The reset game is returned as "currentGame" so the caller can start the new round from
        // it.
        intentGame.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intentGame.putExtra("currentGame", game);
        setResult(3, intentGame);
        finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
    }
    
    /**
     * Forces the current question to time out after a pause; without a pager there is no question
     * on screen and nothing happens.
     */
    private void invalidateAnswer() {
        if (mViewPager != null) {
            FragmentStatePagerAdapter pager = (FragmentStatePagerAdapter)mViewPager.getAdapter();
            GameQuestionViewFragment currentFragment = (GameQuestionViewFragment)pager.getItem(questionNumber-1);
            // answerTime is set to the full 20 s before the fragment is told, so a time read
            // afterwards, as by storeAnswerWithId or setCircleTime, gives 200 - 20*10 = 0 points
            // even for a correct id.
            answerTime = 20;
            currentFragment.availableTimeDidFinished();
        }
    }
    
    void handleQuestionGenerationError()
    {
        
    }
    
    /**
     * Built once the fifth picture is counted; swiping is disabled, so only loadQuestionView
     * changes pages, and page changes come back through onPageSelected.
     */
    private void createViewPager() {
        mViewPager = (NonSwipeableViewPager) findViewById(R.id.questionViewPager);
        mViewPager.setSwipeDisabled(true);
        mViewPager.setOnPageChangeListener(this);
        FragmentStatePagerAdapter adapter = new QuestionViewAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(adapter);
    }
    
    /**
     * Holds one question fragment per question, created up front, and hands out those same
     * instances, so getItem can be used to reach the fragment on screen.
     */
    private class QuestionViewAdapter extends FragmentStatePagerAdapter {
        
        private ArrayList<Fragment> mfragments = new ArrayList<Fragment>();
        
        public QuestionViewAdapter(FragmentManager fm) {
            super(fm); 
            
            int numberOfQuestions = 5;
            
            for (int i = 0 ; i < numberOfQuestions ; i++) {
                // Each fragment gets its question and its one-based number; the game must already
                // hold five questions, or get(i) throws.
                Fragment fragmentCreated = Fragment.instantiate(getApplicationContext(), GameQuestionViewFragment.class.getName());
                Bundle args = new Bundle();
                args.putSerializable("question", game.getQuestions().get(i));
                args.putInt("questionNumber", i+1);
                fragmentCreated.setArguments(args);
                mfragments.add(fragmentCreated);
            }
        }
        
        @Override
        public Fragment getItem(int pos) {
            return mfragments.get(pos);
        }
        
        @Override
        public int getCount() {
            return mfragments.size();
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only positions at or past the end of the list are removed; for the five question
            // pages nothing is done, so the fragments stay attached while the pager scrolls.
            if (position >= this.getCount()) {
                GameQuestionViewFragment fragment = (GameQuestionViewFragment)object;
                fragment.disableDrawables();
                
                FragmentManager manager = ((Fragment) object).getFragmentManager();
                FragmentTransaction trans = manager.beginTransaction();
                trans.remove((Fragment) object);
                trans.commit();
                mfragments.remove(position);
                super.destroyItem(container, position, object);
            }
        }
    }
    
    /**
     * Records the answer to the current question and updates both running totals that the score
     * labels will count up to in loadNextQuestion.
     */
    public void storeAnswerWithId(int answerId, String text) {
        // answerId 0 means a correct answer
        
        Question question = game.getQuestions().get(questionNumber-1);
        // The stored time keeps two decimals, for example 4.4999 s becomes 4.5.
        float roundedAnswerTime = (float)Math.round(answerTime*100)/100;
        
        float answerPoints = 0;
        
        if (answerId == 0) {
            // A correct answer earns 200 less 10 per second taken, for example about 155 at 4.5 s
            // and 0 at 20 s; any other id earns 0. The points are rounded to two decimals and
            // truncated into the int total.
            answerPoints = 200 - answerTime*10;
        }
        
        //Establecemos points de home player
        homePlayerGamePoints = (int)(homePlayerGamePoints + Math.round(answerPoints*100.0)/100.0);
        
        //Establecemos points del away player
        if (game.getFriendAnswers() != null && game.getFriendAnswers().size() > (questionNumber-1)) {
            
            // The opponent's answer to the same question, when present, adds its positive points
            // to the away total, so both scores rise question by question.
            Answer friendAnswer = game.getFriendAnswers().get(questionNumber-1);
            
            if (friendAnswer.getPoints() > 0) {
                awayPlayerGamePoints = (int)(awayPlayerGamePoints + Math.round(friendAnswer.getPoints()*100.0)/100.0);
            }
        }
        
        // The answer keeps its points rounded to a whole number, while the running total above
        // truncates them.
        Answer answer = new Answer(question, answerId, roundedAnswerTime, Math.round(answerPoints));
        answer.setAnswerText(text);
        
        game.getAnswers().add(answer);
    }
    
    /**
     * Recolors the current slot's timer image as right or wrong and writes the time used into the
     * slot's label.
     */
    public void setCircleTime(boolean rightAnswer) {
        // AÑADIR COLOR EN TIEMPO DE LA PREGUNTA ACERTADA O FALLADA
        if (rightAnswer) {
            if (timerimageView != null) {
                timerimageView.clearCanvas();
                timerimageView.setBackgroundResource(R.drawable.btn_ok);
            }
        }
        else {
            if (timerimageView != null) {
                timerimageView.clearCanvas();
                timerimageView.setBackgroundResource(R.drawable.btn_ko);
            }
        }
        
        if (currentQuestionTimeLabel != null) {
            // "%.1f" uses the default locale, so a comma decimal is turned into a point, for
            // example "4,5" becomes "4.5".
            currentQuestionTimeLabel.setText(String.format("%.1f", answerTime).replace(",", "."));
        }
    }
    
    @Override
    public void onPageScrollStateChanged(int state) {
        //Empty
    }
    
    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
        //Empty
    }
    
    @Override
    public void onPageSelected(int position) {
        // Once the pager moves on, the previous question page releases its drawables; page 0 has
        // no previous page.
        if (position > 0) {
            FragmentStatePagerAdapter pager = (FragmentStatePagerAdapter)mViewPager.getAdapter();
            
            GameQuestionViewFragment questionFragment = (GameQuestionViewFragment)pager.getItem(position-1);
            questionFragment.disableDrawables();
        }
    }
    
    /**
     * Moves to the next question: the score labels count up, then after one second the next
     * question starts or, after question five, the ad and turn summary appear.
     */
    public void loadNextQuestion() {
        questionNumber++;
        
        TextView homePlayerPoints = (TextView)findViewById(R.id.pointsTextFieldA);
        TextView awayPlayerPoints = (TextView)findViewById(R.id.pointsTextFieldH);
        // The labels are parsed as integers, which holds because only String.valueOf values and
        // "0" are written to them.
        int currentPointsHome = Integer.valueOf(homePlayerPoints.getText().toString());
        int currentPointsAway = Integer.valueOf(awayPlayerPoints.getText().toString());
        
        if (homePlayerGamePoints > currentPointsHome) {
            // The tick period spreads the count over about a second, for example a gap of 155
            // points gives 1000/155 = 6 ms.
            int interval = (int)Math.floor(1000 / (homePlayerGamePoints - currentPointsHome));
            timerHomePlayer = new Timer();
            timerHomePlayer.schedule(new TimerTask() {
                @Override
                public void run(){
                    TimermethodScoreHome();
                }
            }, 0, interval);
        }
        
        // The away label counts up the same way, but only when the opponent's total has grown.
        if (awayPlayerGamePoints > currentPointsAway) {
            int interval = (int)Math.floor(1000 / (awayPlayerGamePoints - currentPointsAway));
            timerAwayPlayer = new Timer();
            timerAwayPlayer.schedule(new TimerTask() {
                @Override
                public void run(){
                    TimermethodScoreAway();
                }
            }, 0, interval);
        }
        
        // isPlaying is cleared at once, so a pause during the one-second delay no longer voids an
        // answer or stops music.
        if (questionNumber > 5) {
            isPlaying = false;
            
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run(){
                    showInterstitialAd();
                    // A one-shot delay: its thread ends with it.
                    timer.cancel();
                }
            }, 1000);
        }
        else {
            // The delayed task runs configureQuestionWithNumber on a Timer thread, which is why
            // that method posts its view changes to the UI thread.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run(){
                    configureQuestionWithNumber(questionNumber);
                    // A one-shot delay: its thread ends with it.
                    timer.cancel();
                }
            }, 1000);
        }
    }
    
    private void TimermethodScoreHome() {
        this.runOnUiThread(timer_Tick_Home);
    }
    
    private Runnable timer_Tick_Home = new Runnable() {
        public void run() {
            timerTickActionHome();
        }
    };
    
    /**
     * Steps the home label up by 3 per tick; once the next step would reach the total, the exact
     * total is shown and the timer stops. For example, 155 points takes 52 ticks.
     */
    private void timerTickActionHome() {
        TextView homePlayerPoints = (TextView)findViewById(R.id.pointsTextFieldA);
        
        int currentPointsHome = Integer.valueOf(homePlayerPoints.getText().toString());
        
        if (currentPointsHome + 3 >= homePlayerGamePoints) {
            homePlayerPoints.setText(String.valueOf(homePlayerGamePoints));
            
            if (timerHomePlayer != null) {
                timerHomePlayer.cancel();
                timerHomePlayer = null;
            }
        }
        else {
            homePlayerPoints.setText(String.valueOf(currentPointsHome + 3));
        }
    }
    
    private void TimermethodScoreAway() {
        this.runOnUiThread(Timer_Tick_Away);
    }
    
    private Runnable Timer_Tick_Away = new Runnable() {
        public void run() {
            timerTickActionAway();
        }
    };
    
    /**
     * Same stepping for the away label: up by 3 per tick, then the exact total, and its timer is
     * cancelled.
     */
    private void timerTickActionAway() {
        TextView awayPlayerPoints = (TextView)findViewById(R.id.pointsTextFieldH);
        
        int currentPointsAway = Integer.valueOf(awayPlayerPoints.getText().toString());
        
        if (currentPointsAway + 3 >= awayPlayerGamePoints) {
            awayPlayerPoints.setText(String.valueOf(awayPlayerGamePoints));
            
            if (timerAwayPlayer != null) {
                timerAwayPlayer.cancel();
                timerAwayPlayer = null;
            }
        }
        else {
            awayPlayerPoints.setText(String.valueOf(currentPointsAway + 3));
        }
    }
    
    @Override
    public void onSuccessfulImageLoaded() {
        // Counts the downloaded picture; the listener is dropped after the fifth, so later
        // ImagesDAO downloads don't reach this activity.
        imageLoaded();
        
        if (questionImagesDownloaded == 5) {
            ImagesDAO.getInstance(getApplicationContext()).removeImageLoadListener(this);
        }
    }
    
    @Override
    public void onFailureImageLoaded() {
        // The error flag is only set here and is not read in this file.
        if (errorDownloadingImages == false) {
            errorDownloadingImages = true;
        }
        // The question keeps the layout's default picture, as when a local picture is missing, so
        // the count still reaches five and the round starts.
        onSuccessfulImageLoaded();
    }
    
    //ADS METHODS
    
    protected void showBanner() {
        // EMPTY
    }
    
    /**
     * Requests an interstitial with the given ad unit path and size, with this activity as
     * listener; the turn summary is shown without waiting for it.
     */
    public void showInterstitial () {
        String sectionAd = "YOUR_AD_UNIT_PATH";
        
        adInterstitial = new InterstitialAd(this,
                                           sectionAd,
                                           "320x480");
        
        adInterstitial.setAdViewListener(this);
        adInterstitial.retrieveAd();
    }
    
    //Ad Interstitial
    
    @Override
    public void onAdRetrieved(Intent intent) {
        // The ad arrives as an Intent that is started as a new activity, above this one.
        if (adInterstitial != null) {
            startActivity(intent);
            interstitialShown = true;
        }
    }
    
    @Override
    public void onAdNotFound() {
        // No ad was found, so the flag records that no interstitial was shown.
        interstitialShown = false;
    }
}
