/*
 * Hands out the serializer for voucher references, read from VoucherRefSerializer's INSTANCE
 * field.
 */
package com.norvorix.finance.biz.data;

import unnamed.Serializer;
import unnamed.VoucherRefSerializer;

public final class VoucherRef$Companion {
    public final Serializer serializer() {
        return VoucherRefSerializer.INSTANCE;
    }
}
