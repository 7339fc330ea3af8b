/*
 * Supplies the filter menu's page model, small state helpers with public wrappers around them, and
 * a lazily linked type switch that sorts a menu page into Submenu or Main. The operator and text
 * helpers write directly into Compose MutableState, and updateTextAndNotify writes the state
 * before it calls back. The type switch uses two cached cells: typeSwitchSite gets the
 * SwitchBootstraps.typeSwitch handle through typeSwitchBootstrap, builds a call site from it and
 * stores that site. Each cell is filled once by compare-and-set. A linkage failure is stored as
 * well, so later calls rethrow the same error instead of linking again.
 */
package com.velnoro.p3.ui.shell.contextbar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import com.velnoro.p3.domain.filtering.FilterRowFields
import com.velnoro.p3.domain.filtering.FilterRowPayload
import com.velnoro.p3.ui.components.filters.FilterColumnId
import com.velnoro.p3.ui.components.filters.FilterOperator
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.lang.runtime.SwitchBootstraps
import java.util.concurrent.atomic.AtomicReferenceArray
import com.velnoro.p3.ui.shell.contextbar.ContextBarFilterForms.digitsOnlyTake3
import com.velnoro.p3.ui.shell.contextbar.ContextBarFilterForms.digitsOnlyTake8

/** Which page of a filter menu is open: its main page, or a submenu under a title. */
internal sealed interface ContextBarMenu {
    /**
     * A single instance, so every check for the main page matches this one object.
     */
    data object Main : ContextBarMenu
    /**
     * Data-class equality compares title, so two submenus with the same title count as the same
     * page.
     */
    data class Submenu(val title: String) : ContextBarMenu
}

/** The operator a menu shows. */
internal fun getOperatorState2(state: MutableState<FilterOperator>): FilterOperator = state.value

/** Sets the operator the menu shows. */
internal fun setOperatorState1(state: MutableState<FilterOperator>, operator: FilterOperator) {
    state.value = operator
}

/** Sets the operator the menu's button shows. */
internal fun setOperatorState2(state: MutableState<FilterOperator>, operator: FilterOperator) {
    state.value = operator
}

/** Stores a field's text and reports it. */
internal fun updateTextAndNotify(onValueChange: (String) -> Unit, state: MutableState<String>, value: String) {
    // The state is written before the callback runs, so the callback already sees the new value in
    // the state.
    state.value = value
    onValueChange(value)
}

// Holds the header wrapper, small filter and operator helpers, and the bootstrap linkage
// used for type switches.
object ContextBarFilterMenu {
    @Composable
    private fun restartFilterMenuHeader(
        title: String,
        subtitle: String,
        onDismiss: () -> Unit,
        showReset: Boolean,
        resetLabel: String,
        onReset: (String) -> Unit,
        queryHint: String,
        queryText: String,
        modifier: Modifier,
        requester: FocusRequester
    ) {
        // Passes every argument to FilterMenuHeader unchanged and in the same order.
        FilterMenuHeader(title, subtitle, onDismiss, showReset, resetLabel, onReset, queryHint, queryText, modifier, requester)
    }

    /**
     * A row counts as a saved-filter row only when its stored column id equals the storage key of
     * the SavedFilter column.
     */
    internal fun isSavedFilterRow(row: FilterRowPayload): Boolean = FilterRowFields.columnIdOf(row) == FilterColumnId.SavedFilter.storageKey()

    /**
     * Returns a lazy view, so the ids are read only as the sequence is consumed.
     */
    internal fun selectedIdSequence(row: FilterRowPayload) = row.selectedIds.asSequence()

    /**
     * Returns the ContextBarFilterForms helper's result unchanged, like the other access wrappers
     * below.
     */
    fun accessDigitsOnlyTake8(value: String): String = digitsOnlyTake8(value)

    fun accessGetOperatorState2(state: MutableState<FilterOperator>): FilterOperator = getOperatorState2(state)

    fun accessSetOperatorState1(state: MutableState<FilterOperator>, operator: FilterOperator) {
        setOperatorState1(state, operator)
    }

    fun accessSetOperatorState2(state: MutableState<FilterOperator>, operator: FilterOperator) {
        setOperatorState2(state, operator)
    }

    fun accessUpdateTextAndNotify(onValueChange: (String) -> Unit, state: MutableState<String>, value: String) {
        updateTextAndNotify(onValueChange, state, value)
    }

    fun accessDigitsOnlyTake3(value: String): String = digitsOnlyTake3(value)

    /**
     * The Nothing return type lets a throw be used where a value is expected.
     */
    private fun rethrow(value: Throwable): Nothing = throw value

    // Links the type switch over the menu cases lazily and keeps the call site or its linkage error.
    private fun typeSwitchSite(selector: Any?, restart: Int): Int {
        var linked = Linkage.cells.get(0)
        if (linked == null) {
            linked = try {
                Linkage.keep(
                    0,
                    Linkage.site(
                        typeSwitchBootstrap(),
                        MethodHandles.lookup(),
                        "typeSwitch",
                        typeSwitchType(),
                        ContextBarMenu.Submenu::class.java,
                        ContextBarMenu.Main::class.java
                    ),
                    null
                )
            } catch (error: LinkageError) {
                // A failed link is cached in cell 0, so every later call rethrows this error.
                Linkage.keep(0, null, error)
            }
        }
        try {
            return (linked.get() as CallSite).target.invokeExact(selector, restart) as Int
        } catch (thrown: Throwable) {
            // pass rethrows the caught throwable unchanged, so callers see the original exception
            // rather than a wrapper.
            throw Linkage.pass(thrown)
        }
    }

    private fun typeSwitchBootstrap(): MethodHandle {
        // Cell 1 holds the bootstrap handle, which is looked up once and then reused.
        var linked = Linkage.cells.get(1)
        if (linked == null) {
            linked = try {
                Linkage.keep(
                    1,
                    MethodHandles.lookup().findStatic(SwitchBootstraps::class.java, "typeSwitch", bootstrapType()),
                    null
                )
            } catch (error: ReflectiveOperationException) {
                // Reflective lookup failures are turned into a matching LinkageError before they
                // are cached.
                Linkage.keep(1, null, Linkage.failure(error))
            } catch (error: LinkageError) {
                Linkage.keep(1, null, error)
            }
        }
        return linked.get() as MethodHandle
    }

    /**
     * The signature is (Lookup, String, MethodType, Object[]) returning CallSite, the shape a
     * bootstrap method that takes varargs labels must have.
     */
    private fun bootstrapType(): MethodType {
        val parameters = arrayOf<Class<*>>(
            MethodHandles.Lookup::class.java,
            String::class.java,
            MethodType::class.java,
            Array<Any>::class.java
        )
        return MethodType.methodType(CallSite::class.java, parameters)
    }

    /**
     * The call site's target takes the selector as Object and the restart index as int, and
     * returns an int label index.
     */
    private fun typeSwitchType(): MethodType {
        val parameters = arrayOf<Class<*>>(Any::class.java, Int::class.javaPrimitiveType!!)
        return MethodType.methodType(Int::class.javaPrimitiveType!!, parameters)
    }

    /**
     * Holds either a linked value or the error from linking it. get rethrows that error, so one
     * failure is reported the same way on every call.
     */
    private class Linkage(private val value: Any?, private val error: LinkageError?) {
        fun get(): Any? {
            if (error != null) throw error
            return value
        }

        companion object {
            /**
             * Slot 0 holds the call site and slot 1 the bootstrap handle. A null slot means that
             * link has not been made yet.
             */
            val cells = AtomicReferenceArray<Linkage?>(2)

            fun keep(cell: Int, value: Any?, error: LinkageError?): Linkage {
                // Only the first writer wins. A thread that loses the race gets back the stored
                // winner, so every caller shares one result.
                cells.compareAndSet(cell, null, Linkage(value, error))
                return cells.get(cell)!!
            }

            fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
                try {
                    val made = bootstrap.invokeWithArguments(*arguments)
                    if (made !is CallSite) throw ClassCastException()
                    // arguments[2] is the requested MethodType, and the built site is accepted
                    // only if its target has exactly that type.
                    if (made.target.type() != arguments[2]) throw WrongMethodTypeException()
                    return made
                } catch (e: Error) {
                    throw e
                } catch (e: Throwable) {
                    // Errors pass through as they are, and any other throwable is wrapped in
                    // BootstrapMethodError.
                    throw BootstrapMethodError(e)
                }
            }

            fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
                try {
                    // The bootstrap must take a Lookup first and at least two parameters. Its
                    // result is then passed through an identity handle of the class in
                    // arguments[2].
                    if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) throw BootstrapMethodError()
                    return MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
                } catch (e: Error) {
                    throw e
                } catch (e: Throwable) {
                    throw BootstrapMethodError(e)
                }
            }

            fun failure(thrown: ReflectiveOperationException): LinkageError {
                // A LinkageError cause is returned as it is. Otherwise the exception type picks
                // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, and
                // IncompatibleClassChangeError covers every other type.
                if (thrown.cause is LinkageError) return thrown.cause as LinkageError
                var error: LinkageError = IncompatibleClassChangeError(thrown.message)
                if (thrown is IllegalAccessException) error = IllegalAccessError(thrown.message)
                if (thrown is NoSuchMethodException) error = NoSuchMethodError(thrown.message)
                if (thrown is NoSuchFieldException) error = NoSuchFieldError(thrown.message)
                error.initCause(thrown.cause ?: thrown)
                return error
            }

            /**
             * Never returns normally. The RuntimeException return type only lets callers write
             * throw pass(e).
             */
            fun pass(thrown: Throwable): RuntimeException = throw thrown
        }
    }

}
