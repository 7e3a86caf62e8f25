/*
 * Robolectric test that saves area and position rows through FinalDb and reads them back using raw
 * where and order clauses passed as text.
 */
package com.jalnedex.nox.android.db;

import static org.junit.Assert.assertEquals;

import com.valrolor.android.com.entity.Citys;
import com.valrolor.android.com.entity.Testlnt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FinalDbTest {

	static Citys city(String id, String name, String parent) {
		Citys c = new Citys();
		c.setAreaId(id);
		c.setAreaName(name);
		c.setParentId(parent);
		return c;
	}

	static Testlnt point(String time, String latitude) {
		Testlnt t = new Testlnt();
		t.setCreate_time(time);
		t.setLatitude(latitude);
		return t;
	}

	@Test
	public void savedRowsComeBackByWhereAndInTheGivenOrder() {
		FinalDb db = FinalDb.create(RuntimeEnvironment.getApplication());
		db.save(city("5", "浙江", "0"));
		db.save(city("6", "杭州", "5"));
		db.save(city("9", "宁波", "5"));
		// The clause is passed with its leading space; the two children of area 5 come back in the
		// order they were saved, 杭州 then 宁波.
		List<Citys> cities = db.findAllByWhere(Citys.class, " parentid ='5'");
		assertEquals("杭州 宁波", cities.get(0).getAreaName() + " " + cities.get(1).getAreaName());
		assertEquals("9", db.findAllByWhere(Citys.class, " parentid = '5' and areaname ='宁波'").get(0).getAreaId());
		// An empty parentid matches none of the three rows, because each was saved with a
		// non-empty parent.
		assertEquals(0, db.findAllByWhere(Citys.class, " parentid =''").size());
		// An empty clause returns every saved row: here the province and its two cities.
		assertEquals(3, db.findAll(Citys.class, "").size());

		// The later point is saved first, so it is the order by clause, not the save order, that
		// puts 30.1 ahead of 30.2.
		db.save(point("2024-05-02 10:00:00", "30.2"));
		db.save(point("2024-05-01 10:00:00", "30.1"));
		List<Testlnt> track = db.findAll(Testlnt.class, " order by create_time");
		assertEquals("30.1 30.2", track.get(0).getLatitude() + " " + track.get(1).getLatitude());
	}
}
