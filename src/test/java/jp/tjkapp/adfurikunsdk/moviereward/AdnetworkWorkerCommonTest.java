/*
 * Checks that a worker keeps only some custom parameters: of five entries, three survive, a null
 * value comes back as an empty string, and a 60-character key with a 120-character value is cut to
 * 50 and 100.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import static org.junit.Assert.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class AdnetworkWorkerCommonTest {

    @Test
    public void customParamsKeepAllowedKeysAndValuesCutToTheirLimits() {
        AdnetworkWorker_6010 worker = new AdnetworkWorker_6010();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("user_id", "abc-123");
        params.put("bad key", "x");
        params.put("note", "two words");
        params.put("empty", null);
        params.put("k".repeat(60), "v".repeat(120));
        worker.setCustomParams(params);

        Map<String, String> kept = worker.getCustomParams();
        // The entries "bad key" and "note" are the two not kept.
        assertEquals(3, kept.size());
        assertEquals("abc-123", kept.get("user_id"));
        assertEquals("", kept.get("empty"));
        assertEquals("v".repeat(100), kept.get("k".repeat(50)));
    }
}
