/*
 * Exposes the shared static mq3.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.mq3;
import unnamed.wn2;

public final class PaymentLink$Companion {
    public final wn2 serializer() {
        return mq3.a;
    }
}
