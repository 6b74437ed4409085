/*
 * Lists the two color schemes, each with a fixed integer code.
 */
package com.jalderix.nitro.garrilor

enum class ColorScheme(val value: Int) {
  LIGHT(0),
  DARK(1);

  companion object
}
