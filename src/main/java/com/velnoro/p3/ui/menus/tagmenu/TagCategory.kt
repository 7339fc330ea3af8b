package com.velnoro.p3.ui.menus.tagmenu

/** Which of the lists the tag menu offers. */
enum class TagCategory { All }
