package com.velnoro.app.ui.shell.sidebar

import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.lang.runtime.SwitchBootstraps
import java.util.concurrent.atomic.AtomicReferenceArray

/**
 * Returns the type-switch case index for [selectedCase], linking and caching
 * the call site on first use.
 */
private fun typeSwitchIndex(selectedCase: Any?, startIndex: Int): Int {
    // Slot 2 holds the linked call site; slot 1 holds the bootstrap handle it needs, so the handle
    // is resolved first.
    var linked = LinkageCache.cells[2]
    if (linked == null) {
        linked = try {
            LinkageCache.keep(
                2,
                LinkageCache.site(
                    typeSwitchHandle(),
                    MethodHandles.lookup(),
                    "typeSwitch",
                    typeSwitchSiteType(),
                    CombineSbomSuggestionModel.CaseTypeOne::class.java,
                    CombineSbomSuggestionModel.CaseTypeTwo::class.java,
                ),
                null,
            )
        } catch (exception: LinkageError) {
            // A linkage failure is cached like a value, so every later call rethrows the same
            // error instead of retrying the bootstrap.
            LinkageCache.keep(2, null, exception)
        }
    }
    // invokeExact needs the call exactly as (Object, int)int, matching the site type the bootstrap
    // result was checked against.
    return try {
        (linked.get() as CallSite).target.invokeExact(selectedCase, startIndex) as Int
    } catch (throwable: Throwable) {
        // pass always throws, so the throw here is never reached; it only lets the compiler see
        // that this branch ends.
        throw LinkageCache.pass(throwable)
    }
}

/** Returns the bootstrap used to link the type-switch call site. */
private fun typeSwitchHandle(): MethodHandle {
    var linked = LinkageCache.cells[1]
    if (linked == null) {
        linked = try {
            LinkageCache.keep(
                1,
                MethodHandles.lookup().findStatic(
                    SwitchBootstraps::class.java,
                    "typeSwitch",
                    typeSwitchBootstrapType(),
                ),
                null,
            )
        } catch (exception: ReflectiveOperationException) {
            // A reflective lookup failure is turned into the matching LinkageError so it can be
            // cached and rethrown like a linkage failure.
            LinkageCache.keep(1, null, LinkageCache.failure(exception))
        } catch (exception: LinkageError) {
            LinkageCache.keep(1, null, exception)
        }
    }
    return linked.get() as MethodHandle
}

/** Returns the bootstrap method type required by the platform type switch. */
private fun typeSwitchBootstrapType(): MethodType =
    MethodType.methodType(
        CallSite::class.java,
        arrayOf(
            MethodHandles.Lookup::class.java,
            String::class.java,
            MethodType::class.java,
            Array<Any>::class.java,
        ),
    )

/** Returns the linked call site signature for type dispatch. */
private fun typeSwitchSiteType(): MethodType =
    MethodType.methodType(
        Int::class.javaPrimitiveType!!,
        arrayOf(Any::class.java, Int::class.javaPrimitiveType!!),
    )

/** Stores one cached value or linkage failure. */
private class LinkageCache private constructor(
    private val value: Any?,
    private val exception: LinkageError?,
) {
    /** Returns the cached value or rethrows its cached linkage error. */
    fun get(): Any? = exception?.let { throw it } ?: value

    companion object {
        /** Holds linked bootstrap handles and call sites by slot. */
        val cells = AtomicReferenceArray<LinkageCache>(3)

        /** Retains the winning initializer result when publication races. */
        fun keep(index: Int, value: Any?, exception: LinkageError?): LinkageCache {
            // Only the first stored result wins a race; a losing thread discards its own value and
            // returns the cell another thread published, so every caller sees one handle or one
            // failure.
            cells.compareAndSet(index, null, LinkageCache(value, exception))
            return cells[index]!!
        }

        /** Links one call site through its bootstrap and checks its type. */
        fun site(
            bootstrap: MethodHandle,
            lookup: MethodHandles.Lookup,
            method: String,
            type: MethodType,
            vararg constants: Any,
        ): Any {
            return try {
                val result = bootstrap.invokeWithArguments(lookup, method, type, *constants)
                // A bootstrap that returns anything other than a CallSite is reported as a
                // ClassCastException, which the catch below wraps.
                if (result !is CallSite) throw ClassCastException()
                // The site must have exactly the requested type, or invokeExact on its target
                // would fail at each call.
                if (result.target.type() != type) throw WrongMethodTypeException()
                result
            } catch (exception: Error) {
                throw exception
            } catch (throwable: Throwable) {
                throw BootstrapMethodError(throwable)
            }
        }

        /** Resolves a constant through its bootstrap. */
        fun constant(
            bootstrap: MethodHandle,
            lookup: MethodHandles.Lookup,
            method: String,
            type: Class<*>,
            vararg parameters: Any,
        ): Any? {
            return try {
                val result = bootstrap.type()
                // The bootstrap must take a Lookup first and at least one more parameter, or it
                // cannot be called with the arguments below.
                if (result.parameterCount() < 2 ||
                    result.parameterType(0) != MethodHandles.Lookup::class.java
                ) {
                    throw BootstrapMethodError()
                }
                MethodHandles.identity(type)
                    .invoke(bootstrap.invokeWithArguments(lookup, method, type, *parameters))
            } catch (exception: Error) {
                throw exception
            } catch (throwable: Throwable) {
                throw BootstrapMethodError(throwable)
            }
        }

        /** Maps a reflective lookup failure to the matching linkage error. */
        fun failure(exception: ReflectiveOperationException): LinkageError {
            // A cause that is already a LinkageError is returned as is, with no second layer of
            // wrapping.
            if (exception.cause is LinkageError) return exception.cause as LinkageError
            val mapped = when (exception) {
                is NoSuchFieldException -> NoSuchFieldError(exception.message)
                is NoSuchMethodException -> NoSuchMethodError(exception.message)
                is IllegalAccessException -> IllegalAccessError(exception.message)
                else -> IncompatibleClassChangeError(exception.message)
            }
            // The new error keeps the underlying cause when there is one, and the original
            // exception otherwise.
            return mapped.apply { initCause(exception.cause ?: exception) }
        }

        /** Rethrows any throwable unchanged, without wrapping. */
        fun pass(throwable: Throwable): RuntimeException {
            // throw works for checked throwables too, since Kotlin has no checked exceptions.
            throw throwable
        }
    }
}
