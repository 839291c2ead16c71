/*
 * Contract whose single method, named f, takes eight Objects, returns Object.
 */
package B7;

public interface u_2 extends m7.d_2 {
    Object f(Object obj, Object obj2, Object obj3, Object obj4, Object obj5, Object obj6, Object obj7, Object obj8);
}
