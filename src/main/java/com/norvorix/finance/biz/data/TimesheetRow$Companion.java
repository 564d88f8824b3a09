/*
 * Exposes the shared static dd5.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.dd5;
import unnamed.wn2;

public final class TimesheetRow$Companion {
    public final wn2 serializer() {
        return dd5.a;
    }
}
