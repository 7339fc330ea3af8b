package com.velnoro.p3.ui.screens.tags

import com.velnoro.p3.domain.core.TagRepository

/**
 * Holds a reference to the TagRepository.
 */
class TagRepositoryHolder(
    private val tagRepository: TagRepository,
)
