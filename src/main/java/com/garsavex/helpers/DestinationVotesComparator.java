package com.garsavex.helpers;

import com.garsavex.models.GuideLocation;

import java.util.Comparator;

/**
 * Orders locations by their votes, fewest first.
 */
public class DestinationVotesComparator implements Comparator<GuideLocation> {
    @Override
    public int compare(GuideLocation a, GuideLocation b) {
        return Integer.compare(a.getVotes(), b.getVotes());
    }
}
