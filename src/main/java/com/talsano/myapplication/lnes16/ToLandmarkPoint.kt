package com.talsano.myapplication.lnes16

import com.google.mlkit.vision.facemesh.FaceMeshPoint

/** Ext interna — mapper local de FaceMeshPoint a LandmarkPoint */
internal fun FaceMeshPoint.toLandmarkPoint() = LandmarkPoint(
    index = index,
    x = position.x,
    y = position.y,
    z = position.z
)
