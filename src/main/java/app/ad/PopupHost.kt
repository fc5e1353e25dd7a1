package app.ad

/** The host the popup builders read their loading and alert state from: every page is one. */
typealias PopupHost = BasePager

/** Base of the pages that show the shared popup; it is BasePager. */
typealias AdPopupState = BasePager
