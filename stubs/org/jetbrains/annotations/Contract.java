// Stand-in for the host editor's API: annotation of the maker's package; no checks.
package org.jetbrains.annotations;

public @interface Contract {
  String value() default "";
}
