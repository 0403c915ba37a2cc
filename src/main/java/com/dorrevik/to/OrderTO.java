package com.dorrevik.to;

/**
 * Answer of a wallet or order request: the wallet balance in 乐豆 and the order number.
 */
public class OrderTO extends ResTO {
    /**
     * Whole 乐豆 only: getInt truncates a decimal balance, e.g. 12.9 becomes 12.
     */
    public int walletMoney;
    public String orderNo;
}
