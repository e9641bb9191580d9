/*
 * Plain holder for a store listing returned by the product queries, with a compact "@"-joined form
 * and a readable toString.
 */
package com.taltavik.riextensions.iap;

/**
 * Represents in-app product's listing details.
 */
public class IAPProduct {
    public String productId;
    public String description;
    public String name;
    public String price;
    public String currencyCode;
    public IAPPurchase purchases;
    public long priceInMicros;
    public String itemType;

    public IAPProduct(String name, String productId, String description, String price, String currencyCode, IAPPurchase purchase, String itemType, long priceInMicros){
        this.name = name;
        this.productId = productId;
        this.description = description;
        this.price = price;
        this.currencyCode = currencyCode;
        this.purchases = purchase;
        this.priceInMicros = priceInMicros;
        this.itemType = itemType;
    }

    public String getString(){
        // For name "Gold", id "gold", description "Pile", price "$1" and currency "USD", this
        // gives "Gold@gold@Pile@$1@USD"; priceInMicros, itemType and purchases are left out.
        return name +"@"+productId +"@"+description+"@"+price+"@"+currencyCode;
    }

    @Override
    public String toString() {
        return "IAPProduct [name="+name+", productId=" + productId + ", description=" + description + ", price=" + price + ", currencyCode=" + currencyCode + ", purchases=" + purchases + "]";
    }

}
