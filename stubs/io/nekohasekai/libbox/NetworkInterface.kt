// Stand-in for libbox's NetworkInterface and its iterator, served nowhere.
package io.nekohasekai.libbox

class NetworkInterface

interface NetworkInterfaceIterator {
    fun hasNext(): Boolean
    fun next(): NetworkInterface
}
