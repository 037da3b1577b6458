/*
 * Checks small helpers: the command runner in its two argument forms and its error wrapping,
 * string splitting, language choice, the empty check, URL parameter lookup, the JSON reader and
 * the two event-list builders of EventsDataResource.
 */
package com.lanvebex.evp.messaging.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import javax.json.Json;
import javax.json.JsonArray;

import org.junit.jupiter.api.Test;

import com.lanvebex.evp.messaging.rest.service.EventsDataResource;

import matrix.db.Context;

class HelpersTest {

	@Test
	void mqlCommandsRunInBothFormsAndWrapTheError() throws Exception {
		Context context = new MessagePublishUtil().getSuperContext("mql");
		// A value holding blanks, quotes and || is passed as the single argument $4, so it is
		// stored exactly as given.
		MqlUtil.mqlCommand(context, "add flattablerow $1 rowuuid $2 $3 $4", "Notes", "row1", "Text", "a b || 'c'");
		// The list form passes "||" as the dump separator, which gives the row id and the column
		// joined by it.
		assertEquals("row1||a b || 'c'", MqlUtil.mqlCommand(context, "query flattablerow $1 select $2 dump $3", Arrays.asList("Notes", "column[Text]", "||")));
		// With no separator after dump, a comma joins the row id and the column.
		assertEquals("row1,a b || 'c'", new MqlUtil().mqlCommandForMessage(context, "query flattablerow $1 select $2 dump", false, false, false, "Notes", "column[Text]"));
		// Deleting a row that does not exist throws EVPMqlException, and the cause's message names
		// the row.
		EVPMqlException error = assertThrows(EVPMqlException.class, () -> MqlUtil.mqlCommand(context, "delete flattablerow $1 $2", "Notes", "row2"));
		assertTrue(error.getCause().getMessage().contains("row2"));
	}

	@Test
	void smallHelpers() throws Exception {
		// A null separator splits at "~", and empty fields are kept, the trailing one too.
		assertEquals(Arrays.asList("a", "", "b", ""), StringUtil.split("a~~b~", null));
		assertTrue(StringUtil.split(null, ";").isEmpty());
		assertEquals("fr", UIUtil.getLanguage("fr,en"));
		// A blank first entry is passed over for "en", not for the next entry "fr".
		assertEquals("en", UIUtil.getLanguage(" ,fr"));
		// The text "NULL" counts as empty.
		assertTrue(UIUtil.isNullOrEmpty("NULL"));
		assertEquals("5", UIUtil.getValueFromURL("a?id=5&x=1", "id"));
		// The name must match a whole parameter: "myid" is not taken for "id".
		assertEquals("5", UIUtil.getValueFromURL("a?myid=1&id=5", "id"));
		// A missing parameter throws instead of answering null.
		assertThrows(Exception.class, () -> UIUtil.getValueFromURL("a?x=1", "id"));
		JsonStreamReader reader = new JsonStreamReader("{\"lt\":\"LT-1\"}");
		assertEquals("LT-1", reader.getString("lt"));
		assertNull(reader.getString("access_token"));
		assertFalse(reader.containsKey("access_token"));
		JsonArray events = Json.createArrayBuilder().add("create").add("modify").add("create").build();
		// buildEnabledEvents keeps order and duplicates, while buildEventsSet drops the duplicate.
		assertEquals("create,modify,create", EventsDataResource.buildEnabledEvents(events));
		assertEquals(new HashSet<String>(Arrays.asList("create", "modify")), new EventsDataResource().buildEventsSet(events));
	}
}
