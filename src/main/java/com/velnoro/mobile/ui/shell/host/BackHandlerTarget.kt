package com.velnoro.mobile.ui.shell.host

/**
 * Identifies the navigation context handed to [MobileBackHandler].
 */
public interface BackHandlerTarget
