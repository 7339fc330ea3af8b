/*
 * Declares SelectionState as an empty class holding no state or behaviour.
 */
package com.velnoro.p3.ui.screens.graph.controllers

class SelectionState
