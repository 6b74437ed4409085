/*
 * Lists the two orientations, each with a fixed integer code.
 */
package com.jalderix.nitro.garrilor

enum class Orientation(val value: Int) {
  PORTRAIT(0),
  LANDSCAPE(1);

  companion object
}
