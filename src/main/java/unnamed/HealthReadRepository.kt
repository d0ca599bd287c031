/*
 * Reads one page of Health Connect data for a request and reports it to a callback as a map of
 * converted records plus a next-page token. readAccessChecked first uses the granted permissions
 * to decide whether to read nothing, everything, or only this app's records. readRecordsPage then
 * picks a page size. For heart rate without a record limit, it reads through a histogram pager
 * instead. Otherwise it loops over readPage, which either reports or returns a new page size to
 * retry with. readPageRecords converts raw records and sends workout routes to a separate loader,
 * and results reach the caller only through callback.report.
 */
package unnamed

import android.os.Build
import android.util.Log
import androidx.health.connect.client.HealthConnectClient as HealthClient
import androidx.health.connect.client.records.ExerciseSessionRecord as SessionRecord
import androidx.health.connect.client.records.Record as HealthRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.request.ReadRecordsRequest as RecordsQuery
import androidx.health.connect.client.time.TimeRangeFilter
import kotlinx.coroutines.CoroutineScope as HealthScope
import kotlinx.coroutines.sync.Semaphore

class HealthReadRepository constructor(
    val healthClient: HealthClient,
    val scope: HealthScope,
    val recordTypeRegistry: RecordTypeRegistry,
    val pageFetcher: PageFetcher,
    val routeRecordLoader: WorkoutMapper,
    val aggregateReader: HealthDataReader,
    val sessionReader: SessionReader,
    val histogramPager: HistogramPager,
    val packageName: String,
) {
    val sdkLevel: Int = Build.VERSION.SDK_INT
    val permits: Semaphore = Semaphore(2)
    /**
     * A second pager whose source is narrowed to this app's package name. It reads with sampling
     * on and is used for heart rate reads limited to the app's own records.
     */
    val ownRecordsPager = HistogramPager(histogramPager.source.filterByName(packageName), histogramPager.apiLevel, useSampling = true)

    companion object {
        /** The reply of a read that finds no permission. */
        val EmptyResponse = emptyMap<String, Any?>()

        // Any response for an own-records-only read carries permissionDenied set to true, even
        // when it holds data.
        fun toResponseMap(request: ReadRequest, records: List<Any>, pageToken: String?): Map<String, Any?> {
            if (request.ownRecordsOnly) {
                return mapOf("data" to records, "nextPageToken" to pageToken, "permissionDenied" to true)
            }
            return mapOf("data" to records, "nextPageToken" to pageToken)
        }
    }

    suspend fun readPageRecords(
        request: ReadRequest,
        records: List<HealthRecord>,
        granted: Set<String>,
    ): List<Any> {
        val result = ArrayList<Any>()
        // For routes, only ExerciseSessionRecord instances are passed on, and any other record
        // type in the page is dropped. The loader appends its output straight into result.
        if (request.recordType == "WORKOUT_ROUTE") {
            val source = ArrayList<HealthRecord>(records)
            val sessions = ArrayList<SessionRecord>()
            val iterator = source.iterator()
            while (iterator.hasNext()) {
                val match = iterator.next()
                if (match is SessionRecord) {
                    sessions.add(match)
                }
            }
            routeRecordLoader.appendRecords(sessions, request.filters, result)
            return result
        }
        pageFetcher.fetchPage(
            records,
            request.recordType,
            request.subtype,
            request.startTime,
            request.endTime,
            request.filters,
            granted,
            result,
        )
        return result
    }

    /**
     * Converts items in slices until at least limit outputs are collected, because one input
     * record may yield more or fewer outputs. The Boolean reports whether every input was
     * consumed.
     */
    suspend fun readRecordsInChunks(
        request: ReadRequest,
        items: List<HealthRecord>,
        granted: Set<String>,
        limit: Int,
    ): Pair<List<Any>, Boolean> {
        var offset = 0
        val collected = ArrayList<Any>()
        while (offset < items.size && collected.size < limit) {
            // Each slice takes only as many inputs as there is room left. With limit 4, if the
            // first slice of 4 yields 2 outputs, the next slice runs from offset 4 to 6.
            val end = Math.min(items.size, (offset + limit) - collected.size)
            collected.addAll(readPageRecords(request, items.subList(offset, end), granted))
            offset = end
        }
        return Pair(collected, offset == items.size)
    }

    suspend fun readRecordsPage(request: ReadRequest, granted: Set<String>, callback: ResultCallback) {
        val type = request.recordType
        val recordClass = request.recordClass
        val limit = request.limit
        val recordLimit = request.recordLimit
        // Only heart rate with no record limit and no skipCount uses the histogram pager below.
        // Every other case reads records page by page.
        if (type != "HEART_RATE" || recordLimit != null || request.skipCount) {
            var pageSize: Int
            val cursor = request.cursor
            // A continuing read reuses the count stored with the cursor rather than recomputing a
            // size.
            if (cursor != null) {
                pageSize = cursor.count
            } else {
                val size = if (RecordTypeRegistry.seriesTypes.contains(recordClass)) {
                    // On API 34 and above, series types start at one record per page, and readPage
                    // may return a larger size.
                    if (sdkLevel >= 34) {
                        1
                    } else {
                        // One record per hour of limit, capped at 20. For example, limit 36000
                        // gives 36000/3600 = 10 records.
                        Math.min((limit / 3600).coerceIn(1, 5000), 20)
                    }
                } else if (type == "WORKOUT_ROUTE") {
                    Math.min(limit, 5)
                } else if (type == "WORKOUT") {
                    Math.min(limit, 20)
                } else if (recordClass == SleepSessionRecord::class) {
                    Math.min(limit, 500)
                } else {
                    Math.min(limit, 5000)
                }
                pageSize = Math.min(size, recordLimit ?: size)
            }
            // The hour window passed on for aggregate extras. It is the limit in hours, clamped to
            // 1..5000.
            var hours = (limit / 3600).coerceIn(1, 5000)
            var attempt = 0
            var growPages = true
            // Re-reads the page with a new size until it fits, at most three times after a failure
            while (true) {
                // After three retries growPages is false, so readPage can no longer ask for
                // another size. This makes the loop end.
                if (attempt >= 3) {
                    growPages = false
                }
                val resized = try {
                    readPage(request, granted, pageSize, hours, growPages, callback)
                } catch (e: Throwable) {
                    // A size-1 page can still shrink if this is a first page of a series type with
                    // no record limit and more than one hour, because hours is then cut to 1.
                    val canShrink = pageSize > 1 ||
                        (request.isFirstPage() && request.recordLimit == null &&
                            RecordTypeRegistry.seriesTypes.contains(request.recordClass) && hours > 1)
                    if (errorCodeFor(e, null) != "DATA_TOO_LARGE" || !canShrink || attempt >= 3) {
                        throw e
                    }
                    Log.w("FLUTTER_HEALTH", "${request.recordType}: a page of $pageSize records is too large, re-reading: $e")
                    // Each DATA_TOO_LARGE retry divides the size by ten, never below 1. For
                    // example, 5000 goes to 500, then 50, then 5, and then the next failure is
                    // rethrown.
                    pageSize = Math.max(1, pageSize / 10)
                    hours = 1
                    attempt++
                    growPages = true
                    continue
                }
                // A null result means readPage already reported the page.
                if (resized == null) {
                    return
                }
                Log.i("FLUTTER_HEALTH", "${request.recordType}: re-reading a page of $pageSize records with $resized")
                pageSize = resized
                attempt++
                growPages = true
            }
        }
        val page = try {
            // On success, the converted records are reported below with the pager's next token.
            val reader = if (request.ownRecordsOnly) ownRecordsPager else histogramPager
            reader.read(request.startTime, request.endTime, request.limit, request.pageToken)
        } catch (e: SecurityException) {
            // Only the first page of an own-records read falls back. Any other refusal propagates.
            if (!request.ownRecordsOnly || !request.isFirstPage()) {
                throw e
            }
            Log.w("FLUTTER_HEALTH", "HEART_RATE: Health Connect refused to count this app's samples: $e")
            check(request.isFirstPage() && request.ownRecordsOnly) {
                "Only the first page of a read of the app's own records turns to records"
            }
            // Rebuilds the request with two extra true flags, the first in the ownRecordsOnly
            // position named in readAccessChecked. The recursive readRecordsPage call then reports
            // instead of this method.
            val recordsRequest = ReadRequest(
                request.recordType,
                request.subtype,
                request.startTime,
                request.endTime,
                request.filters,
                request.limit,
                request.cursor,
                request.pageToken,
                request.recordLimit,
                true,
                true,
            )
            readRecordsPage(recordsRequest, granted, callback)
            return
        }
        val records = readPageRecords(request, page.records, granted)
        callback.report(toResponseMap(request, records, page.nextToken?.value()))
    }

    suspend fun readPage(
        request: ReadRequest,
        granted: Set<String>,
        pageSize: Int,
        hours: Int,
        growPages: Boolean,
        callback: ResultCallback,
    ): Int? {
        // Origins depend on ownRecordsOnly and are reused both for the query and for the extra
        // aggregate and session reads.
        val origins = AccessLevel.originsFor(packageName, request.ownRecordsOnly)
        val start = request.startTime
        val end = request.endTime
        require(start.isBefore(end)) { "end time needs be after start time" }
        // The fourth argument is the library's ascending-order flag, so reads without a record
        // limit go oldest first.
        val query = RecordsQuery(
            request.recordClass,
            TimeRangeFilter(start, end, null),
            origins,
            request.recordLimit == null,
            pageSize,
            request.cursor?.token,
        )
        var page = healthClient.readRecordsWithRetry(query, sdkLevel, true)
        // Trimming only happens when the client returned more than asked and there is no record
        // limit.
        if (page.overfetched && request.recordLimit == null) {
            // Cuts the page after pageSize records, but not between records that share a start time
            var cut = Math.max(1, pageSize)
            val fetched = page.records
            if (fetched.size > cut) {
                // The records are cast to SessionRecord here, so this step assumes session
                // records. If the last kept record starts at the same instant as those after it,
                // the cut moves past them. For example, size 3 with starts 10, 20, 30, 30, 40
                // keeps four records and resumes at 40.
                val boundary = (fetched[cut - 1] as SessionRecord).startTime.toEpochMilli()
                while (cut < fetched.size) {
                    if ((fetched[cut] as SessionRecord).startTime.toEpochMilli() != boundary) {
                        break
                    }
                    cut++
                }
                val next = fetched.getOrNull(cut)
                if (next != null) {
                    // No token is built for a negative start, and the untrimmed page is kept.
                    val resumeMillis = (next as SessionRecord).startTime.toEpochMilli().takeIf { it >= 0L }
                    if (resumeMillis != null) {
                        // The first flag is always false here, because this branch requires no
                        // record limit.
                        val token = ResumeToken(request.recordLimit != null, resumeMillis, 0).encode()
                        page = ReadResult(
                            records = fetched.subList(0, cut),
                            pageToken = token,
                            overfetched = page.overfetched,
                        )
                    }
                }
            }
        }
        val records = page.records
        var nextPageSize = pageSize
        val recordLimit = request.recordLimit
        val limit = request.limit
        val extras: List<HealthRecord>
        if (RecordTypeRegistry.seriesTypes.contains(request.recordClass)) {
            val sampleCounts = records.map { recordTypeRegistry.sampleCount(it) }
            // Returning the index hands control back to readRecordsPage, which re-reads with that
            // many records and reports nothing for this attempt.
            if (growPages && sdkLevel >= 34) {
                val endIndex = pageEndIndex(sampleCounts, limit)
                if (endIndex != null && endIndex <= records.lastIndex) {
                    return endIndex
                }
            }
            val maxSamples = sampleCounts.maxOrNull() ?: 0
            // Below API 34 the size stays fixed. From API 34, it grows by at most four times,
            // bounded by limit divided by the largest sample count and by the hour count, and it
            // is never below 1.
            nextPageSize = if (sdkLevel < 34) {
                pageSize
            } else {
                Math.min(
                    pageSize * 4,
                    Math.min(limit / Math.max(1, maxSamples), (limit / 3600).coerceIn(1, 5000)),
                ).coerceAtLeast(1)
            }
            // Extras come only on the first page without a record limit. They are restricted to
            // the packages that produced this page's records.
            extras = if (request.isFirstPage() && recordLimit == null) {
                val sources = records.mapTo(HashSet()) { it.metadata.dataOrigin.packageName }
                aggregateReader.readRecords(request.recordClass, request.startTime, hours, sources, origins)
            } else {
                emptyList()
            }
        } else {
            val type = request.recordType
            // Sleep sessions are excluded from the extra session read that other session types
            // get.
            extras = if (request.isFirstPage() && recordLimit == null &&
                SessionTypes.names.contains(type) && type != "SLEEP_SESSION"
            ) {
                val sources = records.mapTo(HashSet()) { it.metadata.dataOrigin.packageName }
                sessionReader.readSessions(request.startTime, sources, origins)
            } else {
                emptyList()
            }
        }
        val healthToken = page.pageToken
        // The token packs the next page size with the Health Connect token. The size must be in
        // 1..5000 and the token non-empty. The prefix marks own-records reads.
        val nextToken: String? = if (healthToken != null) {
            val count = nextPageSize
            require(count in 1..5000) { "Page token record count $count is not in 1..5000" }
            require(healthToken.isNotEmpty()) { "Page token has no Health Connect token" }
            val prefix = if (request.ownRecordsOnly) "o1" else "v1"
            "$prefix:$count:$healthToken"
        } else {
            null
        }
        val pageLimit = request.recordLimit
        // Extras are non-empty only when there is no record limit, so the chunked branch never
        // needs them.
        if (!page.overfetched || pageLimit == null) {
            val list = readPageRecords(request, page.records + extras, granted)
            callback.report(toResponseMap(request, list, nextToken))
            return null
        }
        // The next token is dropped when the chunked conversion stopped before consuming the whole
        // page.
        val (list, complete) = readRecordsInChunks(request, page.records, granted, pageLimit)
        callback.report(toResponseMap(request, list, if (complete) nextToken else null))
        return null
    }

    suspend fun readAccessChecked(request: ReadRequest, callback: ResultCallback) {
        var current = request
        // Permissions are fetched for first pages and for every WORKOUT page. Other continuation
        // pages get an empty set.
        val granted: Set<String> = if (!request.isFirstPage() && request.recordType != "WORKOUT") {
            emptySet()
        } else {
            healthClient.permissionController.getGrantedPermissions()
        }
        // Access is decided only on the first page. Later pages keep the flags their request
        // already carries.
        val accessLevel = if (current.isFirstPage()) {
            AccessLevel.forPermissions(granted, current.recordClass)
        } else {
            null
        }
        // A read with no permission is answered with an empty map rather than an error.
        if (accessLevel == AccessLevel.NONE) {
            callback.report(EmptyResponse)
            return
        }
        if (accessLevel == AccessLevel.OWN) {
            check(current.isFirstPage()) { "Only the first page decides whether a read is of the app's own records" }
            current = ReadRequest(
                current.recordType,
                current.subtype,
                current.startTime,
                current.endTime,
                current.filters,
                current.limit,
                current.cursor,
                current.pageToken,
                current.recordLimit,
                ownRecordsOnly = true,
            )
        }
        try {
            readRecordsPage(current, granted, callback)
        } catch (e: SecurityException) {
            // Only own-records reads below API 34 turn a refusal into an empty response.
            // Everything else rethrows.
            if (!current.ownRecordsOnly) {
                throw e
            }
            if (sdkLevel >= 34) {
                throw e
            }
            Log.w("FLUTTER_HEALTH", "${current.recordType}: Health Connect refused to read this app's own records: $e")
            callback.report(EmptyResponse)
        }
    }
}
