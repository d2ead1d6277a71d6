/*
 * A WebView that shows content built by a remotely loaded script. The caller sets an id and font
 * size with SolbeVelId and then calls onLoad, which runs Load_html after half a second to write a
 * small HTML page carrying the id, the size and the script address. Load_html also replaces the
 * single Timer, whose MainTimerTask polls connectivity and calls onRestart when the network
 * returns, and onRestart reloads through onLoad once read is set. Most public methods start a
 * thread only to post their work to the activity's UI thread, so field and view changes happen
 * later, in posting order. sid_data, font_size, read, connected and mtimer are shared by all these
 * paths, and Load_html, onStop, end and onDestroy cancel mtimer before replacing or dropping it.
 */
package solbevel.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class SolbeVelView extends WebView {
    /**
     * Stays null until a SolbeVelId call with a non-empty sid has run on the UI thread; Load_html
     * formats it with %s, so a null shows up as the text "null" in the div's class list.
     */
    private String sid_data = null;
    private Timer mtimer = null;
    /**
     * Kept between 11 and 17 by the two-argument SolbeVelId; the one-argument form resets it to
     * 17.
     */
    private float font_size = 17;
    /**
     * Set to true by the first finished page, by any MainTimerTask tick or by onStop, and never
     * set back to false here; onRestart reloads only while it is true.
     */
    private boolean read = false;
    /**
     * Starts true, so a tick that finds a network does nothing until an earlier tick has seen no
     * network; only that false-to-true change triggers onRestart.
     */
    private boolean connected = true;
    private MainTimerTask mainTimerTask;
    Context context;

    /**
     * Taken from getContext() in init, so the view must be built with an Activity context; every
     * posted task calls runOnUiThread on it.
     */
    private Activity activity;
    /**
     * Base address for the script tag; Load_html appends "/icontxt25_android.js" to it.
     */
    private String server_url = "https://j.solbevel.net/js";

    public SolbeVelView(Activity act) {
        super(act);
        init();
    }

    /**
     * The settings below are posted to the UI thread from a helper thread, so they take effect
     * only after the constructor has returned.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        Log.d("SolbeVelView", "ver2.0");
        try {
            activity = (Activity) this.getContext();
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SolbeVelView.this.setBackgroundColor(Color.TRANSPARENT);
                            SolbeVelView.this.setFocusable(true);
                            SolbeVelView.this.setFocusableInTouchMode(true);
                            // This plain client is replaced a few lines below by the overriding
                            // one, which is the one that stays.
                            SolbeVelView.this.setWebViewClient(new WebViewClient());
                            SolbeVelView.this.getSettings().setBuiltInZoomControls(false);
                            SolbeVelView.this.setVerticalScrollbarOverlay(true);
                            SolbeVelView.this.getSettings().setJavaScriptEnabled(true);
                            SolbeVelView.this.getSettings().setDomStorageEnabled(true);
                            SolbeVelView.this.getSettings().setDatabaseEnabled(true);
                            SolbeVelView.this.setVerticalScrollBarEnabled(false);
                            SolbeVelView.this.setHorizontalScrollBarEnabled(false);
                            SolbeVelView.this.setWebViewClient(new WebViewClient() {
                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    // Any non-empty URL the page navigates to is handed to the
                                    // system as ACTION_VIEW. Returning true keeps the WebView
                                    // itself from loading it, even when no app can handle it and
                                    // the ActivityNotFoundException is ignored.
                                    if (url.length() > 0) {
                                        try {
                                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse(url)));
                                        } catch (ActivityNotFoundException e) {
                                        }
                                    }
                                    return true;
                                }

                                @Override
                                public void onPageStarted(WebView view, String url,
                                                          Bitmap favicon) {
                                    super.onPageStarted(view, url, favicon);
                                }

                                @Override
                                public void onPageFinished(WebView view, String url) {
                                    super.onPageFinished(view, url);
                                    if (read == false) {
                                        read = true;
                                    }
                                }

                                @Override
                                public void onReceivedError(WebView view, int errorCode,
                                                            String description, String failingUrl) {
                                    super.onReceivedError(view, errorCode, description,
                                            failingUrl);
                                    // A load error requests the page again through onLoad, so a
                                    // lasting error keeps retrying, once every half second plus
                                    // the load time.
                                    onLoad();
                                }
                            });
                        }
                    });
                }
            });
            thread.start();
        } catch (NullPointerException e) {
        }
    }

    public SolbeVelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public static void main(String[] args) {
    }

    /**
     * Resets the font size to 17 before storing the id. An empty sid keeps the previous sid_data
     * and logs instead. A null sid passes the check, because "".equals(null) is false, and sets
     * sid_data to null.
     */
    public void SolbeVelId(String sid) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            font_size = 17;

                            if (!"".equals(sid)) {
                                sid_data = sid;
                            } else {
                                Log.v("SolbeVelView", "sidが入力されていません。");
                            }
                        } catch (NullPointerException e) {
                            Log.v("SolbeVelView", "sidが認識できませんでした。");
                        }
                    }
                });
            }
        });
        thread.start();

    }

    /**
     * Waits 500 ms on a one-shot timer and then calls Load_html, which does its own hop to the UI
     * thread, so calling it from the Timer thread is fine.
     */
    public void onLoad() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            // A non-daemon timer; cancelling it inside its own task ends its
                            // thread after the single run.
                            Timer mtimer2 = new Timer(false);
                            mtimer2.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    Load_html();
                                    mtimer2.cancel();
                                }
                            }, 500);
                        } catch (NullPointerException e) {
                            Log.v("SolbeVelView", "sidが正しく取得できませんでした。");
                            // If creating the one-shot timer throws a NullPointerException, this
                            // branch skips the page load and only starts connectivity polling,
                            // every 40 seconds after a 3-second delay.
                            int duration = 40000;
                            if (mtimer != null) {
                                mtimer.cancel();
                                mtimer = null;
                            }
                            mtimer = new Timer();
                            mainTimerTask = new MainTimerTask();
                            mtimer.schedule(mainTimerTask, 3000, duration);
                        }

                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Font example: 12.5 is kept, while 10 or 18 both fall back to 17. The sid rules match the
     * one-argument form.
     */
    public void SolbeVelId(String sid, float font) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (font < 11 || font > 17) {
                                font_size = 17;
                            } else {
                                font_size = font;
                            }

                            if (!"".equals(sid)) {
                                sid_data = sid;
                            } else {
                                Log.v("SolbeVelView", "sidが入力されていません。");
                            }
                        } catch (NullPointerException e) {
                        }
                    }
                });
            }
        });
        thread.start();
    }



    /*
    * ネットワーク接続を確認するメソッド
    * 引数  : アプリケーションのContext
    * 戻り値: true  -> ネットワーク接続あり
    *         false -> ネットワーク接続なし
    */
    public static boolean netWorkCheck(Context context) {
        // ConnectivityManagerを取得
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // No active network gives null here, which counts as disconnected.
        NetworkInfo info = cm.getActiveNetworkInfo();

        // NetworkInfoが取れたかどうかでtrue/falseを切り替える
        return (info != null) ? info.isConnected() : false;
    }


    /**
     * Reporting a zero horizontal range tells the WebView there is nothing to scroll sideways.
     */
    @Override
    protected int computeHorizontalScrollRange() {
        return 0;
    }

    public void Load_html() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The id and size become class names on the first div. For example, sid
                        // "abc" with size 15 gives "sid_abc" and "fontsize_15.000", and Locale.US
                        // keeps the decimal point a dot. The page has only two empty divs, so
                        // anything visible comes from the script loaded from server_url.
                        String data = String
                                .format(Locale.US, "<html><lang=ja><meta name=viewport  width=device-width /><head><style>body{background-color:#ffffff;margin-top: -3;margin-left: -3;margin-right: 0;margin-bottom: 0;padding:0;}</style></head><body>" + "<div class=\"solbevel_frame sid_%s container_div fontsize_%.3f sp\"></div>" + "<div class=\"solbevel\"></div><script " + "src=\"%s/icontxt25_android.js\" type='text/javascript' charset='utf-8'></script></body></html>", sid_data, font_size, server_url);
                        // Loads the string as a page with that base URL; the null last argument
                        // passes no history URL.
                        loadDataWithBaseURL("http://foo", data, "text/html", "UTF-8",
                                null);

                        // The old timer is cancelled before the new one is made, so only one
                        // MainTimerTask runs at a time; it first fires after 3 s and then every 35
                        // s.
                        int duration = 35000;
                        if (mtimer != null) {
                            mtimer.cancel();
                            mtimer = null;
                        }
                        mtimer = new Timer();

                        mainTimerTask = new MainTimerTask();
                        mtimer.schedule(mainTimerTask, 3000, duration);
                    }
                });
            }
        });
        thread.start();

    }

    /**
     * Cancels the timer so no further ticks are scheduled, then destroys the WebView; the view
     * must not be used after this.
     */
    public void onDestroy() // 廃棄時
    {
        if (SolbeVelView.this != null) {
            if (mtimer != null) {
                mtimer.cancel();
                mtimer = null;
            }

            this.removeView(SolbeVelView.this);
            this.removeAllViews();
            SolbeVelView.this.destroy();
        }
        super.destroy();
    }

    /**
     * Runs on the Timer's thread, so all state checks and any onRestart call are posted to the UI
     * thread.
     */
    public class MainTimerTask extends TimerTask {
        @Override
        public void run() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (read == false) {
                            read = true;
                        }
                        // Uses the application context only to reach the connectivity service.
                        if (netWorkCheck(activity.getApplicationContext())) {
                            // connect
                            if (connected == false) {
                                connected = true;
                                onRestart();
                            }
                        } else {
                            // disconnect
                            if (connected == true) {
                                connected = false;
                            }
                        }
                    } catch (NullPointerException e) {
                    }
                }
            });
        }
    }

    /**
     * Runs directly on the calling thread, unlike the other methods, so it must be called from the
     * UI thread as WebView requires. It stops the timer and the current load and clears the cache,
     * including disk files.
     */
    public void end() {
        Log.d("SolbeVelView", "end");
        try {

            if (mtimer != null) {
                mtimer.cancel();
                mtimer = null;
            }
            stopLoading();
            this.clearCache(true);

        } catch (NullPointerException e) {
        }
    }

    /**
     * Reloads only when read is true. Since read never goes back to false, this reloads whenever
     * called after the first page, the first tick or an onStop.
     */
    public void onRestart() {
        Log.d("SolbeVelView", "onRestart");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            if (read == true) {
                                onLoad();
                            }

                        } catch (NullPointerException e) {
                        }
                    }
                });
            }
        });
        thread.start();


    }

    /**
     * Blanks the view with an empty page and stops polling. Nothing resumes on its own afterwards;
     * a later onRestart or onLoad has to start loading again.
     */
    public void onStop() {
        Log.d("SolbeVelView", "onStop");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Setting read here means a later onRestart reloads even if no page
                            // had finished loading before the stop.
                            if (read == false) {
                                read = true;
                            }

                            stopLoading();
                            // Same head and styling as the page in Load_html but with an empty
                            // body, so the white background stays while the content goes.
                            String data = "<html><lang=ja><meta name=viewport  width=device-width /><head><style>body{background-color:#ffffff;margin-top: -3;margin-left: -3;margin-right: 0;margin-bottom: 0;padding:0;}</style></head><body></body></html>";

                            SolbeVelView.this.loadDataWithBaseURL("http://foo", data, "text/html",
                                    "UTF-8", null);

                            if (mtimer != null) {
                                mtimer.cancel();
                                mtimer = null;
                            }

                        } catch (NullPointerException e) {
                        }
                    }
                });
            }
        });
        thread.start();


    }
}
