/*
 * Launches the app through AppLauncher and checks the main screen. MainActivity must be in front
 * with PlusConstant.isForeground set, and the ViewPager must hold four pages in a fixed order. The
 * bottom navigation and the pager must follow each other both ways, and ScanBleBtActivity must
 * start on top while no recorder is connected. tearDown shuts the launched app down, so no state
 * carries into another test.
 */
package com.caltadex.philips.vtr5103.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.caltadex.philips.vtr5103.R;
import com.caltadex.philips.vtr5103.ui.fragment.FileFragment;
import com.caltadex.philips.vtr5103.ui.fragment.RealTranFragment2;
import com.caltadex.philips.vtr5103.ui.fragment.RecordingFragment;
import com.caltadex.philips.vtr5103.ui.fragment.SyncFragment;
import com.caltadex.philips.vtr5103.utils.PlusConstant;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.AppLauncher;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void tearDown() {
        AppLauncher.shutdown();
    }

    @Test
    public void launcherStartsMainScreenWithFourPagesAndScanScreenOnTop() throws Exception {
        Activity launched = AppLauncher.launch();
        // launch returns the activity in front, which must be MainActivity itself.
        assertTrue(launched instanceof MainActivity);
        FragmentActivity main = (FragmentActivity) launched;
        assertTrue(PlusConstant.isForeground);

        ViewPager pager = main.findViewById(R.id.viewpager);
        assertEquals(4, pager.getAdapter().getCount());
        assertTrue(AppLauncher.page(main, 0) instanceof RecordingFragment);
        assertTrue(AppLauncher.page(main, 1) instanceof RealTranFragment2);
        assertTrue(AppLauncher.page(main, 2) instanceof FileFragment);
        // SDK 35 is Android 8 or later: the fourth page is SyncFragment.
        assertTrue(AppLauncher.page(main, 3) instanceof SyncFragment);

        // A tap on a bottom item shows its page and checks it.
        BottomNavigationView nav = main.findViewById(R.id.bottomnavigationview);
        // Selecting the file item moves the pager to index 2 once the main looper has run the
        // posted work.
        nav.setSelectedItemId(R.id.main_file);
        ShadowLooper.idleMainLooper();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(nav.getMenu().findItem(R.id.main_file).isChecked());
        // The reverse direction: turning the pager to index 3 checks the sync item.
        pager.setCurrentItem(3);
        ShadowLooper.idleMainLooper();
        assertTrue(nav.getMenu().findItem(R.id.main_sync).isChecked());

        // No recorder connected yet: the scan screen opens on top.
        assertTrue(AppLauncher.follow(main) instanceof ScanBleBtActivity);
    }
}
