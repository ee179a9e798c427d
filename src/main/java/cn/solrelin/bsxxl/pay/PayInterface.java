package cn.solrelin.bsxxl.pay;

/**
 * Payment result callback. Success and failure both report the item index.
 */
public interface PayInterface {
    
    /**
     * 支付成功
     */
    void paySuccess(int index);
    
    /**
     * 支付失败
     */
    void payFailed(int index);
    
}
