/*
 * Shows the signed-in user's games in a pull-to-refresh list, with two other panels: one for when
 * there are no games and one for training mode. A pull on the list, or a call to
 * reloadGamesAndRefreshTable, runs reloadGames, which registers this fragment with the GameDAO
 * singleton and asks it for the current user's games. The success callback picks the panel,
 * refills the adapter and ends the refresh header. The failure callback ends the header and asks
 * the host to show its no-connection view. Both the adapter and the empty-list check read the
 * games stored in GameDAO, and the host activity is cast to HomeActivity throughout.
 */
package com.jalnenia.trivias.Fragments.Home;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnenia.trivias.Activities.Home.HomeActivity;
import com.jalnenia.trivias.DAO.Model.Backend.Game;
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

public class GamesListFragment extends Fragment implements GameDAO.GameDAOGetAllGamesListener {

    /* Games list view */
    private PullToRefreshListView gamesListView;
    /**
     * Created in configureView, so it is null until onViewCreated has run with an attached
     * activity.
     */
    private GamesListAdapter mAdapter;

    /* No rivals view */
    private boolean noGames = false;

    /**
     * Puts the pull-to-refresh header into its refreshing state; it is posted through
     * runOnUiThread because it touches the view.
     */
    private Runnable refreshTableRunnable = new Runnable() {

        @Override
        public void run() {

            gamesListView.setRefreshing();

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.games_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // configureView runs before the host is told to load, so the list and adapter already
        // exist when any load result comes back.
        if (this.getActivity() != null) {
            this.configureView();
            ((HomeActivity) this.getActivity()).loadInformationFromFragments(false);
        }

    }

    // Show hide relative views

    public void reloadGamesAndRefreshTable() {
        // Without an activity nothing happens; runOnUiThread runs the runnable at once if already
        // on the UI thread, otherwise it is queued, while reloadGames always runs on the calling
        // thread.
        if (this.getActivity() != null) {
            this.getActivity().runOnUiThread(this.refreshTableRunnable);
            this.reloadGames();
        }
    }

    /**
     * Hides training and shows either the empty panel or the list, depending on noGames from the
     * last successful load.
     */
    public void showLoggedSessionView() {

        this.hideTraining();

        if (this.noGames) {
            this.showNoGamesView();
            this.hideListGames();
        } else {
            this.hideNoGamesView();
            this.showListGames();
        }

    }

    public void showTrainingView() {

        this.hideListGames();
        this.hideNoGamesView();
        this.showTraining();
    }

    /**
     * These show and hide helpers do nothing when the fragment has no view, so they may be called
     * before creation or after destruction.
     */
    private void showNoGamesView() {

        if (this.getView() != null) {
            RelativeLayout no_rivals_layout = (RelativeLayout) this
                    .getView().findViewById(R.id.no_rivals_layout);
            no_rivals_layout.setVisibility(View.VISIBLE);
        }


    }

    private void hideNoGamesView() {

        if (this.getView() != null) {
            RelativeLayout no_rivals_layout = (RelativeLayout) this
                    .getView().findViewById(R.id.no_rivals_layout);
            no_rivals_layout.setVisibility(View.GONE);
        }

    }

    private void showTraining() {

        if (this.getView() != null) {
            RelativeLayout training_layout = (RelativeLayout) this.getView()
                    .findViewById(R.id.training_layout);
            training_layout.setVisibility(View.VISIBLE);
        }

    }

    private void hideTraining() {

        if (this.getView() != null) {
            RelativeLayout training_layout = (RelativeLayout) this.getView()
                    .findViewById(R.id.training_layout);
            training_layout.setVisibility(View.GONE);
        }

    }

    private void showListGames() {

        if (this.getView() != null) {
            // The list reference is looked up again here, so gamesListView always points at the
            // current view's list.
            this.gamesListView = (PullToRefreshListView) this.getView()
                    .findViewById(R.id.pull_to_refresh_games_list);
            this.gamesListView.setVisibility(View.VISIBLE);
        }

    }

    private void hideListGames() {

        if (this.getView() != null) {
            this.gamesListView = (PullToRefreshListView) this.getView()
                    .findViewById(R.id.pull_to_refresh_games_list);
            this.gamesListView.setVisibility(View.GONE);
        }

    }


    // View Config

    private void configureView() {

        // Must run after the view exists; configureView dereferences getView() without checking
        // and is reached only from onViewCreated.
        this.enableDrawables();

        /* Games list view */
        this.gamesListView = (PullToRefreshListView) this.getView().findViewById(R.id.pull_to_refresh_games_list);
        this.gamesListView.setPullLabel(this.getString(R.string.games_list_pull_to_refresh));
        this.gamesListView.setRefreshingLabel(this
                .getString(R.string.games_list_refreshing));
        this.gamesListView.setPullToRefreshOverScrollEnabled(true);
        this.gamesListView.setReleaseLabel(this
                .getString(R.string.games_list_release_to_refresh));
        this.gamesListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                    @Override
                    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                        // Do work to refresh the list here.
                        Handler handler = new Handler();
                        // A Handler created here is bound to the UI thread's looper, so the zero
                        // delay defers reloadGames to a later pass of the message loop instead of
                        // running it inside the pull callback.
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                GamesListFragment.this.reloadGames();
                            }
                        }, 0);
                    }
                });

        // The adapter's constructor already fills it from GameDAO, so games stored from an earlier
        // load appear before any new request finishes.
        this.mAdapter = new GamesListAdapter(this.getActivity()
                .getApplicationContext());
        this.gamesListView.setAdapter(this.mAdapter);
        ListView actualListView = this.gamesListView.getRefreshableView();

        // The context menu is registered on the inner ListView, since long presses happen on that
        // view and not on the pull-to-refresh wrapper.
        this.registerForContextMenu(actualListView);

        // Resets the header in case it was left in a refreshing state.
        this.gamesListView.onRefreshComplete();

        /* Training mode button */
        ImageView imageTrainingMode = (ImageView) this.getView().findViewById(
                R.id.trainingImageButton);
        // Plays the menu sound first, then hands training mode to the host activity.
        imageTrainingMode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SoundDAO.getInstance(
                        GamesListFragment.this.getActivity()
                                .getApplicationContext()).playMenuButtonSound(
                        GamesListFragment.this.getActivity()
                                .getApplicationContext());
                ((HomeActivity) GamesListFragment.this.getActivity())
                        .trainingButtonAction();
            }
        });

    }

    /**
     * Offers a single delete entry with group 1, id 1 and order 1; onContextItemSelected matches
     * on that id 1.
     */
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(this.getResources().getString(R.string.options_menu));
        menu.add(1, 1, 1, this.getResources().getString(R.string.delete_game));

    }

    public boolean onContextItemSelected(MenuItem item) {
        // info.position counts rows of the inner ListView, where the pull-to-refresh header sits
        // at position 0.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();

        // Ids other than 1 skip the switch, but the method still returns true and reports the
        // selection as handled.
        int menuItemIndex = item.getItemId();

        // The list's first position is taken by the pull-to-refresh header
        Game currentGame = this.mAdapter.getItem(info.position - 1);

        switch (menuItemIndex) {
            case 1:
                // The delete request is sent and the row is removed from the adapter at once,
                // without waiting for the request's result. For example, a long press on the third
                // game row has position 3, which maps to adapter index 2.
                GameDAO.getInstance(this.getActivity().getApplicationContext())
                        .requestDeleteGame(currentGame.getGameId(),
                                this.getActivity().getApplicationContext());
                this.mAdapter.removeItemAtIndex(info.position - 1);
                break;
        }
        return true;
    }

    /**
     * Loads the backgrounds and images of the empty and training panels from resources;
     * disableDrawables undoes this, so the two calls are meant to be paired.
     */
    public void enableDrawables() {

        if (this.getView() != null) {

            RelativeLayout no_rivals_layout = (RelativeLayout) this
                    .getView().findViewById(R.id.no_rivals_layout);
            no_rivals_layout.setBackgroundDrawable(this.getActivity()
                    .getApplicationContext().getResources()
                    .getDrawable(R.drawable.fondo_no_players));

            ImageView no_rivals_image = (ImageView) this.getView().findViewById(
                    R.id.no_rivals_image);
            no_rivals_image.setImageDrawable(this.getActivity()
                    .getApplicationContext().getResources()
                    .getDrawable(R.drawable.no_rivals));

            RelativeLayout training_layout = (RelativeLayout) this.getView()
                    .findViewById(R.id.training_layout);
            training_layout.setBackgroundDrawable(this.getActivity()
                    .getApplicationContext().getResources()
                    .getDrawable(R.drawable.fondo_no_players));

            ImageView trainingImageButton = (ImageView) this.getView()
                    .findViewById(R.id.trainingImageButton);
            trainingImageButton.setImageDrawable(this.getActivity()
                    .getApplicationContext().getResources()
                    .getDrawable(R.drawable.placa_entrenamiento));

        }

    }

    /**
     * Each view first has its drawables unbound and then its reference cleared, so the images can
     * be released while the view still exists.
     */
    public void disableDrawables() {

        if (this.getView() != null) {

            RelativeLayout no_rivals_layout = (RelativeLayout) this.getView().findViewById(R.id.no_rivals_layout);
            MemoryReleaseUtils.unbindDrawablesNotRecursive(no_rivals_layout);
            no_rivals_layout.setBackgroundDrawable(null);


            ImageView no_rivals_image = (ImageView) this.getView().findViewById(R.id.no_rivals_image);
            MemoryReleaseUtils.unbindDrawablesNotRecursive(no_rivals_image);
            no_rivals_image.setImageDrawable(null);


            RelativeLayout training_layout = (RelativeLayout) this.getView().findViewById(R.id.training_layout);
            MemoryReleaseUtils.unbindDrawablesNotRecursive(training_layout);
            training_layout.setBackgroundDrawable(null);


            ImageView trainingImageButton = (ImageView) this.getView().findViewById(R.id.trainingImageButton);
            MemoryReleaseUtils.unbindDrawablesNotRecursive(trainingImageButton);
            trainingImageButton.setImageDrawable(null);

        }

    }

    // Update information

    private void reloadGames() {
        // Must be called while the fragment is attached, since the activity's context is used
        // without a null check; the listener is added on every call before the request is made.
        GameDAO.getInstance(this.getActivity().getApplicationContext())
                .addGetAllGamesListener(this);
        String userId = UserDAO.getInstance(
                this.getActivity().getApplicationContext()).getCurrentUserId(
                this.getActivity().getApplicationContext());
        GameDAO.getInstance(this.getActivity().getApplicationContext())
                .requestGetAllGames(userId,
                        this.getActivity().getApplicationContext());
    }

    /**
     * Binds one game to a row's action button; a tap plays the menu sound and asks the host to
     * open that game.
     */
    public class ActionButtonOnClickListener implements View.OnClickListener {

        Game game;

        public ActionButtonOnClickListener(Game game) {
            this.game = game;
        }

        @Override
        public void onClick(View v) {
            SoundDAO.getInstance(
                    GamesListFragment.this.getActivity()
                            .getApplicationContext()).playMenuButtonSound(
                    GamesListFragment.this.getActivity()
                            .getApplicationContext());
            ((HomeActivity) GamesListFragment.this.getActivity())
                    .startPreviousGame(this.game);
        }

    }

    @Override
    public void onSuccessfulGetAllGames(ArrayList<Game> allGames) {

        // The fragment may be detached by the time the response arrives; in that case the result
        // is dropped.
        Activity parentActivity = this.getActivity();

        if (parentActivity != null) {
            boolean gameResumeAvailable = GameDAO.getInstance(
                    parentActivity.getApplicationContext())
                    .isWeekSummaryAvailable();

            // When GameDAO reports a weekly summary, the host is told to set up and show the
            // weekly recap, and the awards view is shown through both UserDAO and the host.
            if (gameResumeAvailable) {

                ((HomeActivity) this.getActivity()).configureWeekRecapView();
                ((HomeActivity) this.getActivity()).showWeekRecapFragment();

                UserDAO.getInstance(this.getActivity().getApplicationContext())
                        .showAwardsView(
                                this.getActivity().getApplicationContext());

                ((HomeActivity) this.getActivity()).showAwardsView();

            }

            // The panel choice uses the list held by GameDAO rather than the callback argument; an
            // empty list shows the empty panel and sets noGames for later calls to
            // showLoggedSessionView.
            if (GameDAO.getInstance(this.getActivity().getApplicationContext())
                    .getUserGames().size() == 0) {
                this.noGames = true;
                this.showNoGamesView();
                this.hideListGames();
            } else {
                this.noGames = false;
                this.showListGames();
                this.hideNoGamesView();
            }

            // The adapter is refilled before the header is reset, so the list is already up to
            // date when the spinner goes away.
            this.mAdapter.reloadData();
            this.gamesListView.onRefreshComplete();
            ListView actualListView = this.gamesListView.getRefreshableView();

            // The context menu is registered again on the current inner list after each successful
            // load.
            this.registerForContextMenu(actualListView);

            ((HomeActivity) this.getActivity()).updateInformationView(true);
        }


    }

    @Override
    public void onFailureGetAllGames(String errorMessage) {
        // Shows the no-connection view. The refresh header ends, as on success, so a later pull
        // can refresh again.
        HomeActivity parentActivity = (HomeActivity) this.getActivity();
        if (parentActivity != null) {
            this.gamesListView.onRefreshComplete();
            parentActivity.handleNoInternetErrorView(true);
        }

    }

    /**
     * Holds its own copy of GameDAO's user games; rows are rebuilt from that copy and are not read
     * from the DAO on each draw.
     */
    private class GamesListAdapter extends BaseAdapter {

        private ArrayList<Game> mData = new ArrayList<Game>();
        private LayoutInflater mInflater;
        private Context ctx;
        private ImageLoader imgLoader = null;

        public GamesListAdapter(Context context) {

            this.ctx = context;
            this.imgLoader = new ImageLoader(this.ctx);
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            this.reloadData();

        }

        /**
         * The image cache is cleared so profile pictures are fetched again after each refresh; a
         * null list from the DAO leaves the adapter empty.
         */
        public void reloadData() {

            mData.clear();
            imgLoader.clearCache();

            ArrayList<Game> userGames = GameDAO.getInstance(this.ctx).getUserGames();

            if (userGames != null) {
                for (Game game : GameDAO.getInstance(this.ctx).getUserGames()) {
                    this.addItem(game);
                }
            }

            notifyDataSetChanged();

        }

        /**
         * Each added game triggers its own change notice; reloadData sends one more after its
         * loop, which also covers the case of an empty list.
         */
        public void addItem(final Game item) {
            mData.add(item);
            notifyDataSetChanged();
        }

        /**
         * The index is an adapter index, so callers must already have removed the header offset.
         */
        public void removeItemAtIndex(final int index) {
            mData.remove(index);
            notifyDataSetChanged();
        }

        /* Base adapter overwrite methods */

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Game getItem(int position) {
            return mData.get(position);
        }

        /**
         * The row position doubles as the id, so ids are not stable across reloads or deletions.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Cells are recycled through convertView, so every branch below sets the button, text,
            // picture, name and both scores again, and no value from an earlier game stays on the
            // row.
            Game game = this.getItem(position);

            String userId = UserDAO.getInstance(ctx).getCurrentUserId(
                    GamesListFragment.this.getActivity()
                            .getApplicationContext());

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.games_list_cell, null);
            }

            Button imageButtonGame = (Button) convertView
                    .findViewById(R.id.actionButton);
            imageButtonGame.setOnClickListener(new ActionButtonOnClickListener(
                    game));

            TextView textButton = (TextView) convertView
                    .findViewById(R.id.actioButtonTextView);
            FontUtils.setCustomfont(
                    GamesListFragment.this.getActivity()
                            .getApplicationContext(), textButton, "hel_bdcn");
            // The four branches cover every case. A finished game shows "challenge" unless this
            // user still has to read an unviewed summary, in which case it shows "see". An
            // unfinished game shows "play" on this user's turn and "wait" otherwise. User ids are
            // compared without regard to case.
            if (game.isFinished()
                    && (game.isGameResumeViewed() || !game
                    .getPlayerToReadSummary().equalsIgnoreCase(userId))) {
                imageButtonGame
                        .setBackgroundResource(R.drawable.list_game_challenge_button);
                textButton.setText(GamesListFragment.this.getResources()
                        .getString(R.string.challenge));
            } else if (game.isFinished()
                    && game.getPlayerToReadSummary().equalsIgnoreCase(userId)) {
                imageButtonGame
                        .setBackgroundResource(R.drawable.list_game_accept_button);
                textButton.setText(GamesListFragment.this.getResources()
                        .getString(R.string.see));
            } else if (!game.isFinished()
                    && game.getNextPlayerToPlay().equalsIgnoreCase(userId)) {
                imageButtonGame
                        .setBackgroundResource(R.drawable.list_game_accept_button);
                textButton.setText(GamesListFragment.this.getResources()
                        .getString(R.string.play));
            } else if (!game.isFinished()
                    && !game.getNextPlayerToPlay().equalsIgnoreCase(userId)) {
                imageButtonGame
                        .setBackgroundResource(R.drawable.list_game_wait_button);
                textButton.setText(GamesListFragment.this.getResources()
                        .getString(R.string.waitting));
                // The listener set above is removed, so tapping a waiting game does nothing.
                imageButtonGame.setOnClickListener(null);
            }

            // The opponent is always drawn in the away slot. When this user is the home player,
            // the away player's picture, name and score go there and the home score goes in the
            // home slot.
            if (game.getHomeUserId().equalsIgnoreCase(userId)) {

                ImageView imageView = (ImageView) convertView
                        .findViewById(R.id.awayPlayerPhoto);

                // Only a numeric user id gets a Facebook picture, masked and with the
                // unknown-player image as placeholder; any other id shows the placeholder
                // directly.
                if (StringUtils.isNumeric(game.getAwayUserId())) {
                    imgLoader
                            .DisplayImageWithMask(
                                    FacebookDAO.getInstance(
                                            GamesListFragment.this
                                                    .getActivity()
                                                    .getApplicationContext())
                                            .getUserFacebookPictureById(
                                                    game.getAwayUserId()),
                                    imageView,
                                    R.drawable.jugadordesconocido02,
                                    R.drawable.mascarajugador03);
                } else {
                    imageView
                            .setImageDrawable(GamesListFragment.this
                                    .getResources().getDrawable(
                                            R.drawable.jugadordesconocido02));
                }

                TextView smallAwayPlayerName = (TextView) convertView
                        .findViewById(R.id.smallAwayPlayerName);

                smallAwayPlayerName.setText(game.getAwayUserName());

                TextView awayPlayerScore = (TextView) convertView
                        .findViewById(R.id.awayPlayerScore);

                awayPlayerScore.setText(game.getAwayPWS());

                TextView homePlayerScore = (TextView) convertView
                        .findViewById(R.id.homePlayerScore);

                homePlayerScore.setText(game.getHomePWS());
            } else {
                // Voy a ocupar el de la derecha para poner al Home

                ImageView imageView = (ImageView) convertView
                        .findViewById(R.id.awayPlayerPhoto);

                if (StringUtils.isNumeric(game.getHomeUserId())) {
                    imgLoader
                            .DisplayImageWithMask(
                                    FacebookDAO.getInstance(
                                            GamesListFragment.this
                                                    .getActivity()
                                                    .getApplicationContext())
                                            .getUserFacebookPictureById(
                                                    game.getHomeUserId()),
                                    imageView,
                                    R.drawable.jugadordesconocido02,
                                    R.drawable.mascarajugador03);
                } else {
                    imageView
                            .setImageDrawable(GamesListFragment.this
                                    .getResources().getDrawable(
                                            R.drawable.jugadordesconocido02));
                }

                TextView smallAwayPlayerName = (TextView) convertView
                        .findViewById(R.id.smallAwayPlayerName);

                smallAwayPlayerName.setText(game.getHomeUserName());

                TextView awayPlayerScore = (TextView) convertView
                        .findViewById(R.id.awayPlayerScore);

                // The scores are swapped so the away score field shows the opponent's score, the
                // home player's here, while the home score field shows this user's away score.
                awayPlayerScore.setText(game.getHomePWS());

                TextView homePlayerScore = (TextView) convertView
                        .findViewById(R.id.homePlayerScore);

                homePlayerScore.setText(game.getAwayPWS());
            }

            return convertView;
        }

    }
}
