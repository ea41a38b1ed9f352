/*
 * Converts a LockScreenUpdate to and from JSON text. The text is an object whose "update" array
 * holds entries of four kinds: a content entry with the view name and a timestamp, and one entry
 * each for colour, visibility and text, holding arrays of objects keyed by view id. encodeUpdate
 * always writes all four, with the content entry first, and decodeUpdate walks the entries in any
 * order, dispatching each one on the key it contains.
 */
package org.zaldetia.alertclient.android.lockscreen;

import android.util.JsonWriter;

import java.io.IOException;
import java.io.StringWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LockScreenUpdateJsonCoder {

	private static final String KEY_UPDATE = "update";
	private static final String KEY_CONTENT = "content";
	private static final String KEY_VIEW_COLOUR = "view-color";
	private static final String KEY_VIEW_VISIBILITY = "view-vis";
	private static final String KEY_VIEW_TEXT = "view-text";
	private static final String KEY_ATTRIBUTES = "attrs";
	private static final String KEY_VIEW_ID = "id";
	private static final String KEY_COLOUR_ID = "colour-id";
	private static final String KEY_VISIBLE_ID = "vis-id";
	private static final String KEY_TEXT_VALUE = "text-content";
	private static final String KEY_TIMESTAMP = "timestamp";

	public static LockScreenUpdate decodeUpdate(String updateString)
			throws JSONException, ClassCastException {
		// The view starts as null and stays null if no content entry is present.
		LockScreenUpdate update = new LockScreenUpdate(null);

		// A top level that is not a JSON object throws ClassCastException here; each array element
		// must also be an object.
		JSONObject updateObject = (JSONObject) new JSONTokener(updateString)
				.nextValue();
		JSONArray updateArray = updateObject.getJSONArray(KEY_UPDATE);
		for (int i = 0; i < updateArray.length(); i++) {
			JSONObject updateDetailObject = (JSONObject) updateArray.get(i);
			// Keys are tested in the order colour, visibility, text, then content, so an entry
			// holding several keys is read only for the first one found.
			if (updateDetailObject.has(KEY_VIEW_COLOUR)) {
				JSONArray viewColours = updateDetailObject
						.getJSONArray(KEY_VIEW_COLOUR);
				for (int j = 0; j < viewColours.length(); j++) {
					JSONObject viewDetailsObject = (JSONObject) viewColours
							.get(j);
					// Colour items without a colour-id are skipped, while visibility or text items
					// missing a field throw JSONException.
					if (viewDetailsObject.has(KEY_COLOUR_ID)) {
						int view = viewDetailsObject.getInt(KEY_VIEW_ID);
						int colour = viewDetailsObject.getInt(KEY_COLOUR_ID);
						// A repeated view id overwrites the earlier value; the changed flag is
						// ignored here.
						update.updateColour(view, colour);
					}
				}
			} else if (updateDetailObject.has(KEY_VIEW_VISIBILITY)) {
				JSONArray viewVisibilities = updateDetailObject
						.getJSONArray(KEY_VIEW_VISIBILITY);
				for (int j = 0; j < viewVisibilities.length(); j++) {
					JSONObject visibilityDetailObject = (JSONObject) viewVisibilities
							.get(j);
					int view = visibilityDetailObject.getInt(KEY_VIEW_ID);
					int visibility = visibilityDetailObject
							.getInt(KEY_VISIBLE_ID);
					update.updateVisibility(view, visibility);
				}
			} else if (updateDetailObject.has(KEY_VIEW_TEXT)) {
				JSONArray viewTexts = updateDetailObject
						.getJSONArray(KEY_VIEW_TEXT);
				for (int j = 0; j < viewTexts.length(); j++) {
					JSONObject textDetailObject = (JSONObject) viewTexts.get(j);
					int view = textDetailObject.getInt(KEY_VIEW_ID);
					String text = textDetailObject.getString(KEY_TEXT_VALUE);
					update.updateText(view, text);
				}
			} else {
				// The content string must match a LockScreenView constant name, or Enum.valueOf
				// throws IllegalArgumentException; a missing content or timestamp key throws
				// JSONException.
				LockScreenHelper.LockScreenView content = LockScreenHelper.LockScreenView
						.valueOf(updateDetailObject.getString(KEY_CONTENT));
				long timestamp = updateDetailObject.getLong(KEY_TIMESTAMP);
				update.setContent(content);
				update.setTimestamp(timestamp);
			}
		}
		return update;
	}

	public static String encodeUpdate(LockScreenUpdate update)
			throws JSONException, IOException {
		final StringWriter updateWriter = new StringWriter();
		// Android's JsonWriter begin calls return the same writer, so every variable below is one
		// writer and nesting depends only on the order of begin and end calls.
		JsonWriter jsonWriter = new JsonWriter(updateWriter).beginObject();
		jsonWriter.name(KEY_UPDATE);
		JsonWriter updateWriterArray = jsonWriter.beginArray();
		JsonWriter contentWriter = updateWriterArray.beginObject();
		// The update must have a view set, or name() throws; a decoded update without a content
		// entry cannot be re-encoded.
		contentWriter.name(KEY_CONTENT).value(update.getLockScreenView().name());
		// The current time is written, not the update's own timestamp.
		contentWriter.name(KEY_TIMESTAMP).value(System.currentTimeMillis());
		contentWriter.endObject();
		JsonWriter colourWriter = updateWriterArray.beginObject();
		colourWriter.name(KEY_VIEW_COLOUR);
		JsonWriter colourWriterArray = colourWriter.beginArray();
		// Empty tables still produce an entry with an empty array, so the output always has four
		// entries.
		for (int key : update.getViewColour().keySet()) {
			JsonWriter colourViewWriter = colourWriterArray.beginObject();
			colourViewWriter.name(KEY_VIEW_ID).value(key);
			colourViewWriter.name(KEY_COLOUR_ID).value(
					update.getViewColour().get(key));
			colourViewWriter.endObject();
		}
		colourWriterArray.endArray();
		colourWriter.endObject();

		JsonWriter visibilityWriter = updateWriterArray.beginObject();
		visibilityWriter.name(KEY_VIEW_VISIBILITY);
		JsonWriter visibilityWriterArray = visibilityWriter.beginArray();
		for (int key : update.getViewVisibility().keySet()) {
			JsonWriter visibilityViewWriter = visibilityWriterArray
					.beginObject();
			visibilityViewWriter.name(KEY_VIEW_ID).value(key);
			visibilityViewWriter.name(KEY_VISIBLE_ID).value(
					update.getViewVisibility().get(key));
			visibilityViewWriter.endObject();
		}
		visibilityWriterArray.endArray();
		visibilityWriter.endObject();
		
		JsonWriter textWriter = updateWriterArray.beginObject();
		textWriter.name(KEY_VIEW_TEXT);
		JsonWriter textWriterArray = textWriter.beginArray();
		for (int key : update.getViewText().keySet()) {
			JsonWriter textViewWriter = textWriterArray.beginObject();
			textViewWriter.name(KEY_VIEW_ID).value(key);
			textViewWriter.name(KEY_TEXT_VALUE).value(
					update.getViewText().get(key));
			textViewWriter.endObject();
		}
		textWriterArray.endArray();
		textWriter.endObject();
		
		updateWriterArray.endArray();
		jsonWriter.endObject();
		
		// Re-parses the compact output with org.json to return it indented by two spaces.
		return new JSONObject(updateWriter.toString()).toString(2);
	}

}
