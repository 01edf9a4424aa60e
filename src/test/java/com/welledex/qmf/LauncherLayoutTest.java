package com.welledex.qmf;

import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher's layout inflates with the views HomeActivity looks up. */
@RunWith(RobolectricTestRunner.class)
public class LauncherLayoutTest {
    @Test
    public void homeLayoutHasTheDrawerToolbarAndContentFrame() {
        View home = LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                R.style.AppTheme_NoActionBar)).inflate(R.layout.activity_home, null);
        assertTrue(home.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        assertTrue(home.findViewById(R.id.toolbar) instanceof Toolbar);
        assertTrue(home.findViewById(R.id.drawer_list) instanceof ListView);
        assertTrue(home.findViewById(R.id.content_frame) instanceof FrameLayout);
    }
}
