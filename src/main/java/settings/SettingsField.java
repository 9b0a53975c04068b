package settings;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that AppSettings binds to views and stores as JSON.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SettingsField
{
  /** Key of the field in the JSON. */
  String name();

  /** String resource of the label; 0 takes description, then name. */
  int descrId() default 0;

  String description() default "";

  /** Position among the fields of one object; fields without it come last. */
  int order() default Integer.MAX_VALUE;

  /** JSON options: {"type":"list","value":[...]}, {"pick":"method"}, {"readonly":1}. */
  String options() default "";

  /** Input type of a string (password, pin, uri, email) or element type of a list. */
  String type() default "";

  boolean hidden() default false;

  /** Class of the elements of a list of objects. */
  Class<?> elementClass() default Object.class;
}
