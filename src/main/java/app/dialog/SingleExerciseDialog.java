/*
 * Runs a single-choice quiz over the questions of a StructExercise, one at a time, with options in
 * a fresh random order for each question. onCreate binds the views and calls showQuestion, which
 * reuses or inflates option rows and letter buttons. In onClick, a letter press is mapped back
 * through shuffledOrder and findAnswerPosition, plays right/wrong feedback, marks the correct row
 * and records the result. The close button steps to the next question or dismisses, which sends an
 * analytics event. shuffledOrder and currentIndex are set by showQuestion and read by the click
 * handling.
 */
package app.dialog;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;
import java.util.Random;

import app.analytics2.AnalyticsEvents;
import tv.galsania.edu.art.R;
import tv.galsania.edu.art.struct.impl.StructExercise;
import tv.galsania.edu.art.widget.StrokeTextView;

/**
 * 单选题练习
 */
public class SingleExerciseDialog extends Dialog implements View.OnClickListener {

  /**
   * Position i is labelled with the letter at index i, so a question can have at most 26 options
   * before substring throws.
   */
  public static String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

  public final StructExercise exercise;
  /**
   * Optional map from question id to 1 for right or 0 for wrong; null turns recording off, and
   * answering again overwrites the entry.
   */
  public final Map<String, Integer> answerRecord;
  public final int startIndex;
  /**
   * When true, only the start question is shown and the close button always dismisses.
   */
  public final boolean reviewMode;

  public TextView titleView;
  public ImageView answerMark;
  public ViewGroup exerciseContainer;
  public ViewGroup controlsContainer;
  public TextView closeButton;
  public ImageView resultIcon;
  public TextView experienceText;

  /**
   * Maps each display position to the original answer index for the current question.
   */
  public int[] shuffledOrder;
  /**
   * Display position whose row stroke is on, or -1 before any mark; updateAnswerMark reads it to
   * clear the previous stroke.
   */
  public int selectedIndex = -1;
  public int currentIndex = 0;
  public boolean answered;

  public SingleExerciseDialog(Context context, StructExercise exercise, Map<String, Integer> answerRecord, int startIndex,
      boolean reviewMode) {
    super(context, R.style.Dialog);
    this.exercise = exercise;
    this.startIndex = startIndex;
    this.reviewMode = reviewMode;
    this.answerRecord = answerRecord;
  }

  /**
   * Starts from the identity order and swaps each position with a random one, so the result is
   * always a permutation of 0..size-1. For example, size 3 starts as [0,1,2] and may end as
   * [2,0,1]; size 0 gives an empty array.
   */
  public static int[] createShuffledOrder(int size) {
    int[] shuffleOrder = new int[size];
    for (int i = 0; i < size; i++) {
      shuffleOrder[i] = i;
    }
    Random random = new Random();
    for (int i = 0; i < size; i++) {
      int toSwapIndex = random.nextInt(size);
      int temp = shuffleOrder[i];
      shuffleOrder[i] = shuffleOrder[toSwapIndex];
      shuffleOrder[toSwapIndex] = temp;
    }
    return shuffleOrder;
  }

  /**
   * right_answer holds a 1-based original option number. For example, "2" gives original index 1,
   * and with shuffledOrder [2,0,1] that sits at display position 2, letter C. A parse failure or
   * missing entry is printed and yields -1, as does a number absent from the order.
   */
  public final int findAnswerPosition(int questionIndex) {
    try {
      int originalPosition = Integer.valueOf(exercise.mBean.list.get(questionIndex).right_answer.get(0)) - 1;
      for (int i = 0; i < shuffledOrder.length; i++) {
        if (shuffledOrder[i] == originalPosition) {
          return i;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return -1;
  }

  /**
   * Resets alpha and offset first, so a later answer replays from a visible icon at rest.
   */
  public final void showResultAnimation(boolean rightAnswer) {
    resultIcon.setImageResource(rightAnswer ? R.drawable.ic_exercise_right : R.drawable.ic_exercise_wrong);
    resultIcon.setVisibility(View.VISIBLE);
    resultIcon.setAlpha(1f);
    resultIcon.setTranslationY(0);
    // Rises by the gap_amazing dimension and returns over 4 seconds with overshoot; the fade-out
    // starts only when this ends.
    ObjectAnimator popupAnimation = ObjectAnimator.ofFloat(resultIcon, "translationY", 0, -getContext()
        .getResources().getDimensionPixelOffset(R.dimen.gap_amazing), 0);
    popupAnimation.setDuration(4000);
    popupAnimation.setInterpolator(new OvershootInterpolator(3f));
    popupAnimation.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        ViewPropertyAnimatorCompat builder = ViewCompat.animate(resultIcon);

        builder.alpha(0.0F);
        builder.start();
      }
    });
    popupAnimation.start();
  }

  public final void showResultMessage(boolean rightAnswer) {
    String message = getContext().getString(rightAnswer ? R.string.exercise_corrent : R.string.exercise_wrong);
    experienceText.setText(message);
    experienceText.setVisibility(View.VISIBLE);
    ViewCompat.setTranslationY(experienceText, 0.0F);
    ViewCompat.setAlpha(experienceText, 1f);

    // Floats up by three times the measured height while fading over 3 seconds; a 40 px text moves
    // 120 px.
    ViewPropertyAnimatorCompat builder = ViewCompat.animate(experienceText);
    builder.translationY(-experienceText.getMeasuredHeight() * 3);
    builder.alpha(0.0F);
    builder.setInterpolator(new DecelerateInterpolator());
    builder.setDuration(3000L);
    builder.start();
  }

  /**
   * For example, with 5 questions outside review mode, index 3 gives true and index 4 gives false.
   */
  public final boolean hasNextQuestion(int currentIndex) {
    return reviewMode ? false : (currentIndex + 1 < exercise.mBean.list.size());
  }

  public final void showQuestion(int questionIndex) {
    LayoutInflater inflater = LayoutInflater.from(getContext());
    StructExercise.StructBean.ItemBean question = exercise.mBean.list.get(questionIndex);
    // 标题
    titleView.setText(getContext().getString(R.string.exercise_single) + question.question);
    // 选项
    shuffledOrder = createShuffledOrder(question.answer.size());
    for (int i = 0; i < question.answer.size(); i++) {
      StrokeTextView optionView;
      // Option i lives at exercise child i + 2 and its letter button at controls child i + 1. A
      // row and button are inflated only when that exercise child does not exist yet; otherwise
      // the earlier ones are reused and shown again.
      if (exerciseContainer.getChildCount() < (i + 2) + 1) {
        optionView = (StrokeTextView) inflater.inflate(R.layout.item_exercise_choise, exerciseContainer, false);
        exerciseContainer.addView(optionView, i + 2);

        TextView optionButton = (TextView) inflater.inflate(R.layout.item_exercise_button, controlsContainer, false);
        optionButton.setText(LETTERS.substring(i, i + 1));
        optionButton.setOnClickListener(this);
        controlsContainer.addView(optionButton, i + 1);
      } else {
        optionView = (StrokeTextView) exerciseContainer.getChildAt(i + 2);
        optionView.setVisibility(View.VISIBLE);
        controlsContainer.getChildAt(i + 1).setVisibility(View.VISIBLE);
      }
      // The text comes through shuffledOrder, so the letter reflects the display position, not the
      // original one.
      optionView.setText(LETTERS.substring(i, i + 1) + ". " + question.answer.get(shuffledOrder[i]));
      // Hides the mark and drops the stroke of the last marked row before the new question is
      // answered.
      updateAnswerMark(-1);
    }
    // Also for a question without answers, so the next press moves past it.
    this.currentIndex = questionIndex;
    if (hasNextQuestion(this.currentIndex)) {
      closeButton.setText(R.string.exercise_next);
    } else {
      closeButton.setText(R.string.exercise_continue);
    }
    int childCount = exerciseContainer.getChildCount();
    int answerSize = question.answer.size();
    // 隐藏多出来的选项
    for (int i = answerSize; i < childCount - 2; i++) {
      exerciseContainer.getChildAt(i + 2).setVisibility(View.GONE);
      controlsContainer.getChildAt(i + 1).setVisibility(View.GONE);
    }
  }

  /**
   * A negative index hides the mark and drops the stroke of the previously marked row. Otherwise
   * it stores the index, strokes that row and centres the mark on it: top 100, height 60 and mark
   * height 40 give 100 + 30 - 20 = 110.
   */
  public final void updateAnswerMark(int selectedIndex) {
    if (selectedIndex < 0) {
      answerMark.setVisibility(View.INVISIBLE);
      if (this.selectedIndex != -1) {
        ((StrokeTextView) exerciseContainer.getChildAt(this.selectedIndex + 2)).setEnableStroke(false);
      }
    } else {
      this.selectedIndex = selectedIndex;
      StrokeTextView optionView = ((StrokeTextView) exerciseContainer.getChildAt(selectedIndex + 2));
      optionView.setEnableStroke(true);
      answerMark.setVisibility(View.VISIBLE);
      answerMark.setTranslationY(optionView.getTop() + optionView.getMeasuredHeight() / 2 - answerMark.getMeasuredHeight()
          / 2);
    }

  }

  @Override
  public void dismiss() {
    super.dismiss();
    // Review mode reports whether any option was pressed; normal mode reports only the event.
    if (reviewMode) {
      AnalyticsEvents.onDoExercisePassive(getContext(), answered);
    } else {
      AnalyticsEvents.onDoExerciseInitiative(getContext());
    }
  }

  @Override
  public void onClick(final View v) {
    if (v == closeButton) {
      if (hasNextQuestion(currentIndex)) {
        showQuestion(currentIndex + 1);
      } else {
        dismiss();
      }
    } else {
      // Letter buttons start at controls child 1, so subtracting 1 gives the display position
      // pressed.
      final int selectedIndex = controlsContainer.indexOfChild(v) - 1;
      final int answerIndex = findAnswerPosition(currentIndex);
      if (selectedIndex == answerIndex) {
        showResultAnimation(true);
        showResultMessage(true);
      } else {
        showResultAnimation(false);
        showResultMessage(false);
      }
      answered = true;
      // Marks the correct row whatever was chosen; a -1 from findAnswerPosition takes the hide
      // path instead.
      updateAnswerMark(answerIndex);
      if (answerRecord != null) {
        answerRecord.put(exercise.mBean.list.get(currentIndex).id, selectedIndex == answerIndex ? 1 : 0);
      }
      // Moves focus to the close button after an answer.
      closeButton.requestFocus();
    }

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dialog_exercise_single);
    setCancelable(true);

    titleView = (TextView) findViewById(R.id.title);
    answerMark = (ImageView) findViewById(R.id.answer);
    exerciseContainer = (ViewGroup) findViewById(R.id.exercise);
    controlsContainer = (ViewGroup) findViewById(R.id.controls);
    closeButton = (TextView) findViewById(R.id.close);
    resultIcon = (ImageView) findViewById(R.id.result);
    experienceText = (TextView) findViewById(R.id.experience);

    // Letter buttons get this listener as they are inflated in showQuestion; only the close button
    // is wired here.
    closeButton.setOnClickListener(this);

    // Runs before the window is sized, while views exist but are not yet measured.
    showQuestion(startIndex);

    WindowManager.LayoutParams lp = getWindow().getAttributes();
    lp.gravity = Gravity.CENTER;
    lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
    getWindow().setAttributes(lp);

    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
  }

  @Override
  public void show() {
    // Adds nothing to the base call; the first show triggers onCreate, which builds the start
    // question.
    super.show();
  }
}
