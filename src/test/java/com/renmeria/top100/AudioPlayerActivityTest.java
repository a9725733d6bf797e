/*
 * Starts AudioPlayerActivity once for each word put in the "DO" extra and checks that it finishes
 * at once and that its newest TOP100 log message is that word.
 */
package com.renmeria.top100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** AudioPlayerActivity with the DO extra. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerActivityTest
{
    @Test
    public void logsWhatItIsToldAndFinishes()
    {
        // "volume" and "stop" each get a fresh activity.
        for (String word : new String[] {"volume", "stop"}) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioPlayerActivity.class)
                    .putExtra("DO", word);
            AudioPlayerActivity activity = Robolectric.buildActivity(AudioPlayerActivity.class, intent)
                    .create().get();
            assertTrue(activity.isFinishing());
            // Only the last entry is checked, because both runs log under the same tag.
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("TOP100");
            assertEquals(word, logs.get(logs.size() - 1).msg);
        }
    }
}
