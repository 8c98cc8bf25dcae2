package com.garsavex.activities.guide;

/**
 * A row of the guide list: a guide card, a section header or a package notification.
 */
public interface GuideGridCardModel {
}
