/*
 * Part of the host (Robolectric): its own shadows of these classes stop short of the real work.
 * Its TabHost and TabSpec shadows keep tab specs aside and never put the tab views into the
 * TabWidget, which MainActivity styles and clicks; its ZoomButtonsController shadow builds no zoom
 * controls, which the map's zoom buttons use. These shadows, named in robolectric.properties,
 * implement nothing, so the classes run their real code.
 */
package host;

import android.widget.TabHost;
import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

public class RealViews {
    @Implements(TabHost.class)
    public static class Tabs extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class TabSpec {
    }

    @Implements(ZoomButtonsController.class)
    public static class Zoom {
    }
}
