/*
 * Exercises RadikalLoginVault on the Robolectric application, with the stubs key store provider
 * installed and the device marked secure before each test. It covers a save that loads back
 * without plain text in storage, refused saves, and the pending mark.
 */
package es.galnotor.reservas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class RadikalLoginVaultTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before public void device() {
        // Installed afresh for each test, but its keys sit in a static map, so keys from earlier
        // tests can remain.
        AndroidKeyStoreProvider.install();
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
    }

    @Test public void aSavedAccessLoadsBackEncryptedAndForgetRemovesIt() throws Exception {
        RadikalLoginVault.save(context, "club.deobriga", "dianas-2026");
        assertTrue(RadikalLoginVault.has(context));
        JSONObject credentials = RadikalLoginVault.load(context);
        assertEquals("club.deobriga", credentials.getString("login"));
        assertEquals("dianas-2026", credentials.getString("password"));
        // Reads the raw preferences and checks that neither the login nor the password appears
        // there as written.
        String stored = context.getSharedPreferences("radikal-login-vault", Context.MODE_PRIVATE).getAll().toString();
        assertFalse(stored.contains("dianas-2026") || stored.contains("club.deobriga"));
        RadikalLoginVault.forget(context);
        assertFalse(RadikalLoginVault.has(context));
        try {
            RadikalLoginVault.load(context);
            fail();
        } catch (Exception expected) {
        }
    }

    @Test public void aRefusedSaveLeavesNothing() {
        for (String[] access : new String[][] {{"club.deobriga", ""}, {"", "dianas-2026"}, {"club.deobriga", "dianas-2026"}}) {
            // Only the third pair, which has both values, runs on an insecure device. Its refusal
            // therefore comes from the lock screen, and the first two come from the empty value.
            if (access[0].length() > 0 && access[1].length() > 0) shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(false);
            try {
                RadikalLoginVault.save(context, access[0], access[1]);
                fail();
            } catch (Exception expected) {
                assertFalse(RadikalLoginVault.has(context));
            }
        }
    }

    @Test public void thePendingMarkIsSavedAndClearedBySaving() throws Exception {
        assertFalse(RadikalLoginVault.pending(context));
        // markPending reports true, and a later save clears the mark.
        assertTrue(RadikalLoginVault.markPending(context, true));
        assertTrue(RadikalLoginVault.pending(context));
        RadikalLoginVault.save(context, "club.deobriga", "dianas-2026");
        assertFalse(RadikalLoginVault.pending(context));
    }
}
