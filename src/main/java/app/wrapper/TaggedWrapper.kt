/*
 * Adapts one wrapped object to many callback and interface roles. Each constructor sets kind and
 * stores an object in target. Every overridden method casts target to the type it needs and
 * delegates to it, so only the methods matching what target currently holds can be called without
 * a ClassCastException. The TimedNode methods treat target as an array of child nodes and combine
 * their results, with Long.MIN_VALUE meaning nothing pending. The connection callbacks change a
 * shared ConnectionHolder or ClientManager while holding its lock.
 */
package app.wrapper

import sdk.SdkConfig

import timed.TimedNode

import apiclient.ClientManager
import apiclient.ConnectingState
import apiclient.ConnectionCallbacks
import apiclient.ConnectionHolder
import apiclient.DisplayHolder
import apiclient.FailureListener

import await.ResultAwaiter

import remote.Payload

import content.Provider

import source.Source
import source.Wrapper

import transport.Transport

import flow.Dispatcher
import flow.Runner

import collector.Scope

import uri.UriBuilder

import messaging.CallHandler
import messaging.Emitter
import messaging.Key
import messaging.Listener
import messaging.MethodCall
import messaging.MethodHandler
import messaging.Sink

import events.EventSink
import display.DisplaySink
import debug.DebugHolder
import tasks.TaskSource
import service.Proxy
import service.Request
import model.Adapter
import model.Value
import enums.Kinds
import inputcontent.UriDescriptor
import common.Result
import common.ShareData
import helper.ContextHelper
import connectivity.ConnectivityHolder
import channel.ResultSink
import api.Callbacks
import widget.Holder

import android.content.ClipData
import android.content.ClipDescription
import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.view.ContentInfo
import android.view.View
import android.view.WindowManager

import com.google.android.gms.common.ConnectionResult

import io.nekohasekai.libbox.NetworkInterface
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.sentry.hints.i

import java.io.Serializable
import java.nio.ByteBuffer
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

import kotlin.concurrent.withLock
import kotlin.coroutines.coroutineContext
import kotlin.math.min

import deadline.Deadline

/**
 * Multi-purpose adapter: [kind] selects the role and [target] holds the wrapped object.
 */
class TaggedWrapper : TimedNode, NetworkInterfaceIterator, FailureListener, ConnectionCallbacks, ResultAwaiter, EventSink, DisplayHolder, CallHandler, Wrapper, Provider, MethodHandler, Runner {
    /**
     * Role tag set once by a constructor; within this class only toString reads it.
     */
    @JvmField
    val kind: Int
    /**
     * Public and mutable, so other code can replace the wrapped object after construction, and the
     * casts then follow the new object.
     */
    @JvmField
    var target: Any? = null

    /**
     * Kind 7 gets an empty CopyOnWriteArrayList, 6 leaves target null, 28 gets an AtomicInteger
     * starting at 0, and any other value gets an empty HashSet.
     */
    constructor(kind: Int) {
        this.kind = kind
        this.target = when (kind) {
            7 -> CopyOnWriteArrayList<Any?>()
            6 -> null
            28 -> AtomicInteger(0)
            else -> HashSet<Any?>()
        }
    }
    /**
     * Builds a dialog Uri into target as kind 27; a null options bundle is replaced by an empty
     * one before building.
     */
    constructor(url: String, options: Bundle?) {
        this.kind = 27
        val finalOptions = options ?: Bundle()
        this.target = run {
            val codes = Kinds.values(2)
            // Maps each code returned by Kinds.values(2) to a dialog name; any code other than 1
            // or 2 throws here, so construction fails.
            val fixedAuthorityDialogs = codes.map { when (it) {
                1 -> "context_choose"
                2 -> "join_tournament"
                else -> throw NullPointerException()
            } }
            // A url equal to one of the mapped names uses the fixed authority with no version,
            // e.g. context_choose gives path /dialog/context_choose; any other url goes under the
            // dialog authority with the API version prefixed.
            if (fixedAuthorityDialogs.contains(url)) {
                UriBuilder.buildUri("fb.gg", "/dialog/" + url, finalOptions)
            } else {
                UriBuilder.buildUri(UriBuilder.getDialogAuthority(), SdkConfig.getApiVersion() + "/dialog/" + url, finalOptions)
            }
        }
    }

    constructor(iterator: Iterator<*>) {
        this.kind = 5
        this.target = iterator
    }

    constructor(block: suspend (Scope) -> Unit) {
        this.kind = 26
        this.target = block
    }

    constructor(contentInfo: ContentInfo) {
        this.kind = 18
        this.target = contentInfo
    }
     /**
      * On API level N_MR1 and above target becomes a UriDescriptor, below it a ShareData; both
      * receive the same uri, description and link.
      */
     constructor(uri: Uri, clipDescription: ClipDescription, linkUri: Uri?) {
         this.kind = 20
         this.target = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
             UriDescriptor(uri, clipDescription, linkUri)
         } else {
             ShareData(uri, clipDescription, linkUri, 12)
         }
     }

    constructor(context: Context) {
        this.kind = 4
        this.target = ContextHelper(context, null)
    }

    /**
     * The "check" call reads the active network's capabilities through the held
     * ConnectivityHolder's manager and succeeds with the list from capabilitiesToList. Every other
     * method name is answered as not implemented. The emitter must be a ResultSink.
     */
    override fun onMethodCall(methodCall: MethodCall, emitter: Emitter) {
        if ("check" == methodCall.method) {
            val manager = (this.target as ConnectivityHolder).manager as ConnectivityManager
            val network = manager.activeNetwork
            val capabilities = manager.getNetworkCapabilities(network)

            val transportNames = ConnectivityHolder.capabilitiesToList(capabilities)

            val result = emitter as ResultSink
            result.success(transportNames)
        } else {
            val result = emitter as ResultSink
            result.notImplemented()
        }
    }

    /**
     * Records success and notifies the holder under its lock, the same path onConnectionFailed
     * takes with the failing result.
     */
    override fun onConnected(connectionHint: Bundle?) {
        val holder = this.target as ConnectionHolder
        holder.lock.withLock {
            holder.result = ConnectionResult.RESULT_SUCCESS
            ConnectionHolder.onResultSet(holder)
        }
    }

    /**
     * Alternates on the suspended flag. The first call sets the flag and forwards cause to the
     * holder's callbacks, and the next call clears it and goes to ConnectionHolder.onSuspended
     * instead. For example, two calls in a row take each path once.
     */
    override fun onConnectionSuspended(cause: Int) {
        val holder = this.target as ConnectionHolder
        holder.lock.withLock {
            if (holder.suspended) {
                holder.suspended = false
                ConnectionHolder.onSuspended(holder, cause)
            } else {
                holder.suspended = true
                holder.callbacks.onConnectionSuspended(cause)
            }
        }
    }

    override fun isAvailable() = true

    /**
     * Writes target as an optional parcelable after the interface token: 1 followed by the
     * payload, or just 0 when target is null.
     */
    override fun accept(client: Any?, task: Any?) {
        val request = client as Request
        val callback = task as TaskSource
        val proxy = request.getService() as Proxy
        val parcel: Parcel = Parcel.obtain()
        parcel.writeInterfaceToken(proxy.descriptor)
        val payload = this.target as Payload?
        if (payload == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            payload.writeToParcel(parcel, 0)
        }
        try {
            // Transaction code 1 with the one-way Binder flag, so there is no reply parcel. The
            // parcel is recycled even if this throws. The callback is completed only when it does
            // not throw.
            proxy.remote.transact(1, parcel, null, IBinder.FLAG_ONEWAY)
        } finally {
            parcel.recycle()
        }
        // Reached only if transact did not throw, and completes the task with a null result.
        callback.setResult(null)
    }

    override fun sendEvent(event: Serializable) = (target as Emitter).success(event)

    /**
     * Throws if the wrapped iterator yields an element that is not a NetworkInterface.
     */
    override fun next(): NetworkInterface = (target as Iterator<*>).next() as NetworkInterface

    override fun hasNext(): Boolean {
        return (target as Iterator<*>).hasNext()
    }
    /**
     * Runs the stored block with a Scope over the caller's coroutine context; the finally makes
     * sure releaseIntercepted runs even when the block throws or is cancelled.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun runCoroutine(collector: Dispatcher) {
        val scope = Scope(collector, coroutineContext)
        try {
            (this.target as suspend (Scope) -> Unit).invoke(scope)
        } finally {
            scope.releaseIntercepted()
        }
    }

    override fun onConnectionFailed(result: ConnectionResult) {
        val holder = this.target as ConnectionHolder
        holder.lock.withLock {
            holder.result = result
            ConnectionHolder.onResultSet(holder)
        }
    }

    override fun onStateChanged(state: Int) {
    }

    override fun applyDisplay(displaySink: DisplaySink) {
        displaySink.onDisplayChanged((this.target as WindowManager).defaultDisplay)
    }

    override fun onResult(result: ConnectionResult, callbacks: Callbacks?, z: Boolean) {
    }

    /**
     * Always throws, whatever result is passed.
     */
    override fun awaitResult(result: Result?): Result? {
        throw IllegalStateException("GoogleApiClient is not connected yet.")
    }

    /**
     * Same as addListener with no queue. sendBufferNoCallback below likewise is sendBuffer with a
     * null sink.
     */
    override fun registerListener(channel: String, listener: Listener) = (target as Transport).addListener(channel, listener, null)

    override fun addListener(channel: String, listener: Listener, queue: i?) = (target as Transport).addListener(channel, listener, queue)

    override fun sendBuffer(channel: String, byteBuffer: ByteBuffer, sink: Sink?) = (target as Transport).sendBuffer(channel, byteBuffer, sink)

    override fun sendBufferNoCallback(channel: String, byteBuffer: ByteBuffer) = (target as Transport).sendBuffer(channel, byteBuffer, null)

    override fun resolve(key: Key): i = (target as Transport).resolve(key)

    /**
     * These ContentInfo accessors read straight from target, which kind 18 holds.
     */
    override fun getClip(): ClipData = (target as ContentInfo).clip

    override fun getFlags(): Int = (target as ContentInfo).flags

    override fun getContentInfo(): ContentInfo = (target as ContentInfo)

    override fun getSource(): Int = (target as ContentInfo).source

    /**
     * For example, with children whose earliest timestamps are 5 and 6 and deadline.time 7, both
     * run in the same pass: 5 matches targetTime and 6 is already due.
     */
    override fun runPending(deadline: Deadline): Boolean {
        var any = false
        // Each pass runs every child that holds the earliest timestamp or is already due at
        // deadline.time. Looping stops when nothing is pending or no child ran. The return value is
        // whether anything ran at all.
        while (true) {
            var pending = false
            val targetTime = getMinTimestamp()
            if (targetTime == Long.MIN_VALUE) {
                return any
            }
            for (node in target as Array<out TimedNode>) {
                val timestamp = node.getMinTimestamp()
                val due = timestamp != Long.MIN_VALUE && timestamp <= deadline.time
                if (timestamp == targetTime || due) {
                    // The child's runPending is evaluated before it is combined with pending, so
                    // every selected child runs even after an earlier one has reported work.
                    pending = node.runPending(deadline) or pending
                }
            }
            any = any or pending
            if (!pending) {
                return any
            }
        }
    }

    /**
     * Forwards the time to every child in array order.
     */
    override fun advanceTo(time: Long) {
        for (node in target as Array<out TimedNode>) {
            node.advanceTo(time)
        }
    }

    /**
     * Returns true as soon as one child reports any work, and false for an empty array.
     */
    override fun hasAny(): Boolean {
        for (node in target as Array<out TimedNode>) {
            if (node.hasAny()) {
                return true
            }
        }
        return false
    }

    /**
     * Takes the smallest child timestamp, skipping children that report Long.MIN_VALUE. If all
     * children skip, or the array is empty, the result is Long.MIN_VALUE. For example, 12,
     * MIN_VALUE and 8 give 8.
     */
    override fun getMinTimestamp(): Long {
        var minTimestamp: Long = Long.MAX_VALUE
        for (node in target as Array<out TimedNode>) {
            val timestamp = node.getMinTimestamp()
            if (timestamp != Long.MIN_VALUE) {
                minTimestamp = min(minTimestamp, timestamp)
            }
        }
        return if (minTimestamp == Long.MAX_VALUE) Long.MIN_VALUE else minTimestamp
    }

    /**
     * Same reduction as getMinTimestamp, applied to the children's deadlines.
     */
    override fun getMinDeadline(): Long {
        var minDeadline: Long = Long.MAX_VALUE
        for (node in target as Array<out TimedNode>) {
            val deadline = node.getMinDeadline()
            if (deadline != Long.MIN_VALUE) {
                minDeadline = min(minDeadline, deadline)
            }
        }
        return if (minDeadline == Long.MAX_VALUE) Long.MIN_VALUE else minDeadline
    }

    /**
     * Disconnects every client in the manager's map, then sets the api client's scopes to the
     * shared immutable empty set.
     */
    override fun disconnectAll() {
        val manager = this.target as ClientManager
        val clients = manager.clients.values

        for (client in clients) {
            client.disconnect()
        }

        manager.apiClient.scopes = Collections.EMPTY_SET
    }

    /**
     * Under the manager's lock, installs a new ConnectingState built from the manager's stored
     * settings and calls disconnectAll on it. It then wakes every thread waiting on the manager's
     * condition, so they resume after the new state is in place.
     */
    override fun restart() {
        val manager = this.target as ClientManager
        manager.lock.withLock {
            manager.state = ConnectingState(manager, manager.settings, manager.apiFlags, manager.availability, manager.clientBuilder, manager.lock, manager.context)
            manager.state.disconnectAll()
            manager.condition.signalAll()
        }
    }

    override fun onReset() {
        // Ignore
    }

    override fun onBundleReceived(bundle: Bundle?) {
        // Ignore
    }

    /**
     * The view is hidden only when it has a parent, but the holder's state is reset to 0 in either
     * case.
     */
    fun hideView(view: View) {
        if (view.parent != null) {
            view.visibility = View.GONE
        }

        val holder = this.target as Holder
        holder.setState(0)
    }

    /**
     * The source's result must be a Value; it is returned wrapped in an Adapter.
     */
    override fun wrapResult(): Any {
        return Adapter((this.target as Source).wrapResult() as Value)
    }

    /**
     * Reports the failure through the emitter's error channel with the code sqlite_error and the
     * given details.
     */
    override fun logSqliteError(message: String, details: HashMap<*, *>) {
        (target as Emitter).error("sqlite_error", message, details)
    }
    /**
     * For kind 18 the text wraps target's own toString in ContentInfoCompat{...}; every other kind
     * uses the default.
     */
    override fun toString(): String {
        return when (this.kind) {
            18 -> "ContentInfoCompat{" + this.target.toString() + "}"
            else -> super.toString()
        }
    }

    /** Stores the debug meta and runs the callbacks queued while it was missing. */
    fun setDebugMeta(meta: io.sentry.internal.debugmeta.c_2) {
        // Callbacks run in queue order after meta is set, so each one sees it. The queue is
        // cleared only after all have run, so a throwing callback leaves the whole queue and
        // current unchanged.
        val holder = target as DebugHolder
        holder.meta = meta
        val iterator = holder.pending.iterator()
        while (iterator.hasNext()) {
            iterator.next().onAvailable()
        }
        holder.pending.clear()
        holder.current = null
    }

    companion object {
        /**
         * Volatile, so a write from one thread is seen by reads on other threads; nothing in this
         * class assigns it.
         */
        @Volatile
        @JvmField
        var instance: TaggedWrapper? = null
    }
}
