/*
 * Shows three game-mode buttons. The first mode starts directly; the second and third start when
 * unlocked, or else open an unlock panel that trades coins for the mode. Unlock state, coins and
 * the current mode live in the XiaoApp application object, so initLock reads them again on every
 * resume and after each purchase to redraw the lock icons. While the panel is open the mode
 * buttons are disabled, and back or cancel closes it. The iCount counter allows one new activity
 * per visit to this screen.
 */
package cn.solrelin.bsxxl.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.solrelin.bsxxl.utils.ModeManager;
import cn.solrelin.bsxxl.utils.SoundManager;
import cn.solrelin.bsxxl.utils.XiaoApp;

import com.callavex.game.gajxb.R;

public class ModeActivity extends Activity {
    final int TAG_BTN_MODE1 = 1;
    final int TAG_BTN_MODE2 = 2;
    final int TAG_BTN_MODE3 = 3;

    final int TAG_BTN_CANCLE = 11;
    final int TAG_BTN_UNLOCK = 12;

    RelativeLayout rlunlock;
    Button btn_mode1, btn_mode2, btn_mode3;
    Button btn_cancle, btn_unlock;

    // 待解锁的模式：1为模式2，2为模式3
    private int iSelectMode;
    /**
     * Launches since the last onResume; each launch path runs only while this is 0, so several
     * quick taps start one activity, and onResume resets it.
     */
    private int iCount;
    /**
     * Coins charged by the unlock button; the purchase needs a total of at least this, e.g. 500
     * coins leaves 0 after unlocking.
     */
    private int iUnlockCast = 500;

    ModeActivity instance;
    XiaoApp app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mode);
        app = (XiaoApp) getApplicationContext();
        instance = this;
        initView();
    }

    private void initView() {
        rlunlock = (RelativeLayout) findViewById(R.id.rlmodeunlick);

        btn_mode1 = (Button) findViewById(R.id.btn_mode_1);
        btn_mode1.setTag(TAG_BTN_MODE1);
        btn_mode1.setOnClickListener(onClick);

        btn_mode2 = (Button) findViewById(R.id.btn_mode_2);
        btn_mode2.setTag(TAG_BTN_MODE2);
        btn_mode2.setOnClickListener(onClick);

        btn_mode3 = (Button) findViewById(R.id.btn_mode_3);
        btn_mode3.setTag(TAG_BTN_MODE3);
        btn_mode3.setOnClickListener(onClick);

        btn_cancle = (Button) findViewById(R.id.btn_modeunlock_cancle);
        btn_cancle.setTag(TAG_BTN_CANCLE);
        btn_cancle.setOnClickListener(onClick);

        btn_unlock = (Button) findViewById(R.id.btn_modeunlock_unlock);
        btn_unlock.setTag(TAG_BTN_UNLOCK);
        btn_unlock.setOnClickListener(onClick);

        initLock();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        iCount = 0;
        initLock();
    };

    /**
     * For each lockable mode, an unlocked one hides its lock icon and gets its selector
     * background, and a locked one shows the icon and gets the pressed drawable instead.
     */
    private void initLock() {
        ImageView imgvlock1 = (ImageView) findViewById(R.id.imgvmode2lock);
        ImageView imgvlock2 = (ImageView) findViewById(R.id.imgvmode3lock);
        Button btn_mode2 = (Button) findViewById(R.id.btn_mode_2);
        Button btn_mode3 = (Button) findViewById(R.id.btn_mode_3);

        if (app.isModeUnlocked(1)) {
            imgvlock1.setVisibility(View.GONE);
            btn_mode2.setBackgroundResource(R.drawable.btn_mode2_selector);
        } else {
            imgvlock1.setVisibility(View.VISIBLE);
            btn_mode2.setBackgroundResource(R.drawable.btn_mode2_pressed);
        }

        if (app.isModeUnlocked(2)) {
            imgvlock2.setVisibility(View.GONE);
            btn_mode3.setBackgroundResource(R.drawable.btn_mode3_selector);
        } else {
            imgvlock2.setVisibility(View.VISIBLE);
            btn_mode3.setBackgroundResource(R.drawable.btn_mode3_pressed);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bReturn;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // Mode buttons are unclickable only while the unlock panel is open, so this tells
            // whether back should just close the panel; not passing the key to super then keeps
            // the activity open.
            if (!btn_mode1.isClickable()) {
                rlunlock.setVisibility(View.GONE);
                setModeClickable(true);
                bReturn = false;
            } else {
                bReturn = super.onKeyDown(keyCode, event);
            }
            break;

        default:
            bReturn = super.onKeyDown(keyCode, event);
            break;
        }

        return bReturn;
    }

    // 为了防止在锁窗口时，因用户多次单击menu造成窗口多次加载
    private View.OnClickListener onClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The sound plays for every tagged button, locked modes and cancel included; the
            // Integer cast relies on the tags set in initView.
            SoundManager.getInstance().playGameSound(ModeActivity.this, SoundManager.SND_BTN_CLICK);
            switch ((Integer) v.getTag()) {
            case TAG_BTN_MODE1:
                if (iCount == 0) {
                    iCount++;
                    ModeManager.getInstance().setMode(ModeManager.MODE_GUANQIA);
                    app.setCurMode(ModeManager.MODE_GUANQIA);
                    instance.startActivity(new Intent(instance, LevelActivity.class));
                }
                break;

            case TAG_BTN_MODE2:
                // Set even when the mode is already unlocked; the unlock button later passes it to
                // UnlockMode.
                iSelectMode = 1;
                if (app.isModeUnlocked(1)) {
                    if (iCount == 0) {
                        iCount++;
                        ModeManager.getInstance().setMode(ModeManager.MODE_XUNBAO);
                        app.setCurMode(ModeManager.MODE_XUNBAO);
                        instance.startActivity(new Intent(instance, LevelActivity.class));
                    }
                } else {
                    // Showing the panel and disabling the mode buttons go together, since
                    // onKeyDown uses the disabled state to detect the open panel.
                    rlunlock.setVisibility(View.VISIBLE);
                    setModeClickable(false);
                }
                break;

            case TAG_BTN_MODE3:
                iSelectMode = 2;
                if (app.isModeUnlocked(2)) {
                    if (iCount == 0) {
                        iCount++;
                        // Unlike the other two modes, this one starts GuideActivity with extra
                        // "guide" set to 8 rather than LevelActivity.
                        ModeManager.getInstance().setMode(ModeManager.MODE_SHENGCUN);
                        app.setCurMode(ModeManager.MODE_SHENGCUN);
                        // 进入模式3时显示新手提示
                        instance.startActivity(new Intent(instance, GuideActivity.class).putExtra("guide", 8));
                    }
                } else {
                    rlunlock.setVisibility(View.VISIBLE);
                    setModeClickable(false);
                }
                break;

            case TAG_BTN_CANCLE:
                rlunlock.setVisibility(View.GONE);
                setModeClickable(true);
                break;

            case TAG_BTN_UNLOCK:
                // On success the coins are taken before the mode is unlocked, then the panel
                // closes and initLock redraws the icons, e.g. 650 coins leaves 150. Otherwise the
                // shop opens once and the panel stays up with the mode buttons still disabled.
                if (app.getTotalCoin() >= iUnlockCast) {
                    app.castCoin(iUnlockCast);
                    app.UnlockMode(iSelectMode);
                    rlunlock.setVisibility(View.GONE);
                    setModeClickable(true);
                    initLock();
                    Toast.makeText(ModeActivity.this, R.string.modeunlock_succes, Toast.LENGTH_SHORT).show();
                } else {
                    if (iCount == 0) {
                        iCount++;
                        instance.startActivity(new Intent(instance, ShopActivity.class));
                    }
                }
                break;

            default:
                break;
            }
        }
    };

    /**
     * Background music plays while this window has focus and pauses when another window covers it.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            SoundManager.getInstance().playBgSound(this, 0);
        } else {
            SoundManager.getInstance().pauseBgSound(0);
        };
        super.onWindowFocusChanged(hasFocus);
    };

    /**
     * Only the mode buttons change, so cancel and unlock keep working while the panel is open.
     */
    private void setModeClickable(boolean flag) {
        btn_mode1.setClickable(flag);
        btn_mode2.setClickable(flag);
        btn_mode3.setClickable(flag);
    }
}
