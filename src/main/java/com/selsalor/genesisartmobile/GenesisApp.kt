package com.selsalor.genesisartmobile

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

/** Holds Hilt's application component, which injects StreamingService. */
@HiltAndroidApp(Application::class)
class GenesisApp : Hilt_GenesisApp()
