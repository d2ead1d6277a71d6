/*
 * Drives MainActivity through setup, stop, restart and destroy under Robolectric and checks the
 * hosted view each time: the first page names the example-01 ad space, stop swaps in a page
 * without the ticker frame, restart brings the ticker back and destroy reaches the WebView.
 */
package net.solbevel.adtickerview3;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solbevel.library.SolbeVelViewTest.waitForPage;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL;

import solbevel.library.SolbeVelView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void hostsTheTickerThroughItsLifecycle() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)
                .setup();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        // The activity sets the view as its whole content, so it is the content frame's first
        // child.
        SolbeVelView view = (SolbeVelView) content.getChildAt(0);

        LoadDataWithBaseURL page = waitForPage(view, null);
        assertTrue(page.data.contains("sid_example-01 "));

        controller.stop();
        // Passing the previous page makes each wait return only the page that follows it.
        page = waitForPage(view, page);
        assertFalse(page.data.contains("solbevel_frame"));

        controller.restart();
        assertTrue(waitForPage(view, page).data.contains("sid_example-01 "));

        controller.destroy();
        assertTrue(shadowOf(view).wasDestroyCalled());
    }
}
