/*
 * Shows one SolbeVelView as the activity's entire content, gives it the example-01 ad space and
 * starts loading, then passes stop, restart and destroy on to the view.
 */
package net.solbevel.adtickerview3;

import android.app.Activity;
import android.os.Bundle;

import solbevel.library.SolbeVelView;

public class MainActivity extends Activity {
    private SolbeVelView solbeVelView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        solbeVelView = new SolbeVelView(this);
        setContentView(solbeVelView);
        // 広告枠のID
        solbeVelView.SolbeVelId("example-01");
        solbeVelView.onLoad();
    }

    @Override
    protected void onStop() {
        super.onStop();
        solbeVelView.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        solbeVelView.onRestart();
    }

    @Override
    protected void onDestroy() {
        // The view is torn down before the activity's own onDestroy runs.
        solbeVelView.onDestroy();
        super.onDestroy();
    }
}
