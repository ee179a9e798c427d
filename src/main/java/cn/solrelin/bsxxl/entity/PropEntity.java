/*
 * Mutable record for one prop: image id, owned count, name and sControduceId strings, and an
 * integer price, unlike the coin item whose price is text.
 */
package cn.solrelin.bsxxl.entity;

public class PropEntity {
    
    private int iImgId;
    private int iCount;
    private String sNameId;
    private String sControduceId;
    private int iPrice;
    
    /**
     * Argument order differs from CoinEntity, with count second; count and price are stored
     * without range checks, so negative values pass through.
     */
    public PropEntity(int imgId, int count, String nameId, String controduceId, int price) {
        iImgId = imgId;
        iCount = count;
        sNameId = nameId;
        sControduceId = controduceId;
        iPrice = price;
    }
    
    public int getImgId() {
        return iImgId;
    }
    public void setImgId(int iImgId) {
        this.iImgId = iImgId;
    }
    public int getCount() {
        return iCount;
    }
    /**
     * Replaces the count outright; callers apply any increment themselves.
     */
    public void setCount(int iCount) {
        this.iCount = iCount;
    }
    public String getNameId() {
        return sNameId;
    }
    public void setNameId(String sNameId) {
        this.sNameId = sNameId;
    }
    public String getControduceId() {
        return sControduceId;
    }
    public void setControduceId(String sControduceId) {
        this.sControduceId = sControduceId;
    }
    public int getPrice() {
        return iPrice;
    }
    public void setPrice(int iPrice) {
        this.iPrice = iPrice;
    }
    
}
