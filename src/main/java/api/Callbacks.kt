/*
 * Declares Callbacks, an interface with no members, passed as a nullable argument to
 * ResultAwaiter.onResult.
 */
package api

interface Callbacks
