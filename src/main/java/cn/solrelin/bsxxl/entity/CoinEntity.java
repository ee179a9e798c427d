package cn.solrelin.bsxxl.entity;

/**
 * Holds one coin offer. Only the image id is an int; the name, controduce and price ids are
 * Strings. All values are stored unchecked.
 */
public class CoinEntity {
    
    private int iImgId;
    private String iNameId;
    private String iControduceId;
    private String iPrice;
    
    public CoinEntity(int imgId, String nameId, String controduceId, String price) {
        iImgId = imgId;
        iNameId = nameId;
        iControduceId = controduceId;
        iPrice = price;
    }

    public int getImgId() {
        return iImgId;
    }

    public void setImgId(int imgId) {
        this.iImgId = imgId;
    }

    public String getNameId() {
        return iNameId;
    }

    public void setNameId(String nameId) {
        this.iNameId = nameId;
    }

    public String getControduceId() {
        return iControduceId;
    }

    public void setControduceId(String controduceId) {
        this.iControduceId = controduceId;
    }

    public String getPrice() {
        return iPrice;
    }

    public void setPrice(String price) {
        this.iPrice = price;
    }
    
    

}
