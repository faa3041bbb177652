/*
 * Names the two navigation states: the menu, or a feature by id.
 */
package com.alnevik

sealed class Screen {
    data object Main : Screen()
    data class Feature(val id: String) : Screen()
}
