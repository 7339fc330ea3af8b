/*
 * Maps key presses to KeyIntents through a fixed table of KeyBinding lists, one per scope. A
 * KeyPress, usually built by KeyEventMapper, is checked by matchesChord against each binding's
 * chord, and scopeMatches decides which lists count for the focused scope. Only key-down presses
 * ever match; key-up presses yield null or false. Lookup scans the lists in declaration order and
 * returns the first hit, so list order sets precedence.
 */
package com.velnoro.p3.ui.keyboard

import androidx.compose.ui.input.key.Key

/**
 * Global bindings are also consulted in every non-global scope and sit first in allBindings, so
 * they win over a scope's own binding for the same press.
 */
private val globalBindings = listOf(
    KeyBinding(KeyChord(Key.F, requireCtrlOrMeta = true), KeyScope.Global, KeyIntent.FocusSearch),
    KeyBinding(KeyChord(Key.Z, forbidShift = true, requireCtrlOrMeta = true), KeyScope.Global, KeyIntent.Undo),
    KeyBinding(KeyChord(Key.Z, requireShift = true, requireCtrlOrMeta = true), KeyScope.Global, KeyIntent.Redo),
    KeyBinding(KeyChord(Key.Spacebar, forbidCtrlOrMeta = true, forbidAlt = true), KeyScope.Global, KeyIntent.TogglePlayback)
)

/**
 * Plain arrow, Page and Home/End chords forbid Shift while their extend twins require it, so a
 * press can match only one of each pair.
 */
private val libraryTableBindings = listOf(
    KeyBinding(KeyChord(Key.Escape), KeyScope.LibraryTable, KeyIntent.Cancel),
    KeyBinding(KeyChord(Key.F, requireCtrlOrMeta = true), KeyScope.LibraryTable, KeyIntent.FocusSearch),
    KeyBinding(KeyChord(Key.Spacebar, forbidCtrlOrMeta = true, forbidAlt = true), KeyScope.LibraryTable, KeyIntent.TogglePlayback),
    KeyBinding(KeyChord(Key.Backspace, forbidCtrlOrMeta = true), KeyScope.LibraryTable, KeyIntent.RemoveSelection),
    KeyBinding(KeyChord(Key.Delete, forbidCtrlOrMeta = true), KeyScope.LibraryTable, KeyIntent.RemoveSelection),
    KeyBinding(KeyChord(Key.DirectionDown, forbidShift = true, forbidCtrlOrMeta = true), KeyScope.LibraryTable, KeyIntent.MoveCursor(1, extend = false)),
    KeyBinding(KeyChord(Key.DirectionUp, forbidShift = true, forbidCtrlOrMeta = true), KeyScope.LibraryTable, KeyIntent.MoveCursor(-1, extend = false)),
    KeyBinding(KeyChord(Key.DirectionDown, requireShift = true, forbidCtrlOrMeta = true), KeyScope.LibraryTable, KeyIntent.MoveCursor(1, extend = true)),
    KeyBinding(KeyChord(Key.DirectionUp, requireShift = true, forbidCtrlOrMeta = true), KeyScope.LibraryTable, KeyIntent.MoveCursor(-1, extend = true)),
    KeyBinding(KeyChord(Key.PageDown, forbidShift = true, forbidCtrlOrMeta = true), KeyScope.LibraryTable, KeyIntent.MoveCursorByPage(1, extend = false)),
    KeyBinding(KeyChord(Key.PageUp, forbidShift = true, forbidCtrlOrMeta = true), KeyScope.LibraryTable, KeyIntent.MoveCursorByPage(-1, extend = false)),
    KeyBinding(KeyChord(Key.PageDown, requireShift = true, forbidCtrlOrMeta = true), KeyScope.LibraryTable, KeyIntent.MoveCursorByPage(1, extend = true)),
    KeyBinding(KeyChord(Key.PageUp, requireShift = true, forbidCtrlOrMeta = true), KeyScope.LibraryTable, KeyIntent.MoveCursorByPage(-1, extend = true)),
    KeyBinding(KeyChord(Key.MoveHome, forbidShift = true, forbidCtrlOrMeta = true), KeyScope.LibraryTable, KeyIntent.MoveCursorToEdge(ListEdge.Home, extend = false)),
    KeyBinding(KeyChord(Key.MoveEnd, forbidShift = true, forbidCtrlOrMeta = true), KeyScope.LibraryTable, KeyIntent.MoveCursorToEdge(ListEdge.End, extend = false)),
    KeyBinding(KeyChord(Key.MoveHome, requireShift = true, forbidCtrlOrMeta = true), KeyScope.LibraryTable, KeyIntent.MoveCursorToEdge(ListEdge.Home, extend = true)),
    KeyBinding(KeyChord(Key.MoveEnd, requireShift = true, forbidCtrlOrMeta = true), KeyScope.LibraryTable, KeyIntent.MoveCursorToEdge(ListEdge.End, extend = true)),
    KeyBinding(KeyChord(Key.Enter), KeyScope.LibraryTable, KeyIntent.ActivateSelection),
    KeyBinding(KeyChord(Key.Z, forbidShift = true, requireCtrlOrMeta = true), KeyScope.LibraryTable, KeyIntent.Undo),
    KeyBinding(KeyChord(Key.Z, requireShift = true, requireCtrlOrMeta = true), KeyScope.LibraryTable, KeyIntent.Redo),
    KeyBinding(KeyChord(Key.A, requireCtrlOrMeta = true), KeyScope.LibraryTable, KeyIntent.SelectAll)
)

/**
 * These arrow chords set no Shift flag, so Shift+Down in the sidebar still resolves to
 * MoveCursor(1, extend = false).
 */
private val sidebarBindings = listOf(
    KeyBinding(KeyChord(Key.DirectionDown, forbidCtrlOrMeta = true), KeyScope.Sidebar, KeyIntent.MoveCursor(1, extend = false)),
    KeyBinding(KeyChord(Key.DirectionUp, forbidCtrlOrMeta = true), KeyScope.Sidebar, KeyIntent.MoveCursor(-1, extend = false)),
    KeyBinding(KeyChord(Key.Enter), KeyScope.Sidebar, KeyIntent.ActivateSelection),
    KeyBinding(KeyChord(Key.Backspace, forbidCtrlOrMeta = true), KeyScope.Sidebar, KeyIntent.RemoveSelection),
    KeyBinding(KeyChord(Key.Delete, forbidCtrlOrMeta = true), KeyScope.Sidebar, KeyIntent.RemoveSelection)
)

/**
 * Concatenation order is global, then library table, then sidebar; findIntent relies on it for
 * first-match precedence.
 */
private val allBindings = globalBindings + libraryTableBindings + sidebarBindings

/**
 * Checks the key, then each modifier rule in turn; a flag left false imposes nothing, so the
 * flagless Key.Escape chord matches Escape under any modifiers.
 */
private fun matchesChord(chord: KeyChord, press: KeyPress): Boolean {
    if (press.key != chord.key) return false
    if (chord.requireShift && !press.shift) return false
    if (chord.forbidShift && press.shift) return false
    // Ctrl and Meta count as one modifier, so the same chord serves Ctrl+F and Meta+F.
    val ctrlOrMeta = press.ctrl || press.meta
    if (chord.requireCtrlOrMeta && !ctrlOrMeta) return false
    if (chord.forbidCtrlOrMeta && ctrlOrMeta) return false
    if (chord.requireAlt && !press.alt) return false
    if (chord.forbidAlt && press.alt) return false
    return true
}

object KeyBindings {
    /**
     * Returns the intent of the first binding whose scope passes scopeMatches and whose chord
     * matches. For example, Space in Sidebar passes over the global F and Z chords, hits the
     * global Spacebar binding and yields TogglePlayback, while Ctrl+Space matches nothing and
     * yields null.
     */
    fun findIntent(press: KeyPress, scope: KeyScope): KeyIntent? {
        if (!press.isKeyDown) return null
        return allBindings
            .asSequence()
            .filter { scopeMatches(scope, it) }
            .firstOrNull { matchesChord(it.chord, press) }
            ?.intent
    }

    /**
     * Consults only the global list, whatever scope has focus.
     */
    fun findGlobalIntent(press: KeyPress): KeyIntent? {
        if (!press.isKeyDown) return null
        return globalBindings.firstOrNull { matchesChord(it.chord, press) }?.intent
    }

    /**
     * Independent of the binding table: true only for a key-down F with Shift held and Ctrl or
     * Meta, so plain Ctrl+F returns false here.
     */
    fun isFocusSearchKey(press: KeyPress): Boolean {
        if (!press.isKeyDown) return false
        if (press.key != Key.F) return false
        if (!press.shift) return false
        return press.ctrl || press.meta
    }
}

// Bindings of the requested scope apply, and global bindings apply in every other scope as well.
private fun scopeMatches(scope: KeyScope, binding: KeyBinding): Boolean =
    binding.scope == scope || (scope != KeyScope.Global && binding.scope == KeyScope.Global)
