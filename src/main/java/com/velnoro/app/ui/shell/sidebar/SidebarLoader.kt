/*
 * Loads sidebar metrics for a list of requests and publishes them, together with the ids still
 * loading, through a StateFlow of ShellSidebarMetricsState. updateRequests, selectKey and
 * setActive all funnel into restartLoads, except that a change in revisions alone goes through
 * scheduleRefresh, which throttles it. Each restart bumps a revision counter and cancels the
 * previous job. It orders requests with the preferred key first and then by priority, skips items
 * already loaded at the same fingerprint and revision, and loads the rest with at most
 * maxConcurrentLoads in parallel. The applied maps record which fingerprint and revision each
 * shown metric came from.
 */
package com.velnoro.app.ui.shell.sidebar

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flow

internal class SidebarLoader (
   private val scope: CoroutineScope,
   private val maxConcurrentLoads: Int = 2,
   private val minRevisionInterval: Duration = defaultRevisionInterval,
   private val timeSource: TimeSource = TimeSource.Monotonic,
) {
   init {
      // flatMapMerge needs a positive concurrency, so zero or negative values fail at
      // construction.
      require(maxConcurrentLoads > 0) { "maxConcurrentLoads must be positive" }
   }

   internal val mutableState = MutableStateFlow(ShellSidebarMetricsState())
   val state: StateFlow<ShellSidebarMetricsState> = mutableState.asStateFlow()

   /**
    * Each launched load captures this value and ignores its results once a later restart has
    * incremented it.
    */
   private var revision = 0L
   private var requests: List<ShellSidebarMetricRequest> = emptyList()
   /**
    * lastTags and lastVersions hold what the current request list asks for, while appliedTags and
    * appliedVersions hold what the displayed metrics were actually loaded from.
    */
   private var lastTags: Map<String, String> = emptyMap()
   private var lastVersions: Map<String, Long> = emptyMap()
   private var appliedTags: Map<String, String> = emptyMap()
   private var appliedVersions: Map<String, Long> = emptyMap()
   private var loadJob: Job? = null
   /**
    * This marks the time of the latest restart, and scheduleRefresh measures its throttle interval
    * from it.
    */
   private var lastRequestMark: TimeMark? = null
   private var refreshJob: Job? = null
   @Volatile private var active = true
   @Volatile private var selectedKey: String? = null

   fun updateRequests(items: List<ShellSidebarMetricRequest>, preferredKey: String? = null) {
      // When itemIds repeat, only the first request for each itemId is kept.
      val newItems = items.distinctBy { it.itemId }
      val newTags = newItems.associate { it.itemId to it.fingerprint }
      val newVersions = newItems.associate { it.itemId to it.revision }
      // The comparison uses the ordered list of pairs, so reordering, adding or removing an item
      // also counts as a change.
      val priorityChanged = newItems.map { it.itemId to it.priority } != requests.map {
         it.itemId to it.priority
      }
      val fingerprintsChanged = newTags != lastTags
      val versionsChanged = newVersions != lastVersions
      requests = newItems
      lastTags = newTags
      lastVersions = newVersions

      // For example, if only a revision goes from 3 to 4, scheduleRefresh runs, but a new
      // fingerprint restarts loading at once.
      if (preferredKey != null || priorityChanged || fingerprintsChanged) {
         restartLoads(preferredKey)
      } else if (versionsChanged) {
         scheduleRefresh()
      }
   }

   // Revision-only changes are throttled: wait for the running load and the minimum interval first.
   private fun scheduleRefresh() {
      // A pending refresh reads requests only when it finally restarts, so it already covers newer
      // updates.
      if (refreshJob?.isActive == true) return
      val elapsed = lastRequestMark?.elapsedNow() ?: Duration.INFINITE
      // With a 1 second interval and the last restart 300 ms ago, the job waits about 700 ms
      // before restarting.
      if (loadJob?.isActive == true || elapsed < minRevisionInterval) {
         refreshJob = scope.launch {
            do {
               // The loop repeats if another restart launched a new load during the delay.
               loadJob?.takeIf(Job::isActive)?.join()
               val waitDuration = minRevisionInterval - (lastRequestMark?.elapsedNow()
                  ?: Duration.INFINITE)
               if (waitDuration.isPositive()) delay(waitDuration)
            } while (loadJob?.isActive == true)
            refreshJob = null
            restartLoads(null)
         }
      } else {
         restartLoads(null)
      }
   }

   fun selectKey(key: String) {
      selectedKey = key
      // selectedKey is stored even when the item is unknown or still loading, so a later restart
      // while inactive still includes it.
      if (requests.none { it.itemId == key } || key in mutableState.value.loadingItemIds) return
      restartLoads(key)
   }

   fun setActive(value: Boolean) {
      if (active == value) return
      active = value
      // Going inactive drops pending loads for items that are neither preferred nor selected, and
      // going active loads them again.
      restartLoads(null)
   }

   private fun isApplied(request: ShellSidebarMetricRequest): Boolean =
      appliedTags[request.itemId] == request.fingerprint &&
         request.itemId in mutableState.value.metrics

   private fun restartLoads(preferredKey: String?) {
      val currentRevision = ++revision
      val previousJob = loadJob
      previousJob?.cancel()
      lastRequestMark = timeSource.markNow()
      // For example, with preferred key b and priorities a=1, b=5, c=0, the load order is b, c, a.
      val order = compareBy<ShellSidebarMetricRequest> {
         if (it.itemId == preferredKey) 0 else 1
      }.thenBy { it.priority }

      val sortedRequests = requests.sortedWith(order)
      // Metrics whose fingerprint still matches stay visible, even when their revision is stale
      // and they are about to reload.
      val appliedRequests = sortedRequests.filter(::isApplied).map { it.itemId }.toSet()
      val unchangedRequests = sortedRequests
         .filter { isApplied(it) && appliedVersions[it.itemId] == it.revision }
         .map { it.itemId }.toSet()
      val pendingRequests = sortedRequests.filter { it.itemId !in unchangedRequests }
      // While inactive, only the preferred and the selected item are loaded.
      val requestsToLoad = if (active) pendingRequests else {
         val allowedKeys = setOfNotNull(preferredKey, selectedKey)
         pendingRequests.filter { it.itemId in allowedKeys }
      }
      // Metrics for removed items, or for items whose fingerprint changed, disappear here before
      // any new load finishes.
      mutableState.value = ShellSidebarMetricsState(
         metrics = mutableState.value.metrics.filterKeys { it in appliedRequests },
         loadingItemIds = requestsToLoad.mapTo(mutableSetOf(),
            ShellSidebarMetricRequest::itemId),
      )
      if (requestsToLoad.isEmpty()) return

      loadJob = scope.launch {
         requestsToLoad.asFlow()
            .flatMapMerge(concurrency = maxConcurrentLoads) { request ->
               flow {
                  emit(
                     try {
                        // load may return null, which the collector treats as having no metric.
                        LoadResult.Success(request, request.load())
                     } catch (cause: CancellationException) {
                        // Cancellation is rethrown so that a superseded run stops instead of
                        // recording a failure.
                        throw cause
                     } catch (_: Exception) {
                        LoadResult.Failed(request)
                     },
                  )
               }
            }
            .collect { result ->
               // Drop results of superseded runs or of requests whose fingerprint has changed.
               if (revision != currentRevision) return@collect
               val request = result.request
               // The request list may have changed the item's fingerprint while this load was
               // running.
               if (lastTags[request.itemId] != request.fingerprint) return@collect

               val updatedMetrics = mutableState.value.metrics.toMutableMap()
               when (result) {
                  is LoadResult.Success -> {
                     if (result.metric == null) {
                        updatedMetrics.remove(request.itemId)
                        appliedTags -= request.itemId
                        appliedVersions -= request.itemId
                     } else {
                        updatedMetrics[request.itemId] = result.metric
                        appliedTags += request.itemId to request.fingerprint
                        appliedVersions += request.itemId to request.revision
                     }
                  }

                  is LoadResult.Failed -> {
                     // A failure clears the metric and its applied entries, so the next restart
                     // tries the item again.
                     updatedMetrics.remove(request.itemId)
                     appliedTags -= request.itemId
                     appliedVersions -= request.itemId
                  }
               }
               mutableState.value = mutableState.value.copy(
                  metrics = updatedMetrics,
                  loadingItemIds = mutableState.value.loadingItemIds - request.itemId,
               )
            }
      }
   }

   private sealed interface LoadResult {
      val request: ShellSidebarMetricRequest
      data class Success(
         override val request: ShellSidebarMetricRequest,
         val metric: ShellSidebarMetric?,
      ) : LoadResult
      data class Failed(override val request: ShellSidebarMetricRequest) : LoadResult
   }

   private companion object {
      val defaultRevisionInterval = 1.seconds
   }
}
