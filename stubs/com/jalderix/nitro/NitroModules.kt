// Stand-in for the Nitro bridge runtime's NitroModules, which the app loads at run time: the host sets the
// application context before it constructs any Hybrid object.
package com.jalderix.nitro

import com.facebook.react.bridge.ReactApplicationContext

object NitroModules {
  @JvmStatic
  var applicationContext: ReactApplicationContext? = null
}
