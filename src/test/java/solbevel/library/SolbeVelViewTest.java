/*
 * Tests SolbeVelView under Robolectric by calling its public methods and reading back what the
 * shadow WebView recorded: the last loadDataWithBaseURL page, the WebViewClient, started intents,
 * and cache and destroy calls. The helpers idle the main looper and sleep in steps until the
 * expected result appears, and MainActivityTest reuses them. Each test gets a fresh view on a new
 * activity.
 */
package solbevel.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL;

@RunWith(RobolectricTestRunner.class)
public class SolbeVelViewTest {
    private Activity activity;
    private SolbeVelView view;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new SolbeVelView(activity);
    }

    @After
    public void tearDown() {
        view.onDestroy();
    }

    // Idles the main looper in short steps until the view has loaded a page other than before.
    public static LoadDataWithBaseURL waitForPage(SolbeVelView view, LoadDataWithBaseURL before)
            throws InterruptedException {
        // 250 rounds of about 20 ms give roughly five seconds before the test fails.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            LoadDataWithBaseURL page = shadowOf(view).getLastLoadDataWithBaseURL();
            // Identity is compared, so passing before skips exactly that record, and null accepts
            // the first page.
            if (page != null && page != before) {
                return page;
            }
            Thread.sleep(20);
        }
        fail("no page loaded");
        return null;
    }

    /**
     * Waits about five seconds at most for JavaScript to be enabled, taken as the sign that the
     * view has set itself up, then returns the shadow's client.
     */
    public static WebViewClient waitForClient(SolbeVelView view) throws InterruptedException {
        for (int i = 0; i < 250 && !view.getSettings().getJavaScriptEnabled(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return shadowOf(view).getWebViewClient();
    }

    /**
     * Starts a load with whatever ID and font were last accepted, then waits for a page other than
     * before.
     */
    private LoadDataWithBaseURL show(LoadDataWithBaseURL before) throws InterruptedException {
        view.onLoad();
        return waitForPage(view, before);
    }

    /**
     * Keeps the looper running for about millis in 20 ms steps, for checks that nothing gets
     * loaded.
     */
    private void idleFor(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 20) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void showsTheTickerOfTheAdSpace() throws InterruptedException {
        view.SolbeVelId("ad-01");
        LoadDataWithBaseURL page = show(null);

        assertEquals("http://foo", page.baseUrl);
        assertTrue(page.data.contains("sid_ad-01 "));
        assertTrue(page.data.contains("fontsize_17.000"));
        assertTrue(page.data.contains("src=\"https://j.solbevel.net/js/icontxt25_android.js\""));
    }

    @Test
    public void keepsAFontFrom11To17AndMakesAnyOther17() throws InterruptedException {
        view.SolbeVelId("ad-01", 11f);
        LoadDataWithBaseURL page = show(null);
        assertTrue(page.data.contains("fontsize_11.000"));

        // 10.5 is below 11 and 17.5 is above 17, so both fall back to 17, while 11 itself was
        // kept.
        view.SolbeVelId("ad-01", 10.5f);
        page = show(page);
        assertTrue(page.data.contains("fontsize_17.000"));

        view.SolbeVelId("ad-01", 17.5f);
        page = show(page);
        assertTrue(page.data.contains("fontsize_17.000"));
    }

    @Test
    public void refusesAnEmptyAdSpaceId() throws InterruptedException {
        view.SolbeVelId("ad-01");
        LoadDataWithBaseURL page = show(null);

        // An empty ID is ignored and ad-01 stays, yet a font given with an empty ID still applies,
        // as the 12 below shows.
        view.SolbeVelId("");
        page = show(page);
        assertTrue(page.data.contains("sid_ad-01 "));

        view.SolbeVelId("", 12f);
        page = show(page);
        assertTrue(page.data.contains("sid_ad-01 "));
        assertTrue(page.data.contains("fontsize_12.000"));
    }

    @Test
    public void opensAnAdLinkOutside() throws InterruptedException {
        WebViewClient client = waitForClient(view);

        // An http link becomes an ACTION_VIEW intent, and returning true keeps it out of the
        // WebView.
        assertTrue(client.shouldOverrideUrlLoading(view, "http://ad.example.com/item"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://ad.example.com/item", intent.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(view, ""));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void loadsTheTickerAgainAfterALoadError() throws InterruptedException {
        WebViewClient client = waitForClient(view);
        view.SolbeVelId("ad-01");

        // A connection error alone makes the view load its ticker again, with no onLoad call.
        client.onReceivedError(view, WebViewClient.ERROR_CONNECT, "failed", "http://foo");
        assertTrue(waitForPage(view, null).data.contains("sid_ad-01 "));
    }

    @Test
    public void reloadsWhenTheNetworkIsBack() throws InterruptedException {
        ConnectivityManager cm = (ConnectivityManager) activity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        view.SolbeVelId("ad-01");

        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(SolbeVelView.netWorkCheck(activity));
        // MainTimerTask is an inner class, so it is built on this view with view.new and run
        // directly.
        view.new MainTimerTask().run();
        idleFor(1000);
        assertNull(shadowOf(view).getLastLoadDataWithBaseURL());

        // Once a connected Wi-Fi network is reported, the same task loads the ticker.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        assertTrue(SolbeVelView.netWorkCheck(activity));
        view.new MainTimerTask().run();
        assertTrue(waitForPage(view, null).data.contains("sid_ad-01 "));
    }

    @Test
    public void followsTheLifecycle() throws InterruptedException {
        view.SolbeVelId("ad-01");
        LoadDataWithBaseURL page = show(null);

        // Stopping loads an empty body on the same base URL rather than leaving the ticker shown.
        view.onStop();
        page = waitForPage(view, page);
        assertEquals("http://foo", page.baseUrl);
        assertFalse(page.data.contains("solbevel_frame"));
        assertTrue(page.data.contains("<body></body>"));

        // Restarting reloads the ticker with the ID set before the stop.
        view.onRestart();
        assertTrue(waitForPage(view, page).data.contains("sid_ad-01 "));

        // end clears the WebView cache, separate from onDestroy, which destroys it.
        view.end();
        assertTrue(shadowOf(view).wasClearCacheCalled());

        view.onDestroy();
        assertTrue(shadowOf(view).wasDestroyCalled());
    }

    @Test
    public void worksWhenMadeFromALayout() throws InterruptedException {
        // The attribute-set constructor, as used by layout inflation, gets the same setup checks
        // as the one-argument constructor.
        SolbeVelView inflated = new SolbeVelView(activity, Robolectric.buildAttributeSet().build());
        try {
            WebViewClient client = waitForClient(inflated);
            assertTrue(inflated.getSettings().getJavaScriptEnabled());
            assertTrue(client.shouldOverrideUrlLoading(inflated, "http://ad.example.com/item"));
            assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

            inflated.SolbeVelId("xml-01", 14f);
            inflated.onLoad();
            LoadDataWithBaseURL page = waitForPage(inflated, null);
            assertTrue(page.data.contains("sid_xml-01 "));
            assertTrue(page.data.contains("fontsize_14.000"));
        } finally {
            inflated.onDestroy();
        }
    }
}
