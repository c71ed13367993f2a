/*
 * Empty class placing a Java source in the nested Maven fixture.
 */
package demo;

public class Nested {
}
