/*
 * Tests the activation helpers on their own, with no server or game activity: error title and
 * message lookup by code, the file name YActivateException keeps, and the CPU ABI check in
 * YNativeLoader.
 */
package jp.co.weltalin.android.ymarket.activatecommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivateCommonTest {

    /**
     * Codes 300 and 399 give empty texts. -1 and LACK_OF_LICENSE share the UNDEFINED_SEQUENCE
     * message, 400 has the license-error title, and four codes each have their own message and
     * title.
     */
    @Test
    public void errorTextsByCode() {
        assertEquals("", YActivateError.getActivateErrorTitle(300));
        assertEquals("", YActivateError.getActivateErrorMsg(399));
        String generic = YActivateError.getActivateErrorMsg(YActivateError.UNDEFINED_SEQUENCE);
        assertEquals(generic, YActivateError.getActivateErrorMsg(-1));
        assertEquals(generic, YActivateError.getActivateErrorMsg(YActivateError.LACK_OF_LICENSE));
        assertEquals("ライセンスエラー", YActivateError.getActivateErrorTitle(400));
        int[] own = {YActivateError.ACTIVATE_CANCELLED, YActivateError.MAKED_ALTERATIONS_ON_APP,
                YActivateError.MAKED_ALTERATIONS_ON_ACTIVATE_APP, YActivateError.TIMEOUT_OF_ACTIVATE};
        for (int code : own) {
            assertNotEquals(generic, YActivateError.getActivateErrorMsg(code));
            assertNotEquals("ライセンスエラー", YActivateError.getActivateErrorTitle(code));
        }
        assertEquals("タイムアウトしました", YActivateError.getActivateErrorTitle(YActivateError.TIMEOUT_OF_ACTIVATE));
    }

    @Test
    public void exceptionKeepsTheFileName() {
        // Only the last path segment is kept as the file, and the message joins tag and msg with a
        // colon.
        YActivateException e = new YActivateException("tag", "msg", null, 5, "a/b/C.java", 7);
        assertEquals("C.java", e.getFile());
        assertEquals("tag:msg", e.getMessage());
        assertEquals("C.java", new YActivateException("t", "m", null, 0, "C.java", 0).getFile());
    }

    /**
     * Records whether the ARM library name was asked for and names a library that does not exist,
     * so loading never succeeds and only the ABI decision can be observed.
     */
    static class Loader extends YNativeLoader {
        boolean asked;

        protected String getLibNameArmeabi() {
            asked = true;
            return "nosuchlib";
        }

        boolean run() {
            load();
            return getFlagLoaded();
        }
    }

    /**
     * On x86_64 the name is never asked for. On armeabi-v7a it is asked for, loading the missing
     * library fails, and getFlagLoaded stays false without an exception escaping.
     */
    @Test
    public void nativeLoaderLoadsNothingOffArmeabi() {
        org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.class, "CPU_ABI", "x86_64");
        Loader loader = new Loader();
        assertFalse(loader.run());
        assertFalse(loader.asked);
        org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.class, "CPU_ABI", "armeabi-v7a");
        Loader arm = new Loader();
        assertFalse(arm.run());
        assertEquals(true, arm.asked);
    }
}
