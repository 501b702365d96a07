/*
 * Drives the home-screen header that shows the user's name, points and picture and a countdown
 * split into day, hour, minute and second digit pairs. onViewCreated builds the view and then asks
 * HomeActivity to load its data; public update methods later refill points, name, picture and
 * countdown. A java.util.Timer fires every second on a background thread and posts the ChangeTimer
 * runnable to the UI thread, which decrements the shared weekTime and either redraws the digits
 * or, at zero, asks HomeActivity to request the user's games. An arrow button slides a
 * personal-info panel in or out, and the open/closed flag only flips when that animation ends.
 */
package com.jalnenia.trivias.Fragments.Home;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnenia.trivias.Activities.Home.HomeActivity;
import com.jalnenia.trivias.DAO.Model.Backend.UserASTrivial;
import com.jalnenia.trivias.DAO.Model.Backend.WeekTime;
import com.jalnenia.trivias.DAO.Reader.Audio.SoundDAO;
import com.jalnenia.trivias.DAO.Reader.Backend.GameDAO;
import com.jalnenia.trivias.DAO.Reader.Backend.UserDAO;
import com.jalnenia.trivias.DAO.Reader.Facebook.FacebookDAO;
import com.jalnenia.trivias.DAO.Reader.Goods.GoodsDAO;
import com.jalnenia.trivias.DAO.Reader.Omniture.OmnitureDAO;
import com.jalnenia.trivias.R;
import com.jalnenia.trivias.Utils.FontUtils;
import com.jalnenia.trivias.Utils.MemoryReleaseUtils;
import com.technotalkative.loadwebimage.imageutils.ImageLoader;

import java.util.Timer;
import java.util.TimerTask;

public class ClockFragment extends Fragment implements Animation.AnimationListener{

	/**
	 * Background timer behind the countdown; configureWeekTimer replaces it and stopTimer cancels
	 * it.
	 */
	private Timer weekTimer;
	/**
	 * Countdown state shared by the timer runnable and updateWeekValues, which reassigns it from
	 * GameDAO.getWeekTime on each refresh.
	 */
	private WeekTime weekTime;
	/**
	 * True while the personal-info panel is open; changed only in onAnimationEnd, not when the tap
	 * starts the slide.
	 */
	private boolean isPersonalInfo = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.clock_fragment, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// configureView looks up children through getView(), which is only non-null from this
		// callback on, so the set-up must run here and before the activity is asked to load data.
		configureView();
		((HomeActivity)getActivity()).loadInformationFromFragments(true);
	}
	
	/**
	 * Restores the drawables, sets the custom fonts, wires the arrow, ranking and star buttons and
	 * picks the profile picture; the countdown timer is only started for sessions that are not
	 * training sessions.
	 */
	private void configureView(){
		enableDrawables();		
		Button buttonArrow = (Button) getView().findViewById(R.id.button_arrow);
		buttonArrow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SoundDAO.getInstance(getActivity().getApplicationContext()).playMenuButtonSound(getActivity().getApplicationContext());
				personalInfoAction();
			}
		});
		LinearLayout numbersLayout = (LinearLayout) getView().findViewById(R.id.numbers_layout);
		FontUtils.setCustomfont(getActivity().getApplicationContext(), numbersLayout, "ds-digi");
		TextView textUserPoints = (TextView) getView().findViewById(R.id.pointsTextField);
		FontUtils.setCustomfont(getActivity().getApplicationContext(), textUserPoints, "ds-digib");
		TextView textUserName = (TextView) getView().findViewById(R.id.userNameTextField);
		FontUtils.setCustomfont(getActivity().getApplicationContext(), textUserName, "hel_bdcn");
		
		ImageView userImage = (ImageView)getView().findViewById(R.id.profile_picture);
		// An email session always shows the placeholder picture; otherwise the Facebook picture is
		// loaded with the mask, with the placeholder as the fallback image.
		if(UserDAO.getInstance(getActivity().getApplicationContext()).checkEmailSession()){
			userImage.setImageResource(R.drawable.jugadordesconocido);
		}else{
			ImageLoader imageLoader = new ImageLoader(getActivity().getApplicationContext());
			imageLoader.clearCache();
			imageLoader.DisplayImageWithMask(FacebookDAO.getInstance(getActivity().getApplicationContext()).getCurrentUserPictureUrl(), userImage,R.drawable.jugadordesconocido,R.drawable.mascarajugador02);
		}
		
		// For training sessions no timer runs, so the digits keep whatever the layout defines.
		if(!UserDAO.getInstance(getActivity().getApplicationContext()).isUserTrainingLogged()){
			configureWeekTimer();
		}
		
		ImageView rankingButton = (ImageView) getView().findViewById(R.id.ranking_button);
		rankingButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SoundDAO.getInstance(getActivity().getApplicationContext()).playMenuButtonSound(getActivity().getApplicationContext());
				((HomeActivity)getActivity()).loadRankingView();
			}
		});
		
		configureStarButton();
		
	}
	/**
	 * Reassigns the five background and star images; it mirrors disableDrawables, and the
	 * null-view guard lets either be called whether or not the view exists.
	 */
	public void enableDrawables(){
		if(getView()!=null){
			RelativeLayout relativeBackgroundStar = (RelativeLayout) getView().findViewById(R.id.star_layout);
			relativeBackgroundStar.setBackgroundDrawable(getActivity().getApplicationContext().getResources().getDrawable(R.drawable.btn_star_fondo));
			
			ImageView starAwards = (ImageView) getView().findViewById(R.id.star_awards);
			starAwards.setImageDrawable(getActivity().getApplicationContext().getResources().getDrawable(R.drawable.btn_star_premios));
			
			ImageView fill_clock= (ImageView) getView().findViewById(R.id.fill_clock);
			fill_clock.setBackgroundDrawable(getActivity().getApplicationContext().getResources().getDrawable(R.drawable.marcador_relleno));
	
			ImageView personal_info_background= (ImageView) getView().findViewById(R.id.personal_info_background);
			personal_info_background.setBackgroundDrawable(getActivity().getApplicationContext().getResources().getDrawable(R.drawable.marcador_relleno02));
			
			ImageView background_clock= (ImageView) getView().findViewById(R.id.background_clock);
			background_clock.setBackgroundDrawable(getActivity().getApplicationContext().getResources().getDrawable(R.drawable.borde_marcador));
		
		}
	}
	
	/**
	 * Unbinds and nulls the same five drawables that enableDrawables sets, releasing their memory
	 * while the view stays attached; enableDrawables must run again before they reappear.
	 */
	public void disableDrawables(){
		if(getView()!=null){
			RelativeLayout relativeBackgroundStar = (RelativeLayout) getView().findViewById(R.id.star_layout);
			MemoryReleaseUtils.unbindDrawablesNotRecursive(relativeBackgroundStar);
			relativeBackgroundStar.setBackgroundDrawable(null);
			
			ImageView starAwards = (ImageView) getView().findViewById(R.id.star_awards);
			MemoryReleaseUtils.unbindDrawablesNotRecursive(starAwards);
			starAwards.setImageDrawable(null);	
			
			ImageView fill_clock= (ImageView) getView().findViewById(R.id.fill_clock);
			MemoryReleaseUtils.unbindDrawablesNotRecursive(fill_clock);
			fill_clock.setBackgroundDrawable(null);
	
			ImageView personal_info_background= (ImageView) getView().findViewById(R.id.personal_info_background);
			MemoryReleaseUtils.unbindDrawablesNotRecursive(personal_info_background);
			personal_info_background.setBackgroundDrawable(null);
			
			ImageView background_clock= (ImageView) getView().findViewById(R.id.background_clock);
			MemoryReleaseUtils.unbindDrawablesNotRecursive(background_clock);
			background_clock.setBackgroundDrawable(null);
		
		}
	}
	
	/**
	 * Cancels any running timer first so only one ever ticks, reloads weekTime and schedules ticks
	 * with a delay of 0 and a period of 1000 ms, so the first tick is immediate; nothing happens
	 * while detached from an activity.
	 */
	public void configureWeekTimer(){
		Activity activity = getActivity();
		if(activity!=null){
			if(weekTimer!=null)
				weekTimer.cancel();
			weekTime = GameDAO.getInstance(activity.getApplicationContext()).getWeekTime();
			weekTimer = new Timer();
			weekTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Runs on the Timer thread, so it must not touch views directly; it only hands
					// work to the UI thread.
					TimerMedhod();
				}
			}, 0, 1000);
		}
	}

	private void TimerMedhod(){
		// When the fragment is detached the tick is simply dropped, but the timer keeps firing
		// until stopTimer cancels it.
		if(getActivity()!=null)
			getActivity().runOnUiThread(ChangeTimer);
	}
	
	/**
	 * Runs on the UI thread once per tick and re-finds the eight digit views each time, skipping
	 * the tick entirely when the view is gone.
	 */
	private Runnable ChangeTimer = new Runnable(){
		public void run(){
			if(getView()!=null){
				TextView firstDays = (TextView)getView().findViewById(R.id.days_first);
				TextView secondDays = (TextView)getView().findViewById(R.id.days_second);
				TextView firstHour = (TextView)getView().findViewById(R.id.hours_first);
				TextView secondHour = (TextView)getView().findViewById(R.id.hours_second);
				TextView firstMin = (TextView)getView().findViewById(R.id.minutes_first);
				TextView secondMin = (TextView)getView().findViewById(R.id.minutes_second);
				TextView firstSecond = (TextView)getView().findViewById(R.id.seconds_first);
				TextView secondSecond = (TextView)getView().findViewById(R.id.seconds_second);
				
				// Counts down only with a loaded weekTime, a first day digit other than -1 and a
				// remaining total not below zero; any other case shows dashes.
				if(weekTime!=null && weekTime.getNumDaysFirst()!=-1 && weekTime.getTotalRemainingSeconds()>=0){
					weekTime.substractOneSecond();
					// Example: with 2 seconds left, one tick leaves 1 and redraws the digits; the
					// next leaves 0 and calls requestUserGames instead of redrawing.
					if(weekTime.getTotalRemainingSeconds()==0){
						((HomeActivity)getActivity()).requestUserGames();
					}
					else{
						updateWeekValues();
					}
				}else{
					// Each digit shows "-" so no stale countdown values stay on screen.
					firstDays.setText("-");
					secondDays.setText("-");
					firstHour.setText("-");
					secondHour.setText("-");
					firstMin.setText("-");
					secondMin.setText("-");
					firstSecond.setText("-");
					secondSecond.setText("-");
				}
			}
				
			
		}
	};
	
	/**
	 * Starts the looping star rotation and makes the whole star area open the awards view.
	 */
	private void configureStarButton(){
		/**
		 * Star button
		 */
		ImageView imageStar = (ImageView) getView().findViewById(R.id.backgroundStar);
		
		Animation rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_right);
		
		// Quantises animation progress into 8 steps so the star turns in visible jumps: input 0.30
		// gives floor(2.4)/8 = 0.25, and inputs 0 to 0.124 all give 0.
		Interpolator interpolator = new Interpolator() {
			private final int frameCount = 8;
		    @Override
		    public float getInterpolation(float input) {
		        return (float)Math.floor(input*frameCount)/frameCount;
		    }   
		};
		
		rotateAnimation.setInterpolator(interpolator);
		imageStar.startAnimation(rotateAnimation);
		
		RelativeLayout imageButton = (RelativeLayout) getView().findViewById(R.id.star_layout);
		
		imageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SoundDAO.getInstance(getActivity().getApplicationContext()).playMenuButtonSound(getActivity().getApplicationContext());
				((HomeActivity)getActivity()).showAwardsView();
				// The statistics call is sent after the awards view is requested, using the home
				// and awards section strings.
				OmnitureDAO.sendStatistics(getActivity().getApplication(), getString(R.string.omniture_sec_portada), getString(R.string.omniture_sec_premios), null, null, getString(R.string.omniture_portada), null, null);
			}
		});
	}
	
	/**
	 * Refreshes points and then the countdown digits; name and picture have their own update
	 * methods.
	 */
	public void updateInformation(){
		updateuserPoints();
		updateWeekValues();
	}
	
	public void updateuserPoints(){
		if(getView()!=null){
			TextView textUserPoints = (TextView) getView().findViewById(R.id.pointsTextField);
			
			// String.valueOf turns the points number into text before it is shown.
			String userPoints = String.valueOf(GoodsDAO.getInstance(getActivity().getApplicationContext()).getUserPoints());
			textUserPoints.setText(userPoints);
		}
	}
	
	public void updateName(UserASTrivial user){
		if(getView()!=null){
			TextView textUserName = (TextView) getView().findViewById(R.id.userNameTextField);		
			// The user argument must be non-null; only the missing view is guarded.
			textUserName.setText(user.getNameUser());			
		}
	}
	
	public void updatePicture(){
		if(getView()!=null){
			ImageView userImage = (ImageView)getView().findViewById(R.id.profile_picture);
			ImageLoader imageLoader = new ImageLoader(getActivity().getApplicationContext());
			imageLoader.clearCache();
			imageLoader.DisplayImageWithMask(FacebookDAO.getInstance(getActivity().getApplicationContext()).getCurrentUserPictureUrl(), userImage,R.drawable.jugadordesconocido,R.drawable.mascarajugador02);
		}
	}
	
	/**
	 * Reloads weekTime from GameDAO and writes its eight digits; it checks the activity but not
	 * the view, so callers need the view to exist.
	 */
	private void updateWeekValues(){
		Activity activity = getActivity();
		if(activity!=null){
			weekTime = GameDAO.getInstance(activity.getApplicationContext()).getWeekTime();
			if(weekTime!=null){
				TextView firstDays = (TextView)getView().findViewById(R.id.days_first);
				TextView secondDays = (TextView)getView().findViewById(R.id.days_second);
				TextView firstHour = (TextView)getView().findViewById(R.id.hours_first);
				TextView secondHour = (TextView)getView().findViewById(R.id.hours_second);
				TextView firstMin = (TextView)getView().findViewById(R.id.minutes_first);
				TextView secondMin = (TextView)getView().findViewById(R.id.minutes_second);
				TextView firstSecond = (TextView)getView().findViewById(R.id.seconds_first);
				TextView secondSecond = (TextView)getView().findViewById(R.id.seconds_second);
				
				// Concatenating with "" turns each int into text; passing the int alone to setText
				// would be read as a string resource id.
				firstDays.setText(""+weekTime.getNumDaysFirst());
				secondDays.setText(""+weekTime.getNumDaysSecond());
				firstHour.setText(""+weekTime.getNumHoursFirst());
				secondHour.setText(""+weekTime.getNumHoursSecond());
				firstMin.setText(""+weekTime.getNumMinutesFirst());
				secondMin.setText(""+weekTime.getNumMinutesSecond());
				firstSecond.setText(""+weekTime.getNumSecondsFirst());
				secondSecond.setText(""+weekTime.getNumSecondsSecond());
			}
		}
	}
	
	/**
	 * A cancelled Timer cannot be reused, so restarting the countdown needs configureWeekTimer,
	 * which creates a new one.
	 */
	public void stopTimer(){
		if(weekTimer!=null)
			weekTimer.cancel();
	}
	
	/**
	 * Chooses slide-out or slide-in from isPersonalInfo; visibility is set right after the
	 * animation starts, while the flag waits for onAnimationEnd, so a second tap during the slide
	 * repeats the same direction.
	 */
	private void personalInfoAction(){
		RelativeLayout personalLayout = (RelativeLayout) getView().findViewById(R.id.personal_info_layout);
		Button buttonArrow = (Button) getView().findViewById(R.id.button_arrow);
		if(isPersonalInfo){			
			Animation rightAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
			// Only the panel animation has this fragment as listener, so onAnimationEnd fires once
			// per toggle and not also for the arrow's animation.
			rightAnimation.setAnimationListener(this);
			personalLayout.startAnimation(rightAnimation);
			Animation rightAnimationButton = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right_button);
			buttonArrow.startAnimation(rightAnimationButton);
			personalLayout.setVisibility(View.GONE);
		}else{
			Animation leftAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
			leftAnimation.setAnimationListener(this);
			personalLayout.startAnimation(leftAnimation);
			Animation rightAnimationButton = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right_button);
			buttonArrow.startAnimation(rightAnimationButton);
			personalLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Flips isPersonalInfo and swaps the arrow art: after closing it shows the open arrow,
		// after opening the close arrow.
		Button buttonArrow = (Button) getView().findViewById(R.id.button_arrow);
		if(isPersonalInfo){
			isPersonalInfo = false;
			buttonArrow.setBackgroundResource(R.drawable.button_arrow_open);
		}else{
			isPersonalInfo = true;
			buttonArrow.setBackgroundResource(R.drawable.button_arrow_close);
		}				
	}
	
	/**
	 * Only re-shows the names row, and unlike the methods below it does not check for a missing
	 * view.
	 */
	public void reloadInfo(){
		LinearLayout namesLayout = (LinearLayout) getView().findViewById(R.id.names_layout);
		namesLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * INVISIBLE hides the clock and names while keeping their layout space; showLoggedSessionView
	 * makes both visible again.
	 */
	public void enableNoInternetConectionView(){
		if(getView()!=null){
			RelativeLayout generalClockRelative = (RelativeLayout) getView().findViewById(R.id.generalLayoutClock);
			generalClockRelative.setVisibility(View.INVISIBLE);
			LinearLayout namesLayout = (LinearLayout) getView().findViewById(R.id.names_layout);
			namesLayout.setVisibility(View.INVISIBLE);
		}
	}
	
	public void showLoggedSessionView(){
		if(getView()!=null){
			RelativeLayout generalClockRelative = (RelativeLayout) getView().findViewById(R.id.generalLayoutClock);
			generalClockRelative.setVisibility(View.VISIBLE);
			LinearLayout namesLayout = (LinearLayout) getView().findViewById(R.id.names_layout);
			namesLayout.setVisibility(View.VISIBLE);
		}
	}

}
