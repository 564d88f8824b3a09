/*
 * Exposes the shared static kq.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.kq;
import unnamed.wn2;

public final class Attachment$Companion {
    public final wn2 serializer() {
        return kq.a;
    }
}
