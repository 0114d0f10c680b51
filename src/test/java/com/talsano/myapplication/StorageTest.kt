/*
 * Checks the Room-backed storage through the bridge the page calls, and also through Room
 * directly. Every test starts from emptied tables. Asynchronous bridge answers are read with
 * AppPage.await on the named page callback, whose first argument holds an id or a JSON array.
 */
package com.talsano.myapplication

import androidx.room.Room
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StorageTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The getter asks getDatabase on every use rather than keeping a reference from construction.
     */
    private val db get() = ExergyDatabase.getDatabase(app)

    /**
     * Runs on Dispatchers.IO because Room rejects clearAllTables on the main thread, which is the
     * test thread under Robolectric.
     */
    @Before fun clear() = runBlocking(Dispatchers.IO) { db.clearAllTables() }

    @Test fun nodeBookSaveLoadDelete() {
        val page = AppPage()
        page.bridge.saveToNodeBook("node-a", "Alice")
        assertEquals("node-a", page.await("onNodeBookSaved").getString(0))
        // A blank alias is expected to come back as "Node " plus the id's first eight characters:
        // "abcd1234ef" gives "Node abcd1234".
        page.bridge.saveToNodeBook("abcd1234ef", " ")
        assertEquals("abcd1234ef", page.await("onNodeBookSaved").getString(0))

        page.bridge.loadNodeBook()
        val loaded = JSONArray(page.await("onNodeBookLoaded").getString(0))
        // The aliases are compared as a set, so the order of the load is not checked.
        assertEquals(setOf("Alice", "Node abcd1234"), (0 until loaded.length()).map { loaded.getJSONObject(it).getString("alias") }.toSet())

        page.bridge.deleteFromNodeBook("node-a")
        assertEquals("node-a", page.await("onNodeBookDeleted").getString(0))
        page.bridge.loadNodeBook()
        val left = JSONArray(page.await("onNodeBookLoaded").getString(0))
        assertEquals(1, left.length())
        assertEquals("abcd1234ef", left.getJSONObject(0).getString("nodeId"))
    }

    @Test fun callLogComesNewestFirstCappedAt50() {
        runBlocking {
            // Start times are 1000 + (it*7)%55, and because 7 and 55 share no factor, each of
            // 1000..1054 appears exactly once, inserted out of order (it=8 gives 1001).
            repeat(55) { db.callLogDao().insert(CallLogEntity("c$it", "peer", "Peer", "OUT", 1_000L + it * 7 % 55, 10, false, false)) }
        }
        val rows = JSONArray(AppPage().bridge.getCallLogEntries())
        assertEquals(50, rows.length())
        val starts = (0 until rows.length()).map { rows.getJSONObject(it).getLong("startMs") }
        // The five oldest entries, 1000..1004, are dropped by the cap of 50, and the rest come
        // back newest first.
        assertEquals((1_054L downTo 1_005L).toList(), starts)
    }

    @Test fun jobHistoryHoldsSettledJobsOnly() {
        runBlocking {
            val jobs = db.jobStateDao()
            jobs.insertJob(JobStateEntity("j1", "THERMAL", 500, JobStatus.SETTLED))
            jobs.insertJob(JobStateEntity("j2", "ACOUSTIC", 700, JobStatus.AGGREGATING))
            jobs.insertJob(JobStateEntity("j3", "OPTICAL", 900, JobStatus.PROVING))
            // j3 becomes SETTLED only through the update, so history goes by the current status;
            // j2, still AGGREGATING, must be left out.
            jobs.updateJobStatus("j3", JobStatus.SETTLED)
        }
        val page = AppPage()
        page.bridge.loadJobHistory()
        val history = JSONArray(page.await("onJobHistoryLoaded").getString(0))
        val byId = (0 until history.length()).associate { history.getJSONObject(it).let { j -> j.getString("jobIdHex") to j } }
        assertEquals(setOf("j1", "j3"), byId.keys)
        assertEquals("OPTICAL", byId.getValue("j3").getString("vector"))
        assertEquals("SETTLED", byId.getValue("j3").getString("status"))
    }

    @Test fun databaseOpensTwiceOverTheSameFile() = runBlocking {
        // Builds a file-backed database directly rather than through getDatabase. The first
        // instance is closed before the second opens, so the row has to be read back from the
        // file.
        fun open() = Room.databaseBuilder(app, ExergyDatabase::class.java, "twice.db").build()
        open().apply { nodeBookDao().upsert(NodeBookEntity("n1", "One", 1)); close() }
        val second = open()
        assertEquals(listOf("n1"), second.nodeBookDao().getAll().map { it.nodeId })
        second.close()
    }
}
