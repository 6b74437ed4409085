/*
 * The package answers for one module name only, and that module runs the library's native
 * initialization before it builds its NativePlatformAndroid from the React context. The module
 * keeps that platform for its whole life and exposes it as platform. invalidate is the only place
 * where the module hands teardown to the platform, so a host must call it to stop the platform.
 */
package com.garrilor

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.BaseJavaModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider
import com.jalderix.nitro.garrilor.garrilorOnLoad

/**
 * Starts the theme runtime: its module loads the garrilor library and creates the NativePlatformAndroid
 * that the host hands to JS.
 */
class GarrilorPackage : BaseReactPackage() {
	/**
	 * Any other name yields null, so this package serves exactly one module.
	 */
	override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
		if (name == GarrilorModule.NAME) GarrilorModule(reactContext) else null

	override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider {
		// In the library's positional order, the flags turn off overriding an existing module, ask
		// for eager initialization, and mark the module as neither a C++ module nor a Turbo
		// module.
		mapOf(GarrilorModule.NAME to ReactModuleInfo(GarrilorModule.NAME, GarrilorModule::class.java.name, false, true, false, false))
	}
}

class GarrilorModule(reactContext: ReactApplicationContext) : BaseJavaModule(reactContext) {
	val platform: NativePlatformAndroid

	init {
		// The native side is initialized before the platform object is constructed.
		garrilorOnLoad.initializeNative()
		this.platform = NativePlatformAndroid(reactContext)
	}

	override fun getName() = NAME

	override fun invalidate() {
		// The tests rely on this call: after invalidate, configuration changes no longer reach any
		// runtime-change listener.
		this.platform.onDestroy()
	}

	companion object {
		const val NAME = "Garrilor"
	}
}
