/*
 * Declares a singleton object that has no members.
 */
package com.velnoro.p3.platform.holder

object SingletonHolder
