package com.talsano.myapplication

/** Reporta al JS el resultado del envío del informe de navegación (código HTTP). */
internal fun MainActivity.reportNavResult(code: Int) {
    // Any 2xx means success; for example, 404 becomes "error:404".
    callJs("_navReportCallback", if (code in 200..299) "ok" else "error:$code")
}
