// Stand-in for the MaterialShowcaseView library (uk.co.deanwild.materialshowcaseview, not
// served): what a showcase overlay focuses on, in screen coordinates.
package uk.co.deanwild.materialshowcaseview;

import android.graphics.Point;
import android.graphics.Rect;

public interface Target {
    Point getPoint();

    Rect getBounds();
}
