package com.garsavex.activities.extras;

import static com.garsavex.activities.extras.Views.await;
import static com.garsavex.activities.extras.Views.dialogTexts;
import static com.garsavex.activities.extras.Views.laidOut;
import static com.garsavex.activities.extras.Views.rowWith;
import static com.garsavex.activities.extras.Views.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.activities.GuideStartActivity;
import com.garsavex.activities.travelquiz.TravelQuizActivity;
import com.garsavex.activities.travelquiz.TravelQuizAnswer;
import com.garsavex.activities.travelquiz.TravelQuizStartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The travel quiz as a new user plays it: the guide opened by its free preview, its quiz chapter,
 * the start screen and a round of ten questions over the guide's sights from its database.
 */
@RunWith(RobolectricTestRunner.class)
public class TravelQuizTest extends ExtrasTest {

    /** The answers of the question shown; which one is right only the game knows. */
    @SuppressWarnings("unchecked")
    private static List<TravelQuizAnswer> question(TravelQuizActivity quiz) throws Exception {
        Field field = TravelQuizActivity.class.getDeclaredField("currentQuestion");
        field.setAccessible(true);
        return (List<TravelQuizAnswer>) field.get(quiz);
    }

    /** Rome opened by its free preview, then its quiz chapter: the quiz's start screen. */
    private ActivityController<TravelQuizStartActivity> openQuizStart() throws Exception {
        GuideStartActivity start = openGuideByFreePreview(1003);
        tap(start.getWindow().getDecorView(), "Travel quiz");
        return Robolectric.buildActivity(TravelQuizStartActivity.class, nextStarted(start, TravelQuizStartActivity.class)).setup();
    }

    /** The start button of the start screen: the round. */
    private static TravelQuizActivity startRound(TravelQuizStartActivity quizStart) {
        quizStart.findViewById(R.id.action_start).performClick();
        return Robolectric.buildActivity(TravelQuizActivity.class, nextStarted(quizStart, TravelQuizActivity.class)).setup().get();
    }

    @Test
    public void aRoundAsksTenQuestionsScoresTheRightAnswersAndAsksNoPlaceTwice() throws Exception {
        ActivityController<TravelQuizStartActivity> quizStart = openQuizStart();
        TextView total = quizStart.get().findViewById(R.id.score);
        assertTrue(((CompoundButton) quizStart.get().findViewById(R.id.difficulty_easy)).isChecked());
        assertEquals("0", total.getText().toString());

        TravelQuizActivity quiz = startRound(quizStart.get());
        RecyclerView answers = quiz.findViewById(R.id.recycler_view);
        int right = ContextCompat.getColor(quiz, R.color.travel_quiz_answer_right);
        int wrong = ContextCompat.getColor(quiz, R.color.travel_quiz_answer_wrong);
        Set<Integer> asked = new HashSet<>();
        long score = 0;
        for (int i = 1; i <= 10; i++) {
            String title = quiz.getString(R.string.travel_quiz_question_title) + " " + i + " / 10";
            await(() -> title.equals(String.valueOf(quiz.getTitle())));
            List<TravelQuizAnswer> answered = question(quiz);
            assertEquals(3, answered.size());
            for (TravelQuizAnswer answer : answered) {
                assertTrue(answer.getName() + " asked again", asked.add(answer.getLocationId()));
            }
            // Odd questions answered right, even ones wrong.
            boolean pickRight = i % 2 == 1;
            TravelQuizAnswer pick = null;
            for (TravelQuizAnswer answer : answered) {
                pick = answer.getCorrect() == pickRight ? answer : pick;
            }
            score += pickRight ? 1 : 0;
            rowWith(laidOut(answers), pick.getName()).performClick();
            String name = pick.getName();
            assertEquals(pickRight ? right : wrong,
                    ((ColorDrawable) rowWith(laidOut(answers), name).getBackground()).getColor());
        }
        String result = quiz.getString(R.string.travel_quiz_result_message, score, 10);
        await(() -> dialogTexts().contains(result));

        // Back on the start screen the round's score is added to the guide's easy score.
        quizStart.pause().resume();
        assertEquals(String.valueOf(score), total.getText().toString());
    }

    @Test
    public void aHardRoundStartsWithAQuestionOfFiveAnswers() throws Exception {
        TravelQuizStartActivity quizStart = openQuizStart().get();
        quizStart.findViewById(R.id.difficulty_hard).performClick();
        TravelQuizActivity quiz = startRound(quizStart);
        String title = quiz.getString(R.string.travel_quiz_question_title) + " 1 / 10";
        await(() -> title.equals(String.valueOf(quiz.getTitle())));
        assertEquals(5, question(quiz).size());
        RecyclerView rows = laidOut((RecyclerView) quiz.findViewById(R.id.recycler_view));
        for (TravelQuizAnswer answer : question(quiz)) {
            assertNotNull(answer.getName(), rowWith(rows, answer.getName()));
        }
    }
}
