/*
 * Gathers helpers that sit between a Flutter method channel, Android Activities, location fixes
 * and Health Connect. Failures flow from reportError, which pulls any platform error code out of
 * the cause chain, into errorCodeFor, which turns it into one string code for the Dart side.
 * readRecordsWithRetry wraps the Jetpack client's record reads with a single enlarged-page retry
 * and hands empty or forced pages to RecordPaging. The remaining extension functions convert
 * units, metadata, data origins and time filters between the Jetpack client types and the platform
 * android.health.connect types in both directions.
 */
package unnamed

import android.app.ActivityOptions
import android.content.pm.PackageManager
import android.health.connect.HealthConnectException
import android.health.connect.LocalTimeRangeFilter
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.TimeRangeFilter
import android.health.connect.datatypes.AggregationType
import android.health.connect.datatypes.DataOrigin
import android.health.connect.datatypes.Device
import android.health.connect.datatypes.Metadata
import android.health.connect.datatypes.units.Energy
import android.health.connect.datatypes.units.Length
import android.health.connect.datatypes.units.Mass
import android.health.connect.datatypes.units.Power
import android.health.connect.datatypes.units.Velocity
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.os.RemoteException
import android.util.Log
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.metadata.DataOrigin as AppDataOrigin
import androidx.health.connect.client.records.metadata.Device as DeviceInfo
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.units.Energy as HealthEnergy
import androidx.health.connect.client.units.Length as HealthLength
import androidx.health.connect.client.units.Mass as HealthMass
import androidx.health.connect.client.units.Power as HealthPower
import androidx.health.connect.client.units.Velocity as HealthVelocity
import io.flutter.plugin.common.MethodChannel
import java.io.IOException
import java.util.Objects
import java.util.concurrent.CancellationException

/** Collects a Throwable's causal chain, bounded and cycle-safe. */
fun collectCauses(first: Throwable?): ArrayList<Throwable> {
    // The walk stops at ten entries or at the first cause already collected (compared by
    // identity), so an exception that names itself as its own cause yields a one-element list
    // instead of looping.
    val out = ArrayList<Throwable>()
    var c = first
    while (c != null && out.size < 10 && out.none { it === c }) {
        out.add(c)
        c = c.cause
    }
    return out
}

/**
 * True when this Activity is not exported, or when it was launched from this
 * app's own UID (Android 14+) or its own package (older versions).
 */
fun android.app.Activity.isLaunchedInternally(): Boolean {
    // A non-exported Activity can only be started from inside the app, so that alone answers true;
    // lookup failures fall back to the caller-identity check below.
    try {
        val pkgMgr = packageManager
        val cn = componentName
        if (pkgMgr != null && cn != null) {
            if (!pkgMgr.getActivityInfo(cn, 0).exported) return true
        }
    } catch (e: PackageManager.NameNotFoundException) {
        // fall through — defer to SDK check
    } catch (e: NullPointerException) {
        // fall through — defer to SDK check
    }
    // On API 34+ the launching UID is compared; older releases only expose callingPackage, which
    // is null unless the Activity was started for a result, so a plain startActivity there yields
    // false.
    return if (Build.VERSION.SDK_INT >= 34) {
        launchedFromUid == Process.myUid()
    } else {
        callingPackage == packageName
    }
}

/** Reads an intent extra, but ONLY when isLaunchedInternally(). */
fun android.app.Activity.getIntentExtra(key: String): String? {
    // A missing intent and an external launch both give null, so callers cannot tell the two
    // apart.
    val i = intent ?: return null
    return if (isLaunchedInternally()) i.getStringExtra(key) else null
}

/** Disables identity sharing on these ActivityOptions. */
fun ActivityOptions.disableShareIdentity() { setShareIdentityEnabled(false) }

/**
 * Maps a Throwable and an optional HealthConnectException error code to an
 * error code string.
 */
fun errorCodeFor(e: Throwable, healthErrorCode: Int?): String {
    // The checks run in a fixed order and the first match wins, so a size problem anywhere in the
    // chain outranks every other rule, even when the platform supplied an error code.
    val chain = collectCauses(e)

    // Size problems win over any error code.
    if (chain.any { it.message?.contains("Too many records in the cursor") == true }) {
        return "DATA_TOO_LARGE"
    }
    if (chain.any { it is OutOfMemoryError }) {
        return "DATA_TOO_LARGE"
    }

    // Message checks scan the whole chain but the type check below looks only at the outer
    // exception; a SecurityException wrapping a cause whose message contains "Rate limit"
    // therefore gives RATE_LIMIT_EXCEEDED, not PERMISSION_DENIED.
    if (healthErrorCode == null) {
        // Without an error code, classify by messages in the chain, then by the exception type.
        if (chain.any { it is IllegalArgumentException &&
                (it.message?.startsWith("Unsupported record") == true ||
                    it.message?.startsWith("Unsupported aggregation type") == true) }
        ) return "NOT_SUPPORTED"
        // Messages are lowercased first, so "Quota Exceeded" and "quota exceeded" both match.
        if (chain.any { it.message?.lowercase()?.let { s ->
                "quota exceeded" in s || "rate limit" in s } == true }
        ) return "RATE_LIMIT_EXCEEDED"
        return when (e) {
            is SecurityException -> "PERMISSION_DENIED"
            is IllegalArgumentException -> "INVALID_ARGUMENT"
            is UnsupportedOperationException -> "NOT_SUPPORTED"
            is RemoteException, is IOException -> "UNAVAILABLE"
            else -> "HEALTH_ERROR"
        }
    }

    // With a code present, only the size checks above still apply; any code not listed here gives
    // HEALTH_ERROR.
    return when (healthErrorCode) {
        5 -> "PERMISSION_DENIED"
        3 -> "INVALID_ARGUMENT"
        7 -> "RATE_LIMIT_EXCEEDED"
        9 -> "NOT_SUPPORTED"
        8, 4, 6 -> "UNAVAILABLE"
        else -> "HEALTH_ERROR"
    }
}

/** Returns the first finite number stored under one of [keys]. */
fun Bundle?.firstDoubleExtra(vararg keys: String): Double? {
    // Keys are tried in the given order; a key whose value is not a Number, or is NaN or infinite,
    // is skipped rather than ending the search. For keys a and b where a holds NaN and b holds 2,
    // the result is 2.0.
    this ?: return null
    for (key in keys) {
        if (!containsKey(key)) continue
        val value = when (val extra = get(key)) {
            is Number -> extra.toDouble()
            else -> null
        }
        if (value != null && !value.isNaN() && !value.isInfinite()) return value
    }
    return null
}

/**
 * Builds the map with four always-present entries, then adds optional ones only when the Location
 * reports having them; a null location gives null.
 */
fun locationToMap(location: Location?): HashMap<String, Any?>? {
    location ?: return null
    return hashMapOf<String, Any?>(
        "latitude" to location.latitude,
        "longitude" to location.longitude,
        "timestamp" to location.time,
        "is_mocked" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) location.isMock else location.isFromMockProvider,
    ).apply {
        // Later puts overwrite earlier ones, so "altitude" ends up as the platform MSL altitude on
        // API 34+ when present, else the extras MSL value, else the raw altitude.
        if (location.hasAltitude()) put("altitude", location.altitude)
        if (location.hasVerticalAccuracy()) put("altitude_accuracy", location.verticalAccuracyMeters)
        if (location.hasAccuracy()) put("accuracy", location.accuracy.toDouble())
        if (location.hasBearing()) put("heading", location.bearing.toDouble())
        if (location.hasBearingAccuracy()) put("heading_accuracy", location.bearingAccuracyDegrees)
        if (location.hasSpeed()) put("speed", location.speed.toDouble())
        if (location.hasSpeedAccuracy()) put("speed_accuracy", location.speedAccuracyMetersPerSecond.toDouble())
        // Without extras the apply block ends here, so the MSL and vertical-speed entries below
        // are not added.
        val extras = location.extras ?: return@apply
        if (extras.containsKey("geolocator_mslAltitude")) put("altitude", extras.getDouble("geolocator_mslAltitude"))
        if (extras.containsKey("geolocator_mslSatelliteCount")) put("gnss_satellite_count", extras.getDouble("geolocator_mslSatelliteCount"))
        if (extras.containsKey("geolocator_mslSatellitesUsedInFix")) put("gnss_satellites_used_in_fix", extras.getDouble("geolocator_mslSatellitesUsedInFix"))
        // This also replaces any altitude_accuracy set from vertical accuracy above, but only when
        // an MSL accuracy exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && location.hasMslAltitude()) {
            put("altitude", location.mslAltitudeMeters)
            if (location.hasMslAltitudeAccuracy()) put("altitude_accuracy", location.mslAltitudeAccuracyMeters)
        }
        // Vertical speed is read from the extras under several possible keys.
        extras.firstDoubleExtra("geolocator_verticalSpeed", "vertical_speed", "verticalSpeed", "vVel")
            ?.let { put("vertical_speed", it) }
        // A negative vertical-speed accuracy is dropped, while vertical speed itself may be any
        // finite value.
        extras.firstDoubleExtra("geolocator_verticalSpeedAccuracy", "vertical_speed_accuracy", "verticalSpeedAccuracy")
            ?.takeIf { it >= 0.0 }?.let { put("vertical_speed_accuracy", it) }
    }
}

/**
 * Reads one page of records. An exercise-session read on SDK 34 or 35 that fails
 * with the platform's null Integer error is retried once with a page size of 5000.
 * The remaining pages are read when the page is empty or [forceFallback] is set;
 * [ReadResult.overfetched] marks a result read through the retry request.
 */
suspend fun HealthConnectClient.readRecordsWithRetry(
    request: ReadRecordsRequest<*>,
    sdkVersion: Int,
    forceFallback: Boolean
): ReadResult {
    // attemptRequest records which request actually produced the page, so the end of the function
    // can tell whether the retry ran.
    val (attemptRequest, page) = try {
        request to readRecords(request)
    } catch (e: IllegalStateException) {
        val cause = e.cause
        // The retry applies only when every condition holds: a session read, SDK 34 or 35, and a
        // HealthConnectException cause with this exact message and error code 2; anything else
        // rethrows the original exception.
        val sessionOverflow = request.recordType == ExerciseSessionRecord::class &&
            (sdkVersion == 34 || sdkVersion == 35) &&
            cause != null &&
            cause.message == "java.lang.NullPointerException: Attempt to invoke virtual method 'int java.lang.Integer.intValue()' on a null object reference" &&
            cause is HealthConnectException &&
            cause.errorCode == 2
        if (!sessionOverflow) throw e

        val token = request.pageToken
        // Negative or non-numeric tokens give null. For a state of 5, bit 0 gives
        // usesOriginalStart true, bits 1-44 give a start of 2 and the count is 0.
        val range = token?.toLongOrNull()?.takeIf { it >= 0L }?.let { state ->
            // Bit 0 is a flag, bits 1-44 a time value, the bits from 45 on a count.
            ResumeToken(
                usesOriginalStart = (state and 1L) == 1L,
                startTimeMillis = (state shr 1) and 0xfffffffffffL,
                fallbackYears = (state ushr 45).toInt()
            )
        }
        // An unreadable page token gets no retry.
        val retryRequest = if (token != null && range == null) {
            // The retry goes ahead only when there is no token, or a token with a zero count whose
            // flag differs from the request's sort order, and the page size is still below 5000;
            // otherwise the original exception is rethrown.
            throw e
        } else if ((range == null || range.fallbackYears == 0 && range.usesOriginalStart != request.ascendingOrder) &&
            request.pageSize < 5000
        ) {
            // The copy keeps every field of the failed request, including its page token, and
            // changes only the page size.
            ReadRecordsRequest(
                request.recordType,
                request.timeRangeFilter,
                request.dataOriginFilter,
                request.ascendingOrder,
                5000,
                request.pageToken
            )
        } else {
            null
        } ?: throw e
        // A failure of the retried read is not caught here and propagates to the caller.
        Log.w("FLUTTER_HEALTH", "Health Connect failed on a route outside the page, reading on: $e")
        retryRequest to readRecords(retryRequest)
    }

    // A non-empty page is returned as is with its own token; an empty page or forceFallback sends
    // the first page and the request that produced it to RecordPaging.readAllPages.
    val readResult = if (!forceFallback && page.records.isNotEmpty()) {
        ReadResult(page.records, page.pageToken)
    } else {
        RecordPaging.readAllPages(this, attemptRequest, page)
    }
    // Identity comparison marks results that came from the retry request by rebuilding them with
    // the final flag set to true.
    return if (attemptRequest !== request) {
        ReadResult(readResult.records, readResult.pageToken, readResult.pageCount, true)
    } else {
        readResult
    }
}

/** Logs a platform failure and reports it with its error code. */
fun MethodChannel.Result.reportError(e: Throwable, context: String) {
    // Cancellation is rethrown so coroutine cancellation keeps propagating instead of reaching
    // Dart as an error.
    if (e is CancellationException) throw e
    var healthErrorCode: Int? = null
    // HealthConnectException is a platform class from API 34, so the chain is searched only there;
    // the first one found supplies the code.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        val healthException = collectCauses(e)
            .filterIsInstance<HealthConnectException>()
            .firstOrNull()
        healthErrorCode = healthException?.errorCode
    }
    // The details map always carries the outer exception's class name and the code, which is null
    // below API 34 or when no HealthConnectException is in the chain.
    val code = errorCodeFor(e, healthErrorCode)
    Log.e("FLUTTER_HEALTH::ERROR", "$context failed with $code", e)
    error(
        code,
        e.message ?: e.toString(),
        mapOf(
            "exception" to e.javaClass.name,
            "healthConnectErrorCode" to healthErrorCode
        )
    )
}

fun AggregateMetric<*>.toAggregationType(): AggregationType<*> {
    // Maps are checked in this order and the first hit wins. The exception message begins with
    // "Unsupported aggregation type", which errorCodeFor reports as NOT_SUPPORTED when no platform
    // code is present.
    return AggregationTypeMappings.doubleAggregationTypes[this]
        ?: AggregationTypeMappings.durationAggregationTypes[this]
        ?: AggregationTypeMappings.longAggregationTypes[this]
        ?: AggregationTypeMappings.energyAggregationTypes[this]
        ?: AggregationTypeMappings.kilogramsAggregationTypes[this]
        ?: AggregationTypeMappings.lengthAggregationTypes[this]
        ?: AggregationTypeMappings.massAggregationTypes[this]
        ?: AggregationTypeMappings.powerAggregationTypes[this]
        ?: AggregationTypeMappings.pressureAggregationTypes[this]
        ?: AggregationTypeMappings.velocityAggregationTypes[this]
        ?: AggregationTypeMappings.volumeAggregationTypes[this]
        ?: AggregationTypeMappings.temperatureAggregationTypes[this]
        ?: AggregationTypeMappings.percentageAggregationTypes[this]
        ?: throw IllegalArgumentException("Unsupported aggregation type " + metricKey)
}

/** Maps a HealthConnectException to the standard exception for its error code. */
fun HealthConnectException.toStandardException(): Exception {
    // The results fall into the types errorCodeFor classifies without a code: 3 gives
    // IllegalArgumentException, 5 SecurityException, and 4 and 6 exception types that map to
    // UNAVAILABLE; every other code gives IllegalStateException.
    return when (errorCode) {
        3 -> IllegalArgumentException(this)
        4 -> IOException(this)
        5 -> SecurityException(this)
        // RemoteException receives only the message, so the original exception is not kept as its
        // cause.
        6 -> RemoteException(message)
        else -> IllegalStateException(this)
    }
}

/** Returns null for a mass of exactly Double.MIN_VALUE grams. */
fun Mass.toHealthMassOrNull(): HealthMass? {
    // Double.MIN_VALUE is the smallest positive double, not a negative number, and only an exact
    // match is turned into null; zero still becomes a mass of 0 g.
    if (inGrams == Double.MIN_VALUE) return null
    return HealthMass.grams(inGrams)
}

fun AppDataOrigin.toPlatformDataOrigin(): DataOrigin {
    // Only the package name is copied into the platform origin.
    val builder = DataOrigin.Builder()
    builder.setPackageName(packageName)
    return builder.build()
}

fun HealthEnergy.toPlatformEnergy(): Energy = Energy.fromCalories(inCalories)

fun HealthLength.toPlatformLength(): Length = Length.fromMeters(inMeters)

fun HealthMass.toPlatformMass(): Mass = Mass.fromGrams(inGrams)

/**
 * Manufacturer and model are set only when non-null, so the platform builder defaults stand in for
 * missing values.
 */
fun RecordMetadata.toPlatformMetadata(): Metadata {
    val builder = Metadata.Builder()
    val deviceInfo = device
    if (deviceInfo != null) {
        val deviceBuilder = Device.Builder()
        val manufacturer = deviceInfo.manufacturer
        if (manufacturer != null) {
            deviceBuilder.setManufacturer(manufacturer)
        }
        val model = deviceInfo.model
        if (model != null) {
            deviceBuilder.setModel(model)
        }
        // An unknown device type falls back to the mapping of type 0.
        val platformDevice = try {
            // A device type missing from the mapping is passed as 0; if the builder rejects the
            // mapped value, the build is retried with the mapping for type 0.
            deviceBuilder.setType(HealthConstantMappings.deviceTypeToPlatform[deviceInfo.type] ?: 0).build()
        } catch (e: IllegalArgumentException) {
            deviceBuilder.setType(HealthConstantMappings.deviceTypeToPlatform[0] ?: 0).build()
        }
        builder.setDevice(platformDevice)
    }
    builder.setLastModifiedTime(lastModifiedTime)
    builder.setId(id)
    builder.setDataOrigin(dataOrigin.toPlatformDataOrigin())
    builder.setClientRecordId(clientRecordId)
    builder.setClientRecordVersion(clientRecordVersion)
    // A recording method missing from the mapping is sent as 0.
    builder.setRecordingMethod(HealthConstantMappings.recordingMethodToPlatform[recordingMethod] ?: 0)
    return builder.build()
}

fun HealthPower.toPlatformPower(): Power = Power.fromWatts(inWatts)

/** Uses a local time filter when a local start time is set, otherwise an instant filter. */
fun androidx.health.connect.client.time.TimeRangeFilter.toPlatformTimeRangeFilter(): TimeRangeFilter {
    // When localStartTime is set, localEndTime is passed as the end and the instant fields are
    // ignored.
    val localStart = localStartTime
    return if (localStart == null) {
        TimeInstantRangeFilter.Builder().setStartTime(startTime).setEndTime(endTime).build()
    } else {
        LocalTimeRangeFilter.Builder().setStartTime(localStart).setEndTime(localEndTime).build()
    }
}

fun HealthVelocity.toPlatformVelocity(): Velocity = Velocity.fromMetersPerSecond(inMetersPerSecond)

fun Energy.toHealthEnergy(): HealthEnergy = HealthEnergy.calories(inCalories)

fun Mass.toHealthMass(): HealthMass = HealthMass.grams(inGrams)

/** Converts platform metadata; a default (empty) device becomes null. */
fun Metadata.toRecordMetadata(): RecordMetadata {
    // requireNonNull throws a NullPointerException when the platform origin has no package name,
    // instead of building an origin with null.
    val origin = AppDataOrigin(Objects.requireNonNull(dataOrigin.packageName))
    // An unmapped platform recording method becomes 0, as does an unmapped device type below.
    val method = HealthConstantMappings.recordingMethodFromPlatform[recordingMethod] ?: 0
    val platformDevice = device
    // Equality with a freshly built default Device marks a device with no details set, which
    // becomes null, mirroring toPlatformMetadata skipping the device when it is null.
    val deviceInfo = if (platformDevice == Device.Builder().build()) {
        null
    } else {
        DeviceInfo(
            HealthConstantMappings.deviceTypeFromPlatform[platformDevice.type] ?: 0,
            platformDevice.manufacturer,
            platformDevice.model
        )
    }
    return RecordMetadata(method, id, origin, lastModifiedTime, clientRecordId, clientRecordVersion, deviceInfo)
}
