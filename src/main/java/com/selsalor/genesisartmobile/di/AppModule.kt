package com.selsalor.genesisartmobile.di

import android.content.Context
import android.os.Build
import android.provider.Settings
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Named

/** The identity strings that StreamingService adds to the get_capabilities report. */
@Module
@InstallIn(SingletonComponent::class)
object AppModule {
    @Provides
    @Named("deviceId")
    fun deviceId(@ApplicationContext context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()

    @Provides
    @Named("deviceModel")
    fun deviceModel(): String = Build.MODEL
}
