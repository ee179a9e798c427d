/*
 * Holds one achievement's title, coin amount, state value and info text as a mutable value object;
 * the constructor fills all four fields and each getter and setter reads or replaces one of them
 * with no checks.
 */
package cn.solrelin.bsxxl.entity;

public class AchievementEntity {
    
    private String sAchieveTitle;
    private int iAchieveCoin;
    private int iAchieveState;
    private String sAchieveInfo;
    
    /**
     * Arguments map in order to title, coin count, state and info; nulls and any int values are
     * stored exactly as given.
     */
    public AchievementEntity(String title, int coinCount, int achieveState, String achieveInfo) {
        sAchieveTitle = title;
        iAchieveCoin = coinCount;
        iAchieveState = achieveState;
        sAchieveInfo = achieveInfo;
    }

    public String getsAchieveTitle() {
        return sAchieveTitle;
    }

    public void setsAchieveTitle(String sAchieveTitle) {
        this.sAchieveTitle = sAchieveTitle;
    }

    public int getiAchieveCoin() {
        return iAchieveCoin;
    }

    public void setiAchieveCoin(int iAchieveCoin) {
        this.iAchieveCoin = iAchieveCoin;
    }

    public int getiAchieveState() {
        return iAchieveState;
    }

    public void setiAchieveState(int iAchieveState) {
        this.iAchieveState = iAchieveState;
    }

    public String getsAchieveInfo() {
        return sAchieveInfo;
    }

    public void setsAchieveInfo(String sAchieveInfo) {
        this.sAchieveInfo = sAchieveInfo;
    }
    
    
}
