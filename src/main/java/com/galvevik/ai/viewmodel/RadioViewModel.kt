package com.galvevik.ai.viewmodel

import java.util.concurrent.atomic.AtomicLong

/**
 * One counter for all messages keeps ids unique per process. The first id is 1.
 */
internal val _msgIdCounter = AtomicLong(0)
