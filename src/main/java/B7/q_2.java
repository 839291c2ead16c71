/*
 * Function-style contract whose invoke takes four Objects and returns Object.
 */
package B7;

public interface q_2 extends m7.d_2 {
    Object invoke(Object obj, Object obj2, Object obj3, Object obj4);
}
