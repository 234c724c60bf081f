/*
 * Declares types that produce a result on request through wrapResult.
 */
package source

interface Wrapper {
    fun wrapResult(): Any
}

/** Yields a model.Value from wrapResult. */
interface Source : Wrapper
