/*
 * Exposes the shared static ad5.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.ad5;
import unnamed.wn2;

public final class TimesheetEntry$Companion {
    public final wn2 serializer() {
        return ad5.a;
    }
}
