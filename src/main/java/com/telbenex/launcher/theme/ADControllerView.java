package com.telbenex.launcher.theme;

/**
 * The type of ThemeActivity's unused ad controller field; it has no behaviour here.
 */
class ADControllerView {
}
