package com.talsano.myapplication.lnes16

/** Punto de referencia facial del Mesh de ML Kit */
data class LandmarkPoint(
    val index: Int,
    val x: Float,
    val y: Float,
    val z: Float,
    val changed: Boolean = true  // false = igual al frame anterior
)
