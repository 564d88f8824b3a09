/*
 * Exposes the shared static mq.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.mq;
import unnamed.wn2;

public final class AttachmentInput$Companion {
    public final wn2 serializer() {
        return mq.a;
    }
}
