package com.garsavex.view

import android.graphics.Point
import android.graphics.Rect
import android.view.View
import uk.co.deanwild.materialshowcaseview.Target

/**
 * A showcase target that is only the centre of a view (no bounds), so the overlay draws a circle
 * of its own radius around that point.
 */
class PointTarget(private val view: View) : Target {

    override fun getPoint(): Point {
        val location = IntArray(2)
        view.getLocationInWindow(location)
        return Point(location[0] + view.width / 2, location[1] + view.height / 2)
    }

    override fun getBounds(): Rect {
        val point = getPoint()
        return Rect(point.x, point.y, point.x, point.y)
    }
}
