package com.velnoro.p3.data.room

/**
 * The library database's tables. A source instance is one connected source (a folder, a device, a
 * streaming account, an import); its tracks and its tags (playlists, crates, folders) hang off it.
 * A track merged into another keeps its row and points at the one it was merged into, so it can be
 * split off again. A tag's entries are its tracks, in order: a playlist may hold a track more than
 * once, so each entry has its own position.
 */
object LibrarySchema {
    const val VERSION = 1

    const val SOURCE_INSTANCES = "source_instances"
    const val LINK_GROUPS = "link_groups"
    const val TRACKS = "tracks"
    const val TAGS = "tags"
    const val TAG_ENTRIES = "tag_entries"
    const val CAPTURE_PROVENANCE = "track_capture_provenance"
    const val SAVED_FILTERS = "saved_filters"
    const val PREFERENCES = "preferences"

    private val SQL = """
        CREATE TABLE IF NOT EXISTS source_instances (
            id INTEGER PRIMARY KEY AUTOINCREMENT,
            type TEXT NOT NULL,
            name TEXT NOT NULL DEFAULT '',
            location TEXT,
            account_id TEXT,
            sync_key TEXT,
            enabled INTEGER NOT NULL DEFAULT 1,
            created_at INTEGER NOT NULL DEFAULT 0,
            last_synced_at INTEGER
        );
        CREATE INDEX IF NOT EXISTS index_source_instances_type ON source_instances(type);
        CREATE INDEX IF NOT EXISTS index_source_instances_sync_key ON source_instances(sync_key);

        CREATE TABLE IF NOT EXISTS link_groups (
            id INTEGER PRIMARY KEY AUTOINCREMENT,
            uuid TEXT NOT NULL UNIQUE
        );

        CREATE TABLE IF NOT EXISTS tracks (
            id INTEGER PRIMARY KEY AUTOINCREMENT,
            source_id INTEGER REFERENCES source_instances(id) ON DELETE CASCADE,
            id_at_source TEXT,
            merged_into_id INTEGER REFERENCES tracks(id) ON DELETE SET NULL,
            title TEXT NOT NULL DEFAULT '',
            artist TEXT NOT NULL DEFAULT '',
            album TEXT NOT NULL DEFAULT '',
            genre TEXT,
            comment TEXT,
            label TEXT,
            color_id INTEGER,
            color_name TEXT,
            duration_ms INTEGER,
            bpm REAL,
            musical_key TEXT,
            release_date TEXT,
            cover_url TEXT,
            file_path TEXT,
            url TEXT,
            isrc TEXT,
            rating INTEGER,
            play_count INTEGER NOT NULL DEFAULT 0,
            added_at INTEGER NOT NULL DEFAULT 0,
            updated_at INTEGER NOT NULL DEFAULT 0
        );
        CREATE INDEX IF NOT EXISTS index_tracks_source ON tracks(source_id, id_at_source);
        CREATE INDEX IF NOT EXISTS index_tracks_merged_into ON tracks(merged_into_id);

        CREATE TABLE IF NOT EXISTS tags (
            id INTEGER PRIMARY KEY AUTOINCREMENT,
            source_id INTEGER REFERENCES source_instances(id) ON DELETE CASCADE,
            id_at_source TEXT,
            parent_id INTEGER REFERENCES tags(id) ON DELETE SET NULL,
            link_group_id INTEGER REFERENCES link_groups(id) ON DELETE SET NULL,
            name TEXT NOT NULL,
            type TEXT NOT NULL,
            description TEXT,
            color TEXT,
            image_url TEXT,
            created_at INTEGER NOT NULL DEFAULT 0,
            updated_at INTEGER NOT NULL DEFAULT 0
        );
        CREATE INDEX IF NOT EXISTS index_tags_source ON tags(source_id, id_at_source);
        CREATE INDEX IF NOT EXISTS index_tags_link_group ON tags(link_group_id);

        CREATE TABLE IF NOT EXISTS tag_entries (
            id INTEGER PRIMARY KEY AUTOINCREMENT,
            tag_id INTEGER NOT NULL REFERENCES tags(id) ON DELETE CASCADE,
            track_id INTEGER NOT NULL REFERENCES tracks(id) ON DELETE CASCADE,
            position INTEGER NOT NULL DEFAULT 0,
            added_at INTEGER NOT NULL DEFAULT 0
        );
        CREATE INDEX IF NOT EXISTS index_tag_entries_tag ON tag_entries(tag_id, position);
        CREATE INDEX IF NOT EXISTS index_tag_entries_track ON tag_entries(track_id);

        CREATE TABLE IF NOT EXISTS track_capture_provenance (
            id INTEGER PRIMARY KEY AUTOINCREMENT,
            track_id INTEGER NOT NULL REFERENCES tracks(id) ON DELETE CASCADE,
            provider TEXT NOT NULL,
            source_url TEXT,
            author_handle TEXT,
            captured_at_ms INTEGER
        );
        CREATE INDEX IF NOT EXISTS index_capture_provenance_track ON track_capture_provenance(track_id);

        CREATE TABLE IF NOT EXISTS saved_filters (
            id TEXT PRIMARY KEY NOT NULL,
            name TEXT NOT NULL,
            payload TEXT NOT NULL,
            position INTEGER NOT NULL DEFAULT 0,
            updated_at INTEGER NOT NULL DEFAULT 0
        );

        CREATE TABLE IF NOT EXISTS preferences (
            key TEXT PRIMARY KEY NOT NULL,
            value TEXT NOT NULL
        )
    """.trimIndent()

    /** Creates the tables that are missing and records the schema version. */
    fun create(database: LibraryDatabase) {
        database.transaction {
            database.executeScript(SQL)
            database.executeScript("PRAGMA user_version = $VERSION")
        }
    }
}
