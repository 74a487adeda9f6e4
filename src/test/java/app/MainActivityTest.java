/*
 * Checks that both channels are registered: the native one answers "pasta" with the app's files
 * directory, and the scene one rejects unknown methods.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {
    @Test
    public void bothChannelsAnswer() {
        assertEquals(app.getFilesDir().getAbsolutePath(), call("vlb/nativo", "pasta").value);
        assertFalse(call("vlb/cena", "desconhecido").implemented);
    }
}
