/*
 * Base for the skill pieces kept in the board's sprites grid: it marks itself with bSkill, builds
 * one of five subclasses at random, and occured() sets up the shared state when a skill fires. The
 * logic, draw and drawSkill methods here do nothing, and subclasses such as SkillFour and
 * SkillFive replace them. occured() sets bOccured, and subclass logic clears it and sets bFinish
 * when the effect time runs out.
 */
package cn.solrelin.bsxxl.sprite;

import android.graphics.Canvas;
import android.os.Message;

import cn.solrelin.bsxxl.activity.GameViewActivity;
import cn.solrelin.bsxxl.canvas.GameViewCanvas;
import cn.solrelin.bsxxl.utils.Const;
import cn.solrelin.bsxxl.utils.SoundManager;

public class Skill extends Sprite {

    GameViewCanvas canvas;
    public boolean bFinish;
    /**
     * Shared by all skills: subclass logic ends the effect when iCount reaches it. iTime is the
     * number of draws each icon animation frame stays on screen.
     */
    static int iSkillStillTime = 20;
    int iTime = 3;

    protected int iAnimIndex;
    int iAnimCount;

    // 计数器 
    int iCount;
    boolean bOccured;
    protected boolean bFirstSkill;

    protected Skill(GameViewCanvas canvas) {
        super(canvas);
        this.canvas = canvas;
        bSkill = true;
    }

    /**
     * 建立一个随机数基于这个返回随机的技能 随机的几率来自于 随机数上限<br>
     * 根据随机数上限 返回随机的技能 每个技能的使用几率是相同的
     *
     * @param canvas 视图
     * @param ran    随机数的上限
     * @return 返回一个技能
     */

    public static Skill createSkillByType(GameViewCanvas canvas, int ran) {
        Skill skill = null;
        // Drawn values 0 to 4 map to SkillOne through SkillFive; any other value leaves the result
        // null, so a bound above 5 can return null.
        switch (Const.random.nextInt(ran)) {
            case 0:
                skill = new SkillOne(canvas);
                break;

            case 1:
                skill = new SkillTwo(canvas);
                break;

            case 2:
                skill = new SkillThree(canvas);
                break;
            case 3:
                skill = new SkillFour(canvas);
                break;

            case 4:
                skill = new SkillFive(canvas);
                break;
            default:
                break;
        }

        return skill;
    }


    /**
     * 发动技能
     */
    public void occured() {

        SoundManager.getInstance().playGameSound(mCanvas.mAct,
                SoundManager.SND_SHANDIAN);
        bOccured = true;


        iAddScore = 40;

        mCanvas.bReleaseFinished = false;

        mCanvas.bReleaseBySkill = false;

        Message msg = mCanvas.mAct.mHandler
                .obtainMessage();
        msg.what = GameViewActivity.MSG_UPDATE_SKILLCOUNT;
        // Subclasses set iType from 10 upward (SkillFour 14, SkillFive 15), so arg1 carries the
        // skill's number.
        msg.arg1 = iType - 10;
        mCanvas.mAct.mHandler.sendMessage(msg);

        mCanvas.iOccuredSkillCount += 1;

        // Matched by levelManager.releaseTouchable(), which SkillFour and SkillFive call when
        // their effect time ends.
        mCanvas.levelManager.setTouchable();

    }

    public void setFirstSkill() {
        bFirstSkill = true;
    }

    public boolean isFirstSkill() {
        return bFirstSkill;
    }

    public boolean isOccured() {
        return bOccured;
    }

    @Override
    public void logic() {
    }

    @Override
    public void draw(Canvas canvas) {
    }

    public void drawSkill(Canvas canvas) {
    }
}
