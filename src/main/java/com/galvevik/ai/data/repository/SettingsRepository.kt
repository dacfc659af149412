/*
 * Persists the API key in a preferences DataStore file named settings and exposes it as a Flow
 * that updates after each save.
 */
package com.galvevik.ai.data.repository

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The delegate keeps one DataStore per process for the file, which DataStore requires.
 */
private val Context.settingsStore by preferencesDataStore(name = "settings")
private val API_KEY = stringPreferencesKey("openai_api_key")

/**
 * The OpenAI key kept on the device in DataStore preferences; empty until one is saved.
 */
class SettingsRepository(private val context: Context) {

    // Emits an empty string while no key is stored, then each newly saved value.
    val apiKeyFlow: Flow<String> = context.settingsStore.data.map { it[API_KEY].orEmpty() }

    suspend fun saveApiKey(key: String) {
        // edit suspends until the new value is written.
        context.settingsStore.edit { it[API_KEY] = key }
    }
}
