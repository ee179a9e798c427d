/*
 * Mutable record describing one coin item: an image id, name and sControduceId strings, and a
 * price kept as text rather than a number.
 */
package cn.solrelin.bsxxl.entity;

public class CoinEntity {
    
    private int iImgId;
    private String sNameId;
    private String sControduceId;
    private String sPrice;
    
    /**
     * Stores all four arguments unchanged; the price string is never parsed here, so any
     * formatting it carries stays as passed.
     */
    public CoinEntity(int imgId, String nameId, String controduceId, String price) {
        iImgId = imgId;
        sNameId = nameId;
        sControduceId = controduceId;
        sPrice = price;
    }

    public int getImgId() {
        return iImgId;
    }

    public void setImgId(int imgId) {
        this.iImgId = imgId;
    }

    public String getNameId() {
        return sNameId;
    }

    public void setNameId(String nameId) {
        this.sNameId = nameId;
    }

    public String getControduceId() {
        return sControduceId;
    }

    public void setControduceId(String controduceId) {
        this.sControduceId = controduceId;
    }

    public String getPrice() {
        return sPrice;
    }

    public void setPrice(String price) {
        this.sPrice = price;
    }
    
    

}
