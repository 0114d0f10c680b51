package com.talsano.myapplication

/** Reporta al JS que el envío del informe de navegación falló. */
internal fun MainActivity.reportNavError() {
    // Uses the same callback as reportNavResult, but sends a bare "error" with no status code.
    callJs("_navReportCallback", "error")
}
