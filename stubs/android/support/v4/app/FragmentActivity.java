/* Stand-in for the support library's FragmentActivity (not served by any registry reachable here). */
package android.support.v4.app;

import android.app.Activity;

/**
 * No fragment support, unlike the support library's class.
 */
public class FragmentActivity extends Activity {
}
