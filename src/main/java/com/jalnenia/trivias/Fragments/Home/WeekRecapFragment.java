/*
 * Shows a weekly recap screen: the player's points from the previous week, their name and picture,
 * and a list of that week's games filtered by result. The wins, losses and ties tab handlers each
 * dim all three tabs and hide their pills, then light their own tab. Each then sets a summary
 * image and a "label: count" text, shows its pill when the count is zero, and reloads the list
 * adapter from GameDAO's tournament resume. Setup runs from onViewCreated through configureView,
 * which builds the adapter before the first tab press fills it. The continue button plays a menu
 * sound and asks the host, cast to HomeActivity, to hide this fragment.
 */
package com.jalnenia.trivias.Fragments.Home;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnenia.trivias.Activities.Home.HomeActivity;
import com.jalnenia.trivias.DAO.Model.Backend.GameResumeDetail;
import com.jalnenia.trivias.DAO.Reader.Audio.SoundDAO;
import com.jalnenia.trivias.DAO.Reader.Backend.GameDAO;
import com.jalnenia.trivias.DAO.Reader.Backend.UserDAO;
import com.jalnenia.trivias.DAO.Reader.Facebook.FacebookDAO;
import com.jalnenia.trivias.R;
import com.jalnenia.trivias.Utils.FontUtils;
import com.jalnenia.trivias.Utils.MemoryReleaseUtils;
import com.jalnenia.trivias.Utils.StringUtils;
import com.technotalkative.loadwebimage.imageutils.ImageLoader;

import java.util.ArrayList;

public class WeekRecapFragment extends Fragment{
	/**
	 * Set from getActivity() in onCreate and again in onViewCreated; every DAO, font and
	 * image-loader call in this class and its adapter uses it.
	 */
	private Context mContext = null;
	/**
	 * Root of the inflated layout; every findViewById here goes through it, so no view lookup
	 * works before onCreateView.
	 */
	private View generalView;
	/**
	 * Loads only the current player's own photo; the list adapter creates a separate loader for
	 * rival photos.
	 */
	private ImageLoader imgLoader;
	private ListView gamesResumeListView;
	/**
	 * Created in configureGamesStadistics; the three tab handlers call reloadData on it, so it
	 * must exist before any of them runs.
	 */
	private GameResumeDetailListAdapter mAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Assigned here so that onCreateView already has a context for the ImageLoader.
		mContext = getActivity();	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		generalView = inflater.inflate(R.layout.week_recap_fragment, container, false);
		imgLoader = new ImageLoader(mContext);
		return generalView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Takes the view the framework passed in and refreshes the context before any lookups in
		// configureView.
		generalView = view;
		mContext = getActivity();
		configureView();
	}
	
	/**
	 * Releases the layout's drawables through MemoryReleaseUtils; does nothing when no view has
	 * been created yet.
	 */
	public void disableDrawables() {
		if(generalView != null){
			MemoryReleaseUtils.unbindDrawables(generalView);
		}
	}
	
	private void configureView(){
		
		// configureGamesStadistics runs after the tab buttons are set up because it ends by
		// pressing the wins tab, which restyles those buttons.
		configurePersonalInformation();
		configureGamesTabsView();
		configureGamesStadistics();
		// By this point the wins handler has already written this label's text; only the font is
		// applied here.
		TextView resumeTextLabel = (TextView) this.generalView.findViewById(R.id.resumeText);
		FontUtils.setCustomfont(mContext, resumeTextLabel, "hel_bdcn");
		Button continueButton = (Button) generalView.findViewById(R.id.continueButton);
		continueButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				SoundDAO.getInstance(mContext).playMenuButtonSound(mContext);
				continueButtonPressed();
			}
		});
	}
	
	/**
	 * Hides this fragment by calling the host activity; the cast fails with a ClassCastException
	 * if the host is not a HomeActivity.
	 */
	public void continueButtonPressed(){
		((HomeActivity)mContext).hideWeekRecapFragment();
	}
	
	private void configurePersonalInformation(){
		TextView textUserPoints = (TextView)generalView.findViewById(R.id.pointsTextField);
		FontUtils.setCustomfont(mContext, textUserPoints, "ds-digib");
		// Shows the previous week's points, not the current total.
		textUserPoints.setText(String.valueOf(GameDAO.getInstance(mContext).getGameTournamentResume().getPreviousWeekPoints()));
		ImageView userImage = (ImageView)generalView.findViewById(R.id.playerPhoto);
		// Email-session users get the fixed unknown-player drawable; everyone else gets their
		// Facebook picture, with that drawable as the placeholder and a circular mask.
		if(UserDAO.getInstance(mContext).checkEmailSession()){
			userImage.setImageResource(R.drawable.jugadordesconocido);
		}else{
			imgLoader.DisplayImageWithMask(FacebookDAO.getInstance(mContext).getCurrentUserPictureUrl(), userImage, R.drawable.jugadordesconocido, R.drawable.mascarajugador02);
		}
		TextView textUserName = (TextView)generalView.findViewById(R.id.userNameTextField);
		FontUtils.setCustomfont(mContext, textUserName, "hel_bdcn");
		textUserName.setText(UserDAO.getInstance(mContext).getCurrentUser().getNameUser());
	}
	
	/**
	 * Gives each tab button the same font and a click handler that plays the menu sound before
	 * switching tabs.
	 */
	void configureGamesTabsView(){
		
		Button winsButton = (Button) generalView.findViewById(R.id.winsButton);
		FontUtils.setCustomfont(mContext, winsButton, "hel_bdcn");
		winsButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				SoundDAO.getInstance(mContext).playMenuButtonSound(mContext);
				winsButtonPressed();
			}
		});
		
		Button losesButton = (Button) generalView.findViewById(R.id.losesButton);
		FontUtils.setCustomfont(mContext, losesButton, "hel_bdcn");
		losesButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				SoundDAO.getInstance(mContext).playMenuButtonSound(mContext);
				losesButtonPressed();
			}
		});
		
		Button tiesButton = (Button) generalView.findViewById(R.id.tiesButton);
		FontUtils.setCustomfont(mContext, tiesButton, "hel_bdcn");
		tiesButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				SoundDAO.getInstance(mContext).playMenuButtonSound(mContext);
				tiesButtonPressed();
			}
		});
	}
	
	/**
	 * Puts all three tabs in their off state and hides all three no-result pills, so after a
	 * handler runs, only one tab is lit and at most one pill shows.
	 */
	private void resetButtonStates(){
		Button winsButton = (Button) generalView.findViewById(R.id.winsButton);
		winsButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.ganados_off)); 
		// Alpha 100 of 255 draws the off tab at about 39% opacity; the selected tab is set back to
		// 255.
		winsButton.getBackground().setAlpha(100);
		ImageView imageNoWin = (ImageView) generalView.findViewById(R.id.winPill);
		imageNoWin.setVisibility(View.GONE);
		
		Button losesButton = (Button) generalView.findViewById(R.id.losesButton);
		losesButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.perdidos_off)); 
		losesButton.getBackground().setAlpha(100);
		ImageView imaeNoLose = (ImageView) generalView.findViewById(R.id.losePill);
		imaeNoLose.setVisibility(View.GONE);
		
		Button tiesButton = (Button) generalView.findViewById(R.id.tiesButton);
		tiesButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.empatados_off)); 
		tiesButton.getBackground().setAlpha(100);
		ImageView imageNoTie = (ImageView) generalView.findViewById(R.id.tiePill);
		imageNoTie.setVisibility(View.GONE);
	}
	
	void configureGamesStadistics(){
		gamesResumeListView = (ListView) generalView.findViewById(R.id.game_resumes_list);

		// Zero divider height and no divider let the rows' top, middle and bottom backgrounds join
		// into one continuous table.
		gamesResumeListView.setDividerHeight(0);
		gamesResumeListView.setDivider(null);
		mAdapter = new GameResumeDetailListAdapter( mContext);
		gamesResumeListView.setAdapter(mAdapter);
		// Makes wins the default tab and fills the list with won games.
		this.winsButtonPressed();
	}
	
	/**
	 * Holds its own copy of the rows in mData; reloadData replaces them each time a tab is
	 * pressed.
	 */
	private class GameResumeDetailListAdapter extends BaseAdapter{
		private ArrayList<GameResumeDetail> mData = new ArrayList<GameResumeDetail>();
		private ImageLoader imgLoader;
		private LayoutInflater mInflater;
		private Context ctx;

		public GameResumeDetailListAdapter(Context ctx){
			this.ctx = ctx;
			this.imgLoader = new ImageLoader(ctx);
			mInflater = (LayoutInflater)ctx.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		}
		
		/**
		 * A null list is treated as empty, so the list is cleared rather than left showing the
		 * previous tab's games.
		 */
		public void reloadData(ArrayList<GameResumeDetail> data){
			mData.clear();
			if(data != null){
				for (GameResumeDetail gameResumeDetail : data) {
					// addItem also calls notifyDataSetChanged, so the list is notified once per
					// item and then once more below.
					addItem(gameResumeDetail);
				}
			}
			notifyDataSetChanged();
		}
		
		public void addItem(GameResumeDetail gameDetail){
			mData.add(gameDetail);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public GameResumeDetail getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position serves as the id, so ids are not stable across reloads.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent){

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.week_recap_list_cell,  null);
			}

			GameResumeDetail gameResumeDetail = getItem(position);
			
			RelativeLayout general_cell_week_recap = (RelativeLayout) convertView.findViewById(R.id.general_cell_week_recap);
			
			// Picks the background by position: with 3 rows, row 0 gets the top piece, row 1 the
			// middle, and row 2 the bottom; a single row gets the stand-alone piece.
			if (mData.size() == 1){
				general_cell_week_recap.setBackgroundDrawable(getResources().getDrawable(R.drawable.tablaunica)); 
			}else{
				if (position == 0){
					general_cell_week_recap.setBackgroundDrawable(getResources().getDrawable(R.drawable.tablasuperior002_amigos));
				}else if(position == mData.size()-1){
					general_cell_week_recap.setBackgroundDrawable(getResources().getDrawable(R.drawable.tablainferior002_amigos));
				}else{
					general_cell_week_recap.setBackgroundDrawable(getResources().getDrawable(R.drawable.tablaintermedia002_amigos)); 
				}
			}
			
			TextView playerName = (TextView) convertView.findViewById(R.id.playerName);
			FontUtils.setCustomfont(mContext, playerName, "hel_bdcn");
			playerName.setText(gameResumeDetail.getRivalName());
			
			// The rival's score goes in the away field and the current player's in the local
			// field.
			TextView awayPlayerScore = (TextView) convertView.findViewById(R.id.awayPlayerScore);
			FontUtils.setCustomfont(mContext, awayPlayerScore, "hel_bdcn");
			awayPlayerScore.setText(String.valueOf(gameResumeDetail.getRivalWS()));
			
			TextView homePlayerScore = (TextView) convertView.findViewById(R.id.localPlayerScore);
			FontUtils.setCustomfont(mContext, homePlayerScore, "hel_bdcn");
			homePlayerScore.setText(String.valueOf(gameResumeDetail.getPlayerWS()));
			
			TextView scoreSeparator = (TextView) convertView.findViewById(R.id.scoreSeparator);
			FontUtils.setCustomfont(mContext, scoreSeparator, "hel_bdcn");
			
			// Only a numeric rival id is looked up as a Facebook picture. Other ids get the
			// unknown-player drawable, so a reused row drops its earlier rival's picture.
			if(StringUtils.isNumeric(gameResumeDetail.getRivalUserId())) {
				ImageView imageView = (ImageView) convertView.findViewById(R.id.playerPhoto);
				imgLoader.DisplayImageWithMask(FacebookDAO.getInstance(mContext).getUserFacebookPictureById(gameResumeDetail.getRivalUserId()), imageView, R.drawable.jugadordesconocido02, R.drawable.mascarajugador03);
			}else{
				((ImageView) convertView.findViewById(R.id.playerPhoto)).setImageResource(R.drawable.jugadordesconocido02);
			}
			
			return convertView;
		}
	}
	
	/**
	 * Reads the count from getTotalGamesWon and the rows from getGamesWonDetail as two separate
	 * values. For example, a count of 0 gives the text "<won_games>: 0" and shows winPill.
	 */
	private void winsButtonPressed(){
		resetButtonStates();
		Button winsButton = (Button) generalView.findViewById(R.id.winsButton);
		winsButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.ganados_on)); 
		winsButton.getBackground().setAlpha(255);
		
		int gamesAmount = GameDAO.getInstance(mContext).getGameTournamentResume().getTotalGamesWon();
		
		ImageView resumeImageView = (ImageView)generalView.findViewById(R.id.resumeImageView);
		resumeImageView.setImageResource(R.drawable.resumenganados);
		// Label text comes from a string resource followed by the count, e.g. a count of 3 shows
		// "<won_games>: 3".
		String resumeText = getString(R.string.won_games) + ": " + gamesAmount;
		TextView resumeTextLabel = (TextView) this.generalView.findViewById(R.id.resumeText);
		resumeTextLabel.setText(resumeText);

		if(gamesAmount == 0){
			ImageView imageNoWinsView = (ImageView) generalView.findViewById(R.id.winPill);
			imageNoWinsView.setVisibility(View.VISIBLE);
			
		}
		
		// An empty or null detail list leaves the list empty, with the pill above as the only
		// visible cue.
		mAdapter.reloadData(GameDAO.getInstance(mContext).getGameTournamentResume().getGamesWonDetail());		
	}
	
	/**
	 * Same steps as the wins tab, using the lost-games drawables, the lost count and losePill.
	 */
	void losesButtonPressed(){
		resetButtonStates();
		Button losesButton = (Button) generalView.findViewById(R.id.losesButton);
		losesButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.perdidos_on)); 
		losesButton.getBackground().setAlpha(255);
		
		int gamesAmount = GameDAO.getInstance(mContext).getGameTournamentResume().getTotalGamesLost();
		
		ImageView resumeImageView = (ImageView)generalView.findViewById(R.id.resumeImageView);
		resumeImageView.setImageResource(R.drawable.resumenperdidos);
		String resumeText = getString(R.string.lost_games) + ": " + gamesAmount;
		TextView resumeTextLabel = (TextView) this.generalView.findViewById(R.id.resumeText);
		resumeTextLabel.setText(resumeText);
		
		if(gamesAmount == 0){
			ImageView imageNoLosesView = (ImageView) generalView.findViewById(R.id.losePill);
			imageNoLosesView.setVisibility(View.VISIBLE);
		}
		
		// Replaces the rows with the lost games; null is handled by reloadData as an empty list.
		mAdapter.reloadData(GameDAO.getInstance(mContext).getGameTournamentResume().getGamesLostDetail());		
	}
	
	/**
	 * Same steps as the wins tab, using the tied-games drawables, the tied count and tiePill.
	 */
	void tiesButtonPressed(){
		
		resetButtonStates();
		Button tiesButton = (Button) generalView.findViewById(R.id.tiesButton);
		tiesButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.empatados_on)); 
		tiesButton.getBackground().setAlpha(255);
		
		int gamesAmount = GameDAO.getInstance(mContext).getGameTournamentResume().getTotalGamesTied();
		
		ImageView resumeImageView = (ImageView)generalView.findViewById(R.id.resumeImageView);
		resumeImageView.setImageResource(R.drawable.resumenempatados);
		String resumeText = getString(R.string.tied_games) + ": " + gamesAmount;
		TextView resumeTextLabel = (TextView) this.generalView.findViewById(R.id.resumeText);
		resumeTextLabel.setText(resumeText);
		
		if(gamesAmount == 0){
			ImageView imageView = (ImageView) generalView.findViewById(R.id.tiePill);
			imageView.setVisibility(View.VISIBLE);
		}
		
		// Replaces the rows with the tied games; null is handled by reloadData as an empty list.
		mAdapter.reloadData(GameDAO.getInstance(mContext).getGameTournamentResume().getGamesTiedDetail());
	}
}
