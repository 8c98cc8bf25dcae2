package com.garsavex.tutorial;

import com.garsavex.helpers.UserSharedPreferences;

/**
 * Keeps the display counts in the user preferences: the total under the tutorial id and one count
 * per display condition under the condition's key.
 */
public final class UserSharedPreferencesTutorialDisplayCountTracker implements TutorialDisplayCountTracker {

    private UserSharedPreferences preferences() {
        return UserSharedPreferences.get();
    }

    @Override
    public boolean shouldDisplay(Tutorial tutorial) {
        final UserSharedPreferences preferences = preferences();
        if (tutorial.getMaxDisplaysAllowed() > 0
                && preferences.getTutorialDisplayCount(tutorial.getId()) >= tutorial.getMaxDisplaysAllowed()) {
            return false;
        }
        for (TutorialDisplayCondition condition : tutorial.getDisplayConditions()) {
            if (preferences.getTutorialDisplayCount(condition.getDisplayCountKey(tutorial)) >= condition.getMaxDisplayCount()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean wasDisplayed(Tutorial tutorial) {
        return preferences().getTutorialDisplayCount(tutorial.getId()) > 0;
    }

    @Override
    public void incrementDisplayCount(Tutorial tutorial) {
        final UserSharedPreferences preferences = preferences();
        preferences.incrementTutorialDisplayCount(tutorial.getId());
        for (TutorialDisplayCondition condition : tutorial.getDisplayConditions()) {
            preferences.incrementTutorialDisplayCount(condition.getDisplayCountKey(tutorial));
        }
    }

    @Override
    public void resetDisplayCount(Tutorial tutorial) {
        // Matches by prefix, so the condition counts (keys starting with the id) reset as well.
        preferences().resetTutorialDisplayCount(tutorial.getId());
    }
}
