// Stand-in for androidx.fragment's FragmentActivity (minified): a ComponentActivity, through s_2.
package androidx.fragment.app;

import androidx.activity.s_2;

public class f0_2 extends s_2 {
}
