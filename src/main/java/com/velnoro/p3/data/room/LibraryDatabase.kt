package com.velnoro.p3.data.room

import com.velnoro.p3.data.room.daos.AlbumDao
import com.velnoro.p3.data.room.daos.ArtistDao
import com.velnoro.p3.data.room.daos.GenreDao
import com.velnoro.p3.data.room.daos.LinkGroupDao
import com.velnoro.p3.data.room.daos.SavedFilterDao
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.TagDao
import com.velnoro.p3.data.room.daos.TrackColorDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.migration.ReadMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.Statement
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * The library database: one SQLite file opened through sqlite-jdbc, with the schema in
 * [LibrarySchema]. Room's generated code needs Gradle's KSP, so the DAOs are plain Kotlin over this
 * class. One connection serves every caller; a lock keeps statements and transactions apart.
 *
 * Writers name the tables they change with [invalidate]; [observe] re-runs its read whenever one of
 * its tables changes, the way Room's observable queries do.
 */
class LibraryDatabase(val file: File) : AutoCloseable {
    private val lock = ReentrantLock()
    private val connection: Connection
    private val versions = MutableStateFlow<Map<String, Long>>(emptyMap())
    private val readModeState = MutableStateFlow(ReadMode.Migrating)

    /** Current once the schema has been created or brought up to date. */
    val readMode: StateFlow<ReadMode> = readModeState.asStateFlow()

    init {
        file.absoluteFile.parentFile?.mkdirs()
        connection = DriverManager.getConnection("jdbc:sqlite:${file.absolutePath}")
        connection.createStatement().use { statement ->
            statement.execute("PRAGMA foreign_keys = ON")
            statement.execute("PRAGMA busy_timeout = 5000")
        }
        LibrarySchema.create(this)
        readModeState.value = ReadMode.Current
    }

    val trackDao: TrackDao by lazy { TrackDao(this) }
    val artistDao: ArtistDao by lazy { ArtistDao(this) }
    val albumDao: AlbumDao by lazy { AlbumDao(this) }
    val genreDao: GenreDao by lazy { GenreDao(this) }
    val trackColorDao: TrackColorDao by lazy { TrackColorDao(this) }
    val sourceInstanceDao: SourceInstanceDao by lazy { SourceInstanceDao(this) }
    val linkGroupDao: LinkGroupDao by lazy { LinkGroupDao(this) }
    val tagDao: TagDao by lazy { TagDao(this) }
    val savedFilterDao: SavedFilterDao by lazy { SavedFilterDao(this) }

    /** Runs [sql] with [args] bound in order and maps every row. */
    fun <T> query(sql: String, vararg args: Any?, map: (ResultSet) -> T): List<T> = lock.withLock {
        connection.prepareStatement(sql).use { statement ->
            bind(statement, args)
            statement.executeQuery().use { rows ->
                val result = ArrayList<T>()
                while (rows.next()) result.add(map(rows))
                result
            }
        }
    }

    fun <T> queryOne(sql: String, vararg args: Any?, map: (ResultSet) -> T): T? =
        query(sql, *args, map = map).firstOrNull()

    fun queryLong(sql: String, vararg args: Any?): Long =
        queryOne(sql, *args) { it.getLong(1) } ?: 0L

    /** Runs an INSERT, UPDATE or DELETE and returns the number of rows changed. */
    fun execute(sql: String, vararg args: Any?): Int = lock.withLock {
        connection.prepareStatement(sql).use { statement ->
            bind(statement, args)
            statement.executeUpdate()
        }
    }

    /** Runs an INSERT and returns the new row id. */
    fun insert(sql: String, vararg args: Any?): Long = lock.withLock {
        connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS).use { statement ->
            bind(statement, args)
            statement.executeUpdate()
            statement.generatedKeys.use { keys -> if (keys.next()) keys.getLong(1) else 0L }
        }
    }

    /** Runs statements that take no values, such as the schema. */
    fun executeScript(sql: String) = lock.withLock {
        connection.createStatement().use { statement ->
            sql.split(";").map(String::trim).filter(String::isNotEmpty).forEach(statement::execute)
        }
    }

    /**
     * Runs [block] in one transaction: everything or nothing. Nested calls join the outer
     * transaction.
     */
    fun <T> transaction(block: () -> T): T = lock.withLock {
        if (!connection.autoCommit) return@withLock block()
        connection.autoCommit = false
        try {
            val result = block()
            connection.commit()
            result
        } catch (t: Throwable) {
            connection.rollback()
            throw t
        } finally {
            connection.autoCommit = true
        }
    }

    /** Tells the observers of [tables] that their rows changed. */
    fun invalidate(vararg tables: String) {
        versions.update { current -> current + tables.associateWith { (current[it] ?: 0L) + 1 } }
    }

    /** A number that goes up with each change to one of [tables] while the program runs. */
    fun version(vararg tables: String): Long = versions.value.let { current -> tables.sumOf { current[it] ?: 0L } }

    /** [version] of [tables], now and after each change. */
    fun observeVersion(vararg tables: String): Flow<Long> = versions.map { version(*tables) }.distinctUntilChanged()

    /** Emits [read] now and again after each change to one of [tables]. */
    fun <T> observe(vararg tables: String, read: () -> T): Flow<T> =
        versions.map { current -> tables.map { current[it] ?: 0L } }
            .distinctUntilChanged()
            .map { read() }
            .flowOn(Dispatchers.IO)

    /** Runs a blocking read or write off the caller's thread. */
    suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }

    override fun close() = lock.withLock { connection.close() }

    private fun bind(statement: PreparedStatement, args: Array<out Any?>) {
        args.forEachIndexed { index, value ->
            when (value) {
                is Boolean -> statement.setInt(index + 1, if (value) 1 else 0)
                is Enum<*> -> statement.setString(index + 1, value.name)
                is Float -> statement.setDouble(index + 1, value.toDouble())
                else -> statement.setObject(index + 1, value)
            }
        }
    }

    companion object {
        /** Opens the database file in the program's data folder (see [DatabaseLocation]). */
        fun open(): LibraryDatabase = LibraryDatabase(DatabaseLocation.databaseFile())
    }
}

/** Reads a nullable integer column. */
fun ResultSet.getLongOrNull(column: String): Long? = getLong(column).takeUnless { wasNull() }

fun ResultSet.getIntOrNull(column: String): Int? = getInt(column).takeUnless { wasNull() }

fun ResultSet.getDoubleOrNull(column: String): Double? = getDouble(column).takeUnless { wasNull() }
