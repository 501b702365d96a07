/*
 * Shows the end-of-game summary: a five-row table comparing the home player's answers with the
 * friend's, plus a popup chain drawn over it. onCreate reads the game and the previous-game flag
 * from the arguments, and these decide which answer lists and which buttons appear. Once the view
 * exists, music stops, the victory or defeat sound plays, and a dark backdrop fades in with the
 * result popup. Hiding the result starts a fade-out whose end, caught in onAnimationEnd, opens the
 * coins popup with a looping frame animation. Hiding the coins starts a second fade-out whose end
 * releases those frames.
 */
package com.jalnenia.trivias.Activities.Game.Fragments;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnenia.trivias.Activities.Game.GameActivity;
import com.jalnenia.trivias.DAO.Model.Backend.Answer;
import com.jalnenia.trivias.DAO.Model.Backend.Game;
import com.jalnenia.trivias.DAO.Model.Database.Question;
import com.jalnenia.trivias.DAO.Reader.Audio.SoundDAO;
import com.jalnenia.trivias.R;
import com.jalnenia.trivias.Utils.FontUtils;
import com.jalnenia.trivias.Utils.MemoryReleaseUtils;
import com.technotalkative.loadwebimage.imageutils.ImageLoader;

import java.util.ArrayList;

/**
 * Registers itself as the listener of the two fade-out animations, so the popup sequence advances
 * from onAnimationEnd rather than from the click handlers.
 */
public class GameResumeFragment extends Fragment implements Animation.AnimationListener {

	//flag para mostrar el resumen de la partida anterior con botón de continuar
	private boolean isPreviousGameResume;
	
	/**
	 * Source of the answers shown in the table and of the winner flag that picks the sound, the
	 * images and the coin amount.
	 */
	private Game game;
	// List view
	private ListView answersListView;

	// Listview Adapter
	private AnswersListAdapter mAdapter;

	/**
	 * Each hide call replaces these with a newly loaded animation. onAnimationEnd compares by
	 * identity against them to know which popup finished closing.
	 */
	private Animation hideResultsView = null;
	private Animation hideCoinsView = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments bundle must be set before the fragment is created and must hold a
		// serializable Game under "game". Otherwise this line throws.
		game = (Game) getArguments().getSerializable("game");
		isPreviousGameResume = getArguments().getBoolean("isPreviousGameResume");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Not attached here, because the fragment manager adds the returned view to the container
		// itself.
		return inflater.inflate(R.layout.game_resume, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Both music tracks are stopped first, so the victory or defeat sound started below plays
		// on its own.
		SoundDAO.getInstance(getActivity().getApplicationContext())
				.stopBackgroundMenuMusic();
		SoundDAO.getInstance(getActivity().getApplicationContext())
				.stopGameplayMusic();
		// Wires the buttons and fills the table before the popups appear over it.
		configureView();
		// Starts the popup sequence: result popup, then coins popup after the result is hidden.
		showResultAnimation(game.isHomePlayerIsWinner());
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unbinding is skipped when the fragment no longer has a view.
		if (getView() != null) {
            MemoryReleaseUtils.unbindDrawables(getView());
        }
	}
	
	/**
	 * Lets the host activity release the view's drawables before onDestroy runs. It does the same
	 * work as onDestroy and is also guarded against a missing view.
	 */
	public void disableDrawables() {
		if (getView() != null) {
            MemoryReleaseUtils.unbindDrawables(getView());
        }
	}

	// Method to config and activate all the properties of the view
	private void configureView() {
		// Button to play again
		Button playAgainButton = (Button) getView().findViewById(
				R.id.playAgainButton);
		// Each button plays the menu click sound and then delegates to the host. The cast requires
		// the host activity to be a GameActivity.
		playAgainButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Play sound button
				SoundDAO
						.getInstance(getActivity().getApplicationContext())
						.playMenuButtonSound(
								getActivity().getApplicationContext());
				((GameActivity) getActivity()).playAgain();
			}
		});
		// Button to go back to the main menu
		Button backToMainMenuButton = (Button) getView().findViewById(
				R.id.backToMenuButton);
		// Leaves the summary for the main menu through the host activity.
		backToMainMenuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Play sound button
				SoundDAO
						.getInstance(getActivity().getApplicationContext())
						.playMenuButtonSound(
								getActivity().getApplicationContext());
				((GameActivity) getActivity()).backToMainMenu();
			}
		});
		// Button to continue previous game
		Button continueButton = (Button) getView().findViewById(
				R.id.continueButton);
		FontUtils.setCustomfont(getActivity().getApplicationContext(),
				continueButton, "hel_bdcn");
		// Resumes the previous game. It is the only action shown when isPreviousGameResume is
		// true.
		continueButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Play sound button
				SoundDAO
						.getInstance(getActivity().getApplicationContext())
						.playMenuButtonSound(
								getActivity().getApplicationContext());
				((GameActivity) getActivity()).continueGame();
			}
		});
		// Hide coins popup
		RelativeLayout coinsRelativeView = (RelativeLayout) getView()
				.findViewById(R.id.coinsView);
		// A tap anywhere on the coins popup closes it along with the backdrop. The end of its
		// fade-out then frees the coin frames in stopAnimationCoins.
		coinsRelativeView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				hideCoinsView();
				hideBackgroundView();
			}
		});
		// Hide result popup
		Button hideResultButton = (Button) getView().findViewById(
				R.id.hideResultButton);
		// Closing the result popup does not open the coins popup directly. The coins popup appears
		// only when this fade-out ends, through onAnimationEnd.
		hideResultButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				hideResultView();
				hideBackgroundView();
			}
		});
		configureQuestionListView();
	}

	// Method to configure all the properties of the list view for the
	// questions-answers
	private void configureQuestionListView() {
		ArrayList<Answer> homeAnswers;
		ArrayList<Answer> awayAnswers;
		// The list is looked up each time this runs and kept in a field alongside its adapter.
		answersListView = (ListView) getView().findViewById(R.id.answers_list);
		// Removes default divider
		answersListView.setDividerHeight(0);
		// Setting the divider to null together with a zero height removes the gaps between rows,
		// so the cell backgrounds join into one continuous table.
		answersListView.setDivider(null);
		// Adapter
		mAdapter = new AnswersListAdapter(getActivity()
				.getApplicationContext());
		//Si es resumen de partida anterior
		if (isPreviousGameResume) {
			// Previous-game mode uses the saved answer lists and hides play-again and back-to-menu
			// in favour of continue.
			homeAnswers = game.getpGAnswers();
			awayAnswers = game.getpGFriendAnswers();
			//Configuraciones visuales
			RelativeLayout playAgainButtonLayout = (RelativeLayout) getView()
					.findViewById(R.id.playAgainButtonLayout);
			playAgainButtonLayout.setVisibility(View.GONE);
			RelativeLayout backToMenuButtonLayout = (RelativeLayout) getView()
					.findViewById(R.id.backToMenuButtonLayout);
			backToMenuButtonLayout.setVisibility(View.GONE);
			RelativeLayout continueButtonLayout = (RelativeLayout) getView()
					.findViewById(R.id.continueButtonLayout);
			continueButtonLayout.setVisibility(View.VISIBLE);
		}else{
			// Fresh-game mode uses the current answer lists and shows play-again and back-to-menu,
			// hiding continue.
			homeAnswers = game.getAnswers();
			awayAnswers = game.getFriendAnswers();
			//Configuraciones visuales
			RelativeLayout playAgainButtonLayout = (RelativeLayout) getView()
					.findViewById(R.id.playAgainButtonLayout);
			playAgainButtonLayout.setVisibility(View.VISIBLE);
			RelativeLayout backToMenuButtonLayout = (RelativeLayout) getView()
					.findViewById(R.id.backToMenuButtonLayout);
			backToMenuButtonLayout.setVisibility(View.VISIBLE);
			RelativeLayout continueButtonLayout = (RelativeLayout) getView()
					.findViewById(R.id.continueButtonLayout);
			continueButtonLayout.setVisibility(View.GONE);
		}
		// The row count is fixed at five. Both lists must hold at least five answers or get
		// throws, and any extra answers are ignored. Rows pair home and away answers at the same
		// index and take the question from the home answer.
		for (int i = 0; i < 5; i++) {
			// Sends the 5 questions of the game to draw them with their answers
			mAdapter.addItem(homeAnswers.get(i), awayAnswers.get(i),
					homeAnswers.get(i).getQuestion());
		}
		// Connecting the adapter with the listview
		answersListView.setAdapter(mAdapter);
	}

	/**
	 * Carga la vista del fondo
	 */
	private void loadBackgroundView() {
		// Fill-after keeps the backdrop at the animation's final state once the fade-in ends. It
		// is shown behind both popups.
		if (getView() != null) {
			FrameLayout frameLayoutBackground = (FrameLayout) getView().findViewById(
					R.id.backgroundBlackGameResult);
			frameLayoutBackground.setVisibility(View.VISIBLE);
			Animation fadeInAnimation = AnimationUtils.loadAnimation(getActivity()
					.getApplicationContext(), R.anim.push_fade_in_game_resume_background);
			fadeInAnimation.setFillAfter(true);
			frameLayoutBackground.startAnimation(fadeInAnimation);
		}

	}

	/**
	 * Oculta la vista del fondo
	 */
	private void hideBackgroundView() {
		if (getView() != null) {
			final FrameLayout frameLayoutBackground = (FrameLayout) getView().findViewById(
					R.id.backgroundBlackGameResult);
			// The view is set to GONE before its fade-out starts. No listener is attached, so
			// nothing follows from this animation ending.
			frameLayoutBackground.setVisibility(View.GONE);
			Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity()
					.getApplicationContext(), R.anim.push_fade_out_game_resume_background);
			frameLayoutBackground.startAnimation(fadeOutAnimation);

		}
	}

	/**
	 * Muestra la animación de resultado
	 */
	private void showResultAnimation(boolean isVictory) {
		// Only called from onViewCreated, so the view exists here. The winner flag picks both the
		// sound and the pair of result and title images before the backdrop and popup fade in.
		ImageView imageResult = (ImageView) getView().findViewById(R.id.imageResult);
		ImageView resultTitle = (ImageView) getView().findViewById(
				R.id.imageTitleResult);
		if (isVictory) {
			SoundDAO.getInstance(getActivity().getApplicationContext()).playVictorySound(
					getActivity().getApplicationContext());

			// Win and loss each use their own pair of images.
			imageResult.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.ganado));
			resultTitle.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.titulo_ganado));
		} else {
			SoundDAO.getInstance(getActivity().getApplicationContext()).playDefeatSound(
					getActivity().getApplicationContext());

			imageResult.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.perdido));
			resultTitle.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.titulo_perdido));
		}
		loadBackgroundView();
		loadResultView();
	}

	/**
	 * Carga la vista de resultado
	 * 
	 */
	private void loadResultView() {
		if (getView() != null) {
			RelativeLayout resultRelativeView = (RelativeLayout) getView().findViewById(
					R.id.resultView);
			// The popup is made visible first so the fade-in is drawn. Fill-after then holds its
			// end state.
			resultRelativeView.setVisibility(View.VISIBLE);
			Animation fadeInAnimation = AnimationUtils.loadAnimation(getActivity()
					.getApplicationContext(), R.anim.push_fade_in);
			fadeInAnimation.setFillAfter(true);
			resultRelativeView.startAnimation(fadeInAnimation);
		}

	}

	/**
	 * Oculta la vista de resultado
	 * 
	 */
	private void hideResultView() {
		if (getView() != null) {
			final RelativeLayout resultRelativeView = (RelativeLayout) getView()
					.findViewById(R.id.resultView);
			// The popup is set to GONE at once. What matters for flow is the animation's end,
			// which onAnimationEnd turns into the coins popup.
			resultRelativeView.setVisibility(View.GONE);
			hideResultsView = AnimationUtils.loadAnimation(getActivity()
					.getApplicationContext(), R.anim.push_fade_out);
			// Stored in the field and listened to by this fragment, so onAnimationEnd can
			// recognise it by reference.
			hideResultsView.setAnimationListener(this);
			resultRelativeView.startAnimation(hideResultsView);
		}
	}

	/**
	 * Muestra las monedas ganadas
	 * 
	 */
	private void showCoinsEarned(boolean homePlayerIsWinner) {
		//Textview
		TextView textCoinsTitle = (TextView) getView().findViewById(R.id.text_coins_title);
		// The amount in the text is fixed: a winner gets "won 5 coins" and a loser gets "won 2
		// coins", built from the two string resources. It matches the five-coin or two-coin frame
		// set chosen by configureCoinsAnimationDrawable.
		FontUtils.setCustomfont(getActivity().getApplicationContext(), textCoinsTitle,
				"rockeb");
		// The frames must be installed as the image background before the runnable below casts
		// that background to AnimationDrawable.
		configureCoinsAnimationDrawable(homePlayerIsWinner);
		//Cargar información de monedas ganadas
		if (homePlayerIsWinner) {
			textCoinsTitle.setText(getActivity().getApplicationContext().getString(
					R.string.won)
					+ " "
					+ 5
					+ " "
					+ getActivity().getApplicationContext().getString(R.string.coins));
		} else {
			textCoinsTitle.setText(getActivity().getApplicationContext().getString(
					R.string.won)
					+ " "
					+ 2
					+ " "
					+ getActivity().getApplicationContext().getString(R.string.coins));
		}
		//Cargar vista
		loadBackgroundView();
		loadCoinsView();
		//Cargar animación de las monedas
		final ImageView imageCoins = (ImageView) getView().findViewById(R.id.image_coins);
		// Starting is deferred to the view's message queue, so the frame animation begins after
		// the current layout pass rather than during this call.
		imageCoins.post(new Runnable() {
			public void run() {
				AnimationDrawable frameAnimation = (AnimationDrawable) imageCoins
						.getBackground();
				frameAnimation.start();
			}
		});
	}

	/**
	 * Cargar el animationDrawable del sprite de monedas
	 * 
	 */
	private void configureCoinsAnimationDrawable(boolean isHomeWinner) {
		//Si gano el home
		BitmapDrawable[] bitmapDrawable;
		int [] imagenes;
		// A new AnimationDrawable is built on every call, and its decoded bitmaps are freed later
		// by stopAnimationCoins.
		AnimationDrawable animationDrawable = new AnimationDrawable();
		if (isHomeWinner) {
			// Eleven frames of the five-coin sprite for a winner, and an eleven-frame two-coin
			// sprite otherwise.
			imagenes = new int[] { R.drawable.moneda01cincomonedas,
					R.drawable.moneda02cincomonedas, R.drawable.moneda03cincomonedas,
					R.drawable.moneda04cincomonedas, R.drawable.moneda05cincomonedas,
					R.drawable.moneda06cincomonedas, R.drawable.moneda07cincomonedas,
					R.drawable.moneda08cincomonedas, R.drawable.moneda09cincomonedas,
					R.drawable.moneda10cincomonedas, R.drawable.moneda11cincomonedas };
		} else {
			imagenes = new int[] { R.drawable.moneda01dosmonedas,
					R.drawable.moneda02dosmonedas, R.drawable.moneda03dosmonedas,
					R.drawable.moneda04dosmonedas, R.drawable.moneda05dosmonedas,
					R.drawable.moneda06dosmonedas, R.drawable.moneda07dosmonedas,
					R.drawable.moneda08dosmonedas, R.drawable.moneda09dosmonedas,
					R.drawable.moneda10dosmonedas, R.drawable.moneda11dosmonedas };
		}
		//Cargar animation drawable
		bitmapDrawable = new BitmapDrawable[imagenes.length];
		// The options disable density scaling and dithering, so each frame is decoded at the
		// resource's own pixel size. Purgeable bitmaps let the platform reclaim pixel memory on
		// versions that honour the flag.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inDither = false;
		options.inPurgeable = true;
		for (int i = 0; i < imagenes.length; i++) {
			bitmapDrawable[i] = new BitmapDrawable(getActivity()
					.getApplicationContext().getResources(),
					BitmapFactory.decodeResource(getResources(), imagenes[i], options));
			// Each frame lasts 50 ms, so the eleven frames make one 550 ms cycle.
			animationDrawable.addFrame(bitmapDrawable[i], 50);
		}
		
		// The animation loops until stopAnimationCoins releases it.
		animationDrawable.setOneShot(false);

		//Referenciar image de las monedas y asignar el animation drawable
		final ImageView imageCoins = (ImageView) getView().findViewById(R.id.image_coins);
		imageCoins.setBackgroundDrawable(animationDrawable);
	}

	/**
	 * Libera la memoria del animation drawable de la animación de monedas
	 * 
	 */
	private void stopAnimationCoins() {
		// Called when the coins fade-out ends. The cast assumes the background is still the
		// AnimationDrawable from configureCoinsAnimationDrawable. Clearing the background
		// afterwards drops the view's reference to the released frames.
		if (getView() != null) {
			ImageView imageCoins = (ImageView) getView().findViewById(R.id.image_coins);
			MemoryReleaseUtils.releaseAnimationDrawables((AnimationDrawable) imageCoins.getBackground(), true);
			imageCoins.setBackgroundDrawable(null);
		}
	}
	
	/**
	 * Carga la vista de las monedas ganadas a la animación
	 * 
	 */
	private void loadCoinsView() {
		if (getView() != null) {
			RelativeLayout coinsRelativeView = (RelativeLayout) getView()
					.findViewById(R.id.coinsView);
			// Same show pattern as the result popup: make the view visible, then fade it in with
			// fill-after.
			coinsRelativeView.setVisibility(View.VISIBLE);
			Animation fadeInAnimation = AnimationUtils.loadAnimation(getActivity()
					.getApplicationContext(), R.anim.push_fade_in);
			fadeInAnimation.setFillAfter(true);
			coinsRelativeView.startAnimation(fadeInAnimation);
		}
	}

	/**
	 * Oculta la vista de las monedas ganadas a la animación
	 * 
	 */
	private void hideCoinsView() {
		if (getView() != null) {
			final RelativeLayout coinsRelativeView = (RelativeLayout) getView()
					.findViewById(R.id.coinsView);
			// Stored in the field with this fragment as listener, so its end triggers
			// stopAnimationCoins.
			coinsRelativeView.setVisibility(View.GONE);
			hideCoinsView = AnimationUtils.loadAnimation(getActivity()
					.getApplicationContext(), R.anim.push_fade_out);
			hideCoinsView.setAnimationListener(this);
			coinsRelativeView.startAnimation(hideCoinsView);
		}
	}

	/**
	 * Clase adaptadora para el listview de las respuestas del jugador vs el
	 * amigo y las preguntas
	 */
	private class AnswersListAdapter extends BaseAdapter {

		// Lista de respuestas del jugador
		private ArrayList<Answer> homeData = new ArrayList<Answer>();

		// Lista de respuestas del amigo
		private ArrayList<Answer> awayData = new ArrayList<Answer>();

		// Lista con las preguntas
		private ArrayList<Question> questionsData = new ArrayList<Question>();

		/**
		 * Obtained from the context passed in, which here is the application context.
		 */
		private LayoutInflater mInflater;

		private ImageLoader imgLoaderThumb;

		private Context ctx;

		// Constructor
		public AnswersListAdapter(Context context) {
			ctx = context;
			imgLoaderThumb = new ImageLoader(ctx);
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		// Agrega un solo item a la lista de respuestas
		public void addItem(final Answer homeAnswer, final Answer awayAnswer,
				final Question question) {
			// The three lists are appended together, so one index gives a question and both
			// answers. Each call refreshes the adapter; all five calls happen before it is
			// attached to the list.
			homeData.add(homeAnswer);
			awayData.add(awayAnswer);
			questionsData.add(question);
			// Refresca la lista
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// The row count follows the home list, which addItem keeps the same length as the
			// other two.
			return homeData.size();
		}

		@Override
		public Answer getItem(int position) {
			// Only the home answer is returned. The friend's answer and the question are read by
			// index inside getView.
			return homeData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, so every branch below sets all backgrounds and both spacer
			// visibilities. Otherwise a recycled row would keep the previous row's state.
			View vi = convertView;
			if (vi == null) {
				// Inflated with no parent, so the row takes only the attributes of the cell layout
				// itself.
				vi = mInflater.inflate(R.layout.game_resume_cell, null);
			}
			// La pregunta y respuestas de cada celda
			Question question = questionsData.get(position);
			Answer homeAnswer = homeData.get(position);
			Answer awayAnswer = awayData.get(position);

			// Views
			RelativeLayout relativeTopBarQuestion = (RelativeLayout) vi
					.findViewById(R.id.topBarQuestion);
			RelativeLayout realtiveMiddleBarQuestion = (RelativeLayout) vi
					.findViewById(R.id.middleBarQuestion);
			RelativeLayout rightContainer = (RelativeLayout) vi
					.findViewById(R.id.rightContainer);
			RelativeLayout leftContainer = (RelativeLayout) vi
					.findViewById(R.id.leftContainer);
			FrameLayout frameMarginSup = (FrameLayout) vi.findViewById(R.id.offsetSup);
			FrameLayout frameMarginInf = (FrameLayout) vi.findViewById(R.id.offsetInf);

			// Primera celda
			if (position == 0) {
				// Maximiza la altura de la vista para que no le afecte el offset
				// inferior de la tabla
				frameMarginSup.setVisibility(View.VISIBLE);
				frameMarginInf.setVisibility(View.GONE);
				relativeTopBarQuestion.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.tablasuperior_parte01));
				realtiveMiddleBarQuestion.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.tablasuperior_parte02));
				leftContainer.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.tablasuperior_parte03izquierda));
				rightContainer.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.tablasuperior_parte04derecha));
			} else if (position == homeData.size() - 1) {
				// Ultima celda
				// Maximiza la altura de la vista para que no le afecte el offset
				// superior de la tabla
				frameMarginSup.setVisibility(View.GONE);
				frameMarginInf.setVisibility(View.VISIBLE);
				relativeTopBarQuestion.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.tablainferior_parte01));
				realtiveMiddleBarQuestion.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.tablainferior_parte02));
				leftContainer.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.tablainferior_parte03izquierda));
				rightContainer.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.tablainferior_parte04derecha));
			} else {
				// Celdas restantes
				// minimiza la altura de la vista para que no haya offset en
				// ninguna de las partes
				frameMarginSup.setVisibility(View.GONE);
				frameMarginInf.setVisibility(View.GONE);
				relativeTopBarQuestion.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.tablacentral_parte01));
				realtiveMiddleBarQuestion.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.tablacentral_parte02));
				leftContainer.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.tablacentral_parte03izquierda));
				rightContainer.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.tablacentral_parte04derecha));
			}

			// Indicadores del estado de las respuestas
			RelativeLayout leftCircleAnswer = (RelativeLayout) vi
					.findViewById(R.id.leftCircleAnswer);
			RelativeLayout rightCircleAnswer = (RelativeLayout) vi
					.findViewById(R.id.rightCircleAnswer);
			// Estado de la respuesta del jugador
			if (homeAnswer.getPoints() > 0) {
				// El jugador contestó correctamente la pregunta
				rightCircleAnswer.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.btn_ok));
			} else {
				// el jugador no contestó correctamente
				rightCircleAnswer.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.btn_ko));
			}

			// Estado de la respuesta del amigo
			if (awayAnswer.getPoints() > 0) {
				// El amigo contestó correctamente la pregunta
				leftCircleAnswer.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.btn_ok));
			} else {
				// el amigo no contestó correctamente
				leftCircleAnswer.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.btn_ko));
			}

			// Numero de la pregunta
			TextView questionNumber = (TextView) vi.findViewById(R.id.questionNumber);
			FontUtils.setCustomfont(getActivity().getApplicationContext(),
					questionNumber, "rockb");
			// Questions are numbered from 1, so position 0 is shown as "1".
			questionNumber.setText(String.valueOf(position + 1));

			// Titulo de la pregunta
			TextView questionTitle = (TextView) vi.findViewById(R.id.questionTitle);
			FontUtils.setCustomfont(getActivity().getApplicationContext(),
					questionTitle, "hel_bdcn");
			questionTitle.setText(question.getTitle());

			// Tiempo de respuesta del amigo
			TextView leftTimeLabel = (TextView) vi.findViewById(R.id.leftTimeLabel);
			FontUtils.setCustomfont(getActivity().getApplicationContext(),
					leftTimeLabel, "rockeb");
			// "%.1f" follows the device's default locale, so a time of 3.25 may come out as "3,3".
			// The replace turns that into "3.3" so the display always uses a dot.
			leftTimeLabel.setText(String.valueOf(
					String.format("%.1f", awayAnswer.getAnswerTime())).replace(",", "."));

			// Tiempo de respuesta del jugador
			TextView rightTimeLabel = (TextView) vi
					.findViewById(R.id.rightTimeLabel);
			FontUtils.setCustomfont(getActivity().getApplicationContext(),
					rightTimeLabel, "rockeb");
			// Same one-decimal formatting and separator handling, applied to the player's time on
			// the right side.
			rightTimeLabel.setText(String.valueOf(
					String.format("%.1f", homeAnswer.getAnswerTime())).replace(",", "."));

			// Respuesta del amigo
			TextView leftAnswer = (TextView) vi.findViewById(R.id.leftAnswer);
			FontUtils.setCustomfont(getActivity().getApplicationContext(),
					leftAnswer, "hel_bdcn");
			// Friend on the left and player on the right, matching the circles and time labels
			// above.
			leftAnswer.setText(awayAnswer.getAnswerText());

			// Respuesta del jugador
			TextView rightAnswer = (TextView) vi.findViewById(R.id.rightAnswer);
			FontUtils.setCustomfont(getActivity().getApplicationContext(),
					rightAnswer, "hel_bdcn");
			rightAnswer.setText(homeAnswer.getAnswerText());

			return vi;
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// The listener is removed first so the same animation object cannot report again. The
		// identity check then picks the step: the coins fade-out frees the frames, and the result
		// fade-out opens the coins popup.
		animation.setAnimationListener(null);
		if (animation == hideCoinsView) {
			stopAnimationCoins();
		} else if (animation == hideResultsView) {
			showCoinsEarned(game.isHomePlayerIsWinner());
		}
	}

	/**
	 * Required by the listener interface; nothing happens on repeat.
	 */
	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	/**
	 * Required by the listener interface; the sequence only reacts to animation ends.
	 */
	@Override
	public void onAnimationStart(Animation animation) {

	}
}
