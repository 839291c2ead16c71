/*
 * Function-style contract whose invoke takes three Objects and returns Object.
 */
package B7;

public interface p_2 extends m7.d_2 {
    Object invoke(Object obj, Object obj2, Object obj3);
}
