/*
 * Holds a pending purchase's product id, consumable flag and output ids, and converts them to and
 * from a "productID|isConsumable|ids" string with spaces removed. The purchase-based constructor
 * parses such a string and sets exceptionOccurred instead of throwing when the string is
 * malformed.
 */
package com.taltavik.riextensions.iap;

import com.taltavik.riextensions.utilities.DictionaryKeyValue;

public class PendingIAPInfo {
    public String productID;
    public IAPPurchase purchase;
    public boolean isConsumable;
    public boolean exceptionOccurred;
    public DictionaryKeyValue outputIds;

    public PendingIAPInfo(String productID, boolean isConsumable, DictionaryKeyValue  outputIds){
        this.productID = productID;
        this.isConsumable = isConsumable;
        this.outputIds = outputIds;
    }
    /**
     * Needs at least three "|"-separated fields; fewer only sets exceptionOccurred. The ids are
     * read back by stripping braces and spaces and splitting on "," and "=", so
     * "gems|true|{a=1,b=2}" gives ids a=1 and b=2.
     */
    protected void setData(String data){
        String[] splits = data.split("\\|");
        if(splits.length < 3){
            exceptionOccurred = true;
            return;
        }

        productID = splits[0];
        isConsumable = Boolean.parseBoolean(splits[1]);
        String idsString[] = splits[2].replace("{", "").replace("}", "").replace(" ", "").split(",");
        outputIds = new DictionaryKeyValue();
        for(int i=0;i<idsString.length;i++){
            String[] vals = idsString[i].split("=");
            outputIds.put(vals[0], vals[1]);
        }
    }

    @Override
    public String toString() {
        String dataString = productID + "|"+ isConsumable +"|"+ outputIds;
        dataString = dataString.replace(" ", "");
        return dataString;
    }

    public PendingIAPInfo(IAPPurchase purchase, String data){

        this.purchase = purchase;
        try {
            productID = purchase.productId;
            setData(data);
        }catch (Exception e){
            exceptionOccurred = true;
            e.printStackTrace();
        }
    }
}
