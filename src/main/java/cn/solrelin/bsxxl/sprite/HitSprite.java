/*
 * Counts combo hits and, from three hits up, draws one of three centered combo bitmaps: 30 frames
 * at full opacity, then 30 fading out, after which it clears the canvas's bTriggerHit flag. When
 * an addition carries the count from below 5 to 5 or more, draw plays a 60-frame fireworks
 * sequence instead and then falls back to the text. isDrawable decides whether draw should run,
 * and resetHitCount starts a new combo.
 */
package cn.solrelin.bsxxl.sprite;

import android.graphics.Canvas;

import cn.solrelin.bsxxl.canvas.GameViewCanvas;
import cn.solrelin.bsxxl.utils.Const;
import cn.solrelin.bsxxl.utils.SoundManager;

/**
 * 画连击数和连击表现
 */
public class HitSprite {

	private GameViewCanvas mCanvas;
	/**随着连击数添加，该值增加，决定画什么字符串*/
	private int iHitCount;
	/**决定画哪个字符串*/
	private int iHitIndex;
	private int iTextCount;
	private float[] left;
	private float[] top;
	private Pos[] pos;
	/**
	 * Fireworks frame counter: 0 means no fireworks, 1 to 60 are the frames drawn.
	 */
	private int iAnimCount;
	private boolean bFirst = true;
	
	public HitSprite(GameViewCanvas gameCanvas)
	{
		mCanvas = gameCanvas;
		
		left = new float[3];
		top = new float[3];
		pos = new Pos[3];
		// The text is centered horizontally on the screen and vertically within iBgSpriteHeight
		// times iColCount, offset down by fStartPosY.
		int iSpace = Const.iBgSpriteHeight * mCanvas.iColCount;
		for(int i=0;i<3;i++)
		{
			left[i] = (Const.iScreenWidth - mCanvas.mAct.bmpHit[i].getWidth()) / 2;
			top[i] = (iSpace - mCanvas.mAct.bmpHit[i].getHeight()) / 2 + mCanvas.fStartPosY;
		}
	}
	
	public void resetHitCount()
	{
		iHitCount = 0;
		bFirst = true;
	}
	
	public void addHitCount(int count)
	{
		iHitCount += count;
		//连击数刚达到5时，开始播放烟火动画
		if (iHitCount >= 5 && iHitCount - count < 5) {
			iAnimCount = 1;
		}
		/**过了5连击后，不再画连击动画*/
		if (iHitCount - count >= 5) {
			bFirst = false;
		}
	}
	
	public boolean isDrawable()
	{
		return (iHitCount >= 3 && iHitCount <= 5) || (iHitCount > 5 && bFirst);
	}
	
	public void draw(Canvas canvas)
	{
		// Counts 3, 4 and 5 or more map to bitmaps 0, 1 and 2.
		iHitIndex = iHitCount - 3;
		if (iHitIndex > 2) {
			iHitIndex = 2;
		}
		if (iHitCount >= 0) {
			if (this.iAnimCount == 0) {
				drawText(canvas);
			} else {
				drawFireworksAnim(canvas);
			}
			
		}
	}
	
	private void drawFireworksAnim(Canvas canvas)
	{
		drawAnim(canvas);
		iAnimCount ++;
		//动画结束后复位
		if (iAnimCount >= 61) {
			if (iTextCount > 0) {
				iTextCount = 0;
			}
			iAnimCount = 0;
		}
	}
	
	private void drawText(Canvas canvas)
	{
		//前30帧直接显示
		if (iTextCount < 30) {
			canvas.drawBitmap(mCanvas.mAct.bmpHit[iHitIndex], left[iHitIndex], top[iHitIndex], null);
		}
		iTextCount ++;
		//之后30帧上升消失
		if (iTextCount >= 30 && iTextCount < 60) {
			// Alpha falls linearly: 255 at count 30, 127 at 45, 8 at 59.
			mCanvas.mPaint.setAlpha((60 - iTextCount) * 255 / 30);
			canvas.drawBitmap(mCanvas.mAct.bmpHit[iHitIndex], left[iHitIndex], top[iHitIndex] - ((iTextCount - 30) / 300) * Const.fDensity, mCanvas.mPaint);
			mCanvas.mPaint.setAlpha(255);
		}
		if (iTextCount >= 60) {
			mCanvas.bTriggerHit = false;
			iTextCount = 0;
		}
	}
	
	private void drawFireworks1(Canvas canvas, int x, int y)
	{
		// Frames 1 to 36 step through images 0 to 8, four frames each.
		int index = (iAnimCount - 1) / 4;
		canvas.drawBitmap(mCanvas.mAct.getBmpByIndex(index), x, y, null);
	}
	
	private void drawFireworks2(Canvas canvas, int x, int y)
	{
		// Frames 12 to 48 give (12-13)/4=0 through (48-13)/4=8, shifted to images 9 to 17.
		int index = (iAnimCount - 13) / 4;
		canvas.drawBitmap(mCanvas.mAct.getBmpByIndex(index + 9), x, y, null);
	}
	
	private void drawFireworks3(Canvas canvas, int x, int y)
	{
		int index = (iAnimCount - 25) / 4;
		canvas.drawBitmap(mCanvas.mAct.getBmpByIndex(index), x, y, null);
	}
	
	private void drawAnim(Canvas canvas)
	{
		if (iAnimCount == 1) {
			initFireworks();
		}
		if (iAnimCount <= 36) {
			drawFireworks1(canvas, pos[0].getX(), pos[0].getY());
			if (this.iAnimCount == 1 || this.iAnimCount == 12 || this.iAnimCount == 24) {
				// Each burst starts at frame 1, 12 or 24 with a sound picked at random from the
				// three ids starting at SND_FIREWORKS1.
				SoundManager.getInstance().playGameSound(mCanvas.mAct, Const.random.nextInt(3) + SoundManager.SND_FIREWORKS1);
			}
		} 
		if (iAnimCount >= 12 && iAnimCount <= 48)
			drawFireworks2(canvas, pos[1].getX(), pos[1].getY());
		if (iAnimCount >= 24)
			drawFireworks3(canvas, pos[2].getX(), pos[2].getY());
	}
	
	private void initFireworks()
	{
		for(int i=0; i<3; i++)
			pos[i] = new Pos(Const.random.nextInt(Const.iScreenWidth-270), Const.random.nextInt(Const.iScreenHeight/2));
	}
	
	private class Pos
	{
		private int x;
		private int y;
		public int getX() {
			return x;
		}
		public int getY() {
			return y;
		}
		public Pos(int x, int y)
		{
			this.x = x;
			this.y = y;
		}
	}
}
