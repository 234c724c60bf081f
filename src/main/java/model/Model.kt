/*
 * Declares a marker value type and an adapter that holds one.
 */
package model

interface Value

class Adapter(val value: Value)
