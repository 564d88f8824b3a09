/*
 * Exposes the shared static ui0.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.ui0;
import unnamed.wn2;

public final class ChecklistUpdate$Companion {
    public final wn2 serializer() {
        return ui0.a;
    }
}
