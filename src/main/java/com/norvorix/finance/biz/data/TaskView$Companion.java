/*
 * Exposes the shared static c65.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.c65;
import unnamed.wn2;

public final class TaskView$Companion {
    public final wn2 serializer() {
        return c65.a;
    }
}
