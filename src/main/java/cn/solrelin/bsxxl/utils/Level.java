/*
 * Keeps one lazily created record of the current level's settings and running score, shared by
 * every caller of getInstance. The setters store values without checks. addScore adds to the
 * current total, which carries over until resetScore zeroes it.
 */
package cn.solrelin.bsxxl.utils;

public class Level {
	private static Level instance;
	private int iCurLv;
	private int iNeedScore;
	private int iScore;
	private int iTotalTime;
	private int iTotalStep;
	private int iTotalBaoShi;
	private int iFirstCount;
	
	private Level() {}
	
	/**
	 * Created on the first call and never dropped, so the values persist for the whole process.
	 */
	public static Level getInstance() {
		if (instance == null) {
			instance = new Level();
		}
		return instance;
	}

	public int getTotalTime() {
		return iTotalTime;
	}

	public void setTotalTime(int iTotalTime) {
		this.iTotalTime = iTotalTime;
	}

	public int getTotalStep() {
		return iTotalStep;
	}

	public void setTotalStep(int iTotalStep) {
		this.iTotalStep = iTotalStep;
	}

	public int getTotalBaoShi() {
		return iTotalBaoShi;
	}

	public void setTotalBaoShi(int iTotalBaoShi) {
		this.iTotalBaoShi = iTotalBaoShi;
	}

	public int getFirstCount() {
		return iFirstCount;
	}

	public void setFirstCount(int iFirstCount) {
		this.iFirstCount = iFirstCount;
	}

	public int getNeedScore() {
		return iNeedScore;
	}

	public void setNeedScore(int iNeedScore) {
		this.iNeedScore = iNeedScore;
	}
	
	public void setLv(int lv) {
		iCurLv = lv;
	}
	
	public int getLv() {
		return iCurLv;
	}
	
	public void addScore(int score) {
		this.iScore += score;
	}
	
	public int getScore() {
		return iScore;
	}
	
	public void resetScore() {
		iScore = 0;
	}
}
