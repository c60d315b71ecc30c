/*
 * Keeps a book's annotation JSON objects grouped by chapter. Each object is filed under the
 * chapter its first CFI range points to, or in an unassigned list when none matches. Lookup tries
 * the last step's id assertion against chapter spine ids, then a two-step path starting at 6
 * against chapter indexes. Imported objects are copied and marked normal; toString exports the
 * stored entries with a fixed set of keys, and getForChapter returns one chapter's objects. A
 * ChangeListener, when set, is told of each add and each removal.
 */
package com.talbeza.android.nfbookreader.epub;

import com.talbeza.util.epub.cfi.CFIParser;
import com.talbeza.util.epub.cfi.CFISyntaxException;
import com.talbeza.util.epub.cfi.Step;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A set of {@link JSONObject} which represents highlights and annotations of a book.
 */
final class HighlightSet {
	
	public interface ChangeListener {
		void onAdded(JSONObject object);
		void onRemoved(JSONObject object);
	}
	
	/**
	 * May be null, in which case nothing is notified.
	 */
	ChangeListener changeListener;

	static final class SpineItem {
		final Chapter chapter;
		final List<JSONObject> annotations;

		public SpineItem(Chapter chapter) {
			if (chapter == null) {
				throw new NullPointerException();
			}
			this.chapter = chapter;
			this.annotations = new ArrayList<JSONObject>();
		}
		
		/**
		 * A missing type counts as "normal"; "extra" objects are left out of the export.
		 */
		public final void writeExported(JSONArray out) {
			for (JSONObject o : annotations) {
				if (!o.optString("type", "normal").contentEquals("extra")) {
					out.put(toExportable(o));
				}
			}
		}
		public final void writeNotExtra(JSONArray out) {
			for (JSONObject o : annotations) {
				if (!o.optString("type", "normal").contentEquals("extra")) {
					out.put(o);
				}
			}
		}
		public final void writeNotNormal(JSONArray out) {
			for (JSONObject o : annotations) {
				if (!o.optString("type", "normal").contentEquals("normal")) {
					out.put(o);
				}
			}
		}

	}
	
	final List<SpineItem> spineItems;
	/**
	 * Holds objects that match no chapter, plus non-object array entries that toString passes
	 * through unchanged.
	 */
	final List<Object> unassignedAnnotations;
	
	private final Map<String, SpineItem> spineItemsById;

	public HighlightSet(List<Chapter> spine) {
		spineItems = new ArrayList<SpineItem>(spine.size());
		for (Chapter c : spine) {
			spineItems.add(new SpineItem(c));
		}
		// Keys compare by value, so a lookup finds any String equal to the chapter id.
		spineItemsById = new HashMap<String, SpineItem>(spineItems.size());
		for (SpineItem i : spineItems) {
			String id = i.chapter.spineId;
			if (id != null) {
				spineItemsById.put(id, i);
			}
		}
		unassignedAnnotations = new ArrayList<Object>();
	}

	/**
	 * Stores the same instance it is given, so a later removal by its id finds it.
	 */
	public final void add(JSONObject o) {
		SpineItem i = findSpineItem(o);
		if (i != null) {
			i.annotations.add(o);
		} else {
			unassignedAnnotations.add(o);
		}
		if (changeListener != null) {
			changeListener.onAdded(o);
		}
	}

	/**
	 * Returns null when the first range is missing or unparsable. Example: steps 6 then 8 with no
	 * matching assertion select the chapter whose index is 8.
	 */
	private SpineItem findSpineItem(JSONObject annotation) {
		String first;
		try {
			first = annotation.getJSONArray("ranges").getString(0);
		} catch (JSONException e) {
			return null;
		}
		
		List<Step> steps;
		try {
			steps = CFIParser.parse(first).steps;
		} catch (CFISyntaxException e) {
			return null;
		}
		
		Step last = steps.get(steps.size() - 1);
		if (last.assertion != null) {
			SpineItem i = spineItemsById.get(last.assertion);
			if (i != null) {
				return i;
			}
		}

		// Otherwise only a plain "/6/N" path is matched against the chapters' step indexes.
		if (steps.size() != 2) {
			return null;
		}
		if (steps.get(0).index != 6) {
			return null;
		}
		int itemRef = last.index;
		for (SpineItem i : spineItems) {
			// A linear search in which the first matching chapter wins.
			if (i.chapter.index == itemRef) {
				return i;
			}
		}
		return null;
	}

	/**
	 * Round-trips through text to get a deep copy, so setting the type does not change the
	 * caller's object.
	 */
	private static JSONObject copyAsNormal(JSONObject o) {
		try {
			o = new JSONObject(o.toString());
			o.put("type", "normal");
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		return o;
	}

	private static JSONObject toExportable(JSONObject o) {
		try {
			// Copies only those of the five listed keys that are present; the stored object is not
			// changed.
			o = new JSONObject(o, new String[] { "format", "id", "text", "color", "ranges", });
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		o.remove("type");
		return o;
	}

	/**
	 * Non-object, non-null entries go straight to the unassigned list without a listener call. The
	 * result is always true.
	 */
	public final boolean addAll(JSONArray annotations) {
		for (int i = 0; i != annotations.length(); ++i) {
			Object o = annotations.opt(i);
			if (o instanceof JSONObject) {
				add(copyAsNormal((JSONObject) o));
			} else if (o != null) {
				unassignedAnnotations.add(o);
			}
		}
		return true;
	}

	/**
	 * Removes every object with this id, not only the first, and notifies the listener for each
	 * one; objects without an id never match.
	 */
	public final void removeById(String id) {
		for (SpineItem i : spineItems) {
			ChangeListener listener = this.changeListener;
			Iterator<JSONObject> j = i.annotations.iterator();
			while (j.hasNext()) {
				JSONObject o = j.next();
				if (id.equals(o.optString("id", null))) {
					j.remove();
					if (listener != null) {
						listener.onRemoved(o);
					}
				}
			}
		}
		Iterator<Object> i = unassignedAnnotations.iterator();
		while (i.hasNext()) {
			Object next = i.next();
			if (next instanceof JSONObject) {
				JSONObject o = (JSONObject) next;
				if (id.equals(o.optString("id", null))) {
					i.remove();
					if (changeListener != null) {
						changeListener.onRemoved(o);
					}
				}
			}
		}
	}

	/**
	 * Wraps the CFI in a throwaway annotation so findSpineItem can be reused; returns null when no
	 * chapter matches.
	 */
	public final URI findChapterUri(String cfi) {
		JSONObject o = new JSONObject();
		JSONArray a = new JSONArray();
		try {
			a.put(0, cfi);
			o.put("ranges", a);
		} catch (JSONException e) {
			throw new RuntimeException();
		}
		SpineItem i = findSpineItem(o);
		if (i == null) {
			return null;
		} else {
			return i.chapter.uri;
		}
	}

	/**
	 * An object without an id removes nothing; otherwise every stored object sharing its id is
	 * removed.
	 */
	public final void remove(JSONObject o) {
		String id = o.optString("id", null);
		if (id != null) {
			removeById(id);
		}
	}

	/**
	 * Matches the chapter URI's string form exactly. Non-extra objects come first, then non-normal
	 * ones.
	 */
	public final JSONArray getForChapter(String chapterUri) {
		JSONArray out = new JSONArray();
		for (SpineItem i : spineItems) {
			if (i.chapter.uri.toString().contentEquals(chapterUri)) {
				i.writeNotExtra(out);
				i.writeNotNormal(out);
			}
		}
		return out;
	}

	@Override
	public final String toString() {
		JSONArray out = new JSONArray();
		for (SpineItem i : spineItems) {
			i.writeExported(out);
		}
		// Unassigned entries are exported whatever their type.
		for (Object o : unassignedAnnotations) {
			if (o instanceof JSONObject) {
				o = toExportable((JSONObject) o);
			}
			out.put(o);
		}
		return out.toString();
	}

}
