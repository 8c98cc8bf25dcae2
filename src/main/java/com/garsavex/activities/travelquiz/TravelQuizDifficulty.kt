package com.garsavex.activities.travelquiz

/**
 * The difficulty of a travel quiz; [id] is the number stored with scores.
 */
enum class TravelQuizDifficulty(@JvmField val id: Int) {
    UNKNOWN(0),
    EASY(1),
    NORMAL(2),
    HARD(3);

    companion object {
        /** The difficulty with the id, or [UNKNOWN]. */
        @JvmStatic
        fun fromId(id: Int): TravelQuizDifficulty = values().firstOrNull { it.id == id } ?: UNKNOWN
    }
}
