package com.caltavia.ttplugins.banners.utils

import com.caltavia.ttplugins.banners.control.interfaces.BannerSourceType

/** The result of one banner source's load, as handed to the host's [BannerLoadCallback]. */
data class BannerLoadState(val success: Boolean, val source: BannerSourceType)
