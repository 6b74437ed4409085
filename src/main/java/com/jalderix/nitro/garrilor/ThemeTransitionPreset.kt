/*
 * Enumerates fifteen transition presets with codes 0 through 14 in declaration order, NONE being
 * 0.
 */
package com.jalderix.nitro.garrilor

enum class ThemeTransitionPreset(val value: Int) {
  NONE(0),
  FADE(1),
  SLIDERIGHTTOLEFT(2),
  SLIDELEFTTORIGHT(3),
  CIRCLETOPRIGHT(4),
  CIRCLETOPLEFT(5),
  CIRCLEBOTTOMRIGHT(6),
  CIRCLEBOTTOMLEFT(7),
  CIRCLECENTER(8),
  BLUR(9),
  BLURRIGHTTOLEFT(10),
  BLURLEFTTORIGHT(11),
  CIRCLEFROMORIGIN(12),
  SLIDEFROMORIGIN(13),
  BLURFROMORIGIN(14);

  companion object
}
