/*
 * Declares an empty class with no members; the state holder creates one instance.
 */
package com.velnoro.p3.ui.components.tagdetails

class TagDetailsPlaceholder
