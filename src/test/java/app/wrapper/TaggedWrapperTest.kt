/*
 * Exercises TaggedWrapper, which is built either from a kind number or from a typed value and then
 * acts as whichever interface suits its target. Most tests use wrap to put a prepared target in
 * place, call the wrapper's interface methods, and check what reached the target or what came
 * back. Recorder, assertWakes, launch and Node let these checks observe replies, condition
 * signals, coroutine outcomes and timed entries without real services.
 */
package app.wrapper

import android.content.ClipData
import android.content.ClipDescription
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.view.ContentInfo
import android.view.Display
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import apiclient.ClientManager
import apiclient.ConnectionCallbacks
import apiclient.ConnectionHolder
import callback.Callback
import channel.ResultSink
import collector.Scope
import com.google.android.gms.common.ConnectionResult
import common.ShareData
import connectivity.ConnectivityHolder
import deadline.Deadline
import debug.DebugHolder
import helper.ContextHelper
import inputcontent.UriDescriptor
import io.nekohasekai.libbox.NetworkInterface
import io.sentry.internal.debugmeta.c_2
import messaging.Key
import messaging.MethodCall
import model.Adapter
import model.Value
import remote.Payload
import tasks.TaskSource
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import service.Proxy
import service.Request
import source.Source
import timed.TimedNode
import transport.Transport
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.Lock
import kotlin.concurrent.thread
import kotlin.concurrent.withLock
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

@RunWith(RobolectricTestRunner::class)
class TaggedWrapperTest {
    /**
     * Robolectric's application, needed wherever a test builds views or reads system services.
     */
    private val app: Context = RuntimeEnvironment.getApplication()

    /**
     * Starts from kind 0 and then overwrites target, so any prepared object can be driven through
     * the same wrapper.
     */
    private fun wrap(target: Any?) = TaggedWrapper(0).apply { this.target = target }

    /**
     * Logs each reply as one string so that a test can compare the whole sequence; for example,
     * error("c", "m", null) records "error c m null".
     */
    private class Recorder : ResultSink {
        val calls = ArrayList<String>()
        override fun success(result: Any?) { calls += "success $result" }
        override fun error(code: String, message: String?, details: Any?) { calls += "error $code $message $details" }
        override fun notImplemented() { calls += "notImplemented" }
    }

    /** Runs [action] while another thread waits on [condition], and checks that it wakes. */
    private fun assertWakes(lock: Lock, condition: Condition, action: () -> Unit) {
        val waiting = CountDownLatch(1)
        val woke = CountDownLatch(1)
        // The waiter counts down while it holds the lock. An action that takes the same lock to
        // signal therefore cannot run until await has released it, so the signal is not missed.
        thread { lock.withLock { waiting.countDown(); condition.await(); woke.countDown() } }
        waiting.await()
        action()
        // The five-second limit turns a lost signal into a failure instead of a hung test.
        assertTrue(woke.await(5, TimeUnit.SECONDS))
    }

    /**
     * Runs block with no dispatcher and returns how it ended. If the block suspends, result is
     * still null and result!! throws NullPointerException.
     */
    private fun launch(block: suspend () -> Unit): kotlin.Result<Unit> {
        var result: kotlin.Result<Unit>? = null
        block.startCoroutine(Continuation(EmptyCoroutineContext) { result = it })
        return result!!
    }

    /**
     * Fake node whose entries are taken only from the front of times, one per runPending call.
     */
    private class Node(vararg times: Long) : TimedNode {
        val times = times.toMutableList()
        var advanced = 0L
        /**
         * Removes the first entry only when it is due. With Node(1, 2) and deadline 5, the first
         * call removes 1 and returns true, and the second call removes 2. An entry of 0 or less is
         * removed but gives false.
         */
        override fun runPending(deadline: Deadline) = times.isNotEmpty() && times[0] <= deadline.time && times.removeAt(0) > 0
        override fun advanceTo(time: Long) { advanced = time }
        override fun hasAny() = times.isNotEmpty()
        /**
         * An empty node reports Long.MIN_VALUE, so a composite must skip it when it takes a
         * minimum.
         */
        override fun getMinTimestamp() = times.firstOrNull() ?: Long.MIN_VALUE
        override fun getMinDeadline() = getMinTimestamp()
    }

    @Test
    fun dialogUri() {
        // join_tournament with options gives a fixed authority, the path /dialog/join_tournament
        // and the query a=1&b=x. share with null options uses getDialogAuthority and the SdkConfig
        // version, with no query.
        val options = Bundle().apply { putInt("a", 1); putString("b", "x") }
        assertEquals("https://fb.gg/dialog/join_tournament?a=1&b=x", TaggedWrapper("join_tournament", options).target.toString())
        assertEquals("https://dialog.example.com/v16.0/dialog/share", TaggedWrapper("share", null).target.toString())
    }

    @Test
    fun connectivityCheck() {
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        // Robolectric shadows give the active network both wifi and cellular transports.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(TRANSPORT_WIFI)
        shadowOf(capabilities).addTransportType(TRANSPORT_CELLULAR)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
        val sink = Recorder()
        val wrapper = wrap(ConnectivityHolder(manager))
        // check answers with the transport names in the map's order, wifi before mobile; listen is
        // answered with notImplemented.
        wrapper.onMethodCall(MethodCall("check"), sink)
        wrapper.onMethodCall(MethodCall("listen"), sink)
        assertEquals(listOf("success [wifi, mobile]", "notImplemented"), sink.calls)
        assertEquals(listOf("none"), ConnectivityHolder.capabilitiesToList(null))
        assertEquals(listOf("none"), ConnectivityHolder.capabilitiesToList(ShadowNetworkCapabilities.newInstance()))
    }

    @Test
    fun eventSink() {
        val sink = Recorder()
        // sendEvent becomes a success reply; logSqliteError becomes an error with code
        // sqlite_error, the message and the details map.
        wrap(sink).sendEvent("done")
        wrap(sink).logSqliteError("locked", hashMapOf("sql" to "x"))
        assertEquals(listOf("success done", "error sqlite_error locked {sql=x}"), sink.calls)
    }

    @Test
    fun binaryMessenger() {
        val wrapper = wrap(Transport())
        val replies = ArrayList<ByteBuffer?>()
        val buffer = ByteBuffer.wrap(byteArrayOf(1))
        // Registering echo twice keeps only the second listener, so the reply is the message
        // rather than null.
        wrapper.registerListener("echo") { _, reply -> reply.reply(null) }
        wrapper.registerListener("echo") { message, reply -> reply.reply(message) }
        wrapper.sendBuffer("echo", buffer) { replies += it }
        // A channel with no listener gets a null reply.
        wrapper.sendBuffer("none", buffer) { replies += it }
        assertEquals(listOf(buffer, null), replies)
        val received = ArrayList<ByteBuffer>()
        // A queued listener still runs for a send with no reply callback, and its own reply must
        // not fail.
        wrapper.addListener("queued", { message, reply -> received += message; reply.reply(message) }, wrapper.resolve(Key()))
        wrapper.sendBufferNoCallback("queued", buffer)
        assertEquals(listOf(buffer), received)
    }

    @Test
    fun connectionCallbacks() {
        val suspensions = ArrayList<Int>()
        val holder = ConnectionHolder(object : ConnectionCallbacks {
            override fun onConnected(connectionHint: Bundle?) {}
            override fun onConnectionSuspended(cause: Int) { suspensions += cause }
        })
        val wrapper = wrap(holder)
        // onConnected stores RESULT_SUCCESS and wakes the waiters.
        assertWakes(holder.lock, holder.condition) { wrapper.onConnected(null) }
        assertSame(ConnectionResult.RESULT_SUCCESS, holder.result)
        val failure = ConnectionResult(7)
        wrapper.onConnectionFailed(failure)
        assertSame(failure, holder.result)
        // The first suspension sets the flag and passes cause 1 to the callbacks. The second
        // clears the flag, drops the result and wakes the waiters, without calling the callbacks.
        wrapper.onConnectionSuspended(1)
        assertTrue(holder.suspended)
        assertWakes(holder.lock, holder.condition) { wrapper.onConnectionSuspended(2) }
        assertEquals(listOf(1), suspensions)
        assertFalse(holder.suspended)
        assertNull(holder.result)
    }

    @Test
    fun clientState() {
        var disconnects = 0
        val client = object : Request {
            override fun getService() = null
            override fun disconnect() { disconnects++ }
        }
        // The same client under two keys is disconnected once per entry, so each pass adds 2.
        val manager = ClientManager(mapOf(1 to client, 2 to client), app)
        manager.apiClient.scopes = setOf("email")
        val wrapper = wrap(manager)
        // disconnectAll disconnects every client and empties the granted scopes.
        wrapper.disconnectAll()
        assertEquals(2, disconnects)
        assertTrue(manager.apiClient.scopes.isEmpty())
        assertWakes(manager.lock, manager.condition) { wrapper.restart() }
        assertEquals(4, disconnects)
        manager.state.disconnectAll()
        assertEquals(6, disconnects)
        // Awaiting a result on this target throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { wrapper.awaitResult(null) }
    }

    @Test
    fun remoteCall() {
        val seen = ArrayList<Any?>()
        // Fake service that checks the svc interface token, then records the code, the flags, the
        // presence int and, when that int is 1, the string after it.
        val binder = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                data.enforceInterface("svc")
                val present = data.readInt()
                seen.addAll(listOf(code, flags, present, if (present == 1) data.readString() else null))
                return true
            }
        }
        val request = object : Request {
            override fun getService() = Proxy(binder, "svc")
            override fun disconnect() {}
        }
        val results = ArrayList<Any?>()
        // A Payload target writes presence 1 and then its data; a null target writes 0 alone. Both
        // send transaction code 1 one-way, and the task then gets a null result, recorded as the
        // text "null".
        wrap(Payload { parcel, _ -> parcel.writeString("data") }).accept(request, TaskSource { results += it ?: "null" })
        wrap(null).accept(request, TaskSource { results += it ?: "null" })
        assertEquals(listOf(1, Binder.FLAG_ONEWAY, 1, "data", 1, Binder.FLAG_ONEWAY, 0, null), seen)
        assertEquals(listOf("null", "null"), results)
    }

    @Test
    fun networkInterfaces() {
        val first = NetworkInterface()
        val second = NetworkInterface()
        // An iterator of interfaces makes the wrapper a NetworkInterfaceIterator that hands out
        // the same objects in order.
        val wrapper = TaggedWrapper(listOf(first, second).iterator())
        assertSame(first, wrapper.next())
        assertSame(second, wrapper.next())
        assertFalse(wrapper.hasNext())
    }

    @Test
    fun flowBlock() {
        val values = ArrayList<Any?>()
        // Values emitted in the block reach the collector lambda in order.
        val emitting: suspend (Scope) -> Unit = { it.emit(1); it.emit(2) }
        assertTrue(launch { TaggedWrapper(emitting).runCoroutine { values += it } }.isSuccess)
        assertEquals(listOf<Any?>(1, 2), values)
        var scope: Scope? = null
        // The block's exception reaches launch's result, and the scope the block kept is released,
        // so a later emit of 3 is dropped.
        val throwing: suspend (Scope) -> Unit = { scope = it; throw IllegalStateException("boom") }
        assertEquals("boom", launch { TaggedWrapper(throwing).runCoroutine { values += it } }.exceptionOrNull()?.message)
        launch { scope!!.emit(3) }
        assertEquals(listOf<Any?>(1, 2), values)
    }

    @Test
    fun display() {
        var shown: Display? = null
        // A WindowManager target hands its default display to the sink.
        wrap(app.getSystemService(WindowManager::class.java)).applyDisplay { shown = it }
        assertEquals(Display.DEFAULT_DISPLAY, shown!!.displayId)
    }

    @Test
    fun contentInfo() {
        val clip = ClipData.newPlainText("label", "text")
        val info = ContentInfo.Builder(clip, ContentInfo.SOURCE_CLIPBOARD).setFlags(ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT).build()
        // The getters pass through to the ContentInfo, and toString wraps the ContentInfo's own
        // text in ContentInfoCompat{...}.
        val wrapper = TaggedWrapper(info)
        assertSame(clip, wrapper.getClip())
        assertEquals(ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT, wrapper.getFlags())
        assertEquals(ContentInfo.SOURCE_CLIPBOARD, wrapper.getSource())
        assertSame(info, wrapper.getContentInfo())
        assertEquals("ContentInfoCompat{$info}", wrapper.toString())
    }

    @Test
    fun inputContent() {
        val uri = Uri.parse("content://images/1")
        val description = ClipDescription("image", arrayOf("image/png"))
        val link = Uri.parse("https://example.com/1")
        // At the runner's SDK level, the three-value constructor builds a UriDescriptor holding
        // the same values.
        val descriptor = TaggedWrapper(uri, description, link).target as UriDescriptor
        assertEquals(listOf(uri, description, link), listOf(descriptor.uri, descriptor.description, descriptor.linkUri))
        // Forcing SDK_INT to 24 makes the constructor build ShareData instead, with flags 12.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 24)
        try {
            val data = TaggedWrapper(uri, description, null).target as ShareData
            assertEquals(listOf(uri, description, null, 12), listOf(data.uri, data.description, data.linkUri, data.flags))
        } finally {
            // Set back in finally so that a failed assertion cannot leave level 24 for later code.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    @Test
    fun timedComposite() {
        val nodes = arrayOf(Node(1, 2), Node(), Node(9))
        val wrapper = wrap(nodes)
        // Entries 1 and 2 are due by deadline 5 and 9 is not. One call runs every due entry across
        // the nodes, draining the first node, and returns true.
        assertTrue(wrapper.runPending(Deadline(5)))
        assertEquals(listOf(listOf(), listOf(), listOf(9L)), nodes.map { it.times })
        // Nothing is due any more, so the call gives false, while the remaining 9 keeps hasAny
        // true.
        assertFalse(wrapper.runPending(Deadline(5)))
        assertTrue(wrapper.hasAny())
        // advanceTo reaches every node, empty ones included.
        wrapper.advanceTo(7)
        assertEquals(listOf(7L, 7L, 7L), nodes.map { it.advanced })
        val mixed = wrap(arrayOf(Node(5), Node(), Node(3)))
        // The minimum skips the empty node's Long.MIN_VALUE, so min(5, 3) gives 3 for both values.
        assertEquals(listOf(3L, 3L), listOf(mixed.getMinTimestamp(), mixed.getMinDeadline()))
        val empty = wrap(arrayOf(Node(), Node()))
        // With every node empty, the wrapper itself reports Long.MIN_VALUE and nothing runs.
        assertEquals(listOf(Long.MIN_VALUE, Long.MIN_VALUE), listOf(empty.getMinTimestamp(), empty.getMinDeadline()))
        assertFalse(empty.hasAny())
        assertFalse(empty.runPending(Deadline(5)))
    }

    @Test
    fun hideView() {
        val attached = View(app).also { FrameLayout(app).addView(it) }
        val detached = View(app)
        val states = ArrayList<Int>()
        wrap(widget.Holder { states += it }).apply { hideView(attached); hideView(detached) }
        // Only the view that has a parent is hidden, and the holder gets state 0 on both calls.
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(attached.visibility, detached.visibility))
        assertEquals(listOf(0, 0), states)
    }

    @Test
    fun wrappedResult() {
        val value = object : Value {}
        // The Source's wrapResult value comes back inside an Adapter.
        assertSame(value, (wrap(object : Source { override fun wrapResult() = value }).wrapResult() as Adapter).value)
    }

    @Test
    fun debugMeta() {
        val holder = DebugHolder().apply { current = "waiting" }
        val meta = c_2()
        val seen = ArrayList<Any?>()
        holder.pending += Callback { seen.addAll(listOf("first", holder.meta)) }
        holder.pending += Callback { seen.addAll(listOf("second", holder.meta)) }
        // Setting the meta stores it before running the queued callbacks in order, so both
        // callbacks see it. It then empties the queue and clears current.
        wrap(holder).setDebugMeta(meta)
        assertEquals(listOf("first", meta, "second", meta), seen)
        assertTrue(holder.pending.isEmpty())
        assertNull(holder.current)
    }

    @Test
    fun contextAndPlainKinds() {
        // A Context becomes a ContextHelper with no extra. The kind numbers 7, 6, 28 and 3 give an
        // empty CopyOnWriteArrayList, null, an AtomicInteger at 0 and an empty HashSet.
        val helper = TaggedWrapper(app).target as ContextHelper
        assertSame(app, helper.context)
        assertNull(helper.extra)
        assertEquals(CopyOnWriteArrayList<Any?>(), TaggedWrapper(7).target)
        assertNull(TaggedWrapper(6).target)
        assertEquals(0, (TaggedWrapper(28).target as AtomicInteger).get())
        assertEquals(HashSet<Any?>(), TaggedWrapper(3).target)
    }
}
