package com.talsano.myapplication

/**
 * Push the job list, the cached balance, the onboarding state, the compute progress,
 * and the passive-sync summary into the WebView in one shot.
 */
fun MainActivity.liveJobsHydration(
    safeJson: String,
    jobs: List<JobStateEntity>,
    pendingPassiveCount: Int,
    totalPassiveValueUsd: String
) {
    // When the WebView isn't ready, the whole push is skipped.
    if (webViewReady) {
        callJs("hydrateLiveJobs", safeJson)

        // Re-inject the cached balance into the UI, unless it is negative.
        if (cachedBalanceUsd >= 0) {
            webView.evaluateJavascript("updateBalance($cachedBalanceUsd);", null)
        }

        // Tell the frontend whether the node is onboarded.
        val isOnboarded = configManager.isOnboarded()
        webView.evaluateJavascript("syncOnboardingStatus($isOnboarded);", null)

        // Syncing computing animation bar (0-to-100 representation based on time spent in PROVING)
        val activeProving = jobs.firstOrNull { it.status == JobStatus.PROVING }
        // Only the first PROVING job drives the bar.
        activeProving?.let { job ->
            val elapsed = System.currentTimeMillis() - job.updatedAt
            // The bar moves one percent per 300 ms and caps at 100 after 30 s, so 4,500 ms elapsed
            // gives 15.
            val barProgress = (elapsed / 300L).toInt().coerceAtMost(100)
            webView.evaluateJavascript("updateComputeProgress($barProgress);", null)
        }

        // Push the passive sync stats out to the dashboard
        callJs("updateEnvPassiveStats", pendingPassiveCount, totalPassiveValueUsd)
    }
}
