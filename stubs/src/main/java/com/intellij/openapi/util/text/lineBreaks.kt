// Stand-in for the host IDE's Char.isLineBreak; holds only what this project calls.
package com.intellij.openapi.util.text

fun Char.isLineBreak(): Boolean = StringUtilKmp.isLineBreak(this)
