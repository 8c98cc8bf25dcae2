package com.garsavex.activities.travelquiz

/**
 * A possible answer of a quiz question: the name of an attraction. [correct] marks the attraction
 * shown in the question image, [marked] the answer the user picked.
 */
data class TravelQuizAnswer(
        val locationId: Int,
        val name: String,
        val correct: Boolean = false,
        val marked: Boolean = false)
