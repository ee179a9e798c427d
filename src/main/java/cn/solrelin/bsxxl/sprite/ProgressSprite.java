/*
 * Draws the bottom panel with a progress bar cropped to a fraction of its width, plus blinking
 * warning overlays on the bar and a button. initPos must run before draw: it sizes the bar and
 * picks one of three layouts from the mode and level, and until then the crop width is 0, which
 * createBitmap rejects. setCurPbLen sets the fill, and drawAnim's pulsing alpha goes through the
 * canvas's shared paint, so it restores 255 afterwards.
 */
package cn.solrelin.bsxxl.sprite;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import cn.solrelin.bsxxl.canvas.GameViewCanvas;
import cn.solrelin.bsxxl.utils.Const;
import cn.solrelin.bsxxl.utils.Level;
import cn.solrelin.bsxxl.utils.ModeManager;

/**
 * 画下边的经验条和警示动画
 */
public class ProgressSprite {

	/**记录每个组件距屏幕的距离*/
	private float bottomleft;
	private float bottomtop;
	private float pbbgleft;
	private float pbbgtop;
	private float pbinnerleft;
	private float pbinnertop;
	private float pbframeleft;
	private float pbframetop;
	private float pbcircleleft;
	private float pbcircletop;
	private float pbanimleft;
	private float pbanimtop;
	private float btnanimleft;
	private float btnanimtop;
	/**经验槽宽度*/
	private int bmpwidth;
	private int bmpheight;
	/**经验槽当前宽度*/
	private int iCurWidth;
	private GameViewCanvas mCanvas;
	private int alpha = 255;
	/**警示动画alpha值每次递减/递增*/
	private final int delt = 25;
	/**经验槽bitmap*/
	private Bitmap bmp = null;
	private boolean bAlphaDroping = true;
	
	public ProgressSprite(GameViewCanvas mCanvas)
	{
		this.mCanvas = mCanvas;
		bmp = mCanvas.mAct.bmpPbInner;
	}
	
	public void resetAnim()
	{
		alpha = 255;
		bAlphaDroping = true;
	}
	
	public void initPos()
	{
		bmpwidth = mCanvas.mAct.bmpPbInner.getWidth();
		iCurWidth = bmpwidth;
		bmpheight = mCanvas.mAct.bmpPbInner.getHeight();
		//模式1且关卡不小于21时使用另一套布局
		if (ModeManager.MODE_GUANQIA == ModeManager.getInstance().getMode() && Level.getInstance().getLv() >= 21) {
			bottomleft = (Const.iScreenWidth - mCanvas.mAct.bmpBottomBg.getWidth()) / 2;
			bottomtop = (Const.iScreenHeight - mCanvas.mAct.bmpBottomBg.getHeight());
			
			pbframeleft = (Const.iScreenWidth - mCanvas.mAct.bmpPbFrame.getWidth()) / 2 - 2*Const.fDensity;
			pbframetop = bottomtop - 20*Const.fDensity;
			
			pbinnerleft = pbframeleft + 58*Const.fDensity;
			pbinnertop = bottomtop;
			
			pbbgleft = pbinnerleft - 4*Const.fDensity;
			pbbgtop = bottomtop - 2*Const.fDensity;
			
			pbcircleleft = pbframeleft + 4*Const.fDensity;
			pbcircletop = pbframetop + 4*Const.fDensity;
			
			pbanimleft = pbinnerleft-10*Const.fDensity;
			pbanimtop = pbinnertop-9*Const.fDensity;
			
			btnanimleft = bottomleft + 43*Const.fDensity;
			btnanimtop = bottomtop + 25*Const.fDensity;
			
		} else if (ModeManager.MODE_XUNBAO == ModeManager.getInstance().getMode()) {
			bottomleft = (Const.iScreenWidth - mCanvas.mAct.bmpBottomBg.getWidth()) / 2;
			bottomtop = (Const.iScreenHeight - mCanvas.mAct.bmpBottomBg.getHeight());
			
			// In MODE_XUNBAO the frame sits at the screen origin and the circle coordinates are
			// not assigned, so they keep earlier values.
			pbframeleft = 0;
			pbframetop = 0;
			pbinnerleft = pbframeleft + 42*Const.fDensity;
			pbinnertop = 11*Const.fDensity;
			pbbgleft = pbinnerleft;
			pbbgtop = pbinnertop;
			
			pbanimleft = pbinnerleft-10*Const.fDensity;
			pbanimtop = pbinnertop-9*Const.fDensity;
			
			btnanimleft = bottomleft + 21*Const.fDensity;
			btnanimtop = bottomtop + 44*Const.fDensity;
		} else {
			bottomleft = (Const.iScreenWidth - mCanvas.mAct.bmpBottomBg.getWidth()) / 2;
			bottomtop = (Const.iScreenHeight - mCanvas.mAct.bmpBottomBg.getHeight());
			
			pbframeleft = (Const.iScreenWidth - mCanvas.mAct.bmpPbFrame.getWidth()) / 2;
			pbframetop = bottomtop -16*Const.fDensity;
			
			pbinnerleft = pbframeleft + 48*Const.fDensity;
			pbinnertop = bottomtop;
			
			pbbgleft = pbinnerleft;
			pbbgtop = bottomtop - 2*Const.fDensity;
			
			pbcircleleft = pbframeleft + 4*Const.fDensity;
			pbcircletop = pbframetop + 4*Const.fDensity;
			
			pbanimleft = pbinnerleft-10*Const.fDensity;
			pbanimtop = pbinnertop-9*Const.fDensity;
			
			btnanimleft = bottomleft + 43*Const.fDensity;
			btnanimtop = bottomtop + 25*Const.fDensity;
		}
	}
	
	public void setCurPbLen(float rate)
	{
		// Example: a 300-pixel bar at rate 0.5 shows 150 pixels; rate 0.002 truncates to 0 and is
		// raised to 1, since createBitmap needs a positive width. Rate must not exceed 1, or the
		// crop would pass the bitmap edge.
		iCurWidth = (int)(bmpwidth * rate);
		if (iCurWidth <= 0) {
			iCurWidth = 1;
		}
	}
	
	public void draw(Canvas canvas)
	{
		// The order sets stacking: panel, bar background, fill, optional circle, then the frame on
		// top.
		canvas.drawBitmap(mCanvas.mAct.bmpBottomBg, bottomleft, bottomtop, null);
		
		canvas.drawBitmap(mCanvas.mAct.bmpPbBg, pbbgleft, pbbgtop, null);
		
		// A new cropped bitmap is made each frame from the left iCurWidth pixels.
		bmp = Bitmap.createBitmap(mCanvas.mAct.bmpPbInner, 0, 0, iCurWidth, bmpheight);
		canvas.drawBitmap(bmp, pbinnerleft, pbinnertop, null);
		
		if (mCanvas.isDrawPbCircle) {
			canvas.drawBitmap(mCanvas.mAct.bmpPbCircle, pbcircleleft, pbcircletop, null);
		}
		
		canvas.drawBitmap(mCanvas.mAct.bmpPbFrame, pbframeleft, pbframetop, null);		
	}
	
	public void drawAnim(Canvas canvas)
	{
		// Alpha moves in steps of 25: 255 down to 5 in ten frames, then back up to 255 in ten,
		// giving a 20-frame pulse.
		if (bAlphaDroping) {
			alpha -= delt;
			if (alpha <= 5) {
				bAlphaDroping = false;
			}
		} else {
			alpha += delt;
			if (alpha >= 255) {
				bAlphaDroping = true;
			}
		}
		
		mCanvas.mPaint.setAlpha(alpha);
		
		drawPbAnim(canvas);
		
		// The button warning blinks only while the canvas reports a skill warning; the bar warning
		// blinks on every call.
		if (mCanvas.getSkillWarnAble()) {
			drawBtnAnim(canvas);
		}
		
		mCanvas.mPaint.setAlpha(255);
		
	}
	
	private void drawPbAnim(Canvas canvas)
	{
		canvas.drawBitmap(mCanvas.mAct.bmpPbWarn, pbanimleft, pbanimtop, mCanvas.mPaint);
	}
	
	private void drawBtnAnim(Canvas canvas)
	{
		canvas.drawBitmap(mCanvas.mAct.bmpBtnWarn, btnanimleft, btnanimtop, mCanvas.mPaint);
	}
}
