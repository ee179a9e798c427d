/*
 * Draws the background bitmap, taken from the activity once at construction, at the canvas origin
 * without a paint on every call.
 */
package cn.solrelin.bsxxl.sprite;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import cn.solrelin.bsxxl.canvas.GameViewCanvas;

/**
 * 画场景背景
 */
public class MapSprite {

	private GameViewCanvas mCanvas;
	private Bitmap bmp;
	
	public MapSprite(GameViewCanvas gameviewCanvas)
	{
		mCanvas = gameviewCanvas;
		bmp = mCanvas.mAct.bmpGameBg;
	}
	
	public void draw(Canvas canvas)
	{
		canvas.drawBitmap(bmp, 0, 0, null);		
	}
}
