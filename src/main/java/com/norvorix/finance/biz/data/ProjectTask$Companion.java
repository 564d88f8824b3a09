/*
 * Exposes the shared static xz3.a through serializer(), creating nothing per call.
 */
package com.norvorix.finance.biz.data;

import unnamed.wn2;
import unnamed.xz3;

public final class ProjectTask$Companion {
    public final wn2 serializer() {
        return xz3.a;
    }
}
