/*
 * Function-style contract whose invoke takes seven Objects and returns Object.
 */
package B7;

public interface t_2 extends m7.d_2 {
    Object invoke(Object obj, Object obj2, Object obj3, Object obj4, Object obj5, Object obj6, Object obj7);
}
