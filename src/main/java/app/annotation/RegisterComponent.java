/*
 * Runtime-visible type annotation naming a component, read reflectively by ModuleInfo to key it in
 * ModuleManager.
 */
package app.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RegisterComponent {
    String name();
    String[] names() default {};
}
