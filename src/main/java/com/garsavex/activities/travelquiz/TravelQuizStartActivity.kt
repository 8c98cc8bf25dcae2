/*
 * Shows a guide's stored quiz score for one difficulty, lets the user switch difficulty, and
 * starts the quiz. newIntent packs the title, screen name, guide and a primary color into extras,
 * and each of these is read back from saved state first, then from the extras. Views are looked up
 * lazily, so onCreate calls setContentView before the first refresh touches them. refresh syncs
 * the checked difficulty button and the score text from selectedDifficulty, and onResume calls it
 * again so a finished quiz's new score appears.
 */
package com.garsavex.activities.travelquiz

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.garsavex.R
import com.garsavex.account.UserAccountManager
import com.garsavex.activities.AbstractFragmentActivity
import com.garsavex.analytics.AnalyticsManager
import com.garsavex.analytics.DynamicScreenView
import com.garsavex.extensions.android.context.color
import com.garsavex.helpers.ActivityHelper
import com.garsavex.helpers.FocusColorExtractor
import com.garsavex.helpers.UserSharedPreferences
import com.garsavex.image.BlurTransformation
import com.garsavex.image.PhotoManager
import com.garsavex.models.Guide
import java.io.Serializable

// Shows the user's score for the selected quiz difficulty of a guide and launches the quiz
class TravelQuizStartActivity : AbstractFragmentActivity() {

    companion object {
        private const val KEY_TITLE = "KEY_TITLE"
        private const val KEY_GUIDE = "KEY_GUIDE"
        private const val KEY_SCREEN_NAME = "KEY_SCREEN_NAME"

        @JvmStatic
        fun newIntent(title: String, screenName: String, guide: Guide, context: Context) = Intent(context, TravelQuizStartActivity::class.java).apply {
            putExtra(KEY_TITLE, title)
            putExtra(KEY_SCREEN_NAME, screenName)
            // The Serializable cast selects the putExtra(String, Serializable) overload; the guide
            // is read back with get and cast to Guide.
            putExtra(KEY_GUIDE, guide as Serializable)
            // The primary color travels in the intent, but shouldApplyPrimaryColorToAppBar returns
            // false, so the app bar is not tinted with it.
            ActivityHelper.addPrimaryColorToIntent(context.color(R.color.garsavex_true_blue), this)
        }
    }

    // Extract guide from saved state or intent
    private val guide by lazy {
        (when {
            // Lazy evaluation defers this until refresh first reads the guide in onCreate; the
            // trailing !! throws if neither source holds a guide.
            savedInstanceState != null && savedInstanceState!!.containsKey(KEY_GUIDE) -> savedInstanceState!!.get(KEY_GUIDE)
            intent?.extras != null -> intent.extras.get(KEY_GUIDE)
            else -> null
        } as Guide?)!!
    }

    private val scoreText: TextView by lazy {
        // Reading this before setContentView would make findViewById return null and the !! throw.
        findViewById<TextView>(R.id.score)!!
    }

    private val difficultyEasy: CompoundButton by lazy {
        findViewById<CompoundButton>(R.id.difficulty_easy)!!.apply {
            // The tag is set on first access; refresh compares it with selectedDifficulty and the
            // change listener casts it back to pick the new difficulty.
            tag = TravelQuizDifficulty.EASY
        }
    }

    private val difficultyNormal: CompoundButton by lazy {
        findViewById<CompoundButton>(R.id.difficulty_normal)!!.apply {
            tag = TravelQuizDifficulty.NORMAL
        }
    }

    private val difficultyHard: CompoundButton by lazy {
        findViewById<CompoundButton>(R.id.difficulty_hard)!!.apply {
            tag = TravelQuizDifficulty.HARD
        }
    }

    // The user's selected difficulty is initialized to their last played difficulty
    private var selectedDifficulty: TravelQuizDifficulty = TravelQuizDifficulty.fromId(UserSharedPreferences.get().getTravelQuizLastPlayedDifficulty(UserAccountManager.getInstance().signedInUserId)).let {
        if (it == TravelQuizDifficulty.UNKNOWN)
            TravelQuizDifficulty.EASY
        else it
    }

    // Skip refreshing in onResume until the initial refresh in onCreate has run
    private var initialRefreshCompleted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_travel_quiz_start)

        setSupportActionBar(findViewById(R.id.app_bar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Set title
        val title = (when {
            // A missing or null title becomes an empty string before the String cast.
            savedInstanceState != null && savedInstanceState!!.containsKey(KEY_TITLE) -> savedInstanceState!!.get(KEY_TITLE)
            intent.extras != null -> intent.extras.get(KEY_TITLE)
            else -> ""
        } ?: "") as String
        setTitle(title)
        // The action bar title is blanked and the title is shown in the layout's own title_text
        // view instead.
        supportActionBar?.setTitle("")

        val titleText = findViewById<TextView>(R.id.title_text)
        titleText.text = getTitle()

        loadCoverImage()

        // This runs before the listeners are attached, so setting isChecked here fires no
        // listener.
        refresh()
        
        // The three buttons act as one group, because refresh unchecks every button whose tag
        // differs from the selection.
        listOf(
                difficultyEasy,
                difficultyHard,
                difficultyNormal
        ).forEach { difficultySelector ->
            difficultySelector.setOnCheckedChangeListener { view, isChecked ->
                if (isChecked) {
                    // Tapping HARD, for example, sets HARD here, and refresh then unchecks EASY
                    // and NORMAL; their listeners get false and are ignored. HARD is already
                    // checked, so setting it again fires nothing.
                    selectedDifficulty = (view.tag as TravelQuizDifficulty)
                    refresh()
                }
            }
        }

        // Start quiz listener
        findViewById<View>(R.id.action_start).setOnClickListener {
            // The intent carries whichever difficulty is selected at the moment of the tap.
            startActivity(TravelQuizActivity.newIntent(guide, selectedDifficulty, activity))
        }
    }

    private fun refresh() {
        val userId = UserAccountManager.getInstance().signedInUserId
        val userSharedPreferences = UserSharedPreferences.get()

        listOf(
                difficultyEasy,
                difficultyNormal,
                difficultyHard
        ).forEach { difficultySelector ->
            difficultySelector.isChecked = difficultySelector.tag == selectedDifficulty
        }

        // Scores are stored per user, guide and difficulty, so switching difficulty shows a
        // different stored value.
        scoreText.text = userSharedPreferences.getTravelQuizScore(userId, guide.guideId, selectedDifficulty)
                .toString()
        scoreText.setTextColor(
                when (selectedDifficulty) {
                    TravelQuizDifficulty.EASY -> R.color.difficulty_easy
                    TravelQuizDifficulty.NORMAL -> R.color.difficulty_normal
                    TravelQuizDifficulty.HARD -> R.color.difficulty_hard
                    // This branch keeps the when expression exhaustive; selectedDifficulty is set
                    // only from the button tags or from an initializer that replaces UNKNOWN.
                    TravelQuizDifficulty.UNKNOWN -> android.R.color.white
                }.let { activity.color(it) }
        )
        initialRefreshCompleted = true
    }

    private fun loadCoverImage() {
        val coverImage = findViewById<ImageView>(R.id.cover)
        Glide.with(coverImage)
                .asBitmap()
                .load(PhotoManager.getGuideCoverImagePath(activity, guide.guideId))
                .transition(BitmapTransitionOptions.withCrossFade())
                .apply(
                        RequestOptions()
                                .placeholder(R.drawable.bg_guide_cover_fallback)
                                .format(DecodeFormat.PREFER_ARGB_8888)
                                .transform(BlurTransformation(16))
                )
                .listener(object : RequestListener<Bitmap> {
                    override fun onResourceReady(
                            resource: Bitmap?,
                            model: Any?,
                            target: Target<Bitmap>?,
                            dataSource: DataSource?,
                            isFirstResource: Boolean
                    ): Boolean {
                        // The focus color comes from the blurred bitmap and becomes the activity's
                        // primary color. Returning false lets Glide still put the image into
                        // coverImage.
                        primaryColor = FocusColorExtractor.getFocusColor(resource)
                        return false
                    }

                    override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Bitmap>?,
                            isFirstResource: Boolean
                    ): Boolean {
                        // Returning false leaves failure handling to Glide. primaryColor keeps the
                        // value it had before the request.
                        return false
                    }
                })
                .into(coverImage)
    }

    /**
     * Keeps the app bar free of the primary color, including the one taken from the cover image.
     */
    override fun shouldApplyPrimaryColorToAppBar() = false

    override fun onResume() {
        super.onResume()
        var screenName = (when {
            // Uses the same lookup order as the title: saved state, then intent extras, then an
            // empty string.
            savedInstanceState != null && savedInstanceState!!.containsKey(KEY_SCREEN_NAME) -> savedInstanceState!!.get(KEY_SCREEN_NAME)
            intent.extras != null -> intent.extras.get(KEY_SCREEN_NAME)
            else -> ""
        } ?: "") as String
        // A screen view is logged on every resume, but only when a screen name was supplied.
        if (screenName.isNotEmpty())
            AnalyticsManager.getInstance().logScreenView(DynamicScreenView(screenName), this)
        // The refresh on resume is what updates the score after returning from TravelQuizActivity.
        if (initialRefreshCompleted)
            refresh()
    }
}
