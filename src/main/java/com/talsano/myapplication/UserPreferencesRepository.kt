/*
 * Persists one onboarding-complete flag in a Preferences DataStore. The repository exposes the
 * flag as a Flow that reads false until the key is first written, and writes it through an edit
 * transaction. isOnboardingComplete blocks the calling thread until the first value arrives.
 */
package com.talsano.myapplication

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

/** The app's preferences store (files/datastore/user_preferences.preferences_pb). */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "user_preferences")

/** The stored onboarding flag, read at once (ConfigManager.isOnboarded). */
fun isOnboardingComplete(context: Context): Boolean = runBlocking { UserPreferencesRepository(context).onboardingComplete.first() }

class UserPreferencesRepository(private val context: Context) {

    private object PreferencesKeys {
        /**
         * This string is the on-disk key, so renaming it makes existing installs read false.
         */
        val ONBOARDING_COMPLETE = booleanPreferencesKey("onboarding_complete")
    }

    val onboardingComplete: Flow<Boolean> = context.dataStore.data.map { preferences ->
        preferences[PreferencesKeys.ONBOARDING_COMPLETE] ?: false
    }

    /**
     * The edit runs as a suspending transactional write, and onboardingComplete emits the new
     * value after it commits.
     */
    suspend fun setOnboardingComplete(onboardingComplete: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.ONBOARDING_COMPLETE] = onboardingComplete
        }
    }
}
