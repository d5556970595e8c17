package com.caltavia.ttplugins.adproviders

/** The mediation an ad comes from, or NONE when no side is chosen. */
enum class MediationSource { PRIMARY, CLOUDX, NONE }
