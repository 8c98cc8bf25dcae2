/*
 * Plays the sample id given at construction once, at half volume, whenever the pool reports a load
 * completion.
 */
package com.garsavex.activities.phrasebook

import android.media.SoundPool

internal class PhrasebookActivityOnPhraseClick1(private val id: Int) : SoundPool.OnLoadCompleteListener {

  override fun onLoadComplete(pool: SoundPool, sampleId: Int, status: Int) {
    pool.play(id, 0.5f, 0.5f, 0, 0, 1f)
  }
}
