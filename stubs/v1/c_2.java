// Stand-in for the renamed ease-in-out interpolator of an outside support library that no registry
// serves; the framework's accelerate-decelerate curve does the work, for view Animations and for
// ValueAnimator alike.
package v1;

import android.view.animation.AccelerateDecelerateInterpolator;

public class c_2 extends AccelerateDecelerateInterpolator {
}
