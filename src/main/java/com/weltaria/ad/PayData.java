/*
 * Holds one purchase order's fields and formats them for log output. The constructor sets every
 * string to empty and every number to zero, so no field starts null.
 */
package com.weltaria.ad;

public class PayData {

    public String orderNum;
    public String pltOrderNum;
    public String productId;
    public float productPrice;
    public String productDesc;
    public int status;
    public int serverStatus;
    public String createTime;
    public String statusMsg;
    public PayData(){
        orderNum="";
        pltOrderNum="";
        productId="";
        productPrice=0;
        productDesc="";
        status=0;
        serverStatus=0;
        createTime="";
        statusMsg="";
    }

    /**
     * The formatted line leaves out pltOrderNum, productPrice and productDesc.
     */
    @Override
    public String toString() {
        return String.format("商品：%s,订单:%s, 状态：%d，服务器状态:%d,msg：%s,时间:%s",
                productId,orderNum,status,serverStatus,statusMsg,createTime);
    }
}
