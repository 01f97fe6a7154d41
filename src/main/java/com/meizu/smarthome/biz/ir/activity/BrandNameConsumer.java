/*
 * Wraps a call to IrChooseBrandActivity.mergeBrandGroups as a Consumer. The constructor stores the
 * activity and six list references. Each accept call passes all of them, plus the received value
 * cast to String, to that static method.
 */
package com.meizu.smarthome.biz.ir.activity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class BrandNameConsumer implements Consumer {

    public final IrChooseBrandActivity activity;
    public final List list;
    public final ArrayList nameList;
    public final ArrayList idList;
    public final List brandList;
    public final List remoteList;
    public final List resultList;

    public BrandNameConsumer(IrChooseBrandActivity activity, List list, ArrayList nameList, ArrayList idList, List brandList, List remoteList, List resultList) {
        this.activity = activity;
        this.list = list;
        this.nameList = nameList;
        this.idList = idList;
        this.brandList = brandList;
        this.remoteList = remoteList;
        this.resultList = resultList;
    }

    @Override
    public final void accept(Object value) {
        // The cast throws ClassCastException for a non-String value. The lists are the caller's
        // own instances, since the constructor stores references and makes no copies.
        IrChooseBrandActivity.mergeBrandGroups(this.activity, this.list, this.nameList, this.idList, this.brandList, this.remoteList, this.resultList, (String)value);
    }
}
