package com.taltavik.riextensions.iap.billing;

import java.util.ArrayList;

/**
 * The list the billing library's builders take (product lists, product details params), with a
 * fluent addParam for building it in one expression.
 */
public class BillingParamsList<T> extends ArrayList<T> {

    public BillingParamsList<T> addParam(T param) {
        add(param);
        return this;
    }
}
