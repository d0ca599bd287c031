/*
 * Immutable paging cursor over a time range. It holds a start, a positive span, an optional
 * current slice made of an end, a record count and a page token, up to 16 planned boundaries, and
 * an own-records flag. The constructor checks all of these together and throws on any breach.
 * serialize writes the fields as colon-separated text after a format tag.
 */
package unnamed;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import kotlin.collections.CollectionsKt;

public final class SliceToken {
    public final long span;
    public final long sliceStart;
    public final Long sliceEnd;
    public final Integer recordCount;
    public final String pageToken;
    public final List<Long> plans;
    public final boolean forOwnRecords;

    public SliceToken(long sliceStart, long span, Long sliceEnd, Integer recordCount, String pageToken, List plans, boolean forOwnRecords) {
        this.sliceStart = sliceStart;
        this.span = span;
        this.sliceEnd = sliceEnd;
        this.recordCount = recordCount;
        this.pageToken = pageToken;
        this.plans = plans;
        this.forOwnRecords = forOwnRecords;
        // A span of 0 or below is rejected; a span of 1 passes.
        if (span <= 0) {
            throw new IllegalArgumentException(("Slice token span " + span + " is not positive").toString());
        }
        // sliceEnd, recordCount and pageToken must be all present or all absent
        List sliceParts = CollectionsKt.listOf(sliceEnd, recordCount, pageToken);
        // Counts the non-null parts. For example, if end and count are set but the token is null,
        // the count is 2 and the check below fails.
        int present = 0;
        if (!sliceParts.isEmpty()) {
            Iterator it = sliceParts.iterator();
            int nonNull = 0;
            while (it.hasNext()) {
                if (it.next() != null && (nonNull = nonNull + 1) < 0) {
                    throw new ArithmeticException("Count overflow has happened.");
                }
            }
            present = nonNull;
        }
        if (present != 0 && present != 3) {
            ExceptionThrower.fail("Slice token has only part of a slice");
            throw null;
        }
        Long end = this.sliceEnd;
        if (end != null) {
            long endValue = end.longValue();
            long start = this.sliceStart;
            // The slice end must be strictly after sliceStart; equal values fail.
            if (endValue <= start) {
                throw new IllegalArgumentException(("Slice token slice end " + this.sliceEnd + " is not after " + start).toString());
            }
        }
        Integer count = this.recordCount;
        if (count != null) {
            int countValue = count.intValue();
            // Accepts counts 1 through 5000; both 0 and 5001 fail.
            if (1 > countValue || countValue >= 5001) {
                throw new IllegalArgumentException(("Slice token record count " + this.recordCount + " is not in 1..5000").toString());
            }
        }
        String token = this.pageToken;
        // An empty token fails. A null token passes, since absence was already checked against the
        // other two parts.
        if (token != null && token.length() <= 0) {
            ExceptionThrower.fail("Slice token has an empty token");
            throw null;
        }
        // Allows at most 16 planned boundaries; 17 fails.
        if (this.plans.size() > 16) {
            ThrowHelper.fail(StringHelper.concat(this.plans.size(), "Slice token plans ", " slices"));
            throw null;
        }
        // The current position followed by the planned boundaries must be strictly increasing
        Long current = this.sliceEnd;
        // With sliceEnd 10 and plans [20, 30], the pairs (10,20) and (20,30) pass. With no slice,
        // sliceStart 25 is used instead, and (25,20) fails.
        List pairs = ListUtils.zipWithNext(ListUtils.plus(Collections.singletonList(current != null ? current.longValue() : this.sliceStart), this.plans));
        // With no plans the list holds a single value, so there are no pairs to compare.
        if (pairs.isEmpty()) {
            return;
        }
        for (ResultPair resultPair : (List<ResultPair>) pairs) {
            if (((Number) resultPair.first).longValue() >= ((Number) resultPair.second).longValue()) {
                ExceptionThrower.fail("Slice token plan is not increasing");
                throw null;
            }
        }
    }

    /** The names HistogramPager and HealthReadRepository read the span, the count and the token by. */
    public long getSpanMs() {
        return span;
    }

    public Integer getRecordLimit() {
        return recordCount;
    }

    public String value() {
        return serialize();
    }

    /** Joins the fields with ':'; absent values are written as '-'. */
    public final String serialize() {
        // The tag is the first field: o2 marks tokens for own records and v2 marks all others.
        String format = this.forOwnRecords ? "o2" : "v2";
        Long start = Long.valueOf(this.sliceStart);
        Long spanValue = Long.valueOf(this.span);
        String planText = ListUtils.joinToString(this.plans, ",", null, null, null, 62);
        if (planText.length() == 0) {
            planText = "-";
        }
        Object end = this.sliceEnd;
        if (end == null) {
            end = "-";
        }
        Object count = this.recordCount;
        if (count == null) {
            count = "-";
        }
        String tokenText = this.pageToken;
        if (tokenText == null) {
            tokenText = "-";
        }
        // Example: start 100, span 50, plans [150, 200], no slice and not own gives
        // v2:100:50:150,200:-:-:-.
        return ListUtils.joinToString(CollectionsKt.listOf(format, start, spanValue, planText, end, count, tokenText), ":", null, null, null, 62);
    }
}
