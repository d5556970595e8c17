/*
 * Empty abstract base type for banner control events, declaring no members.
 */
package com.caltavia.ttplugins.banners.control.interfaces;

public abstract class BannerControlEvent {
}
