package com.caltavia.ttplugins.core.floorAdjusted

/** The ad unit keys of one dynamic-floor format. */
data class TTPDynamicModeAdUnitConfiguration(
    val floorAdUnits: List<String>,
    val hardFloorAdUnits: List<String>,
    val noFloorAdUnit: String?,
)
