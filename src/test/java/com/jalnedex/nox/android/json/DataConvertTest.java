/*
 * Checks DataConvert's four readers on one JSON reply: top-level values, a nested object, and a
 * nested array read two ways, with every value coming back as text.
 */
package com.jalnedex.nox.android.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DataConvertTest {

	static final String REPLY = "{\"success\":\"true\",\"total\":12,\"userinfo\":{\"id\":\"1\",\"city\":null},"
			+ "\"sea_result\":[{\"hybh\":\"HY0001\"},{\"hybh\":\"HY0002\",\"hyzl\":3}]}";

	@Test
	public void eachShapeGivesItsValuesAsTextAndTextThatIsNotJsonGivesNull() {
		Map<String, String> top = DataConvert.toMap(REPLY);
		// Non-string values are returned as text, so the number 12 reads as "12".
		assertEquals("true|12", top.get("success") + "|" + top.get("total"));
		// A nested array stays as its JSON text in the top-level map and is not parsed.
		assertTrue(top.get("sea_result").startsWith("[{"));
		Map<String, String> user = DataConvert.toConvertStringMap(REPLY, "userinfo");
		assertEquals("1", user.get("id"));
		// A JSON null keeps its key but maps to a null value.
		assertTrue(user.containsKey("city") && user.get("city") == null);
		assertEquals("3", DataConvert.toConvertObjectList(REPLY, "sea_result").get(1).get("hyzl"));
		assertEquals("HY0001", DataConvert.toConvertStringList(REPLY, "sea_result").get(0).get("hybh"));

		// Input that is not JSON, the literal text null, an empty string or a missing key each
		// give null rather than an exception.
		assertNull(DataConvert.toMap("<html>500</html>"));
		assertNull(DataConvert.toConvertStringMap("null", "userinfo"));
		assertNull(DataConvert.toConvertObjectList("", "sea_result"));
		assertNull(DataConvert.toConvertStringList(REPLY, "dtNotices"));
	}
}
