/*
 * Lists the two change sources, each with a fixed integer code.
 */
package com.jalderix.nitro.garrilor

enum class RuntimeChangeSource(val value: Int) {
  NATIVE(0),
  USER(1);

  companion object
}
