/*
 * Holds a tag repository; this class declares no body of its own.
 */
package com.velnoro.p3.ui.components.tagdetails

import com.velnoro.p3.domain.core.TagRepository

class TagCopyHandler(private val repository: TagRepository)
