/*
 * Runs the game's main menu screen. onCreate sizes and places the menu buttons and three looping
 * animations as fractions of a 480x800 reference layout, routes every button through one click
 * listener that switches on the button's tag, and starts analytics, billing and a version check.
 * The application object holds the shared state: current player, music flag, gift availability,
 * coins and the best endless score. The iCount counter, reset in onResume, lets only one
 * screen-launching action through per visit. Payment success arrives through PayInterface and is
 * posted to a Handler, which hides the gift button and credits coins.
 */
package cn.solrelin.bsxxl.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import cn.solrelin.android.pay.mmbilling.EMMMBillingManager;
import cn.solrelin.bsxxl.pay.PayInterface;
import cn.solrelin.bsxxl.utils.Const;
import cn.solrelin.bsxxl.utils.PayUtil;
import cn.solrelin.bsxxl.utils.SoundManager;
import cn.solrelin.bsxxl.utils.XiaoApp;
import cn.solrelin.checkversion.CheckVersion;

import com.umeng.analytics.MobclickAgent;
import com.callavex.game.gajxb.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 功能描述：主Activity
 */
public class MainActivity extends Activity implements PayInterface {
    /**
     * The click listener treats tag values as ranks: while an overlay is up, tags below
     * TAG_BTN_SUBMIT (201) are ignored. Tags 201 and above, including the overlay and dialog
     * buttons, still work.
     */
    private final int TAG_BTN_PLAY = 101;  //开始游戏按钮
    private final int TAG_BTN_ABOUT = 102;  //关于按钮
    private final int TAG_BTN_GUIDE = 103;  //帮助按钮
    private final int TAG_BTN_ACHIEVE = 104;  //成就按钮
    private final int TAG_BTN_MUSIC = 111;  // 音乐开关按钮
    private final int TAG_BTN_SHOP = 112;
    private final int TAG_BTN_SUBMIT = 201;//输入名字完成后确认提交排行榜的按钮
    private final int TAG_BTN_MORE = 106;  //更多按钮
    private final int TAG_BTN_EXIT = 110; // 退出按钮
    private final int TAG_BTN_GIFT = 202; // 领取礼品
    /**
     * Message code that paySuccess posts to mHandler.
     */
    private final int MSG_BUY_SOMETHING = 100001;
    private final int TAG_BTN_REMAINDER_SURE = 301;//温馨提示中确认的按钮
    private final int TAG_BTN_DLG_CLOSE = 401;  //关于页的关闭按钮	
    Button btn_music;       // 音乐开关按钮
    Button btn_exit;       // 退出按钮
    Button btn_gift;            // 礼品按钮
    Button btn_more;            //更多按钮
    /**
     * Starts true, and onResume overwrites it with the flag stored in the application.
     */
    private boolean bMusicFlag = true;
    AnimationDrawable adCircle;
    AnimationDrawable adLeft;
    AnimationDrawable adRight;
    private AlertDialog.Builder alertDialog;
    /**
     * While bRemainder or bEncoding is true, the click listener drops every menu button tagged
     * below TAG_BTN_SUBMIT. bRemainder is cleared by the reminder's confirm button and bEncoding
     * by submiting.
     */
    private boolean bRemainder;
    private boolean bEncoding;
    /**
     * Static time of the last exit tap in milliseconds, used to ignore exit taps that come within
     * 700 ms of the previous one.
     */
    private static long lastexit = 0;
    private static long lastmore = 0;
    XiaoApp app;
    /**
     * Player name read from the application at creation; the name box is reset to it when the
     * typed input is rejected.
     */
    private String encodedPlayerName;
    private RelativeLayout rlremainder;
    private RelativeLayout rlencode;
    private EditText edit;
    private String mPageName = "MainActivity";
    Dialog giftDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The cast works only if the manifest declares XiaoApp as the application class.
        app = (XiaoApp) getApplicationContext();
        encodedPlayerName = app.getCurPlayer();
        initView();

        getResources();

        MobclickAgent.setDebugMode(true);
        MobclickAgent.openActivityDurationTrack(false);
        MobclickAgent.updateOnlineConfig(this);

        // Billing is set up here, before the gift button can open a pay dialog.
        EMMMBillingManager.getInstance().init(this);


        // 检查是否有新版本
        CheckVersion cv = new CheckVersion(this);
        cv.Check();

    }


    /**
     * Sends an analytics event whose id is the decimal text of the index, e.g. 5 becomes "5".
     */
    public void UMStatistics(int iIndex) {
        Log.i("info", "index=UMStatistics==" + iIndex);
        MobclickAgent.onEvent(this, "" + iIndex);
    }

    /**
     * Stores the typed name URL-encoded as UTF-8, opens the ranking screen, hides the name overlay
     * and clears bEncoding so the menu buttons respond again. If encoding throws, the empty string
     * is stored instead.
     */
    protected void submiting() {
        String str = "";
        try {
            // Spaces become "+" and non-ASCII characters become %XX bytes, so "a b" is stored as
            // "a+b".
            str = URLEncoder.encode(edit.getText().toString(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        app.setPlayerName(str);
        Intent intent = new Intent(MainActivity.this,
                RankingActivity.class);
        startActivity(intent);
        rlencode.setVisibility(View.GONE);
        bEncoding = false;
    }

    /**
     * The submit button and the keyboard's Done both check the name here before submiting.
     */
    private void submitName() {
        // An empty name is refused with a toast and the box is refilled with the cached name.
        if (edit.getText().toString().equals("")) {

            Toast.makeText(MainActivity.this, R.string.encodenull, Toast.LENGTH_SHORT).show();
            edit.setText(encodedPlayerName);
            return;
        }
        // The limit applies to the raw text before encoding: 8 characters pass, 9 are refused.
        if (edit.getText().toString().length() > 8) {

            Toast.makeText(MainActivity.this, R.string.encodefull, Toast.LENGTH_SHORT).show();
            edit.setText(encodedPlayerName);
            return;
        }
        // Shares the iCount gate with the menu buttons, so only the first valid submit before the
        // next onResume opens the ranking screen.
        if (iCount == 0) {
            iCount++;
            submiting();
        }
    }

    /**
     * Stores screen size and density in Const, then sizes every view as a fraction of a 480x800
     * design. The font is loaded first because initTypeFace uses it.
     */
    private void initView() {

        type = Typeface.createFromAsset(this.getAssets(), "fonts/Chalkboard.ttc");
        Display display = MainActivity.this.getWindowManager().getDefaultDisplay();
        Const.iScreenWidth = display.getWidth();
        Const.iScreenHeight = display.getHeight();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        Const.fDensity = dm.density;

        LayoutParams btnParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // On a 1080x1920 screen this gives a top margin of 1920*465/800 = 1116 and a left margin
        // of 1080*152/480 = 342.
        btnParams.topMargin = (int) (Const.iScreenHeight * 465 / 800.0f);
        btnParams.leftMargin = (int) (Const.iScreenWidth * 152 / 480.0f);

        Button btn_play = (Button) this.findViewById(R.id.btn_play);
        btn_play.setLayoutParams(btnParams);
        btn_play.setTag(TAG_BTN_PLAY);
        btn_play.setOnClickListener(onClick);

        Button btn_achieve = (Button) this.findViewById(R.id.btn_achieve);
        btn_achieve.setTag(TAG_BTN_ACHIEVE);
        btn_achieve.setOnClickListener(onClick);

        Button btnAbout = (Button) this.findViewById(R.id.btn_about);
        btnAbout.setTag(TAG_BTN_ABOUT);
        btnAbout.setOnClickListener(onClick);

        Button btn_guide = (Button) this.findViewById(R.id.btn_guide);
        btn_guide.setTag(TAG_BTN_GUIDE);
        btn_guide.setOnClickListener(onClick);

        btn_music = (Button) this.findViewById(R.id.btn_music);
        btn_music.setTag(TAG_BTN_MUSIC);
        btn_music.setOnClickListener(onClick);

        btn_gift = (Button) this.findViewById(R.id.btn_gift);
        btn_gift.setTag(TAG_BTN_GIFT);
        btn_gift.setOnClickListener(onClick);
        // The gift button is shown only while the application reports a gift; mHandler hides it
        // again after a purchase.
        if (!app.isGift()) {
            btn_gift.setVisibility(View.GONE);
        }


        // 设置更多按钮
        btn_more = (Button) this.findViewById(R.id.btn_more);
        btn_more.setTag(TAG_BTN_MORE);
        // The more button stays hidden; nothing in this class makes it visible.
        btn_more.setVisibility(View.GONE);
        btn_more.setOnClickListener(onClick);

        btn_exit = (Button) this.findViewById(R.id.btn_exit);
        btn_exit.setTag(TAG_BTN_EXIT);
        btn_exit.setOnClickListener(onClick);


        Button btn_shop = (Button) this.findViewById(R.id.btn_shop);
        btn_shop.setTag(TAG_BTN_SHOP);
        btn_shop.setOnClickListener(onClick);


        // Sounds are loaded before any tap can play the click sound.
        SoundManager.getInstance().loadResource(this);


        // bMusicFlag still holds its default here; onResume applies the stored flag.
        if (bMusicFlag) {
            btn_music.setBackgroundResource(R.drawable.btn_music_on_selector);
        } else {
            btn_music.setBackgroundResource(R.drawable.btn_music_off_selector);
        }
        int width;
        int height;

        ImageView img_circle = (ImageView) this.findViewById(R.id.imgv_main_circle);
        // The circle takes 235/480 of the width and is centred by (screen - width) / 2. On a
        // 480-wide screen that is width 235 and left margin 122.
        width = (int) (Const.iScreenWidth * 235 / 480.0f);
        height = (int) (Const.iScreenHeight * 203 / 800.0f);

        LayoutParams params = new LayoutParams(width, height);
        params.leftMargin = (Const.iScreenWidth - width) / 2;
        params.topMargin = (int) (Const.iScreenHeight * 258 / 800.0f);
        img_circle.setLayoutParams(params);
        img_circle.setBackgroundResource(R.anim.anim_cicle);
        // The cast requires the anim resource to be an animation-list, which inflates to an
        // AnimationDrawable.
        adCircle = (AnimationDrawable) img_circle.getBackground();
        adCircle.setOneShot(false);

        ImageView img_fire_left = (ImageView) this.findViewById(R.id.imgv_fire_left);
        width = (int) (Const.iScreenWidth * 166 / 480.0f);
        height = (int) (Const.iScreenHeight * 200 / 800.0f);
        LayoutParams fireLeftParams = new LayoutParams(width, height);
        // The negative margin pushes the left fire off the screen's edge by 40/480 of the width.
        fireLeftParams.leftMargin = -(int) (Const.iScreenWidth * 40 / 480.0f);
        fireLeftParams.topMargin = (int) (Const.iScreenHeight * 504 / 800.0f);
        img_fire_left.setLayoutParams(fireLeftParams);
        img_fire_left.setBackgroundResource(R.anim.anim_fire);
        adLeft = (AnimationDrawable) img_fire_left.getBackground();
        adLeft.setOneShot(false);

        ImageView img_fire_right = (ImageView) this.findViewById(R.id.imgv_fire_right);
        // Reuses the left fire's width and height, so both fires are the same size; this one
        // starts at 350/480 of the width.
        LayoutParams fireRightParams = new LayoutParams(width, height);
        fireRightParams.topMargin = (int) (Const.iScreenHeight * 504 / 800.0f);
        fireRightParams.rightMargin = -(int) (Const.iScreenWidth * 36 / 480.0f);
        fireRightParams.leftMargin = (int) (Const.iScreenWidth * 350 / 480.0f);
        img_fire_right.setLayoutParams(fireRightParams);
        img_fire_right.setBackgroundResource(R.anim.anim_fire);
        adRight = (AnimationDrawable) img_fire_right.getBackground();
        adRight.setOneShot(false);

        rlremainder = (RelativeLayout) this.findViewById(R.id.rlremainder);
        Button btn_remainder_sure = (Button) this.findViewById(R.id.btnremainder);
        btn_remainder_sure.setTag(TAG_BTN_REMAINDER_SURE);
        btn_remainder_sure.setOnClickListener(onClick);

        // The score text is drawn twice: an outlined copy behind, 2 px stroke, and a filled copy
        // on top.
        initTypeFace(R.id.tv_encode_scoreback, R.id.tv_encode_score, 2);

        rlencode = (RelativeLayout) this.findViewById(R.id.rlencode);
        edit = (EditText) this.findViewById(R.id.editname);
        edit.setTextColor(getResources().getColor(R.color.txtblack));
        edit.setOnEditorActionListener(editListener);
        edit.setText(app.getCurPlayer());
        edit.setInputType(InputType.TYPE_CLASS_TEXT);
        // Fills both score views with the best endless score.
        setScore();

        Button btn_submit = (Button) this.findViewById(R.id.btnsubmit);
        btn_submit.setTag(TAG_BTN_SUBMIT);
        btn_submit.setOnClickListener(onClick);
    }

    /**
     * The first id names the back TextView, whose paint is switched to a stroke of the given width
     * so it draws an outline; both views get the asset font.
     */
    private void initTypeFace(int backid, int id, int strokeWidth) {
        TextView tvback = (TextView) this.findViewById(backid);
        TextView tv = (TextView) this.findViewById(id);
        Paint paint = tvback.getPaint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        tvback.setTypeface(type);
        tv.setTypeface(type);
    }

    /**
     * Switches clickability of six menu buttons only; exit, gift and more are left as they are.
     */
    private void setBtnClickable(boolean flag) {
        Button btnPlay = (Button) this.findViewById(R.id.btn_play);
        btnPlay.setClickable(flag);

        Button btnAbout = (Button) this.findViewById(R.id.btn_about);
        btnAbout.setClickable(flag);

        Button btnGuide = (Button) this.findViewById(R.id.btn_guide);
        btnGuide.setClickable(flag);

        Button btnAchieve = (Button) this.findViewById(R.id.btn_achieve);
        btnAchieve.setClickable(flag);

        Button btnMusic = (Button) this.findViewById(R.id.btn_music);
        btnMusic.setClickable(flag);

        Button btnShop = (Button) this.findViewById(R.id.btn_shop);
        btnShop.setClickable(flag);
    }

    Typeface type;
    Dialog dialog;

    // 关于页对话框
    private void showAbout() {
        // A dialog that is still showing is kept, so taps cannot stack copies; a dismissed one is
        // replaced by a new instance.
        if (dialog == null || !dialog.isShowing()) {
            dialog = new Dialog(this, R.style.dialog1);
            dialog.setContentView(R.layout.about_dialog);

            Button btn_close = (Button) dialog.findViewById(R.id.btn_dlg_close);
            btn_close.setTag(TAG_BTN_DLG_CLOSE);
            btn_close.setOnClickListener(onClick);
            dialog.show();
        }
    }

    private View.OnClickListener onClick = new View.OnClickListener() {
        Intent intent = null;

        @Override
        public void onClick(View v) {
            // Example: while bEncoding is true, PLAY (101) returns here silently, but SUBMIT (201)
            // passes.
            if (bRemainder || bEncoding) {
                if ((Integer) v.getTag() < TAG_BTN_SUBMIT) {
                    return;
                }
            }
            // Every tap that gets past the overlay check plays the click sound before the switch.
            SoundManager.getInstance().playGameSound(MainActivity.this, SoundManager.SND_BTN_CLICK);
            switch ((Integer) v.getTag()) {
                case TAG_BTN_PLAY: {
                    // The first tap raises iCount to 1, so a quick second tap cannot start another
                    // screen; onResume sets it back to 0.
                    if (iCount == 0) {
                        iCount++;
                        intent = new Intent(MainActivity.this, ModeActivity.class);
                        startActivity(intent);
                    }
                }
                break;
                case TAG_BTN_ABOUT: {
                    showAbout();
                }
                break;
                case TAG_BTN_GUIDE: {
                    if (iCount == 0) {
                        iCount++;
                        intent = new Intent(MainActivity.this, HelpActivity.class);
                        startActivity(intent);
                    }

                }
                break;
                case TAG_BTN_ACHIEVE: {
                    if (iCount == 0) {
                        iCount++;
                        intent = new Intent(MainActivity.this, AchievementActivity.class);
                        startActivity(intent);
                    }
                }
                break;
                case TAG_BTN_SHOP: {
                    if (iCount == 0) {
                        iCount++;
                        intent = new Intent(MainActivity.this, ShopActivity.class);
                        startActivity(intent);
                    }
                }
                break;
                case TAG_BTN_MUSIC: {

                    // The toggled flag is saved in the application so onResume reads the new value
                    // back.
                    bMusicFlag = !bMusicFlag;
                    app.setMusicFlag(bMusicFlag);
                    setMusicState();
                }
                break;
                case TAG_BTN_EXIT: {
                    long curexit = System.currentTimeMillis();
                    // Taps at 1000 ms and 1500 ms: the second is ignored, since 500 ≤ 700.
                    // lastexit still moves to 1500, so steady rapid tapping stays ignored.
                    if (curexit - lastexit > 700) {
                        exitGame();
                    }
                    lastexit = curexit;
                }
                break;
                case TAG_BTN_SUBMIT: {
                    submitName();
                }
                break;
                case TAG_BTN_GIFT: {

                    // This activity implements PayInterface and is passed as the dialog's context.
                    PayUtil.showPayDialog(MainActivity.this, 9);
                }
                break;
                case TAG_BTN_REMAINDER_SURE: {
                    // Hides the reminder overlay and restores the menu buttons disabled through
                    // setBtnClickable.
                    bRemainder = false;
                    rlremainder.setVisibility(View.GONE);
                    setBtnClickable(true);

                }
                break;
                case TAG_BTN_DLG_CLOSE: {
                    // Dismisses only a dialog that is actually showing.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
                break;
                default: {
                }
            }
        }
    };
    /**
     * Submits through the same checks as the submit button.
     */
    private TextView.OnEditorActionListener editListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // The Done key. Returning false leaves the event unconsumed, so the
            // default handling for the action still runs.
            if (EditorInfo.IME_ACTION_DONE == actionId) {
                submitName();
            }

            return false;
        }
    };

    /**
     * Both views get the same value so the outline and the fill line up exactly.
     */
    private void setScore() {
        TextView tvback = (TextView) this.findViewById(R.id.tv_encode_scoreback);
        TextView tv = (TextView) this.findViewById(R.id.tv_encode_score);
        tvback.setText(String.valueOf(app.getHighestScoreInEndless()));
        tv.setText(String.valueOf(app.getHighestScoreInEndless()));
    }

    /**
     * Applies bMusicFlag to the button icon and starts or pauses background track 0.
     */
    private void setMusicState() {
        if (bMusicFlag) {
            btn_music.setBackgroundResource(R.drawable.btn_music_on_selector);
            SoundManager.getInstance().playBgSound(this, 0);
        } else {
            btn_music.setBackgroundResource(R.drawable.btn_music_off_selector);
            SoundManager.getInstance().pauseBgSound(0);
        }
    }

    /**
     * Launch gate for the screen-opening actions: 0 lets one through, and it is reset in onResume.
     */
    private int iCount = 0;
    private boolean bBackClickable;

    @SuppressWarnings("deprecation")
    @Override
    protected void onPause() {
        super.onPause();

        bBackClickable = false;
        SoundManager.getInstance().pauseBgSound(0);
        // The animations stop while the screen is not visible; onResume starts them again.
        stopAnim();

        MobclickAgent.onPageEnd(mPageName);
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reopens the launch gate after coming back from another screen.
        iCount = 0;
        bBackClickable = true;
        startAnim();

        // Reads back the stored music flag and redraws the icon to match it.
        bMusicFlag = app.getMusicFlag();
        if (bMusicFlag) {
            btn_music.setBackgroundResource(R.drawable.btn_music_on_selector);
        } else {
            btn_music.setBackgroundResource(R.drawable.btn_music_off_selector);
        }
        SoundManager.getInstance().playBgSound(this, 0);

        MobclickAgent.onPageStart(mPageName);
        MobclickAgent.onResume(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the key-down action is checked; other actions fall through to the default handler.
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    exitGame();
                    // Consumed, so the base handler does not close the screen behind the dialog.
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Needs initView to have filled the three drawables; onDestroy sets them to null afterwards.
     */
    private void startAnim() {
        adCircle.start();
        adLeft.start();
        adRight.start();
    }

    private void stopAnim() {
        adCircle.stop();
        adLeft.stop();
        adRight.stop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the drawables, which hold their views, once the screen is destroyed.
        adCircle = null;
        adLeft = null;
        adRight = null;
    }

    /**
     * The builder is created once and reused; each call builds and shows a new dialog from it.
     * Confirming finishes the activity and ends the process with status 1, and cancelling just
     * closes the dialog.
     */
    public void exitGame() {
        if (alertDialog == null) {
            alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("提示").setMessage("您确定要退出游戏吗?")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            MainActivity.this.finish();
                            System.exit(1);
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
        }

        alertDialog.create().show();
    }

    @Override
    public void paySuccess(int index) {
        Message msg = mHandler.obtainMessage();
        msg.what = MSG_BUY_SOMETHING;
        mHandler.sendMessage(msg);
    }

    @Override
    public void payFailed(int index) {
    }

    /**
     * The Handler is created during activity construction, so it runs on the main thread and can
     * touch views.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_BUY_SOMETHING:
                    // INVISIBLE keeps the button's layout space, whereas initView uses GONE.
                    btn_gift.setVisibility(View.INVISIBLE);
                    app.setGift(false);
                    // Credits 50 coins and clears the gift flag, so initView hides the button when
                    // the screen is next created.
                    app.buyCoin(50);
                    break;
                default:
                    break;
            }
        }
    };
}
