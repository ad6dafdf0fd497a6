// Shadows that let Android's real TabHost and TabSpec run under Robolectric (named in robolectric.properties): Robolectric's own TabHost shadow fakes the tabs.
package com.eldefen.control.standin;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Robolectric's TabHost shadow calls no listener when the first tab is added; these let the real TabHost run. */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
