/*
 * Empty class giving the plain folder fixture a Java source.
 */
package demo;

public class Plain {
}
