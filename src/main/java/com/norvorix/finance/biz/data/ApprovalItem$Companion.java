/*
 * Turns one stored approval JSON object into an sn record, and merges several modules' lists of sn
 * into one sorted queue. Method a reads fields through c, which gives a primitive's text or null.
 * It then chooses a process label from the module's ordinal. Method b flattens the pages, keeps
 * the first item for each b key, and sorts the result. Neither method keeps state between calls.
 */
package com.norvorix.finance.biz.data;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import unnamed.am2;
import unnamed.bm2;
import unnamed.cg2;
import unnamed.kj1;
import unnamed.ml0;
import unnamed.nl2;
import unnamed.oy1;
import unnamed.pp;
import unnamed.qn;
import unnamed.rl0;
import unnamed.rm2;
import unnamed.rn;
import unnamed.ro;
import unnamed.sn;
import unnamed.um2;
import unnamed.wn2;
import unnamed.yl0;
import unnamed.zm2;

public final class ApprovalItem$Companion {

    /** Build one approval's review data from the server's stored form `data`; null when it has no task id. */
    public static sn a(ro module, um2 data) {
        // The task id is the only required field. Every other missing field falls back to an empty
        // string, an empty list, null or false.
        String c4 = c(data, "taskId");
        zm2 overdue = null;
        if (c4 == null) {
            return null;
        }

        // Resolve the requester's display name from whatever shape the API gives.
        am2 requesterValue = (am2) data.get("requester");
        String requester;
        if (requesterValue instanceof um2) {
            um2 requesterObject = (um2) requesterValue;
            String name = c(requesterObject, "name");
            String code = c(requesterObject, "code");
            // An object requester becomes the name followed by the code in parentheses, joined by
            // a space. For example, name "Stores" with code "S1" gives "Stores (S1)".
            requester = ml0.G(pp.t(new String[]{name, code != null ? yl0.w("(", code, ")") : null}), " ", null, null, null, 62);
        } else if (requesterValue instanceof zm2) {
            zm2 requesterPrimitive = (zm2) requesterValue;
            cg2 cg2 = bm2.a;
            // A bare primitive is used as the name directly. An rm2 null, like any other unmatched
            // shape, yields an empty string.
            requester = requesterPrimitive instanceof rm2 ? null : requesterPrimitive.a();
            if (requester == null) {
                requester = "";
            }
        } else {
            requester = "";
        }

        Object summaryLines = data.get("summaryLines");
        nl2 nl2 = summaryLines instanceof nl2 ? (nl2) summaryLines : null;
        List list = null;
        if (nl2 != null) {
            ArrayList lines = new ArrayList<>();
            list = lines;
            // Entries that are not primitives, and rm2 nulls, are skipped, so the resulting list
            // can be shorter than the array.
            for (am2 line : (List<am2>) nl2.U) {
                zm2 linePrimitive = line instanceof zm2 ? (zm2) line : null;
                String text = null;
                if (linePrimitive != null) {
                    cg2 cg2 = bm2.a;
                    if (!(linePrimitive instanceof rm2)) {
                        text = linePrimitive.a();
                    }
                }
                if (text != null) {
                    lines.add(text);
                }
            }
        }
        if (list == null) {
            // When summaryLines is missing or not an array, the list is kj1.U rather than null.
            list = kj1.U;
        }

        String processLabel;
        // Ordinal 2 defaults to "Voucher approval". Ordinal 3 maps kind through sn.p, falling back
        // to "Purchasing". Ordinal 4 is always "Timesheet". Any other ordinal tries processLabel,
        // then process, then an empty string.
        int ordinal = module.ordinal();
        if (ordinal == 2) {
            String c = c(data, "processLabel");
            if (c == null) {
                c = "Voucher approval";
            }
            processLabel = c;
        } else if (ordinal == 3) {
            String str = (String) sn.p.get(c(data, "kind"));
            processLabel = str == null ? "Purchasing" : str;
        } else if (ordinal != 4) {
            String c3 = c(data, "processLabel");
            if (c3 == null) {
                c3 = c(data, "process");
            }
            processLabel = c3 == null ? "" : c3;
        } else {
            processLabel = "Timesheet";
        }
        Object companion = sn.Companion;
        String str2 = c(data, "instanceId");
        if (str2 == null) {
            str2 = "";
        }
        String str3 = c(data, "subjectId");
        if (str3 == null) {
            str3 = "";
        }
        String str4 = c(data, "subjectType");
        if (str4 == null) {
            String str5 = c(data, "kind");
            str4 = str5 == null ? "" : str5;
        }
        String c5 = c(data, "summary");
        // When there is no summary, ml0.A applied to the extracted lines supplies one. If that is
        // also null, the summary is empty.
        if (c5 == null && (c5 = (String) ml0.A(list)) == null) {
            c5 = "";
        }
        String c6 = c(data, "submittedAt");
        String c7 = c(data, "dueAt");
        Object obj = data.get("overdue");
        if (obj instanceof zm2) {
            overdue = (zm2) obj;
        }
        Boolean overdueValue;
        // overdue stays false unless the key holds a primitive that bm2.d turns into a non-null
        // Boolean.
        boolean z = overdue != null && (overdueValue = bm2.d(overdue)) != null ? overdueValue : false;
        String c8 = c(data, "stepLabel");
        String c9 = c(data, "actingFor");
        return new sn(module, c4, str2, str3, str4, processLabel, c5, list, requester, c6, c7, z, c8, c9);
    }

    /**
     * Flatten several modules' pages into one queue, dropping duplicate tasks by id, then sort it.
     */
    public static List b(List pages) {
        ArrayList all = new ArrayList<>();
        Iterator iterator = pages.iterator();
        while (iterator.hasNext()) {
            // Each page is handed to rl0.p together with the shared all list before deduplication.
            rl0.p((Iterable) iterator.next(), all);
        }
        HashSet seen = new HashSet<>();
        ArrayList unique = new ArrayList<>();
        int size = all.size();
        int i = 0;
        while (i < size) {
            Object item = all.get(i);
            i++;
            // HashSet.add returns false for a b value already seen. The first occurrence in page
            // order is therefore kept, and later ones are dropped.
            if (seen.add(((sn) item).b)) {
                unique.add(item);
            }
        }
        oy1 selector = new oy1((byte) 8);
        rn comparator = new rn(selector, (byte) 0);
        // The result is ml0.S applied to the deduplicated list, using a comparator built from oy1
        // wrapped in two rn layers.
        return ml0.S(unique, new rn(comparator, (byte) 1));
    }

    /** A primitive's text, or null for JSON null / a missing key. */
    public static String c(um2 data, String key) {
        Object obj = data.get(key);
        zm2 zm2 = obj instanceof zm2 ? (zm2) obj : null;
        if (zm2 == null) {
            return null;
        }
        cg2 cg2 = bm2.a;
        return zm2 instanceof rm2 ? null : zm2.a();
    }

    public final wn2 serializer() {
        // serializer() hands out the static qn.a without creating anything.
        return qn.a;
    }
}
