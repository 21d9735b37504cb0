/*
 * Exercises the data tools: the SQL text built by EntitySQL, attribute access and tree building on
 * EntityAbstract entities, and ToolJSON's writing and parsing options. It also covers DBTable
 * reads from an in-memory H2 database, CacheData size and age limits, and PdfTextLocator searches
 * in a generated one-page PDF. Item is a small entity with an id, a parent id, a name and a child
 * list, plus static fields that must stay out of attribute maps.
 */
package com.daldaria.test;

import static org.junit.jupiter.api.Assertions.*;

import com.daldaria.api.main.API;
import com.daldaria.common.tool.ToolJSON;
import com.daldaria.common.util.CacheData;
import com.daldaria.common.util.DBTable;
import com.daldaria.common.util.PdfTextLocator;
import com.daldaria.data.json.JSONArray;
import com.daldaria.data.json.JSONObject;
import com.daldaria.db.EntityAbstract;
import com.daldaria.db.EntitySQL;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.jupiter.api.Test;

class DataTest {
	/**
	 * Minimal entity whose reqRef returns I_ID, which the tests read back through reqId.
	 */
	public static class Item extends EntityAbstract<Item> {
		private static final long serialVersionUID = 1L;
		/**
		 * Static, so it must never appear among the entity's attributes.
		 */
		public static String alias;
		private Integer I_ID;
		private Integer I_Parent;
		private String name;
		/**
		 * Filled by doBuildTreeStructure with the item's children.
		 */
		private List<EntityAbstract> O_Children = new ArrayList<>();
		/**
		 * Builds an empty item, used by the map-filling test.
		 */
		Item() { }
		Item(int id, Integer parent, String name) { I_ID = id; I_Parent = parent; this.name = name; }
		public Serializable reqRef() { return I_ID; }
		public void doMergeWith(Item o) { }
	}

	/**
	 * A plain class with only a static alias, used as a second table in the SQL builders.
	 */
	public static class Other { public static String alias; }

	@Test
	void entitySqlBuildersAreIndependentAndJoin() throws Exception {
		// Each builder keeps its own state: the query built on Item must not leak into the one
		// built next on Other.
		String a = new EntitySQL(Item.class).reqSelect("t1.x").reqFrom(Item.class).reqWhere(null, "t1.x = :x").reqSQLSelect();
		String b = new EntitySQL(Other.class).reqSelect("t1.z").reqFrom(Other.class).reqSQLSelect();
		assertTrue(a.startsWith("select t1.x from " + Item.class.getName() + " t1") && a.contains("where  t1.x = :x"), a);
		assertEquals("select t1.z from " + Other.class.getName() + " t1", b.trim());
		// With two classes, the second one is aliased t2, and the join follows the first table's
		// t1.
		String j = new EntitySQL(Item.class, Other.class).reqSelect("t1.x").reqFrom(Item.class).reqJoin("left", Other.class, "t1.x = t2.z").reqSQLSelect();
		assertTrue(j.contains("t1 left join " + Other.class.getName() + " t2 on t1.x = t2.z"), j);
		// Calling reqSelect and reqFrom twice joins the parts with commas.
		String twice = new EntitySQL(Item.class, Other.class).reqSelect("t1.x").reqSelect("t2.z").reqFrom(Item.class).reqFrom(Other.class).reqSQLSelect();
		assertEquals("select t1.x,t2.z from " + Item.class.getName() + " t1," + Other.class.getName() + " t2", twice.trim());
	}

	@Test
	void entitySettersGettersAndMaps() throws Exception {
		Item it = new Item(1, null, "a");
		// I_ID is set to its current value 1, so only name counts as changed and the returned map
		// holds just name.
		Map<String, Object[]> changed = it.reqSetAttr("name", "b", "I_ID", 1);
		assertEquals(Collections.singleton("name"), changed.keySet());
		// A name with no value throws.
		assertThrows(Exception.class, () -> it.reqSetAttr("name"));
		// A Long for the Integer field I_ID throws instead of being converted.
		assertThrows(Exception.class, () -> it.reqSet("I_ID", 5L));
		assertEquals("b", it.reqStr("name"));
		// O_Children is left out as asked, and the static fields are left out as well.
		Map<String, Object> attrs = it.reqMapAttr("O_Children");
		assertFalse(attrs.containsKey("serialVersionUID") || attrs.containsKey("alias") || attrs.containsKey("O_Children"));
		assertEquals("b", attrs.get("name"));

		Item other = new Item();
		// Passing name alongside the map keeps it from being set, so only I_ID 9 is applied and
		// name stays null.
		other.reqSetAttrFromMap(API.reqMapParamsByClass("{\"I_ID\":9,\"name\":\"n\"}", Item.class), "name");
		assertEquals(9, other.reqId());
		assertNull(other.req("name"));
		// Without conversion the parsed 9 stays a Long.
		assertEquals(9L, API.reqMapParamsByClassNoSafe("{\"I_ID\":9}", Item.class).get("I_ID"));
		// The custom mapping reads the field name from the JSON key nm.
		assertEquals("z", API.reqMapParamsByClass("{\"nm\":\"z\"}", Item.class, (c, f) -> f.equals("name") ? "nm" : null).get("name"));

		List<EntityAbstract> all = new ArrayList<>(Arrays.asList(new Item(2, 1, "x"), new Item(3, 2, "y")));
		List<EntityAbstract> kids = new ArrayList<>();
		// it (id 1) is the root: item 2 has parent 1 and item 3 has parent 2, so 2 becomes its
		// child and 3 the child of 2.
		EntityAbstract.doBuildTreeStructure(it, all, kids);
		assertEquals(2, kids.get(0).reqId());
		assertEquals(3, ((EntityAbstract) kids.get(0).reqList("O_Children").get(0)).reqId());
	}

	@Test
	void toolJsonWritesAndParses() {
		Item it = new Item(1, null, "a b");
		String s = ToolJSON.reqJSonString(it);
		// Strings are URL-encoded (space as +), and null fields such as I_Parent are left out.
		assertTrue(s.contains("\"name\":\"a+b\"") && s.contains("\"I_ID\":1") && !s.contains("I_Parent"), s);
		// From here on, Item's name field is written as label.
		ToolJSON.doAddJsonNameMappingModule((c, f) -> c.equals("Item") && f.equals("name") ? "label" : null);
		assertTrue(ToolJSON.reqJSonString(it).contains("\"label\":\"a+b\""));
		// The WithNull variant keeps null fields.
		assertTrue(ToolJSON.reqJSonStringWithNull(Arrays.asList(it)).contains("\"I_Parent\":null"));
		JSONObject m = new JSONObject();
		m.put("k", null);
		assertEquals("{\"k\":null}", ToolJSON.reqJSonStringWithNull(m));
		// The plain writer drops the null entry entirely.
		assertEquals("{}", ToolJSON.reqJSonString(m));
		JSONObject o = ToolJSON.reqJSonObjectFromString("{\"a\":{\"b\":[1,{\"c\":2}]}}");
		// Nested containers come back as this library's classes at every depth.
		assertTrue(((JSONArray) ((JSONObject) o.get("a")).get("b")).get(1) instanceof JSONObject);
		assertNull(ToolJSON.reqJSonObjectFromString("{broken"));
		JSONArray rows = ToolJSON.reqJsonArrayFromEntities(Arrays.asList(it), 1, "I_ID", "i", 4, "name", "n");
		// I_ID comes out as i and name as n, with the text not URL-encoded.
		assertEquals("[{\"i\":1,\"n\":\"a b\"}]", rows.toJSONString());
		// With these flags, the entity's I_ID is not written.
		assertFalse(ToolJSON.reqJSonStringGeneric(null, false, true, false, false, true, it).contains("I_ID"));
		// Quotes, backslashes, a newline and a tab must survive a write and a parse unchanged,
		// with the control characters escaped rather than written raw.
		String text = "a\"b\\\\c\\\"d\n\t\",\"e";
		String plain = ToolJSON.reqJSonStringGeneric(null, false, true, false, true, false, "v", text);
		assertEquals(text, ToolJSON.reqJSonObjectFromString(plain).get("v"), plain);
		assertFalse(plain.contains("\n") || plain.contains("\t"), plain);
		assertEquals(text, ToolJSON.reqJSonArrayFromString(ToolJSON.reqJSonArray(Arrays.asList(text, null)).toJSONString()).get(0));
		JSONObject loop = new JSONObject();
		loop.put("self", loop);
		// The writer must return for an object that contains itself; only the first nested levels
		// are checked.
		assertTrue(ToolJSON.reqJSonString(loop).startsWith("{\"self\":{\"self\":"));
	}

	@Test
	void dbTableReadsTypedColumns() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive until the JVM ends, even between
		// connections.
		try (Connection c = DriverManager.getConnection("jdbc:h2:mem:t;DB_CLOSE_DELAY=-1")) {
			c.createStatement().execute("create table tb(i int, d double precision, b boolean, s varchar(9), l bigint)");
			c.createStatement().execute("insert into tb values (1, 1.5, true, 'x', 5000000000), (2, 2.5, false, 'y', 0), (3, 3.5, true, 'z', 0)");
			// The two type codes must give the same output.
			for (int type : new int[] { 300, 400 }) {
				// Asks for at most 2 of the 3 rows, so nbRow is 2.
				JSONObject r = DBTable.reqData(c, "tb", 2, type);
				assertEquals(2, r.get("nbRow"));
				String js = r.toJSONString();
				assertTrue(js.contains("\"values\":[1,2]") && js.contains("[1.5,2.5]") && js.contains("[true,false]") && js.contains("[\"x\",\"y\"]"), js);
				// The bigint 5000000000 is out of int range and must come through whole; H2
				// upper-cases unquoted column names, hence S.
				assertTrue(js.contains("\"label\":\"S\"") && js.contains("[5000000000,0]"), js);
			}
			// With 0 as the row argument, all 3 rows come back.
			assertEquals(3, DBTable.reqData(c, "select i from tb", 0).get("nbRow"));
			// A statement that is not a select is refused with an exception.
			assertThrows(Exception.class, () -> DBTable.reqData(c, "delete from tb", 0));
			assertEquals(3, DBTable.reqData(c, "select i as updated_at from tb", 0).get("nbRow"));
			DBTable.reqData(c, "select * from final table (merge into tb key(i) values (9, 9.5, true, 'w', 9))", 0);
			// After the merge wrapped in a select, the table must still hold 3 rows, so the
			// merge's row 9 is not kept.
			assertEquals(3, DBTable.reqData(c, "select i from tb", 0).get("nbRow"));
			// An empty query gives null.
			assertNull(DBTable.reqData(c, "", 2, 300));
		}
	}

	@Test
	void cacheEvictsAndExpires() throws Exception {
		// Room for 2 entries, with a 60-second age limit.
		CacheData<String> small = new CacheData<>(2, 60000);
		for (int i = 0; i < 3; i++) small.reqPut("k" + i, "v");
		// Once past capacity, a put must return a non-null value, and the size must stay under 4.
		assertNotNull(small.reqPut("k3", "v"));
		assertTrue(small.reqSize() < 4);
		assertEquals("v", small.reqDel("k3"));
		CacheData<String> plain = new CacheData<>();
		plain.reqPut("a", "1");
		plain.reqDel("a");
		// reqDel with a number on an emptied cache returns an empty result.
		assertTrue(plain.reqDel(50).isEmpty());
		CacheData<String> c = new CacheData<>(10, 100);
		c.reqPut("a", "1");
		// A fresh entry is not old, so the check returns null.
		assertNull(c.reqCheckIfOld("a"));
		// 400 ms is well past the 100 ms age limit, so the entry is gone.
		Thread.sleep(400);
		assertNull(c.reqData("a"));
	}

	@Test
	void pdfLocatorFindsText() throws Exception {
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage();
			doc.addPage(page);
			try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
				cs.beginText();
				cs.setFont(PDType1Font.HELVETICA, 12);
				cs.newLineAtOffset(50, 700);
				// Hello appears once at the start and hello once inside hhello; the first locator
				// expects 1 hit, the second 2.
				cs.showText("Hello world hhello");
				cs.endText();
			}
			PdfTextLocator exact = new PdfTextLocator("Hello", true);
			exact.getText(doc);
			assertEquals(1, exact.reqResult().size());
			PdfTextLocator any = new PdfTextLocator("hello", false);
			any.getText(doc);
			assertEquals(2, any.reqResult().size());
			// The second hit has 5 entries, the length of hello.
			assertEquals(5, ((List<?>) any.reqResult().get(1)).size());
		}
	}
}
