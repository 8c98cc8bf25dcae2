/*
 * Plays a short full-screen scene. The background fades in, the wolf's body and head rise from
 * below, the moon drops in, and the head then turns upright. Once the rise and fade animations
 * end, HowlTask loads the howl sound on a thread pool and plays it. When the sound completes, the
 * task halves every animator's timing, reverses them and finishes the activity. The animator list
 * created in onCreate is the state shared with HowlTask, which holds it only weakly.
 */
package com.garsavex.activities.developer;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.bartoszlipinski.viewpropertyobjectanimator.ViewPropertyObjectAnimator;
import com.garsavex.R;
import com.garsavex.activities.AbstractFragmentActivity;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public class HowlActivity extends AbstractFragmentActivity {
    /**
     * Filled inside the delayed runnable, so it stays null for the first 500 ms after onCreate.
     */
    private List<ObjectAnimator> mAnimatorSet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_howl);

        final View background = findViewById(R.id.background);
        final ImageView moon = (ImageView) findViewById(R.id.moon);
        final ImageView wolfHead = (ImageView) findViewById(R.id.wolf_head);
        final ImageView wolfBody = (ImageView) findViewById(R.id.wolf_body);

        // If any view is missing from the layout, nothing is animated and the activity stays on a
        // plain screen.
        if (background == null || moon == null || wolfBody == null || wolfHead == null) {
            return;
        }

        // Initial state
        background.setAlpha(0);
        moon.setAlpha(0);
        wolfBody.setAlpha(0);
        wolfHead.setAlpha(0);

        // The sizes read below for pivots and offsets only mean something once the views are laid
        // out, and this 500 ms delay runs after onCreate returns.
        wolfHead.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The activity may have been destroyed during the delay, and then nothing is
                // started.
                if (getSupportFragmentManager().isDestroyed()) {
                    return;
                }

                setStatusBarColor(Color.BLACK);

                // Pivot at the right edge of the head, two thirds down its height
                final int headHeightPart = wolfHead.getHeight() * 2 / 3;
                // Multiplying the width by 2 and dividing by 2 gives the full width, so a 90x120
                // head gets pivot (90, 80).
                final int headWidthPart = wolfHead.getWidth() * 2 / 2;

                wolfHead.setPivotX(headWidthPart);
                wolfHead.setPivotY(headHeightPart);
                // The head starts tilted by -45 degrees, and headRotateAnimator later brings it
                // back to 0.
                wolfHead.setRotation(-45);

                // This way animation will look like head and body rise from the ground
                wolfHead.setTranslationY(wolfHead.getTranslationY() + wolfHead.getHeight() * 2);
                // The body is shifted by twice the head's height, not its own, so the body and
                // head animators below undo the same distance.
                wolfBody.setTranslationY(wolfBody.getTranslationY() + wolfHead.getHeight() * 2);
                // The moon starts one own height above its place and is animated back to a
                // translation of 0.
                moon.setTranslationY(moon.getTranslationY() - moon.getHeight());

                final ObjectAnimator backgroundAnimator = ViewPropertyObjectAnimator.animate(background)
                        .alpha(1)
                        .setDuration(700)
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .get();

                final ObjectAnimator bodyAnimator = ViewPropertyObjectAnimator.animate(wolfBody)
                        .alpha(1)
                        .translationY(wolfBody.getTranslationY() - wolfHead.getHeight() * 2)
                        .setDuration(700)
                        .setStartDelay(350)
                        .setInterpolator(new DecelerateInterpolator())
                        .get();

                final ObjectAnimator headAnimator = ViewPropertyObjectAnimator.animate(wolfHead)
                        .alpha(1)
                        .translationY(wolfHead.getTranslationY() - wolfHead.getHeight() * 2)
                        .setDuration(700)
                        .setStartDelay(350)
                        .setInterpolator(new DecelerateInterpolator())
                        .get();

                final ObjectAnimator moonAnimator = ViewPropertyObjectAnimator.animate(moon)
                        .alpha(1)
                        .translationY(0)
                        .setDuration(700)
                        .setStartDelay(500)
                        .setInterpolator(new DecelerateInterpolator())
                        .get();

                // This starts at 1400 ms, after the rise and fade animations have ended, the last
                // of them (the moon's) at 1200 ms.
                final ObjectAnimator headRotateAnimator = ViewPropertyObjectAnimator.animate(wolfHead)
                        .rotation(0)
                        .setStartDelay(1400)
                        .setDuration(1000)
                        .setInterpolator(new DecelerateInterpolator())
                        .get();

                // Starting far below any real value lets the first animator set the maximum.
                long maxAnimationDuration = -Long.MAX_VALUE;

                mAnimatorSet = Arrays.asList(backgroundAnimator, bodyAnimator, headAnimator, moonAnimator, headRotateAnimator);
                for (ObjectAnimator objectAnimator : mAnimatorSet) {
                    // Rotation is left out, so the sound starts at max(700, 1050, 1050, 1200) =
                    // 1200 ms while the head is still turning until 2400 ms.
                    if (!objectAnimator.equals(headRotateAnimator)) {
                        maxAnimationDuration = Math.max(objectAnimator.getStartDelay() + objectAnimator.getDuration(), maxAnimationDuration);
                    }

                    objectAnimator.start();
                }

                wolfHead.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new HowlTask(HowlActivity.this, mAnimatorSet).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }, maxAnimationDuration);
            }
        }, 500);
    }


    /**
     * Starts the scene from any activity.
     */
    public static void howl(Activity activity) {
        activity.startActivity(new Intent(activity, HowlActivity.class));
    }

    /**
     * Creates the MediaPlayer on the thread pool, then on the UI thread plays it and, on
     * completion, plays the animation backwards and closes the activity.
     */
    private static final class HowlTask extends AsyncTask<Void, Void, MediaPlayer> {
        /**
         * Weak references keep the pending task from holding the activity and its animators alive.
         */
        private final WeakReference<Activity> activity;
        private final WeakReference<List<ObjectAnimator>> animatorSet;

        HowlTask(Activity activity, List<ObjectAnimator> animatorSet) {
            this.activity = new WeakReference<>(activity);
            this.animatorSet = new WeakReference<>(animatorSet);
        }

        @Override
        protected MediaPlayer doInBackground(Void... params) {
            final Activity activity = this.activity.get();
            if (activity != null) {
                // MediaPlayer.create returns null when creation fails, and then onPostExecute
                // returns early and the activity is never finished by this task.
                return MediaPlayer.create(activity.getApplicationContext(), R.raw.au_wolf_howl);
            }
            return null;
        }

        @Override
        protected void onPostExecute(MediaPlayer mediaPlayer) {
            if (mediaPlayer == null) {
                return;
            }

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The player is released first, and after that point it is not used again.
                    mp.release();

                    final List<ObjectAnimator> animatorSet = HowlTask.this.animatorSet.get();
                    // If the list has been collected, no animation is reversed and the activity is
                    // not finished here.
                    if (animatorSet == null) {
                        return;
                    }

                    long maxAnimationDuration = -Long.MAX_VALUE;
                    for (ObjectAnimator objectAnimator : animatorSet) {
                        // Halving gives a delay of 700 ms plus a duration of 500 ms for the
                        // rotation, which is the largest at 1200 ms, so finish is posted 1550 ms
                        // later.
                        objectAnimator.setDuration(objectAnimator.getDuration() / 2);
                        objectAnimator.setStartDelay(objectAnimator.getStartDelay() / 2);

                        maxAnimationDuration = Math.max(objectAnimator.getStartDelay() + objectAnimator.getDuration(), maxAnimationDuration);
                        objectAnimator.reverse();
                    }

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            final Activity activity = HowlTask.this.activity.get();
                            // The activity may already be gone by the time this delayed finish
                            // runs.
                            if(activity != null) {
                                activity.finish();
                            }
                        }
                    }, maxAnimationDuration + 350);


                }
            });

            mediaPlayer.start();
        }
    }

}
