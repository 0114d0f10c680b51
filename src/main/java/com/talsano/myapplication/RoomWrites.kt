package com.talsano.myapplication

import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

/** Runs one write statement of the hand-written DAOs, with its text arguments bound in order. */
internal suspend fun performTextUpdate(db: RoomDatabase, sql: String, vararg args: String): Unit =
    performSuspending(db, false, true) { connection ->
        val stmt: SQLiteStatement = connection.prepare(sql)
        try {
            args.forEachIndexed { i, arg -> stmt.bindText(i + 1, arg) }
            stmt.step()
        } finally {
            stmt.close()
        }
    }
