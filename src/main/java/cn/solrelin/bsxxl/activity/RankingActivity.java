/*
 * Submits the player's name and best endless score to an online leaderboard, then shows the
 * leaderboard page in a WebView. onCreate fills the request fields from XiaoApp, starts a
 * background thread for the two HTTP requests and shows a loading dialog. The thread ends by
 * posting MSG_SHOW_RANKING even after failures, and the handler builds the page URL and loads it
 * on the main thread. The dialog is dismissed when the page finishes loading, and back returns to
 * MainActivity.
 */
package cn.solrelin.bsxxl.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.solrelin.bsxxl.utils.ShowAchieve;
import cn.solrelin.bsxxl.utils.XiaoApp;

import com.callavex.game.gajxb.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class RankingActivity extends Activity {

    private static final int MSG_SHOW_RANKING = 1000;

    private String sId;// 设备id
    private int iDifficulty;// 难度系数 0
    private String sSort;// 排序规则 降序 desc
    private String sGame;// 游戏id
    private int iPage;// requested page 1
    private String sDisplay;// 每次显示条数 100
    private String sPackages;// 包名
    private String encodedPlayerName;// 用户名
    private int iTop; // 最高分

    private WebView webView; // 排名web页面
    private XiaoApp app;
    private ProgressDialog dialog; // 进度条

    /**
     * Created as a field on the main thread, so messages run there, which lets the background
     * thread hand WebView work to the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            // 提交完分数，显示排名页面
                case MSG_SHOW_RANKING:
                    // The seven values fill the placeholders of the rankingget string in this
                    // order, so the argument order must match the resource.
                    String sUrl = String.format(getResources().getString(R.string.rankingget), sId, iDifficulty, sSort,
                            sGame, iPage, sDisplay, sPackages);
                    webView = (WebView) findViewById(R.id.webview);
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.loadUrl(sUrl);
                    webView.setWebViewClient(new RankingWebViewClient());
                    break;

                default:
                    break;
            }
        }
    };

    protected void onResume() {
        super.onResume();
        ShowAchieve.getInstance(getApplicationContext()).setAct(this);
    }

    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ranking);
        app = (XiaoApp) getApplicationContext();
        init();
        dialog = new ProgressDialog(this);
        // A Thread can start only once; this field is created per activity instance and started
        // only here.
        submitThread.start();
        // The dialog was just created and is not yet showing, so displayDialog runs.
        if (dialog != null && !dialog.isShowing()) {
            displayDialog();
        }
    }

    private void init() {
        sId = app.sPhoneID; // 手机id
        iDifficulty = 0;
        sSort = "desc";
        sGame = "YOUR_GAME_ID";
        iPage = 1;
        sDisplay = "100";
        sPackages = "cn.solrelin.bsxxl";
        // The submitted score is the best endless-mode score, not the last game's.
        iTop = app.getHighestScoreInEndless(); // 最高分
        encodedPlayerName = app.getCurPlayer(); // 当前玩家名
    }

    private Thread submitThread = new Thread() {
        public void run() {
            submit();
        };
    };

    // 设置用户名并提交分数
    private void submit() {
        // The name request goes first; any failure is printed and ignored, and the finally block
        // still sends the score. getResponseCode makes the request go out and waits for the reply,
        // whose value is unused.
        URL aURL_setName;
        try {
            // 设置用户名
            String sSetName = String.format(getString(R.string.rankingsetname), sId, encodedPlayerName, sGame);
            aURL_setName = new URL(sSetName);
            HttpURLConnection conn = (HttpURLConnection) aURL_setName.openConnection();
            conn.connect();
            conn.getResponseCode();
            conn.disconnect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // 设置分数
            try {
                // (String devid, String player, String score, int difficulty,
                // String gameid)
                String sSetScore = String.format(getString(R.string.rankingset), sId, encodedPlayerName,
                        String.valueOf(iTop), 0, sGame);
                URL aURL_setScore = new URL(sSetScore);
                HttpURLConnection conn = (HttpURLConnection) aURL_setScore.openConnection();
                conn.connect();
                // Only an HTTP 200 reply counts as success, and achievement 1 moves only from
                // unable to able, so an already able state is left alone.
                if (conn.getResponseCode() == 200) {
                    // 提交成功，更新成就1的状态
                    if (app.getAchieveState(1) == app.ACHIEVE_STATE_UNABLE) {
                        app.saveAchieveState(1, app.ACHIEVE_STATE_ABLE);
                    }
                }
                conn.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // 提交完分数，显示排名页面
                mHandler.sendEmptyMessage(MSG_SHOW_RANKING);
            }
        }
    }

    protected void onDestroy() {
        webView = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back starts MainActivity with CLEAR_TOP, removing activities above an existing
        // MainActivity in the task, finishes this one, and still passes the key to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(RankingActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    private class RankingWebViewClient extends WebViewClient {
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        };

        public void onPageFinished(WebView view, String url) {
            // Runs for every page the WebView finishes; later pages find the dialog hidden and
            // skip this.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                dialog.cancel();
            }
            super.onPageFinished(view, url);
        };

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        };
    }

    private void displayDialog() {
        dialog.setMessage(getString(R.string.msg_dialog_loading));
        dialog.setIndeterminate(true);
        // Not cancelable, so the dialog stays until the first page finishes loading.
        dialog.setCancelable(false);
        dialog.show();
    }
}
