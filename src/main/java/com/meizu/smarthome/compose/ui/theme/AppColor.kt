/*
 * Color constants for the app; the first three are var, so any code can reassign them for every
 * caller.
 */
package com.meizu.smarthome.compose.ui.theme

import androidx.compose.ui.graphics.Color

var AppTheme= Color(0xFF1BD4A8)
var AppBackground= Color(0xFFF1F5FC)
var AppWhiteBackground= Color.White

val Purple80 = Color(0xFFD0BCFF)
val PurpleGrey80 = Color(0xFFCCC2DC)
val Pink80 = Color(0xFFEFB8C8)

val Purple40 = Color(0xFF6650a4)
val PurpleGrey40 = Color(0xFF625b71)
val Pink40 = Color(0xFF7D5260)
