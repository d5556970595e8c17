/*
 * Returns a new connector with the default timeout on every call; being open, it can be
 * overridden.
 */
package com.caltavia.ttplugins.core.common.httpconnector

/** Creates the connectors that the modules fetch URLs with. */
open class TTPHttpConnectorFactory {
    open fun createHttpConnector(): TTPHttpConnector = TTPHttpConnector()
}
