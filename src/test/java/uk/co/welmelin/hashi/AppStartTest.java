/*
 * Checks that the app starts with its bridge and a HashiNative plugin that answers a status call,
 * and that every field of the generated R classes resolves back to a resource of the same name and
 * type.
 */
package uk.co.welmelin.hashi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import org.junit.Test;

import java.lang.reflect.Field;

public class AppStartTest extends BridgeTest {

    @Test
    public void startsTheBridgeWithHashiNativeAnswering() throws Exception {
        assertEquals("HashiNative", activity.getBridge().getPlugin("HashiNative").getId());
        JSObject answer = call("status", new JSObject());
        assertTrue(answer.getBoolean("success"));
        assertEquals(35, answer.getJSObject("data").getInteger("sdk").intValue());
    }

    @Test
    public void everyIdInRNamesItsResource() throws Exception {
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field f : type.getDeclaredFields()) {
                String name = activity.getResources().getResourceEntryName(f.getInt(null));
                // A resource name may hold dots, which R field names carry as underscores, so a
                // resource named a.b matches the field a_b. The failure message names the type and
                // field, such as string/a_b.
                assertEquals(type.getSimpleName() + "/" + f.getName(), f.getName(), name.replace('.', '_'));
                assertEquals(type.getSimpleName(), activity.getResources().getResourceTypeName(f.getInt(null)));
            }
        }
    }
}
