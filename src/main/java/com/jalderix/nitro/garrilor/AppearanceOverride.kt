/*
 * Maps each appearance override to a fixed integer code, UNSPECIFIED being zero.
 */
package com.jalderix.nitro.garrilor

enum class AppearanceOverride(val value: Int) {
  UNSPECIFIED(0),
  LIGHT(1),
  DARK(2);

  companion object
}
