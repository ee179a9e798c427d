package cn.solrelin.bsxxl.entity;

/**
 * Holds one prop: image id, count, name and controduce ids, and a price. Unlike CoinEntity, the
 * price here is an int. The getters drop the field prefixes.
 */
public class PropEntity {
    
    private int iImgId;
    private int iCount;
    private String sNnameId;
    private String sCcontroduceId;
    private int iPrice;
    
    public PropEntity(int imgId, int count, String nameId, String controduceId, int price) {
        iImgId = imgId;
        iCount = count;
        sNnameId = nameId;
        sCcontroduceId = controduceId;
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
    public void setCount(int iCount) {
        this.iCount = iCount;
    }
    public String getNameId() {
        return sNnameId;
    }
    public void setNameId(String sNnameId) {
        this.sNnameId = sNnameId;
    }
    public String getControduceId() {
        return sCcontroduceId;
    }
    public void setControduceId(String sCcontroduceId) {
        this.sCcontroduceId = sCcontroduceId;
    }
    public int getPrice() {
        return iPrice;
    }
    public void setPrice(int iPrice) {
        this.iPrice = iPrice;
    }
    
}
