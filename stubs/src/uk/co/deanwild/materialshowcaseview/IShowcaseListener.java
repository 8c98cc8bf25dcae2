// Stand-in for the MaterialShowcaseView library (uk.co.deanwild.materialshowcaseview, not
// served): told when an overlay is shown and when it is dismissed.
package uk.co.deanwild.materialshowcaseview;

public interface IShowcaseListener {
    void onShowcaseDisplayed(MaterialShowcaseView showcaseView);

    void onShowcaseDismissed(MaterialShowcaseView showcaseView);
}
