/*
 * On construction, loads the current replay sequence id from storage under a fixed key. If nothing
 * is stored, the id defaults to 0 and that default is written back.
 */
package replay;

import android.content.Context;

import com.amplitude.android.sessionreplay.SessionReplay;

import app.SafeLogger;
import storage.BaseStorage;

public final class SequenceStorage extends BaseStorage {

    public final String storageKey;
    public final SessionReplay replay;
    public int currentSequenceId;

    public SequenceStorage(SessionReplay replay, Context context, SafeLogger logger) {
        super(context, logger);
        this.replay = replay;
        String key = "replay-storage-current-sequence-id";
        storageKey = key;
        String sequenceId = this.read(key);
        int parsedId = 0;
        if(sequenceId != null) {
            // A stored value that is not a decimal integer makes parseInt throw, so construction
            // fails.
            parsedId = Integer.parseInt(sequenceId);
        }

        this.currentSequenceId = parsedId;
        // store the starting id when nothing was saved yet
        if(sequenceId == null) {
            this.write(key, String.valueOf(this.currentSequenceId));
        }

    }
}
