/*
 * Shared constants: a dash separator and precompiled regexes that match a literal dot, colon or
 * forward slash.
 */
package geometry;

import kotlin.text.Regex;

public abstract class SeparatorPatterns {

  public static final String separator = "-";
  public static final Regex dotRegex = new Regex("\\.");
  public static final Regex colonRegex = new Regex(":");
  public static final Regex slashRegex = new Regex("\\/");

}
