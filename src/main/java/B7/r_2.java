/*
 * Contract whose single method, named h, takes five Objects, returns Object.
 */
package B7;

public interface r_2 extends m7.d_2 {
    Object h(Object obj, Object obj2, Object obj3, Object obj4, Object obj5);
}
