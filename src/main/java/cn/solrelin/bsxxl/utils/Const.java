/*
 * Holds constants and mutable statics shared across the game. The screen metrics, fDensity, the
 * bomb size arrays and random are not assigned here. They must be set before any sprite is built,
 * because ZuanShiSprite reads iBombWidths, iBombHeights and random in its constructor.
 */
package cn.solrelin.bsxxl.utils;

import java.util.Random;

public class Const {
	public static final String NAMESPACE = null;
	public static int GAME_STATE;
	public static int STATE_GAME;
	/**
	 * The state codes are offsets from GAME_STATE_NULL, so 111 is back, 112 next, 113 replay and
	 * 115 full.
	 */
	public static final int GAME_STATE_NULL = 110;
	public static final int GAME_STATE_BACK = GAME_STATE_NULL + 1;
	public static final int GAME_STATE_NEXT = GAME_STATE_NULL + 2; 
	public static final int GAME_STATE_REPLAY = GAME_STATE_NULL + 3;
	public static final int GAME_STATE_FULL = GAME_STATE_NULL + 5;
	
	public static final int GAME_STATE_ACTIVATE_SUCCES = GAME_STATE_NULL + 91;
	public static final int GAME_STATE_ACHIVATE_FAIL = GAME_STATE_NULL + 92;
	
	public static final int STATE_GAME_RUNNING = 9000; // 游戏进行中
	public static final int STATE_GAME_PAUSE = 9001; // 游戏暂停中
	public static final int STATE_GAME_FREEZE = 9002; // 游戏倒计时冻结
	public static final int STATE_GAME_END = 9003; // 游戏结束
	public static float fDensity;
	public static int iScreenWidth, iScreenHeight;
	public static int iBgSpriteWidth, iBgSpriteHeight;
	public static int[] iBombWidths;
	public static int[] iBombHeights;
	public static Random random;

	/**
	 * PayUtil reads PRO_ID, PRO_RMB and PAY_CODE with one product index, so each position
	 * describes one product and the three arrays must stay aligned.
	 */
	public static final int PRO_ID[] = {
		221001,
		221002,
		221003,
		221004,
		221005,
		221006,
		221007,
		221008,
		221009,
		221010
	};
	/* 人民币 */
	public static final int PRO_RMB[] = {
		400,
		200,
		400,
		600,
		800,
		900,
		1000,
		1000,
		100,
		10
	};
	public static final String PAY_CODE[] = {
		"PAYCODE_PLACEHOLDER_01",
		"PAYCODE_PLACEHOLDER_02",
		"PAYCODE_PLACEHOLDER_03",
		"PAYCODE_PLACEHOLDER_04",		
		"PAYCODE_PLACEHOLDER_05",
		"PAYCODE_PLACEHOLDER_06",
		"PAYCODE_PLACEHOLDER_07",
		"PAYCODE_PLACEHOLDER_08",
		"PAYCODE_PLACEHOLDER_09",
		"PAYCODE_PLACEHOLDER_10"
	};
	public static final String[] PRICE = {
		"2.00",
		"4.00",
		"6.00",
		"8.00",
		"9.00",
		"10.00",
		"10.00"
	};
	/* 金币 */
	public static final int COINS[] = {	
		300,
		650,
		1000,
		1500,
		1750,
		2000
	};
}
