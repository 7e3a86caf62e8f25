/*
 * Posts form parameters to the goods-list endpoint over HttpURLConnection, the way the app does,
 * and parses the reply with DataConvert into a "total: hybh ..." string. The test then pins paging
 * and each filter against the seeded goods rows.
 */
package com.valrolor.android.server;

import static org.junit.Assert.assertEquals;

import com.jalnedex.nox.android.json.DataConvert;
import com.valrolor.android.ServerTest;

import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class FreightServerTest extends ServerTest {

	/** Posts the params (name, value, ...) to the goods list as the app does; gives "total: hybh ...". */
	static String goods(String... p) throws Exception {
		StringBuilder form = new StringBuilder();
		// p holds name and value pairs; an odd count throws ArrayIndexOutOfBoundsException, and
		// the trailing '&' is left in the form.
		for (int i = 0; i < p.length; i += 2) form.append(p[i]).append('=').append(URLEncoder.encode(p[i + 1], "UTF-8")).append('&');
		HttpURLConnection c = (HttpURLConnection) new URL("http://www.freight.example/android/iwly/listHyxxforAndroid").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
		String reply = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// total counts every match, not only this page, so it stays 12 on pages 0 to 2.
		String out = DataConvert.toMap(reply).get("total") + ":";
		for (Map<String, String> row : DataConvert.toConvertStringList(reply, "sea_result")) {
			// Rows without success "true" are skipped, so an empty page gives just "12:".
			out += "true".equals(row.get("success")) ? " " + row.get("hybh") : "";
		}
		return out;
	}

	@Test
	public void goodsListFiltersLiveGoodsAndPagesByTen() throws Exception {
		// Ten rows per page: page 0 has ten, page 1 the remaining two, page 2 none; HY0007 is
		// never listed, and HY0002 comes before HY0001.
		assertEquals("12: HY0002 HY0001 HY0003 HY0004 HY0005 HY0006 HY0008 HY0009 HY0010 HY0011", goods("page", "0"));
		assertEquals("12: HY0012 HY0013", goods("page", "1"));
		assertEquals("12:", goods("page", "2"));
		assertEquals("4: HY0001 HY0006 HY0008 HY0012", goods("startCityNames", "杭州"));
		// Start and destination filters combine, and so do the transport and goods types below.
		assertEquals("1: HY0008", goods("startCityNames", "杭州-西湖区", "endCityNames", "北京市-朝阳区"));
		assertEquals("5: HY0002 HY0001 HY0008 HY0010 HY0012", goods("endCityNames", "南京", "endCity1Names", "北京市"));
		assertEquals("4: HY0002 HY0010 HY0011 HY0012", goods("transType", "零担", "goodsType", "轻货"));
		assertEquals("1: HY0001", goods("goodsName", "钢材"));
		assertEquals("2: HY0003 HY0010", goods("keyWord", "需保价"));
		assertEquals("3: HY0001 HY0004 HY0008", goods("carlong", "9.6米"));
	}
}
