/*
 * Empty subclass of RegexSupport that adds no members of its own.
 */
package app.regex;

public class RegexMatchBase extends RegexSupport {}
