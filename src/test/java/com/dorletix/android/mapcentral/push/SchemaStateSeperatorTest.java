/*
 * Checks how SchemaStateSeperator splits an app link. The scheme keeps its "://", the action is
 * the path segment after the host, and the query becomes a map whose values stay URL-encoded. A
 * link with another scheme, or with no path segment, gives a null action, and
 * AbsSchemaState.getAbsSchemaState then returns null for it.
 */
package com.dorletix.android.mapcentral.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SchemaStateSeperatorTest {

    @Test
    public void splitsActionAndParams() {
        SchemaStateSeperator seperator = new SchemaStateSeperator(
                "sjbofflinemap://sjbofflinemap/h5?targetUrl=http%3A%2F%2Fa.b&needLogin=1");
        assertEquals("sjbofflinemap://", seperator.getSchema());
        assertEquals(SchemaStateConstant.ACTION_OPEN_H5, seperator.getAction());
        assertEquals("http%3A%2F%2Fa.b", seperator.getParamsMap().get("targetUrl"));
        assertEquals("1", seperator.getParamsMap().get("needLogin"));

        SchemaStateSeperator other = new SchemaStateSeperator("http://example.org/h5");
        assertNull(other.getAction());
    }

    @Test
    public void appUrlWithoutActionKeepsParamsAndOpensNothing() {
        SchemaStateSeperator seperator = new SchemaStateSeperator("sjbofflinemap://sjbofflinemap?targetUrl=http%3A%2F%2Fa.b");
        assertNull(seperator.getAction());
        assertEquals("http%3A%2F%2Fa.b", seperator.getParamsMap().get("targetUrl"));
        assertNull(AbsSchemaState.getAbsSchemaState(RuntimeEnvironment.getApplication(), seperator));
    }

    @Test
    public void questionMarkAtTheEndGivesNoParams() {
        // A "?" with nothing after it still yields the h5 action, and the parameter map has no
        // targetUrl.
        SchemaStateSeperator seperator = new SchemaStateSeperator("sjbofflinemap://sjbofflinemap/h5?");
        assertEquals(SchemaStateConstant.ACTION_OPEN_H5, seperator.getAction());
        assertNull(seperator.getParamsMap().get("targetUrl"));
    }

    @Test
    public void bareFlagAndEmptyItemKeepTheOtherParams() {
        // A key with no "=" maps to the empty string. The empty item between "&&" is skipped
        // without dropping the pairs after it.
        SchemaStateSeperator seperator = new SchemaStateSeperator(
                "sjbofflinemap://sjbofflinemap/h5?needLogin&&targetUrl=http%3A%2F%2Fa.b");
        assertEquals("", seperator.getParamsMap().get("needLogin"));
        assertEquals("http%3A%2F%2Fa.b", seperator.getParamsMap().get("targetUrl"));
    }
}
