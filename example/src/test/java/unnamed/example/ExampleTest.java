/*
 * Writes one method call to a temp JSON file, runs Example.run on it and checks the single printed
 * line: a getDeferredComponentInstallState call on the deferred-component channel prints as no
 * reply.
 */
package unnamed.example;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ExampleTest {
    @Test
    public void deferredComponentCallGetsNoReply() throws Exception {
        File calls = File.createTempFile("calls", ".json");
        Files.writeString(calls.toPath(),
                "[{\"channel\": \"flutter/deferredcomponent\", \"method\": \"getDeferredComponentInstallState\", \"args\": {\"loadingUnitId\": 3}}]");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The autoflush PrintStream writes into out, so all printed text is there when run
        // returns.
        Example.run(calls.getPath(), new PrintStream(out, true));
        assertEquals("flutter/deferredcomponent getDeferredComponentInstallState: no reply", out.toString().trim());
    }
}
