package com.velnoro.p3.data.room

/**
 * The library database's tables. A source instance is one connected source (a folder, a device, a
 * streaming account, an import); its source tracks, lists (tags and playlists) and list folders hang
 * off it. A library track holds what is known about a track and the source tracks found for it; a
 * track merged into another keeps its row and points at the one it was merged into, so it can be
 * split off again. A list's entries are its tracks in order: a playlist may hold a track more than
 * once, so each entry has its own position. Lists of text (artists, genres, default tags) are
 * stored one value a line; a source track's or list's metadata as JSON. A hidden track stays out
 * of the library's views until it is shown again.
 */
object LibrarySchema {
    const val VERSION = 1

    const val SOURCE_INSTANCES = "source_instances"
    const val LINK_GROUPS = "link_groups"
    const val TRACKS = "tracks"
    const val TAGS = "tags"
    const val TAG_ENTRIES = "tag_entries"
    const val CAPTURE_PROVENANCE = "track_capture_provenance"
    const val SOURCE_TRACKS = "source_tracks"
    const val LIBRARY_FOLDERS = "library_folders"
    const val SAVED_FILTERS = "saved_filters"

    private val SQL = """
        CREATE TABLE IF NOT EXISTS source_instances (
            id INTEGER PRIMARY KEY AUTOINCREMENT,
            type TEXT NOT NULL,
            name TEXT NOT NULL DEFAULT '',
            location TEXT,
            account_id TEXT,
            default_tag_ids TEXT NOT NULL DEFAULT '',
            sync_key TEXT,
            status TEXT NOT NULL DEFAULT 'Active',
            created_at INTEGER NOT NULL DEFAULT 0,
            last_synced_at INTEGER,
            imported_tracks INTEGER,
            imported_playlists INTEGER
        );
        CREATE INDEX IF NOT EXISTS index_source_instances_type ON source_instances(type);
        CREATE INDEX IF NOT EXISTS index_source_instances_sync_key ON source_instances(sync_key);

        CREATE TABLE IF NOT EXISTS link_groups (
            id INTEGER PRIMARY KEY AUTOINCREMENT,
            uuid TEXT NOT NULL UNIQUE
        );

        CREATE TABLE IF NOT EXISTS tracks (
            id INTEGER PRIMARY KEY AUTOINCREMENT,
            merged_into_id INTEGER REFERENCES tracks(id) ON DELETE SET NULL,
            title TEXT NOT NULL DEFAULT '',
            artists TEXT NOT NULL DEFAULT '',
            album TEXT,
            genres TEXT NOT NULL DEFAULT '',
            release_date TEXT,
            bpm REAL,
            musical_key TEXT,
            duration_seconds INTEGER,
            star_rating REAL,
            color_id INTEGER,
            color_name TEXT,
            label TEXT,
            comments TEXT,
            image_url TEXT,
            image_path TEXT,
            hidden INTEGER NOT NULL DEFAULT 0,
            added_at INTEGER NOT NULL DEFAULT 0,
            updated_at INTEGER NOT NULL DEFAULT 0
        );
        CREATE INDEX IF NOT EXISTS index_tracks_merged_into ON tracks(merged_into_id);

        CREATE TABLE IF NOT EXISTS source_tracks (
            id INTEGER PRIMARY KEY AUTOINCREMENT,
            track_id INTEGER NOT NULL REFERENCES tracks(id) ON DELETE CASCADE,
            source_id INTEGER NOT NULL REFERENCES source_instances(id) ON DELETE CASCADE,
            id_at_source TEXT NOT NULL,
            title TEXT,
            artists TEXT NOT NULL DEFAULT '',
            bpm REAL,
            musical_key TEXT,
            release_date TEXT,
            label TEXT,
            duration_seconds INTEGER,
            star_rating REAL,
            comments TEXT,
            color_id INTEGER,
            metadata TEXT NOT NULL DEFAULT '',
            UNIQUE (source_id, id_at_source)
        );
        CREATE INDEX IF NOT EXISTS index_source_tracks_track ON source_tracks(track_id);

        CREATE TABLE IF NOT EXISTS tags (
            id INTEGER PRIMARY KEY AUTOINCREMENT,
            source_id INTEGER NOT NULL REFERENCES source_instances(id) ON DELETE CASCADE,
            id_at_source TEXT NOT NULL,
            name TEXT NOT NULL,
            type TEXT NOT NULL,
            platform_list_kind TEXT NOT NULL,
            link_group_id INTEGER REFERENCES link_groups(id) ON DELETE SET NULL,
            state TEXT NOT NULL DEFAULT 'Active',
            pending_name TEXT,
            previous_name TEXT,
            parent_folder_id_at_source TEXT,
            capabilities TEXT NOT NULL DEFAULT '',
            metadata TEXT NOT NULL DEFAULT '',
            created_at INTEGER NOT NULL DEFAULT 0,
            updated_at INTEGER NOT NULL DEFAULT 0,
            UNIQUE (source_id, id_at_source)
        );
        CREATE INDEX IF NOT EXISTS index_tags_link_group ON tags(link_group_id);

        CREATE TABLE IF NOT EXISTS tag_entries (
            id INTEGER PRIMARY KEY AUTOINCREMENT,
            tag_id INTEGER NOT NULL REFERENCES tags(id) ON DELETE CASCADE,
            track_id INTEGER NOT NULL REFERENCES tracks(id) ON DELETE CASCADE,
            id_at_source TEXT,
            playlist_item_id_at_source TEXT,
            position INTEGER NOT NULL DEFAULT 0,
            added_at INTEGER
        );
        CREATE INDEX IF NOT EXISTS index_tag_entries_tag ON tag_entries(tag_id, position);
        CREATE INDEX IF NOT EXISTS index_tag_entries_track ON tag_entries(track_id);

        CREATE TABLE IF NOT EXISTS library_folders (
            id INTEGER PRIMARY KEY AUTOINCREMENT,
            source_id INTEGER NOT NULL REFERENCES source_instances(id) ON DELETE CASCADE,
            id_at_source TEXT NOT NULL,
            name TEXT NOT NULL,
            kind TEXT NOT NULL,
            parent_folder_id_at_source TEXT,
            position INTEGER NOT NULL DEFAULT 0,
            UNIQUE (source_id, id_at_source)
        );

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
            description TEXT NOT NULL DEFAULT '',
            payload TEXT NOT NULL,
            position INTEGER NOT NULL DEFAULT 0,
            updated_at INTEGER NOT NULL DEFAULT 0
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
