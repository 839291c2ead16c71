/*
 * Marker interface with no members of its own; extends m7.d_2.
 */
package B7;

public interface c_2 extends m7.d_2 {
}
