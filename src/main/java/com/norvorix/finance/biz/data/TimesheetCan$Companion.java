/*
 * Exposes the shared static yc5.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.wn2;
import unnamed.yc5;

public final class TimesheetCan$Companion {
    public final wn2 serializer() {
        return yc5.a;
    }
}
