/*
 * Runs a ten-question picture quiz for one guide, where each question shows one attraction's image
 * and the player picks its name from three to five options, depending on difficulty. moveToState
 * drives a chain of GameState steps in UI coroutines, each branch doing its work and yielding the
 * next state. START loads the answer pool, GENERATE_QUESTIONS and LOAD_IMAGES build and check a
 * question set, SHOW_QUESTION and SHOW_QUESTION_RESULT alternate ten times, and SHOW_GAME_RESULT
 * stores the score. Taps reach onAnswerClick, which marks the chosen answer and continues the same
 * chain, and the guide and difficulty come from the intent built by newIntent.
 */
package com.garsavex.activities.travelquiz

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.garsavex.R
import com.garsavex.account.UserAccountManager
import com.garsavex.activities.AbstractFragmentActivity
import com.garsavex.adapters.RecyclerViewItemPluginAdapter
import com.garsavex.analytics.AnalyticsManager
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.helpers.ActivityHelper
import com.garsavex.helpers.CollectionUtils
import com.garsavex.helpers.FocusColorExtractor
import com.garsavex.helpers.TwLog
import com.garsavex.helpers.UserSharedPreferences
import com.garsavex.helpers.coroutines.ioContext
import com.garsavex.image.BlurTransformation
import com.garsavex.image.PhotoManager
import com.garsavex.models.Guide
import com.garsavex.models.Language
import com.garsavex.view.VerticalFullBleedDivider
import com.garsavex.view.VerticalFullBleedDividerPlugin

import java.io.File
import java.io.Serializable
import java.util.ArrayList
import java.util.Random

import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.delay
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.withContext
import kotlinx.coroutines.experimental.android.UI

/**
 * Extra keys written by newIntent and read back by the guide and difficulty lazies; both sides
 * must use the same constants.
 */
private const val KEY_GUIDE = "KEY_GUIDE"
private const val KEY_DIFFICULTY = "KEY_DIFFICULTY"

/**
 * One format is used both to fetch location images and to build their file paths, so the existence
 * check in LOAD_IMAGES and the path loaded in SHOW_QUESTION point at the same file.
 */
internal val IMAGE_FORMAT = PhotoManager.getInstance().standardCardImageFormat

/**
 * Shared by both shuffles in loadQuestion: picking the options and then picking the correct one
 * among them.
 */
private val RANDOM = Random()

private val COUNTDOWN_ANIMATION_INTERPOLATOR = LinearInterpolator()

class TravelQuizActivity : AbstractFragmentActivity() {

    // WAIT_FOR_INPUT yields no next state, so the chain stops there until a tap, the countdown
    // coroutine or a dialog dismiss listener calls moveToState again.
    enum class GameState {
        START,
        GENERATE_QUESTIONS,
        LOAD_IMAGES,
        SHOW_FATAL_ERROR,
        SHOW_QUESTION,
        WAIT_FOR_INPUT,
        SHOW_QUESTION_RESULT,
        SHOW_GAME_RESULT,
        FINISH
    }

    // Prefers the activity's saved bundle and falls back to the intent extras; the cast and !!
    // throw if neither holds a Guide.
    private val guide by lazy {
        val bundle = savedInstanceState
        (when {
            bundle != null && bundle.containsKey(KEY_GUIDE) -> bundle.get(KEY_GUIDE)
            intent?.extras != null -> intent.extras!!.get(KEY_GUIDE)
            else -> null
        } as Guide?)!!
    }

    // Same lookup order as guide; the difficulty decides the pool slice, option count and
    // countdown length.
    private val difficulty by lazy {
        val bundle = savedInstanceState
        (when {
            bundle != null && bundle.containsKey(KEY_DIFFICULTY) -> bundle.get(KEY_DIFFICULTY)
            intent?.extras != null -> intent.extras!!.get(KEY_DIFFICULTY)
            else -> null
        } as TravelQuizDifficulty?)!!
    }

    private val loadingIndicator by lazy { findViewById<ProgressBar>(R.id.loading_indicator)!! }
    private val questionImage by lazy { findViewById<ImageView>(R.id.question_image)!! }
    private val questionLabel by lazy { findViewById<TextView>(R.id.quiestion_label)!! }

    // The answer plugin gets onAnswerClick, so taps on answer rows feed back into the state
    // machine.
    private val adapter by lazy {
        RecyclerViewItemPluginAdapter(activity!!,
                TravelQuizAnswerPlugin(::onAnswerClick),
                VerticalFullBleedDividerPlugin())
    }

    private val recyclerView by lazy {
        findViewById<RecyclerView>(R.id.recycler_view)!!.apply {
            layoutManager = LinearLayoutManager(activity)
        }
    }

    private val countdownTimer by lazy { findViewById<View>(R.id.countdown_timer)!! }

    // answerPool is filled once in START. questions holds the ten generated sets and is consumed
    // from its end, answeredQuestions grows by one per question up to ten, and currentQuestion is
    // the set on screen, including the player's mark.
    private var answerPool: List<TravelQuizAnswer> = emptyList()
    private var questions: List<List<TravelQuizAnswer>> = emptyList()
    private var answeredQuestions: List<List<TravelQuizAnswer>> = emptyList()
    private var currentQuestion: List<TravelQuizAnswer> = emptyList()

    // Counts image-check failures over the whole game and is never reset; the fourth failure ends
    // the game with an error.
    private var questionSkipErrors = 0

    // Read by the moveToState guard, onAnswerClick and the countdown loop to decide whether they
    // may still act.
    private var currentState: GameState? = null
    private var changingState: Boolean = false

    override fun shouldApplyPrimaryColorToAppBar() = false

    // Locks orientation first, then sets up the layout and bar, starts the cover load and enters
    // START.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ActivityHelper.lockOrientation(activity)
        setContentView(R.layout.activity_travel_quiz)
        setSupportActionBar(findViewById(R.id.app_bar))
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            title = ""
        }
        loadCoverImage()

        moveToState(GameState.START)
    }

    // Loads the guide cover blurred with radius 16 and derives the activity's primary color from
    // the loaded bitmap.
    private fun loadCoverImage() {
        val cover = findViewById<ImageView>(R.id.cover)
        Glide.with(cover)
                .asBitmap()
                .load(PhotoManager.getGuideCoverImagePath(activity, guide.guideId))
                .transition(BitmapTransitionOptions.withCrossFade())
                .apply(RequestOptions()
                        .placeholder(R.drawable.bg_guide_cover_fallback)
                        .format(DecodeFormat.PREFER_ARGB_8888)
                        .transform(BlurTransformation(16)))
                .listener(object : RequestListener<Bitmap> {
                    // Returning false lets Glide go on and put the bitmap into the view after the
                    // color is taken.
                    override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                        primaryColor = FocusColorExtractor.getFocusColor(resource)
                        return false
                    }

                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean) = false
                })
                .into(cover)
    }

    // Runs the work of the given state on the UI thread, then moves on to the state it yields (if any).
    fun moveToState(state: GameState) {
        // Ignores a request for the state already current or made while the activity is finishing
        // or destroyed, so a second tap or a late timer cannot run a step twice.
        if (changingState || state == currentState || isFinishing || supportFragmentManager.isDestroyed) {
            return
        }
        // Set before launching, so calls made meanwhile already see the new state and are ignored.
        currentState = state
        val appContext = applicationContext!!
        launch(UI) {
            val nextState = when (state) {
                GameState.START -> {
                    // The database read runs on ioContext; the UI setup below runs only after the
                    // pool is in.
                    answerPool = withContext(ioContext) { loadAnswerPool(guide.guideId, guide.language, difficulty) }
                    loadingIndicator.visibility = View.VISIBLE
                    countdownTimer.visibility = View.GONE
                    questionLabel.visibility = View.GONE
                    recyclerView.adapter = adapter
                    supportActionBar?.title = appContext.getString(R.string.common_loading_data)
                    GameState.GENERATE_QUESTIONS
                }
                GameState.GENERATE_QUESTIONS -> {
                    // Works on a copy, so a retry after failed images starts again from the full
                    // pool.
                    val pool = ArrayList(answerPool)
                    try {
                    questions = withContext(ioContext) {
                        (1..10).map {
                                    // Each generated question removes its answers from the pool by
                                    // locationId, so no location appears in two questions. EASY
                                    // uses 3 × 10 = 30 of 33 entries, NORMAL 40 of 66 and HARD 50
                                    // of 66.
                                    loadQuestion(pool, difficulty).apply {
                                        // by id: the correct answer is a marked copy of its pool entry
                                        pool.removeAll { answer -> any { it.locationId == answer.locationId } }
                                    }
                                }
                                .toList()
                    }
                    GameState.LOAD_IMAGES
                    } catch (e: NoSuchElementException) {
                        // Raised when the pool runs out and loadQuestion calls first() on an empty
                        // list.
                        GameState.SHOW_FATAL_ERROR
                    }
                }
                GameState.LOAD_IMAGES -> {
                    // Fetch all images in parallel; the set is dropped if any of them is missing.
                    if (!questions.asSequence()
                            .flatten()
                            .filter { !it.marked }
                            .map { answer: TravelQuizAnswer ->
                                async(ioContext) {
                                    // The result counts as loaded only if the image file exists on
                                    // disk after the fetch, whatever the fetch itself reported.
                                    photoManager.fetchIfModified(appContext, answer.locationId, IMAGE_FORMAT)
                                    File(PhotoManager.getLocationImagePath(appContext, answer.locationId, IMAGE_FORMAT)).exists()
                                }
                            }
                            .toList()
                            .map { it.await() }
                            .all { it }) {
                        TwLog.i(TravelQuizActivity::class.java, "Could not load images for" +
                                "current set of questions. Skipping this set.")
                        // The fourth failed set ends the game; the first three failures generate a
                        // fresh set.
                        questionSkipErrors++
                        if (questionSkipErrors == 4) {
                            GameState.SHOW_FATAL_ERROR
                        } else {
                            GameState.GENERATE_QUESTIONS
                        }
                    } else {
                        GameState.SHOW_QUESTION
                    }
                }
                GameState.SHOW_FATAL_ERROR -> {
                    dialogManager.showError(null, getString(R.string.common_general_error))
                            .setOnDismissListener { moveToState(GameState.FINISH) }
                    GameState.WAIT_FOR_INPUT
                }
                GameState.SHOW_QUESTION -> {
                    // The number shown is the count answered plus one, so after three answers the
                    // title ends in "4 / 10".
                    title = getString(R.string.travel_quiz_question_title) + " ${answeredQuestions.size + 1} / 10"
                    questionLabel.visibility = View.VISIBLE
                    loadingIndicator.visibility = View.GONE
                    // Takes the last remaining set and replaces questions with a copy minus it, so
                    // each set is shown once.
                    currentQuestion = questions.last()
                    questions = ArrayList(questions).apply {
                        removeAt(questions.lastIndex)
                    }
                    // loadQuestion marks exactly one option as correct; that answer's location
                    // image is what the player must identify.
                    val correctAnswer = currentQuestion.first { it.correct }
                    val path = PhotoManager.getLocationImagePath(appContext, correctAnswer.locationId, IMAGE_FORMAT)
                    Glide.with(questionImage).load(path)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(questionImage)
                    // Passes the answers and one divider fewer than there are answers, e.g. four
                    // answers and three dividers on NORMAL.
                    adapter.setData(CollectionUtils.interleave(currentQuestion, (1 until currentQuestion.size).map { VerticalFullBleedDivider() }))
                    adapter.notifyDataSetChanged()
                    // EASY has no time limit; NORMAL allows 15000 ms and any other difficulty 8000
                    // ms.
                    if (difficulty != TravelQuizDifficulty.EASY) {
                        val displayTime = when (difficulty) {
                            TravelQuizDifficulty.NORMAL -> 15000L
                            else -> 8000L
                        }
                        with((countdownTimer.parent as View)) {
                            visibility = View.VISIBLE
                        }
                        countdownTimer.visibility = View.VISIBLE
                        countdownTimer.scaleX = 1f
                        // Pivot 0 makes the bar shrink toward its left edge as scaleX falls from 1
                        // to 0.
                        countdownTimer.pivotX = 0f
                        // A half-second pause before the bar starts to run; the time limit is
                        // counted from after it.
                        delay(500)
                        val animator = countdownTimer.animate()
                                .scaleX(0f)
                                .setInterpolator(COUNTDOWN_ANIMATION_INTERPOLATOR)
                                .setDuration(displayTime)
                        animator.start()
                        // This coroutine is posted to the UI thread, so it runs after this branch
                        // returns and the chain has moved to WAIT_FOR_INPUT. It polls every 100 ms
                        // and stops early once a tap has left that state.
                        launch(UI) {
                            val startTime = System.currentTimeMillis()
                            while (currentState == GameState.WAIT_FOR_INPUT &&
                                    System.currentTimeMillis() - startTime < displayTime) {
                                delay(100)
                            }
                            animator.cancel()
                            // A timeout moves on only if no answer was chosen; the question then
                            // counts as unanswered, since nothing in it is marked.
                            if (currentState == GameState.WAIT_FOR_INPUT) {
                                moveToState(GameState.SHOW_QUESTION_RESULT)
                            }
                        }
                    } else {
                        countdownTimer.visibility = View.GONE
                    }
                    GameState.WAIT_FOR_INPUT
                }
                GameState.WAIT_FOR_INPUT -> null
                GameState.SHOW_QUESTION_RESULT -> {
                    // Adds a new list instead of changing the old one in place.
                    answeredQuestions = ArrayList(answeredQuestions).apply { add(currentQuestion) }
                    // Holds the result on screen for 1.5 s before the next question or the final
                    // result.
                    delay(1500)
                    if (answeredQuestions.size == 10) {
                        GameState.SHOW_GAME_RESULT
                    } else {
                        GameState.SHOW_QUESTION
                    }
                }
                GameState.SHOW_GAME_RESULT -> {
                    // Only an answer both correct and marked scores. Each question can get at most
                    // one mark, because the tap handler acts only in WAIT_FOR_INPUT and leaves it,
                    // so the score ranges from 0 to 10.
                    val score = answeredQuestions.flatten().count { it.correct && it.marked }.toLong()
                    dialogManager.showInfo(null, appContext.getString(R.string.travel_quiz_result_message, score, 10))
                            .setOnDismissListener { moveToState(GameState.FINISH) }
                    val userId = UserAccountManager.getInstance().signedInUserId
                    val preferences = UserSharedPreferences.get()
                    preferences.setTravelQuizLastPlayedGuide(userId, guide.guideId)
                    preferences.setTravelQuizLastPlayedDifficulty(userId, difficulty)
                    val oldScore = preferences.getTravelQuizScore(userId, guide.guideId, difficulty)
                    // Adds this game's score to the total stored for the user, guide and
                    // difficulty instead of replacing it.
                    preferences.setTravelQuizScore(oldScore + score, userId, guide.guideId, difficulty)
                    AnalyticsManager.getInstance().logGameCompleted(difficulty)
                    GameState.WAIT_FOR_INPUT
                }
                GameState.FINISH -> {
                    finish()
                    null
                }
            }
            // A branch may suspend for a long time (I/O, delays), so the activity is checked again
            // before chaining onward.
            if (isFinishing || supportFragmentManager.isDestroyed) {
                return@launch
            }
            changingState = false
            nextState?.let { moveToState(it) }
        }
    }

    // Taps count only while waiting for input, so taps during result display or loading do
    // nothing.
    private fun onAnswerClick(answer: TravelQuizAnswer) {
        if (currentState == GameState.WAIT_FOR_INPUT) {
            // The mark goes into currentQuestion, which is what ends up in answeredQuestions and
            // is scored, and also into the adapter items so the row shows as chosen.
            currentQuestion = currentQuestion.map { if (it == answer) it.copy(marked = true) else it }
            adapter.setData(adapter.items.map { if (it == answer) answer.copy(marked = true) else it })
            adapter.notifyDataSetChanged()
            countdownTimer.animation?.cancel()
            moveToState(GameState.SHOW_QUESTION_RESULT)
        }
    }

    // Picks 3, 4 or 5 random options by difficulty, then marks one of them as correct by a second
    // shuffle. If the list holds fewer entries, take returns fewer options, and an empty list
    // makes first() throw NoSuchElementException.
    private fun loadQuestion(allAnswers: List<TravelQuizAnswer>, difficulty: TravelQuizDifficulty): List<TravelQuizAnswer> {
        val options = allAnswers.shuffled(RANDOM).take(when (difficulty) {
            TravelQuizDifficulty.EASY -> 3
            TravelQuizDifficulty.NORMAL -> 4
            TravelQuizDifficulty.HARD -> 5
            else -> throw IllegalArgumentException("Unhandled difficulty $difficulty!")
        })
        val correctAnswer = options.shuffled(RANDOM).first()
        return options.map { if (it == correctAnswer) it.copy(correct = true) else it }
    }

    private fun loadAnswerPool(guideId: Int, language: Language, difficulty: TravelQuizDifficulty): List<TravelQuizAnswer> {
        // Reads up to 99 attractions that have an image from the guide's database, each turned
        // into an answer with only its id and name.
        val localHelper = DBHelperFactory.getHelper(guideId, DatabaseType.GUIDES)
        val attractions = localHelper.guideLocationDao
                .getOrderedAttractionsWithImage(guideId, language, 99)
                .map { TravelQuizAnswer(locationId = it.locationId, name = it.name) }

        // EASY uses the first 33, NORMAL the first 66 and HARD the last 66 of that ordered list.
        return when (difficulty) {
            TravelQuizDifficulty.EASY -> attractions.take(33)
            TravelQuizDifficulty.NORMAL -> attractions.take(50 + 16)
            TravelQuizDifficulty.HARD -> attractions.takeLast(50 + 16)
            else -> throw IllegalArgumentException("Unhandled difficulty $difficulty!")
        }
    }

    companion object {
        /**
         * Builds the launch intent; both values go in as Serializable extras under the keys the
         * lazies read back.
         */
        fun newIntent(guide: Guide, difficulty: TravelQuizDifficulty, context: Context) =
                Intent(context, TravelQuizActivity::class.java).apply {
                    putExtra(KEY_GUIDE, guide as Serializable)
                    putExtra(KEY_DIFFICULTY, difficulty as Serializable)
                }
    }
}
