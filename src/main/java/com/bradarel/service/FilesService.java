package com.bradarel.service;

/**
 * The files sync's records (preferences.SyncSetting keeps them as JSON): only its Item is used.
 */
public final class FilesService {

    private FilesService() {
    }

    /** A local file the sync has taken: its path, and whether it still counts as synced. */
    public static class Item {
        public String path;
        public boolean state;

        public Item(String path) {
            this.path = path;
            this.state = true;
        }
    }
}
