package cn.solrelin.bsxxl.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import cn.solrelin.bsxxl.canvas.GameViewCanvas;
import cn.solrelin.bsxxl.sprite.Sprite;
import cn.solrelin.bsxxl.sprite.ZuanShiSprite;
import cn.solrelin.bsxxl.utils.Const;
import cn.solrelin.bsxxl.utils.Level;
import cn.solrelin.bsxxl.utils.ModeManager;
import cn.solrelin.bsxxl.utils.XiaoApp;

/**
 * Plays the host's part for the game screen under Robolectric: starts GameViewActivity, waits for
 * the loader thread, creates the surface, stops the game thread and steps frames itself. Cells are
 * (i, j): i down the screen, j across, as in GameViewCanvas.sprites.
 */
final class Board {
	private static final List<Board> open = new ArrayList<>();
	final ActivityController<GameViewActivity> controller;
	final GameViewActivity act;
	final GameViewCanvas c;
	/** Set once the target banner (GameViewCanvas.achieveSprite) has been drawn. */
	boolean targetShown;
	/** What the frames draw on when set; else a new Canvas each frame (one kept would record every draw). */
	Canvas canvas;

	/** Takes over a started game screen. */
	Board(ActivityController<GameViewActivity> controller) {
		this.controller = controller;
		act = controller.get();
		poll(() -> act.mCanvas.getParent() != null, 30000);
		c = act.mCanvas;
		c.surfaceCreated(c.getHolder());
		c.setThreadFlag(false);
		// The game thread may be mid-frame: the test steps frames alone once it has ended.
		Thread thread = ReflectionHelpers.getField(c, "thread");
		poll(() -> !thread.isAlive(), 5000);
		open.add(this);
	}

	/**
	 * Destroys the game screens a test left open (call it after each test): their clock and
	 * countdown would otherwise run on into the next test through the shared Const state.
	 */
	static void closeAll() {
		for (Board b : open) {
			if (!b.act.isDestroyed()) {
				b.controller.destroy();
			}
		}
		open.clear();
	}

	/** Mode and level must be set first, as ModeActivity and LevelActivity do. */
	static Board start() {
		return new Board(Robolectric.buildActivity(GameViewActivity.class).setup());
	}

	/** As ModeActivity and LevelActivity set the mode and level before they open the game. */
	static Board start(int mode, int lv) {
		XiaoApp app = (XiaoApp) RuntimeEnvironment.getApplication();
		ModeManager.getInstance().setMode(mode);
		app.setCurMode(mode);
		Level.getInstance().setLv(lv);
		app.setCurLv(lv);
		return start();
	}

	boolean shown(int id) {
		return act.findViewById(id).getVisibility() == View.VISIBLE;
	}

	String text(int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** For the real threads (loader, revive countdown): waits in real time, running the main looper. */
	static void poll(BooleanSupplier done, long maxMs) {
		long end = System.currentTimeMillis() + maxMs;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			idle(0);
		}
	}

	/** Steps frames in real time until done holds, for what waits on the real threads. */
	void play(BooleanSupplier done, long maxMs) {
		long end = System.currentTimeMillis() + maxMs;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			frame();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	void frame() {
		targetShown |= c.achieveSprite != null;
		c.draw(canvas != null ? canvas : new Canvas());
		c.logic();
		idle(c.iSleepTime);
	}

	/** Steps frames until done holds; fails after maxFrames. */
	void until(BooleanSupplier done, int maxFrames) {
		for (int n = 0; !done.getAsBoolean(); n++) {
			assertTrue("not reached in " + maxFrames + " frames", n < maxFrames);
			frame();
		}
	}

	void frames(int n) {
		for (int k = 0; k < n; k++) {
			frame();
		}
	}

	/** Every cell settled, nothing clearing, no skill running, no swap under way. */
	boolean still() {
		for (int i = 0; i < c.iColCount; i++) {
			for (int j = 0; j < c.iRowCount; j++) {
				if (c.iTargets[i][j] != -1 && (c.iTargets[i][j] != 2 || c.sprites[i][j] == null
						|| c.sprites[i][j].bDropable)) {
					return false;
				}
			}
		}
		return !c.isReleasing() && c.iOccuredSkillCount == 0
				&& (c.selectedSprite == null || c.selectedSprite.isNull());
	}

	void settle() {
		until(() -> still(), 600);
		frame();
		until(() -> still(), 600);
	}

	Sprite at(int i, int j) {
		return c.sprites[i][j];
	}

	/** Puts a movable gem of the given kind on a cell. */
	void paint(int i, int j, int type) {
		ZuanShiSprite z;
		do {
			z = new ZuanShiSprite(c, type);
		} while (z.isFixed());
		z.setPosition(i, j);
		z.bDropable = false;
		c.sprites[i][j] = z;
	}

	/** Paints kinds 0-3 in 2x2 tiles: no line and no move (paint one before the next frame). */
	void checker() {
		for (int a = 0; a < c.iColCount; a++) {
			for (int b = 0; b < c.iRowCount; b++) {
				paint(a, b, (a % 2) * 2 + b % 2);
			}
		}
	}

	/**
	 * Paints the checker and then kind 4 on row i at columns 0, 1 (and 3 when four) and on
	 * (i - 1, 2): dragging (i - 1, 2) down makes a line of 3 or 4 on row i.
	 */
	void lineSetup(int i, boolean four) {
		checker();
		paint(i, 0, 4);
		paint(i, 1, 4);
		paint(i - 1, 2, 4);
		if (four) {
			paint(i, 3, 4);
		}
	}

	float x(int j) {
		return c.fStartPosX + (j + 0.5f) * Const.iBgSpriteWidth;
	}

	float y(int i) {
		return c.fStartPosY + (i + 0.5f) * Const.iBgSpriteHeight;
	}

	void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		c.onTouchEvent(e);
		e.recycle();
	}

	void tap(int i, int j) {
		touch(MotionEvent.ACTION_DOWN, x(j), y(i));
		touch(MotionEvent.ACTION_UP, x(j), y(i));
	}

	/** Drags the gem on (i, j) onto its neighbour (i2, j2). */
	void drag(int i, int j, int i2, int j2) {
		touch(MotionEvent.ACTION_DOWN, x(j), y(i));
		touch(MotionEvent.ACTION_MOVE, x(j2), y(i2));
		touch(MotionEvent.ACTION_UP, x(j2), y(i2));
	}

	/** Sets up a line of 3 on row i, drags it into place and waits for the board to refill. */
	void match(int i) {
		lineSetup(i, false);
		drag(i - 1, 2, i, 2);
		settle();
	}

	/**
	 * Makes a line of 4 on row 7 and has it leave skill kind 1-5 on (7, 2) (the level must allow
	 * that many kinds): the draw of the kind is fixed while the line clears. The rest of the board
	 * is then the checker, so the skill is the only one.
	 */
	void skill(int kind) {
		lineSetup(7, true);
		Random random = Const.random;
		Const.random = new Random() {
			@Override
			public int nextInt(int bound) {
				return kind - 1;
			}
		};
		drag(6, 2, 7, 2);
		until(() -> at(7, 2) != null && at(7, 2).isSkill(), 20);
		Const.random = random;
		settle();
		for (int a = 0; a < c.iColCount; a++) {
			for (int b = 0; b < c.iRowCount; b++) {
				if (a != 7 || b != 2) {
					paint(a, b, (a % 2) * 2 + b % 2);
				}
			}
		}
	}
}
