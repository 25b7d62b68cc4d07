/*
 * Abstract class with no members of its own, extending TextFunctions.
 */
package text;

public abstract class TextException extends TextFunctions {
}
