/*
 * Maps fields marked with SettingsField between a Java object, a JSON tree and a generated Android
 * form. loadFromJson and store(Object, Context) walk the class hierarchy by reflection. Each
 * setting is kept as a JSON object whose "value" key holds the data. bind builds one row per
 * visible field and tags it with an EditorInfo. store(ViewGroup) later reads those tagged rows
 * back into the same fields, so it must run on a view tree that bind filled.
 */
package settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.corelibrary.R;

@SuppressLint("ClickableViewAccessibility")
public class AppSettings
{
  /**
   * Keys inside each per-field JSON object; the field's own key in the parent object is
   * SettingsField.name().
   */
  private static final String TYPE_TAG = "type";
  private static final String VALUE_TAG = "value";
  private static final String DESCRIPTION_TAG = "description";
  private static final String OPTIONS_TAG = "options";


  /**
   * Loads settings from json
   * @param instance - class instance
   * @param json - json with settings
   * @return true on success, false on any kind of error.
   */
  static public boolean loadFromJson(Object instance, String json)
  {
    if(instance == null || json == null)
      return false;
    try
    {
      // A malformed string throws JSONException here and the method returns false. Past this point
      // only null input can yield false.
      JSONObject root = new JSONObject(json);
      return loadFromJson(instance, root);
    }
    catch (JSONException e)
    {
      return false;
    }
  }

  /**
   * Loads settings from json
   * @param instance - class instance
   * @param root - root object (result of json parse)
   * @return false if instance or root is null, true otherwise (errors on single fields are only logged).
   */
  static public boolean loadFromJson(Object instance, JSONObject root)
  {
    if(instance == null || root == null)
      return false;

    // Subclass fields are visited first, then each superclass in turn. Fields declared on Object
    // itself are never reached.
    Class instType = instance.getClass();
    while(instType!=Object.class)
    {
      Field[] fields = instType.getDeclaredFields();
      for (Field field : fields)
      {
        if (field.isAnnotationPresent(SettingsField.class))
        {
          Class c = field.getType();
          SettingsField fDescr = field.getAnnotation(SettingsField.class);
          // A missing key leaves the field at its current value, so partial JSON only updates the
          // settings it names.
          if (root.has(fDescr.name()))
          {
            try
            {
              JSONObject valueObj = root.getJSONObject(fDescr.name());
              // Entries without "value", such as those setValue writes for null fields, are
              // skipped and the field is left unchanged.
              if (valueObj.has(VALUE_TAG))
              {
                field.setAccessible(true);
                // A type mismatch, such as a string where an int is expected, throws inside this
                // try. The error is logged, and only this field is skipped.
                if (c == Integer.class || c == int.class)
                  field.set(instance, valueObj.getInt(VALUE_TAG));
                else if (c == Long.class || c == long.class)
                  field.set(instance, valueObj.getLong(VALUE_TAG));
                else if (c == Boolean.class || c == boolean.class)
                  field.set(instance, valueObj.getBoolean(VALUE_TAG));
                else if (c == Byte.class || c == byte.class)
                  field.set(instance, (byte) valueObj.getInt(VALUE_TAG));
                else if (String.class.isAssignableFrom(c))
                  field.set(instance, valueObj.getString(VALUE_TAG));
                else if (List.class.isAssignableFrom(c))
                {
                  // Elements are appended to the list the field already holds, without clearing
                  // it. A null list throws and is logged.
                  @SuppressWarnings("unchecked") List<Object> list = (List<Object>) field.get(instance);
                  JSONArray array = valueObj.getJSONArray(VALUE_TAG);
                  for (int i = 0; i < array.length(); i++)
                  {
                    JSONObject newObj = array.getJSONObject(i);
                    // The element type comes from the annotation's type(), not from the JSON
                    // "type" key. With type "int" and [{"value":3},{"value":5}], 3 and 5 are
                    // appended.
                    String type = fDescr.type();
                    if ("int".equals(type))
                      list.add(newObj.getInt(VALUE_TAG));
                    else if ("long".equals(type))
                      list.add(newObj.getLong(VALUE_TAG));
                    else if ("bool".equals(type))
                      list.add(newObj.getBoolean(VALUE_TAG));
                    else if ("byte".equals(type))
                      list.add((byte) (newObj.getInt(VALUE_TAG) & 0xFF));
                    else if ("string".equals(type))
                      list.add(newObj.getString(VALUE_TAG));
                    else
                    {
                      try
                      {
                        // Any other element needs a no-argument elementClass and is filled
                        // recursively from its object. A failure drops only that element.
                        Object listObj = fDescr.elementClass().newInstance();
                        loadFromJson(listObj, newObj);
                        list.add(listObj);
                      }
                      catch (Exception e)
                      {
                        Log.e("RSCore", "Instance error", e);
                      }
                    }
                  }
                }
                else if (Object.class.isAssignableFrom(c))
                  loadFromJson(field.get(instance), valueObj.getJSONObject(VALUE_TAG));
              }
            }
            catch (Exception e)
            {
              // Catching per field keeps one bad entry from stopping the rest of the load.
              Log.e("RSCore", "Load error " + instType.getName() + "." + fDescr.name(), e);
            }
          }
        }
      }
      instType = instType.getSuperclass();
    }
    return true;
  }

  /**
   * Builds the JSON object for one field. A null value gives an empty object, so a later load
   * leaves that field alone.
   */
  static private JSONObject setValue(Object value, SettingsField fDescr, Context context) throws JSONException
  {
    JSONObject valueObj = new JSONObject();
    if(value==null)
      return valueObj;
    // Options are written as the raw annotation string, not as parsed JSON.
    valueObj.put(OPTIONS_TAG, fDescr.options());
    // A resource id takes precedence over the literal description. The context is only used on
    // this branch.
    if(fDescr.descrId()!=0)
      valueObj.put(DESCRIPTION_TAG, context.getString(fDescr.descrId()));
    else
      valueObj.put(DESCRIPTION_TAG, fDescr.description());
    // Dispatch is on the runtime class of the value. String and List are tested before the final
    // Object test, which matches every remaining class.
    Class c = value.getClass();
    if(c==Boolean.class || c==boolean.class)
    {
      valueObj.put(VALUE_TAG, ((boolean)value));
      valueObj.put(TYPE_TAG, "bool");
    }
    else if(c==Integer.class || c==int.class)
    {
      valueObj.put(VALUE_TAG, ((Number)value).intValue());
      valueObj.put(TYPE_TAG, "int");
    }
    else if(c==Long.class || c==long.class)
    {
      valueObj.put(VALUE_TAG, ((Number) value).longValue());
      valueObj.put(TYPE_TAG, "long");
    }
    else if(c==Byte.class || c==byte.class)
    {
      valueObj.put(VALUE_TAG, ((Number) value).byteValue());
      valueObj.put(TYPE_TAG, "byte");
    }
    else if(String.class.isAssignableFrom(c))
    {
      valueObj.put(VALUE_TAG, value.toString());
      // A specialised string type such as "password" is written in place of "string".
      if(fDescr.type().isEmpty())
        valueObj.put(TYPE_TAG, "string");
      else
        valueObj.put(TYPE_TAG, fDescr.type());
    }
    else if(List.class.isAssignableFrom(c))
    {
      valueObj.put(TYPE_TAG, "list");
      JSONArray array = new JSONArray();
      // Ints, longs, bools, bytes and strings are wrapped in their own "value" key, as
      // loadFromJson reads them; other elements are stored as objects.
      for (Object o : (List<?>) value)
        array.put(o instanceof Number || o instanceof Boolean || o instanceof String ? new JSONObject().put(VALUE_TAG, o) : store(o, context));
      valueObj.put(VALUE_TAG, array);
    }
    else if(Object.class.isAssignableFrom(c))
    {
      // Every other class is stored recursively through store, and its class name is recorded as
      // the type.
      valueObj.put(VALUE_TAG, store(value, context));
      valueObj.put(TYPE_TAG, c.getName());
    }
    return valueObj;
  }

  /**
   * Stores object as JSONObject
   * @param instance - class instance
   * @param context - current context (used to extract string descriptions from resources)
   * @return stored setting in json object
   */
  static public JSONObject store(Object instance, Context context)
  {
    // A null instance yields an empty object rather than null.
    JSONObject root = new JSONObject();
    if(instance==null)
      return root;
    Class instType = instance.getClass();

    // Subclasses are walked before superclasses. If two fields share a name, the superclass
    // field's put runs last and replaces the earlier entry.
    while(instType!=Object.class)
    {
      Field[] fields = instType.getDeclaredFields();
      for (Field field : fields)
      {
        if (field.isAnnotationPresent(SettingsField.class))
        {
          try
          {
            field.setAccessible(true);
            SettingsField fDescr = field.getAnnotation(SettingsField.class);
            Object value = field.get(instance);
            // A failure on one field is logged, and that key is simply absent from the result.
            root.put(fDescr.name(), setValue(value, fDescr, context));
          }
          catch (Exception ee)
          {
            Log.e("RSCore", "Settings error ", ee);
          }
        }
      }
      instType = instType.getSuperclass();
    }
    return root;
  }

  /**
   * Attached as the tag of each row bind creates. It tells store(ViewGroup) which object and field
   * the row's widgets belong to.
   */
  static private class EditorInfo
  {
    private Object owner;
    private Field field;
    public EditorInfo(Object instance, Field field){owner = instance;this.field = field;}
  }

  /**
   * Binds instance to view
   * @param instance - class instance
   * @param root - view to bind this instance
   */
  static public void bind(Object instance, ViewGroup root)
  {
    // Top-level rows start with no extra indentation.
    bind(instance, root, 0);
  }

  /**
   * Stores values from views to it sources
   * @param node - initial view
   * @return true on success, false on any kind of error
   */
  static public boolean store(ViewGroup node)
  {
    // Only direct children are examined. Nested groups are reached through the recursive call
    // further down.
    for (int i = 0; i < node.getChildCount(); i++)
    {
      View element = node.getChildAt(i);
      if (element.getTag() instanceof EditorInfo)
      {
        EditorInfo ei = (EditorInfo) element.getTag();
        Class fieldType = ei.field.getType();
        // bind puts the label at index 0 and the editor, if any, at index 1.
        View descriptionOrContent = ((ViewGroup) element).getChildAt(1);
        try
        {
          if (Integer.class == fieldType || int.class == fieldType)
          {
            // A Spinner yields the selected item's id, the "k" value from SelectionAdapter. Text
            // such as "42" parses to 42, while "abc" throws and makes the method return false.
            if (descriptionOrContent instanceof Spinner)
              ei.field.set(ei.owner, (int) ((Spinner) descriptionOrContent).getSelectedItemId());
            else
              ei.field.set(ei.owner, Integer.parseInt(((TextView) descriptionOrContent).getText().toString()));
          }
          else if (Boolean.class == fieldType || boolean.class == fieldType)
          {
            // Boolean rows have no editor; the CheckBox itself sits at index 0.
            descriptionOrContent = ((ViewGroup) element).getChildAt(0);
            ei.field.set(ei.owner, ((CheckBox)descriptionOrContent).isChecked());
          }
          else if (String.class.isAssignableFrom(fieldType))
          {
            if(ei.field.isAnnotationPresent(NotNull.class))
            {
              // With NotNull, text such as "   " trims to empty and fails before the field is
              // written.
              if(((TextView)descriptionOrContent).getText().toString().trim().isEmpty())
                return false; // return error code
            }
            ei.field.set(ei.owner, ((TextView) descriptionOrContent).getText().toString());
          }
          else if (descriptionOrContent instanceof ViewGroup && !store((ViewGroup) descriptionOrContent))
            return false;
        }
        catch (Exception e)
        {
          Log.e("RSCore", "Error while reading " + ei.owner.getClass().getName() + "." + ei.field.getName() + " from " + descriptionOrContent, e);
          // The method stops at the first failing row. Rows before it have already been written to
          // their fields.
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Backs the list-type int editor. Each array element is an object with an id under "k" and a
   * label under "v".
   */
  static private class SelectionAdapter extends BaseAdapter
  {
    private LayoutInflater inflater;
    private JSONArray data;
    public SelectionAdapter(Context context, JSONArray data)
    {
      this.data = data;
      inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount()
    {
      return data.length();
    }

    @Override
    public JSONObject getItem(int position)
    {
      try
      {
        return data.getJSONObject(position);
      }
      catch (JSONException e)
      {
        return null;
      }
    }

    @Override
    public long getItemId(int position)
    {
      try
      {
        // If "k" is missing or not numeric, the position is used as the id instead.
        return getItem(position).getLong("k");
      }
      catch (JSONException e)
      {
        return position;
      }
    }

    /**
     * Linear search for the position whose id matches. It returns -1 when no item matches.
     */
    public int positionById(long id)
    {
      for(int i=0;i<getCount();i++)
        if(getItemId(i)==id)
          return i;
      return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      // Recycled views are reused and only their text is replaced.
      if (convertView == null)
        convertView = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
      try
      {
        ((TextView) convertView).setText(getItem(position).getString("v"));
      }
      catch (JSONException e)
      {
      }
      return convertView;
    }
  }

  /**
   * Finds a method with the given name and a single View parameter. The search goes from the
   * subclass upward, and the first match wins. getDeclaredMethod also finds private methods; null
   * is returned when none exists.
   */
  static private Method findMethod(Object instance, String name)
  {
    Class instType = instance.getClass();
    while(instType!=Object.class)
    {
      try
      {
        return instType.getDeclaredMethod(name, View.class);
      }
      catch (NoSuchMethodException e)
      {
        instType = instType.getSuperclass();
      }
    }
    return null;
  }

  /**
   * Binds instance to view
   * @param instance - class instance
   * @param root - view to bind this instance
   * @param indentLevel - indentation level
   */
  static public void bind(final Object instance, ViewGroup root, int indentLevel)
  {
    if(instance==null)
      return;
    Class instType = instance.getClass();
    Context context = root.getContext();
    // This list keeps fields sorted by SettingsField.order() as they are added, so rows appear in
    // that order.
    List<Field> fieldList = new ArrayList<Field>(){
      @Override
      public boolean add(Field object)
      {
        int fieldOrder = object.getAnnotation(SettingsField.class).order();
        boolean placed = false;
        int pos = 0;
        while (!placed && pos < size())
        {
          // The comparison is strict, so equal orders keep their insertion order. Adding order 3
          // to [1,3]: 3<1 fails, 3<3 fails, and it goes in at index 2.
          placed = fieldOrder<get(pos).getAnnotation(SettingsField.class).order();
          if(!placed)
            pos++;
        }
        // This calls the index-based add, not the overridden one, so it does not recurse.
        add(pos, object);
        return true;
      }
    };
    while (instType != Object.class)
    {
      Field[] fields = instType.getDeclaredFields();
      for (Field field : fields)
        if (field.isAnnotationPresent(SettingsField.class))
          fieldList.add(field);
      instType = instType.getSuperclass();
    }
    for(Field field:fieldList)
    {
      try
      {
        SettingsField fDescr = field.getAnnotation(SettingsField.class);
        // Hidden fields get no row, so store(ViewGroup) never writes them.
        if(fDescr.hidden())
          continue;

        // Empty options parse as an empty object. Invalid JSON throws, and that field's row is
        // skipped by the catch below.
        JSONObject options = new JSONObject(fDescr.options().isEmpty()?" {}":fDescr.options());
        field.setAccessible(true);

        LinearLayout itemLayout = new LinearLayout(context);
        LinearLayout.LayoutParams itemLayoutParams;

        // indentLevel adds to the left padding only. Each nesting level adds 4 pixels.
        itemLayout.setPadding(indentLevel+6, 2, 6, 2);
        itemLayout.setOrientation(LinearLayout.VERTICAL);

        itemLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        View content = null;
        TextView description = new TextView(context);
        // The tag is how store(ViewGroup) recognises this row and finds its field.
        itemLayout.setTag(new EditorInfo(instance, field));
        Class c = field.getType();
        if(String.class.isAssignableFrom(c))
        {
          content = new EditText(context);
          if(options.has("readonly"))
            ((EditText) content).setInputType(InputType.TYPE_NULL);
          if(options.has("pick"))
          {
            // "pick" names a method on the instance that receives the EditText when the browse
            // icon is tapped.
            final Method m = findMethod(instance, options.getString("pick"));
            if(m!=null)
            {
              m.setAccessible(true);
              ((EditText) content).setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.browse, 0);
              ((EditText) content).setOnTouchListener(new View.OnTouchListener()
              {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                  // Only a release over the trailing drawable invokes the pick method
                  if(event.getAction() == MotionEvent.ACTION_UP)
                  {
                    // Hits are measured from the view's right edge. With a width of 400 and a
                    // 48-wide drawable, only x >= 352 counts.
                    if (event.getX() >= (v.getWidth() - ((TextView) v).getCompoundDrawables()[2].getBounds().width()))
                    {
                      try
                      {
                        m.invoke(instance, v);
                      }
                      catch (InvocationTargetException | IllegalAccessException e)
                      {
                        Log.e("RSCore", "Pick error " + m.getName(), e);
                      }
                      // Returning true consumes the release so the EditText does not react to the
                      // icon tap.
                      return true;
                    }
                  }
                  // Other touches return false, so normal text editing still works.
                  return false;
                }
              });
            }
          }
          ((EditText) content).setText((String) field.get(instance));
          if(!fDescr.type().isEmpty())
          {
            if ("password".equals(fDescr.type()))
              ((EditText) content).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            else if("pin".equals(fDescr.type()))
              ((EditText) content).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            else if("uri".equals(fDescr.type()))
              ((EditText) content).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            else if("email".equals(fDescr.type()))
              ((EditText) content).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
          }
        }
        else if(Boolean.class == c || boolean.class == c)
        {
          // The CheckBox replaces the plain label and carries the description text. content stays
          // null, so the row has a single child.
          description = new CheckBox(context);
          ((CheckBox)description).setChecked((Boolean) field.get(instance));
        }
        else if(Integer.class == c || int.class == c)
        {
          // List mode expects options like {"type":"list","value":[{"k":1,"v":"One"}]}.
          if(options.has("type") && "list".equals(options.getString("type")))
          {
            content = new Spinner(context);
            SelectionAdapter sa = new SelectionAdapter(context, options.getJSONArray("value"));
            ((Spinner)content).setAdapter(sa);
            ((Spinner)content).setSelection(sa.positionById((Integer) field.get(instance)));
          }
          else
          {
            content = new EditText(context);
            ((EditText) content).setText(String.valueOf(field.get(instance)));
            ((EditText) content).setGravity(Gravity.END);
            ((EditText) content).setInputType(InputType.TYPE_CLASS_NUMBER);
          }
        }
        else if(Object.class.isAssignableFrom(c))
        {
          // Every other type becomes a collapsible group filled by a recursive bind with deeper
          // indentation.
          content = new LinearLayout(context);
          ((LinearLayout)content).setOrientation(LinearLayout.VERTICAL);
          bind(field.get(instance), (ViewGroup)content, indentLevel+4);
          content.setVisibility(View.GONE);
          description.setBackgroundColor(0xFF3AFF57);
          description.setTextSize(20);
          // The anonymous listener needs an effectively final copy of content.
          final View finalContent = content;
          // Tapping the header toggles the nested settings group
          description.setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View v)
            {
              if(finalContent.getVisibility() == View.VISIBLE)
                finalContent.setVisibility(View.GONE);
              else
                finalContent.setVisibility(View.VISIBLE);
            }
          });
        }

        // The label text is chosen in this order: resource id, then description, then the field's
        // setting name.
        if(fDescr.descrId()!=0)
          description.setText(fDescr.descrId());
        else
        {
          if(fDescr.description().isEmpty())
            description.setText(fDescr.name());
          else
            description.setText(fDescr.description());
        }
        description.setPadding(6,6,6,6);
        itemLayout.addView(description, itemLayoutParams);
        if(content!=null)
          itemLayout.addView(content, itemLayoutParams);
        // The row is attached only after it is fully built, so an exception earlier in the loop
        // leaves no half-built row.
        root.addView(itemLayout);
      }
      catch (Exception ee)
      {
        // Errors are logged per field, and the remaining fields are still bound.
        Log.e("RSCore", "Build view ", ee);
      }
    }
  }

}
