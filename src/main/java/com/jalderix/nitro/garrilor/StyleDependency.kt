/*
 * Enumerates the style dependency kinds with codes 1 through 9; no entry uses 0.
 */
package com.jalderix.nitro.garrilor

enum class StyleDependency(val value: Int) {
  COLORSCHEME(1),
  THEME(2),
  DIMENSIONS(3),
  ORIENTATION(4),
  INSETS(5),
  FONTSCALE(6),
  RTL(7),
  ADAPTIVETHEMES(8),
  VARIABLES(9);

  companion object
}
