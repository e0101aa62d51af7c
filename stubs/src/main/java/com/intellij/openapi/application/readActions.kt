// Stand-in for the host IDE's read actions (no write actions exist here, so the block just runs); holds only what this project calls.
package com.intellij.openapi.application

fun <T> runReadAction(block: () -> T): T = block()

fun <T> runReadActionBlocking(block: () -> T): T = block()
