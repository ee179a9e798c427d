/*
 * Runs the game loop. Each pass locks the surface, draws the game canvas and sleeps out the rest
 * of iSleepTime, then in finally posts the frame and runs logic. With iSleepTime 50 and a 12 ms
 * draw, the thread sleeps 38 ms. Clearing bThreadFlag ends the loop after the current pass.
 */
package cn.solrelin.bsxxl.thread;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

import cn.solrelin.bsxxl.canvas.GameViewCanvas;

/**
 * 游戏的主控线程
 */
public class GameThread extends Thread {
    GameViewCanvas gameviewcanvas;
    SurfaceHolder holder;
    public boolean bThreadFlag;
    Canvas canvas;
    
    public GameThread(GameViewCanvas mCanvas, SurfaceHolder holder) {
        this.gameviewcanvas = mCanvas;
        this.holder = holder;
        bThreadFlag = true;
    }

    public void run() {
        while(bThreadFlag) {
            try {
        		canvas = holder.lockCanvas();
        		long start = System.currentTimeMillis();
				gameviewcanvas.draw(canvas);	
				long end = System.currentTimeMillis();
				int iDuration = (int) (end - start);
				if (iDuration < gameviewcanvas.iSleepTime) {
					Thread.sleep(gameviewcanvas.iSleepTime - iDuration);
				}
             } catch (Exception e) {
                 e.printStackTrace();
             } finally {
                 // logic runs only when a canvas was locked, so a pass with no surface also skips
                 // the game step.
                 if (canvas != null) {//保证异常情况下，提交界面内容
                     holder.unlockCanvasAndPost(canvas);
                     gameviewcanvas.logic();
                 }
             }
        }
    }
}
