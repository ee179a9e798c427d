/*
 * Process-wide holder for the selected game mode.
 */
package cn.solrelin.bsxxl.utils;

/**
 * 模式管理类
 *
 */
public class ModeManager {
	
	/** 关卡模式 */
	public static final int MODE_GUANQIA = 1;
	/** 寻宝模式 */
	public static final int MODE_XUNBAO = 2;
	/** 生存模式 */
	public static final int MODE_SHENGCUN = 3;

	private static ModeManager instance;
	private int iMode;
	
	private ModeManager() {}
	
	public static ModeManager getInstance() {
		if(instance == null) {
			instance = new ModeManager();
		}
		return instance;
	}
	
	/**
	 * The next getInstance builds a new object whose mode is 0 again.
	 */
	public void destory() {
		instance = null;
	}
	
	/**
	 * Anything outside 1 to 3 falls back to MODE_GUANQIA, so setMode(0) or setMode(4) yields 1.
	 * Before any call, getMode returns 0.
	 */
	public void setMode(int mode) {
		if (mode > 0 && mode <= MODE_SHENGCUN) {
			iMode = mode;
		} else {
			iMode = MODE_GUANQIA;
		}
	}
	
	public int getMode() {
		return iMode;
	}
}
