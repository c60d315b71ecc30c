/*
 * Gson adapter that turns a JSON date value into a Date by reading it as a string and passing it
 * to DateFormatUtils.parse.
 */
package jp.quatenex.linemanga.android.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Date;

public class GsonDateSerializer implements JsonDeserializer<Date> {

	@Override
	public Date deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {
		
		return DateFormatUtils.parse(je.getAsString()); 
	}

}
