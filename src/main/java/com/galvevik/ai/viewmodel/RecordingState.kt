package com.galvevik.ai.viewmodel

/**
 * RadioUiState starts in IDLE. Only one phase holds at a time.
 */
enum class RecordingState {
    IDLE,         // 空闲
    RECORDING,    // 录音中
    TRANSCRIBING  // 转写中
}
