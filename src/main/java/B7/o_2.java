/*
 * Function-style contract whose invoke takes two Objects and returns Object.
 */
package B7;

public interface o_2 extends m7.d_2 {
    Object invoke(Object obj, Object obj2);
}
