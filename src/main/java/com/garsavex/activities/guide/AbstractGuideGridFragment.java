package com.garsavex.activities.guide;

import com.garsavex.activities.fragments.AbstractFragment;

/**
 * Base of the guide-list pages, which show their rows ({@link GuideGridCardModel}) with a
 * {@link GuideGridCardModelAdapter}.
 */
public abstract class AbstractGuideGridFragment extends AbstractFragment {
}
