/*
 * Empty class giving the Eclipse project fixture a Java source file.
 */
package demo;

public class Hello {
}
