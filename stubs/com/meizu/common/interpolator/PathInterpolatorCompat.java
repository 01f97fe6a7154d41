// Stand-in for the Flyme interpolator (com.meizu.common.interpolator.PathInterpolatorCompat), a vendor
// library that no registry serves: the platform cubic-Bezier PathInterpolator under the Flyme name.
package com.meizu.common.interpolator;

import android.view.animation.PathInterpolator;

public class PathInterpolatorCompat extends PathInterpolator {

    public PathInterpolatorCompat(float controlX1, float controlY1, float controlX2, float controlY2) {
        super(controlX1, controlY1, controlX2, controlY2);
    }
}
