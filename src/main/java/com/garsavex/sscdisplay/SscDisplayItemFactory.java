/*
 * Turns chapters into grid cards by picking one concrete SscDisplayItem subclass per chapter.
 * makeDisplayItems maps a list in order through makeDisplayItem and logs the elapsed time.
 * makeDisplayItem tests its cases in a fixed priority order, so a chapter matching several gets
 * the first. Facts come from the map passed in, keyed by location id, with an empty list as
 * fallback.
 */
package com.garsavex.sscdisplay;

import android.support.annotation.Nullable;

import com.garsavex.helpers.SafeMap;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Fact;
import com.garsavex.models.FactType;
import com.garsavex.models.ListItemType;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.SscTourContainer;
import com.garsavex.models.Tour;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class SscDisplayItemFactory {

    public static List<SscDisplayItem> makeDisplayItems(@Nullable ServerSideChapter parentChapter, String sectionTitle, List<? extends ServerSideChapter> ssChapters, int parentChapterColor, SafeMap<Integer, List<Fact>> ssChapterFacts) {
        long startNanoTime = System.nanoTime();
        List<SscDisplayItem> sscDisplayItems = new ArrayList<>();
        for (ServerSideChapter ssChapter : ssChapters) {
            SscDisplayItem sscDisplayItem = makeDisplayItem(parentChapter, sectionTitle, ssChapter, parentChapterColor, ssChapterFacts);
            sscDisplayItems.add(sscDisplayItem);
        }
        // Elapsed time is in nanoseconds; the log line carries no unit.
        long duration = System.nanoTime() - startNanoTime;
        TwLog.i(SscDisplayItemFactory.class, "Created display items in: " + duration);
        return sscDisplayItems;
    }


    public static SscDisplayItem makeDisplayItem(@Nullable ServerSideChapter parentChapter, String sectionTitle, ServerSideChapter ssChapter, int parentChapterColor, SafeMap<Integer, List<Fact>> ssChapterFacts) {
        // firstChild is looked up only for chapters with exactly one possible child and the
        // default identity. It stays null otherwise, when the child list is empty or when loading
        // fails, and later branches then use the chapter itself.
        ServerSideChapter firstChild = null;
        // check the visual identity of the chapter
        SscVisualIdentityManager sscVisualIdentityManager = SscVisualIdentityManager.getInstance();
        SscVisualIdentity visualIdentity = sscVisualIdentityManager.getIdentity(ssChapter.getLocationId(), ssChapter.getIconId(), ssChapter.getGuideId());
        // retrieve the first child if chapter has exactly one child and the default identity
        if (ssChapter.getPossibleChildCount() == 1 && sscVisualIdentityManager.isDefaultIdentity(visualIdentity)) {
            try {
                List<ServerSideChapter> children = ssChapter.getChildChapters();
                firstChild = (!children.isEmpty()) ? children.get(0) : null;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        // An existing tour container is wrapped directly, before any other check.
        if (ssChapter instanceof SscTourContainer) {
            return new SscTourItem((SscTourContainer) ssChapter, parentChapterColor);
        } else if (firstChild != null && firstChild.isGuidedTour() || ssChapter.isGuidedTour() ||
                (parentChapter != null && (parentChapter.isGuidedToursChapter() || parentChapter.isTravelDealsChapter()))) {
            // regard as simple Tour
            Tour tour = new Tour();
            // Because && binds tighter than ||, this branch runs when the single child is a guided
            // tour, when the chapter is one, or when the parent is a guided-tours or travel-deals
            // chapter. The Tour is filled from the chapter: location, language, title, the first
            // RATES fact as price, the external image and the external link.
            tour.setLocationId(ssChapter.getLocationId());
            tour.setLanguage(ssChapter.getLanguage());
            tour.setCreated(new Date());
            tour.setTitle(ssChapter.getTitle());
            // set price
            List<Fact> facts = ssChapterFacts.get(ssChapter.getLocationId(), Collections.<Fact>emptyList());
            for (Fact fact : facts) {
                if (fact.getTypeEnum() == FactType.RATES) {
                    tour.setPriceFormatted(fact.getValue());
                    break;
                }
            }
            // set image url
            tour.setImageUrl(ssChapter.getExternalImageUrl());
            // the tour's page
            tour.setUrl(ssChapter.getFactValue(FactType.EXTERNAL_LINK));
            // Wrapping the built Tour in a container lets both tour cases share SscTourItem.
            SscTourContainer sscTourContainer = new SscTourContainer(ssChapter, tour);
            return new SscTourItem(sscTourContainer, parentChapterColor);
        } else if (ssChapter.isIntroductionChapter() || ssChapter.isTripIntroductionChapter()) {
            // An introduction chapter with a single child shows that child's content instead of
            // its own.
            ServerSideChapter introChapter = (firstChild != null) ? firstChild : ssChapter;
            return new SscIntroductionItem(introChapter, parentChapterColor);
        } else if (ssChapter.isPoi()) {
            List<Fact> facts = ssChapterFacts.get(ssChapter.getLocationId(), Collections.<Fact>emptyList());
            return new SscPoiItem(ssChapter, parentChapterColor, facts);
        } else if (parentChapter != null && ssChapter.isEssentialsText() ||
                (ssChapter.isEssentialsQuestion() && firstChild != null && firstChild.isEssentialsText())) {
            // Again && binds first: this covers any essentials text chapter that has a parent, and
            // any essentials question whose only child is an essentials text.
            return new SscEssentialsTextItem(ssChapter);
        } else if (!visualIdentity.hasIcon() && (ssChapter.getItemType() == ListItemType.GalleryParentItem || ssChapter.getItemType() == ListItemType.GalleryItem)) {
            // Gallery chapters become image cards only when their identity has no icon; with an
            // icon they fall through to the later checks.
            return new SscImageItem(ssChapter, parentChapterColor);
        } else if ((!ssChapter.isTripGuruGuideChapter() &&
                (ssChapter.getPossibleChildCount() > 1 || ssChapter.isTopLevelChapter() || ((parentChapter != null) && parentChapter.isPoi()))) ||  //unless it's the Tripguru chapter of a Guide, mark chapters as categories that contain more than one child chapter, are top level or belong to a POI
                (ssChapter.isCategoryListItem() && (firstChild == null || !firstChild.isWebViewItem())) || (ssChapter.isStub())    // or are category list items whose first child is no inline webview, or are stubs
                ) {
            // Category cards cover chapters that pass the first check and have several children,
            // are top level or sit under a POI. They also cover category list items whose single
            // child is not a web view item, and stubs. Everything left becomes an SscDefaultItem.
            return new SscCategoryItem(ssChapter, parentChapter, sectionTitle, parentChapterColor, !ssChapter.isMasterCardAustriaChapter(),
                    ssChapterFacts.get(ssChapter.getLocationId(), Collections.<Fact>emptyList()));
        } else {
            // get chapter facts
            return new SscDefaultItem(ssChapter, parentChapter, parentChapterColor,
                    ssChapterFacts.get(ssChapter.getLocationId(), Collections.<Fact>emptyList()));
        }
    }
}
