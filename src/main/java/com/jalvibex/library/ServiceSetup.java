/*
 * Detects data restored from an Android backup by the absence of an install marker, writes that
 * marker, and asks BackupManager for a backup once, recording the request in the ResourceStore.
 * restoreFromBackup must be asked before resetBackup, since the marker makes it false.
 */
package com.jalvibex.library;

import android.app.backup.BackupManager;

import com.jalvibex.library.resourcestore.ResourceStore;

import java.io.File;
import java.io.IOException;

/**
 * Android backup handling. A marker in the no-backup folder is never restored, so stored data
 * without it came from a backup of another install.
 */
public class ServiceSetup {
    private static File marker(JalvibexCore core) {
        return new File(core.getApplicationContext().getNoBackupFilesDir(), "jalvibex_installed");
    }

    public static boolean restoreFromBackup(JalvibexCore core) {
        // A new install that received restored data has no marker but has data, so this gives
        // true; after resetBackup it gives false.
        return !marker(core).exists() && core.getResourceStore().hasData();
    }

    public static void resetBackup(JalvibexCore core) {
        try {
            // createNewFile returns false without error when the marker already exists, so calling
            // again changes nothing.
            marker(core).createNewFile();
        } catch (IOException e) {
            com.jalvibex.library.util.JalvibexLogger.error("ServiceSetup", "Failed to write the install marker", e);
        }
    }

    public static boolean hasPendingBackup(ResourceStore store) {
        // True while the store has no backup request recorded; a null store gives false.
        return store != null && !store.isBackupRequested();
    }

    /**
     * Asks Android's BackupManager once for a backup of the store.
     */
    public static void applyBackup(JalvibexCore core) {
        new BackupManager(core.getApplicationContext()).dataChanged();
        // Recorded after dataChanged, so hasPendingBackup turns false once the request is made.
        core.getResourceStore().setBackupRequested(true);
    }
}
