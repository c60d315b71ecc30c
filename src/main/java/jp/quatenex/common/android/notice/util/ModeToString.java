/*
 * Builds a multi-line debug string that lists each field declared by an object's runtime class
 * with its current value, read through reflection.
 */
package jp.quatenex.common.android.notice.util;

import java.lang.reflect.Field;

/**
 * Modelなどのフィールドにリフレクションでアクセス出来る場合、それをオール表示するデバック用
 * 
 */
public final class ModeToString
{

    private ModeToString()
    {
    }

    /**
     * Output has the form "\n{\n", then one "name:value\n" line per field, then "}\n"; a null
     * model yields only the braces.
     */
    public static final String Mode2String(Object model)
    {

        StringBuffer sb = new StringBuffer();
        sb.append("\n");
        sb.append("{");
        sb.append("\n");


        if (model != null)
        {
            Class clazz = model.getClass();

            if (clazz != null)
            {
                // getDeclaredFields covers private and static fields of this class alone, so
                // fields inherited from superclasses are not listed.
                Field[] lclfields = clazz.getDeclaredFields();

                for (Field f : lclfields)
                {
                    String field = f.getName();

                    Object value = null;

                    try
                    {

                        // setAccessible makes private fields readable; if it or the read throws,
                        // the value prints as null, so a printed null may mean either a null value
                        // or an unreadable field.
                        f.setAccessible(true);
                        value = f.get(model);
                    }
                    catch (Exception e)
                    {

                        new StringBuilder("e:").append(e);
                        value = null;
                    }

                    sb.append(field);
                    sb.append(":");
                    sb.append(value);
                    sb.append("\n");

                }
            }
        }


        sb.append("}");
        sb.append("\n");

        return sb.toString();
    }
}
