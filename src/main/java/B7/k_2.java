/*
 * Function-style contract whose invoke takes one Object and returns Object.
 */
package B7;

public interface k_2 extends m7.d_2 {
    Object invoke(Object obj);
}
