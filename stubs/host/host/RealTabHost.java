/*
 * Part of the host (Robolectric): its own TabHost and TabSpec shadows keep tab specs aside and never
 * put the tab views into the TabWidget, which MainActivity styles and clicks. These shadows, named
 * in robolectric.properties, implement nothing, so both run their real code.
 */
package host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
