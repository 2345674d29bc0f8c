// Stand-in for the renamed base screen class of an outside library that no registry serves:
// RestGame uses only Activity members, so a plain Activity is enough.
package d;

import android.app.Activity;

public class c_2 extends Activity {
}
