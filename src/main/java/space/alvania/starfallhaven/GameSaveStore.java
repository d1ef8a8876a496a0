/*
 * Stores one encoded GameWorld in the app's files directory. save encodes through GameWorldSave,
 * writes and syncs a temporary file, then renames it over the save. load reads the whole file into
 * memory under a size cap and decodes it. Each method is synchronized, so loads and saves on one
 * instance never interleave.
 */
package space.alvania.starfallhaven;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/** App-private world storage written through a synced temporary file. */
public final class GameSaveStore {
    private static final String SAVE = "colony-v1.bin";
    private static final String TEMP = "colony-v1.tmp";
    private final File directory;

    public GameSaveStore(Context context) { directory = context.getFilesDir(); }

    public synchronized boolean hasSave() {
        return new File(directory, SAVE).isFile();
    }

    /**
     * Returns null when no save exists. Read failures and oversize files throw IOException, and
     * decode failures throw SaveException.
     */
    public synchronized GameWorld load() throws IOException, GameWorldSave.SaveException {
        File file = new File(directory, SAVE);
        if (!file.isFile()) return null;
        try (FileInputStream input = new FileInputStream(file);
             ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
                // Checked after each chunk, so a file over 2,000,000 bytes is rejected after
                // reading at most one buffer past the limit.
                if (bytes.size() > 2000000)
                    throw new IOException("Save is too large");
            }
            return GameWorldSave.decode(bytes.toByteArray());
        }
    }

    public synchronized void save(GameWorld world)
            throws IOException, GameWorldSave.SaveException {
        // Encoding happens before any file is touched, so an encoding failure leaves the existing
        // save intact.
        byte[] bytes = GameWorldSave.encode(world);
        File temporary = new File(directory, TEMP);
        File destination = new File(directory, SAVE);
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(bytes);
            output.flush();
            // Syncing forces the bytes to storage before the rename makes this file the save.
            output.getFD().sync();
        }
        if (temporary.renameTo(destination)) return;
        // Rename failed: write the save directly and drop the temporary file.
        try (FileOutputStream output = new FileOutputStream(destination)) {
            output.write(bytes);
            output.flush();
            output.getFD().sync();
        }
        // If the temporary file cannot be deleted now, it is scheduled for deletion at exit.
        if (!temporary.delete()) temporary.deleteOnExit();
    }
}
