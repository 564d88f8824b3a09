/*
 * Hands out the serializer for timesheet weeks, read from TimesheetWeekSerializer's INSTANCE
 * field.
 */
package com.norvorix.finance.biz.data;

import unnamed.Serializer;
import unnamed.TimesheetWeekSerializer;

public final class TimesheetWeek$Companion {
    public final Serializer serializer() {
        return TimesheetWeekSerializer.INSTANCE;
    }
}
