package cn.solrelin.bsxxl.pay;

/**
 * Payment result callback. Success reports a count, failure an index.
 */
public interface PayInterface {
    
    /**
     * 支付成功
     */
    void paySuccess(int count);
    
    /**
     * 支付失败
     */
    void payFailed(int index);
    
}
